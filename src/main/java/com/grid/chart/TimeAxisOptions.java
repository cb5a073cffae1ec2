package com.grid.chart;

import com.zenvarix.util.F1Exception;

public interface TimeAxisOptions extends ChartElement
{
    //properties
	public int getPrecision();
	public int getLabelCount();
	public double getStartValue();
	public double getEndValue();
	public int getStepCount();
	public double getStepSize();
	public String getFormat();
	public int getTickCount();
	public int getMinorCount();
	public AxisLabel getLabel(int index);
	public int getAlignment();
	public short getUnitType();

	public boolean isFixed();
	public boolean isAuto();
	public boolean isReversed();
	public boolean isVisible();
	public void setReversed(boolean val);
	public void setVisible(boolean val);

	public void setMin(double pval) throws F1Exception;
	public void setMax(double pval) throws F1Exception;
	public void setMinWithFlag(double pval, boolean flag) throws F1Exception;
	public void setFormat(String pval, boolean fromUser);
	public void setPrecision(int pval) throws F1Exception;
	public void setStepCount(int pval) throws F1Exception;
	public void setUnitType(short type) throws F1Exception;
	public boolean isDirty();
}
