package com.grid.chart;

/**
 * Label settings for a series or for a single point; the owner's chart kind decides the label
 * type.
 */
public interface DataLabel extends TextLabelSource {

    /**
     * Get the label type for the chart kind of the owner.
     *
     * @return the label type code
     */
    short getLabelType();

    /**
     * Get the label position
     *
     * @return the label position code
     */
    short getLabelPosition();

    /**
     * Get the chart kind of the owning series or point
     *
     * @return the kind code
     */
    short getSeriesType();

    /**
     * Get the label text of a point label
     *
     * @return String, or null for a series label
     */
    String getText();

    /**
     * Get whether no custom text is set
     *
     * @return true if auto text is active
     */
    boolean isAutomaticText();

    boolean isShown();

    /**
     * Set custom label text
     *
     * @param text the custom text
     * @param autoflag true to clear the custom text
     */
    void setText(String text, boolean autoflag);
}
