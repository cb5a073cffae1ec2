/*
 * Shared pie state: the clip rectangle that PieChart mutates, and the sum of the owner's model
 * values. computeTotal must run before hasTotal or getAngleAt give meaningful results; PieChart
 * calls it in refresh.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.zenvarix.util.Obj;

public class PieLayout extends Obj {

                ChartContainer owner;
                public Rect bounds;
                public double total;

                public int getCount() {
                                return this.owner.count;
                }

                public void computeTotal() {
                                this.total = this.owner.model.total();
                }

                /**
                 * Only enabled labels are drawn; this happens before layout so their sizes are
                 * available.
                 */
                public void paintAll(Canvas canvas) {
                                int count = this.getCount();
                                for (int i = 0; i < count; ++i) {
                                                ChartLabel label = this.owner.getLabelAt(i);
                                                if(label.isEnabled()) {
                                                                label.drawLabel(canvas);
                                                }
                                }

                }

                /**
                 * The negated comparison makes zero, negative and NaN totals all report false.
                 */
                public boolean hasTotal() {
                                if(!(this.total > 0.0D)) {
                                                return false;
                                }
                                return true;
                }

                public int getSize() {
                                return this.owner.getZOrder();
                }

                /**
                 * Adds up sweeps until it reaches pointIndex, then returns that slice's start plus
                 * half its sweep. For example, values 1 and 3, total 4, start angle 90 give a
                 * first angle of 0; slice 1 starts at 90, sweeps 270, and returns 225. An index at
                 * or past count returns the end of the last slice plus half its sweep; no points
                 * returns startAngle - 90.
                 */
                public double getAngleAt(int pointIndex) {
                                double sweep = 0.0D;
                                double angle = (double)(this.owner.getFormatSettings().getStartAngle() - 90);
                                int count = this.getCount();
                                PieSliceList style = this.owner.getStyle();

                                for (int i = 0; i < count; ++i) {
                                                sweep = 360.0D * (style.getSlice(i).getValue() / this.total);
                                                if(i == pointIndex) {
                                                                break;
                                                }

                                                angle += sweep;
                                }

                                return angle + sweep / 2.0D;
                }

                public PieLayout(ChartContainer value) {
                                this.owner = value;
                                this.bounds = new Rect();
                }
}
