/*
 * Holds the cell-format attributes of a chart series. It extends the base cell format with
 * data-label type and position, marker style, size, colors and auto flag, fill shadow and a
 * value-format link, each under its own attribute id from 500 to 508. The range-checked setters
 * throw F1Exception with code 2 on bad input and otherwise call a store method. Each store method
 * records whether the value changed, assigns it and marks the id defined and used. Marker colors
 * are kept both as color values and as palette indexes; values2Indexes and indexes2Values convert
 * between the two.
 */
package com.grid.chart;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;

public class SeriesFormat extends AbstractCellFormat implements Format
{
	private boolean				fillShadow;
	private boolean				valueFormatLinked;
	private boolean				markerAuto;
	/**
	 * True when the marker background was last given as a color value and false when it was given
	 * as a palette index; values2Indexes recomputes the index only in the first case, so a chosen
	 * index is not replaced by a color lookup.
	 */
	private boolean				backgroundSet;
	/**
	 * Same rule as backgroundSet, applied to the marker foreground.
	 */
	private boolean				foregroundSet;
	private short				dataLabelPosition;
	private short				dataLabelType;
	private short				markerStyle;
	/**
	 * -1 is carried through unchanged by both indexes2Values and values2Indexes instead of being
	 * looked up in the palette.
	 */
	private int					markerBackground;
	private int					markerBackgroundIndex;
	private int					markerForeground;
	private int					markerForegroundIndex;
	private int					markerSize;
	private DefaultChartEngine	owner;
	/**
	 * Scratch FontSpec reused by applyTo. It is dropped once the shared font table returns this
	 * very object, so the next call never edits a font that the table now holds.
	 */
	private FontSpec		paletteEntry;

	SeriesFormat(DefaultChartEngine chart)
	{
		owner = chart;
		init();
	}

	/**
	 * The value format is taken only while the link flag is on; a null argument is ignored.
	 */
	void applyFormat(FormatOptions formatObject)
	{
		if (valueFormatLinked && formatObject != null)
			setValueFormatObject(formatObject);
	}

	/**
	 * Starts from the label's current font, overlays this format's font settings and restores the
	 * label's weight. It then passes the result to getSharedFont and gives the label whatever that
	 * returns; alignment is written separately when present.
	 */
	void applyTo(DataLabels tl)
	{
		if (hasFont() && isFontSet())
		{
			FontSpec font = tl.getFont();
			if (paletteEntry == null)
			{
				paletteEntry = new FontSpec();
			}
			paletteEntry.copyFrom(font);
			copyToFont(paletteEntry);
			paletteEntry.weight = font.weight;
			FontSpec fontEntry = owner.getDataSource().getSharedFont(paletteEntry);
			if (fontEntry == paletteEntry)
				paletteEntry = null;
			tl.setFont(fontEntry);
			if (isDefined((short) 6))
				tl.setFontColorIndex(getFontColorIndex());
		}
		if (hasAlignment())
		{
			writeAlignRecord(tl.textFormat);
		}
	}

	public short getDataLabelPosition()
	{
		return dataLabelPosition;
	}

	public short getDataLabelType()
	{
		return dataLabelType;
	}

	public Group getGroup()
	{
		return owner.getGroup();
	}

	public int getMarkerBackground()
	{
		return markerBackground;
	}

	public int getMarkerBackgroundIndex()
	{
		return markerBackgroundIndex;
	}

	public int getMarkerForeground()
	{
		return markerForeground;
	}

	public int getMarkerForegroundIndex()
	{
		return markerForegroundIndex;
	}

	public int getMarkerSize()
	{
		return markerSize;
	}

	public short getMarkerStyle()
	{
		return markerStyle;
	}

	public Palette getPalette()
	{
		return owner.getDataSource().getPalette();
	}

	/**
	 * Attribute ids 500 to 508 take nine bits placed after the base class's bits, so 503 maps to
	 * getAttributeCount() + 3; any other id uses the base mapping.
	 */
	protected int getBitIndex(short srepid)
	{
		if (srepid >= 500 && srepid <= 508)
		{
			return super.getAttributeCount() + (srepid - 500);
		}
		else
			return super.getBitIndex(srepid);
	}

	/**
	 * Runs the base conversion first, then turns each marker palette index back into a color,
	 * keeping -1 as -1.
	 */
	public void indexes2Values()
	{
		super.indexes2Values();
		markerBackground = (markerBackgroundIndex == -1) ? -1
			: getPaletteColor(markerBackgroundIndex);
		markerForeground = (markerForegroundIndex == -1) ? -1
			: getPaletteColor(markerForegroundIndex);
	}

	public boolean hasPattern()
	{
		return super.hasPattern() || isSet((short) 508);
	}

	public boolean hasDataLabel()
	{
		return isSet((short) 500) || isSet((short) 501);
	}

	public boolean isFillShadow()
	{
		return fillShadow;
	}

	public boolean isMarkerAuto()
	{
		return markerAuto;
	}

	public boolean hasMarker()
	{
		return isSet((short) 502) || isSet((short) 503) || isSet((short) 504)
			|| isSet((short) 505) || isSet((short) 506);
	}

	protected boolean isValidHorizontalAlignment(short hAlign)
	{
		return hAlign >= 1 && hAlign <= 5;
	}

	protected boolean isValidOrientation(short orientation)
	{
		return orientation >= -90 && orientation <= 92;
	}

	protected boolean isValidVerticalAlignment(short vAlign)
	{
		return vAlign >= 0 && vAlign <= 3;
	}

	public boolean isValueFormatLinkedToDataSource()
	{
		return valueFormatLinked;
	}

	public boolean hasValueFormat()
	{
		return super.hasValueFormat() || isSet((short) 507);
	}

	public void setDataLabelPosition(short dataLabelPosition) throws F1Exception
	{
		if (dataLabelPosition >= 0 && dataLabelPosition <= 9)
		{
			// Range 0–9 is checked here; storeDataLabelPosition itself stores without checking.
			storeDataLabelPosition(dataLabelPosition);
		}
		else
			throw new F1Exception((short) 2);
	}

	/**
	 * updateUsed must run before the assignment because it compares against the old value; setting
	 * the same position again passes false but still marks 501 defined and used.
	 */
	public void storeDataLabelPosition(short dataLabelPosition)
	{
		updateUsed((short) 501, this.dataLabelPosition != dataLabelPosition);
		this.dataLabelPosition = dataLabelPosition;
		setDefinedAndUsed((short) 501, true);
	}

	public void setDataLabelType(short dataLabelType) throws F1Exception
	{
		if (dataLabelType >= 0 && dataLabelType <= 5)
		{
			storeDataLabelType(dataLabelType);
		}
		else
			throw new F1Exception((short) 2);
	}

	public void storeDataLabelType(short dataLabelType)
	{
		updateUsed((short) 500, this.dataLabelType != dataLabelType);
		this.dataLabelType = dataLabelType;
		setDefinedAndUsed((short) 500, true);
	}

	public void setFillShadow(boolean fillShadow)
	{
		updateUsed((short) 508, this.fillShadow != fillShadow);
		this.fillShadow = fillShadow;
		setDefinedAndUsed((short) 508, true);
	}

	public void setLineWeight(int lineWeight) throws F1Exception
	{
		if (lineWeight >= 0 && lineWeight <= 1440)
			super.setLineWeight(lineWeight);
		else
			throw new F1Exception((short) 2);
	}

	public void setMarkerAuto(boolean markerAuto)
	{
		updateUsed((short) 506, this.markerAuto != markerAuto);
		this.markerAuto = markerAuto;
		setDefinedAndUsed((short) 506, true);
	}

	/**
	 * A color value and a palette index share attribute 504; the flag set here tells
	 * values2Indexes which of the two is authoritative.
	 */
	public void setMarkerBackground(int markerBackground)
	{
		updateUsed((short) 504, this.markerBackground != markerBackground);
		this.markerBackground = markerBackground;
		backgroundSet = true;
		setDefinedAndUsed((short) 504, true);
	}

	public void setMarkerBackgroundIndex(int markerBackgroundIndex)
	{
		updateUsed((short) 504, this.markerBackgroundIndex != markerBackgroundIndex);
		this.markerBackgroundIndex = markerBackgroundIndex;
		backgroundSet = false;
		setDefinedAndUsed((short) 504, true);
	}

	public void setMarkerForeground(int markerForeground)
	{
		updateUsed((short) 503, this.markerForeground != markerForeground);
		this.markerForeground = markerForeground;
		foregroundSet = true;
		setDefinedAndUsed((short) 503, true);
	}

	public void setMarkerForegroundIndex(int markerForegroundIndex)
	{
		updateUsed((short) 503, this.markerForegroundIndex != markerForegroundIndex);
		this.markerForegroundIndex = markerForegroundIndex;
		foregroundSet = false;
		setDefinedAndUsed((short) 503, true);
	}

	/**
	 * Only sizes from 40 to 1440 pass; storeMarkerSize skips this check, so direct callers of the
	 * store method must keep to the range themselves.
	 */
	public void setMarkerSize(int markerSize) throws F1Exception
	{
		if (markerSize >= 40 && markerSize <= 1440)
			storeMarkerSize(markerSize);
		else
			throw new F1Exception((short) 2);
	}

	public void storeMarkerSize(int markerSize)
	{
		updateUsed((short) 505, this.markerSize != markerSize);
		this.markerSize = markerSize;
		setDefinedAndUsed((short) 505, true);
	}

	public void setMarkerStyle(short markerStyle) throws F1Exception
	{
		if (markerStyle >= 0 && markerStyle <= 11)
			storeMarkerStyle(markerStyle);
		else
			throw new F1Exception((short) 2);
	}

	public void storeMarkerStyle(short markerStyle)
	{
		updateUsed((short) 502, this.markerStyle != markerStyle);
		this.markerStyle = markerStyle;
		setDefinedAndUsed((short) 502, true);
	}

	public void setValueFormatLinkedToDataSource(boolean valueFormatLinked)
	{
		updateUsed((short) 507, this.valueFormatLinked != valueFormatLinked);
		this.valueFormatLinked = valueFormatLinked;
		setDefinedAndUsed((short) 507, true);
	}

	/**
	 * Runs the base conversion, then looks up palette indexes only for the marker colors that were
	 * set as values. When attribute 16 is defined, it also replaces the value format with the data
	 * source's shared instance.
	 */
	public void values2Indexes() throws F1Exception
	{
		super.values2Indexes();
		if (backgroundSet)
		{
			markerBackgroundIndex = markerBackground == -1 ? -1
				: findColorIndex(markerBackground, 1);
		}
		if (foregroundSet)
		{
			markerForegroundIndex = markerForeground == -1 ? -1
				: findColorIndex(markerForeground, 0);
		}
		if (isDefined((short) 16))
		{
			setValueFormatRaw(owner.getDataSource().getSharedFormat(
				getValueFormatObject()));
		}
	}
}
