/*
 * A list of rectangles that share one format and together form one selectable chart element, whose
 * kind is the code given to the constructor. setBounds appends a rectangle, while reset and
 * setFormatSpec clear them all, so a layout pass sets the format before adding rectangles.
 * paintSelection works in two modes: with a null canvas it hit tests, and with a canvas it paints
 * every rectangle as an outlined box.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

class DataLabelSet extends ObjArray implements ChartElement2 {

                /**
                 * Supplies the brush, pen and format for the whole set; it stays null until
                 * setFormatSpec is called.
                 */
                private ChartFormatHolder formatSpec;
                private ChartArea chart;
                /**
                 * Kind code. Code 17 selects pen argument 1 and string 22; any other code selects
                 * 0 and 23.
                 */
                private short type;

                DataLabelSet(ChartArea value, short kind) {
                                this.chart = value;
                                this.type = kind;
                }

                /**
                 * Appends rather than replaces, so each call adds one more rectangle.
                 */
                void setBounds(int x, int y, int width, int height) {
                                this.add(new Rect(x, y, width, height));
                }

                public Draggable createDragHandler(ChartInputHandler input) {
                                return null;
                }

                /**
                 * With a null canvas, an idle selection defers to tryHit; otherwise the first
                 * rectangle containing the hit point makes this set the pending target. When
                 * painting, each rectangle is drawn at the origin after translating to its corner,
                 * with width and height grown by one so the outline covers the far edge. The
                 * translation is undone each time so offsets do not accumulate.
                 */
                void paintSelection(Canvas canvas, SelectionItem selection) {
                                if (canvas == null) {
                                                if (selection.isIdle()) {
                                                                selection.tryHit(this);
                                                } else {
                                                                for (int i = 0; i < super.count; ++i) {
                                                                                if (this.getRect(i).contains(selection.hitX, selection.hitY)) {
                                                                                                selection.setPendingTarget(this);
                                                                                                break;
                                                                                }
                                                                }
                                                }

                                } else {
                                                canvas.setBrush(this.formatSpec.getBrush());
                                                this.chart.paintItem(canvas, this.formatSpec.getPen(), this.type == 17 ? 1 : 0);

                                                for (int i = 0; i < super.count; ++i) {
                                                                Rect rectangle = this.getRect(i);
                                                                int x = rectangle.left;
                                                                int y = rectangle.top;
                                                                int width = rectangle.width;
                                                                int height = rectangle.height;
                                                                canvas.translate(x, y);
                                                                ++width;
                                                                ++height;
                                                                canvas.drawRect(0, 0, width, height);
                                                                canvas.translate(-x, -y);
                                                }

                                }
                }

                /**
                 * Has no coordinates to report, so the array is left unchanged.
                 */
                public void fillCoords(int[] coords) {
                }

                /**
                 * An index past count yields null.
                 */
                Rect getRect(int index) {
                                return (Rect)(index >= super.count ? null : super.items[index]);
                }

                public Format getFormat() {
                                return this.formatSpec.getFormat();
                }

                public Object getValue() {
                                return this.formatSpec;
                }

                public String getText() {
                                return this.chart.getString(this.type == 17 ? 22 : 23);
                }

                public short getKind() {
                                return this.type;
                }

                /**
                 * Adds four corner markers for each rectangle, starting from the last.
                 */
                public void addToPath(CellBoundsList bounds) {
                                int i = super.count;

                                while (i-- > 0)
                                                SelectionItem.addCornerMarkers(bounds, this.getRect(i));

                }

                /**
                 * Drops every rectangle while keeping the format.
                 */
                void reset() {
                                this.setSize(0, false);
                }

                public boolean isDraggable() {
                                return false;
                }

                /**
                 * The set is selectable only while the chart's formats are visible.
                 */
                public boolean isSelectable() {
                                return this.chart.getFormats().isVisible();
                }

                /**
                 * Changing the format also discards every existing rectangle.
                 */
                void setFormatSpec(ChartFormatHolder spec) {
                                this.formatSpec = spec;
                                this.setSize(0, false);
                }

                /**
                 * Any F1Exception from the holder propagates to the caller.
                 */
                public void applyFormat(Format fmt) throws F1Exception {
                                this.formatSpec.setFormat(fmt);
                }
}
