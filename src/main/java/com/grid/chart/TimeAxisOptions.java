package com.grid.chart;

import com.zenvarix.util.F1Exception;

/**
 * A trend line of a series: regression type, order, period, intercept, forecast and label text.
 * TrendLine implements it.
 */
public interface TimeAxisOptions extends Formattable
{
	public int getSeriesIndex();
	public int getIndex();
	public short getType();
	/** The automatic colour index and the fill pattern colour, as for a legend entry. */
	public int getLabelCount();
	public int getPrecision();
	/** True for a fitted curve, drawn in finer steps than a moving average. */
	public boolean isDirty();
	/** The line's points, x as each slice's start and y as its value, b steps per interval. */
	public PieSliceList getLabel(int b);
	public int getOrder();
	public int getPeriod();
	public double getIntercept();
	public double getForecastForward();
	public double getForecastBackward();
	public String getText();

	/**
	 * Intercept and text have no separate automatic setter; setIntercept and setText take a
	 * boolean alongside the value instead.
	 */
	public boolean isAutomaticIntercept();
	public boolean isAutomaticText();
	public boolean isAutomaticPeriod();
	public boolean isAutomaticOrder();
	public void setAutomaticPeriod(boolean val);
	public void setAutomaticOrder(boolean val);

	/**
	 * These setters declare F1Exception and may reject a value; setText and the two automatic-flag
	 * setters cannot.
	 */
	public void setForecastForward(double pval) throws F1Exception;
	public void setForecastBackward(double pval) throws F1Exception;
	public void setIntercept(double pval, boolean flag) throws F1Exception;
	public void setText(String pval, boolean fromUser);
	public void setOrder(int pval) throws F1Exception;
	public void setPeriod(int pval) throws F1Exception;
	public void setType(short type) throws F1Exception;
}
