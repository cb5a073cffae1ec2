/*
 * Marker interface that adds no members to ChartFormatBufferHolder.
 */
package com.grid.chart;

public interface TextLabelSource
  extends ChartFormatBufferHolder
{}
