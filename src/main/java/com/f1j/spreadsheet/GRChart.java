/*
 * Embeds a chart in a sheet and acts as the chart engine's data source, turning cell references
 * into series names, values, categories and sizes. Each text or data slot (chart title, axis
 * titles, the four slots of every series) is a SeriesValue holding an optional formula and the
 * CellRange it last evaluated to. Setters parse and check formulas, then mark the chart dirty;
 * validate() re-evaluates every slot before buildLink reads them. Series are built from a
 * selection or a link range that is split into name, category and value parts, and buildLink turns
 * that layout back into one range when it can. A separate chart book, loaded on demand, keeps
 * named charts one per sheet after the first, and the read and write methods switch the record
 * layout around the chart's own records.
 */
package com.f1j.spreadsheet;

import com.grid.chart.ChartListener;
import com.grid.chart.ChartModel;
import com.grid.chart.ChartPlot;
import com.grid.chart.DataSource;
import com.grid.chart.ChartEngine;
import com.grid.chart.DefaultChartEngine;
import com.grid.chart.ChartModelImpl;
import com.grid.chart.ChartPlotTitle;
import com.grid.chart.ChartStyle;
import com.grid.chart.ChartEventAdapter;
import com.grid.chart.SelectionState;
import com.grid.chart.SelectionItem;
import com.grid.chart.ChartArea;
import com.grid.chart.ChartEvent;
import com.grid.chart.ChartPainter;
import com.grid.mvc.Adapter;
import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Pen;
import com.f1j.paint.Brush;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Palette;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.WizardHost;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ParseConstants;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.BaseFormat;

import java.io.IOException;

/**
 * The engine reads data through the DataSource methods here (getCell, getSeriesCount,
 * getPointCount, the title and series value getters), so those must answer from the cached slot
 * values without taking the lock.
 */
public class GRChart extends GRShapeObject implements DataSource, com.grid.chart.Constants, ParseConstants
{
    /**
     * Chart books loaded by setUpdatesEnabled: book from the user chart file, localBook from a
     * bundled resource. getBookFor picks one by the local flag and setAutoUpdate drops it again,
     * so methods that use them need a prior load.
     */
    BookImpl book, localBook;
    DefaultChartEngine chartEngine;
    ChartModel chartModel;
    /**
     * With the two axis slots and the aux slots, the title slot is walked first by getFormula,
     * getFormulaContainer and getFormulaCount, in that fixed order.
     */
    GRChart.SeriesValue titleSlot = new GRChart.SeriesValue();
    GRChart.SeriesValue categoryAxis = new GRChart.SeriesValue();
    GRChart.SeriesValue valueAxis = new GRChart.SeriesValue();
    /**
     * Extra axis title slots, selected by the index of axis type 1 and grown on demand by
     * getAuxSlot and ensureAuxSlots.
     */
    ObjArray auxSlots = new ObjArray();
    /**
     * SeriesGroup entries in series order; the position is also what labelFormat passes to the
     * engine for default names. putSeries can leave gaps here, which removeEmptySeries drops.
     */
    ObjArray seriesList = new ObjArray();
    /**
     * Set by beginDragAt and consumed once by createLightweightComponent, which clears it before
     * launching the wizard.
     */
    boolean showWizard;
    /**
     * Shared scratch buffer returned cleared by getFormulaBuffer, so only one caller may use it at
     * a time.
     */
    BaseFormat formulaBuffer = new BaseFormat();
    /**
     * True when cached slot values may be stale; markDirty sets it and validate clears it after
     * re-evaluating every slot.
     */
    boolean dirty;
    /**
     * True means one series per row of the source cells. addSeriesFromRange, applyLinkRange and
     * buildLink all rewrite it.
     */
    boolean seriesInRows;
    boolean plotVisibleOnly;
    /**
     * Only carried over from the source chart in copyFieldsFrom.
     */
    boolean ready;
    /**
     * Non-null only while copyFieldsFrom or select runs; resolveFont and resolveNumberFormat
     * translate through it only then.
     */
    SheetCopier copyInfo;
    ChartEventAdapter listener;

    /**
     * Registers this chart as the engine's data source before resetting the engine, then attaches
     * a listener that keeps the book's changed flag and the sheet selection in step with the chart
     * view. dirty starts true so the first validate evaluates every slot.
     */
    public GRChart(SheetImpl sheetImpl) {
        super(sheetImpl);
        this.chartEngine = new DefaultChartEngine();
        this.chartEngine.setDataSource(this);
        this.chartEngine.reset(true);
        this.listener = new ChartEventAdapter() {
            public void modified() {
                // Any chart modification flags the owning book as changed.
                GRChart.this.getBook().markChanged(true);
            }

            public void selectionChanged(ChartEvent event) {
                // Walks every view linked to this object; only links whose component is a
                // WizardHost carry a chart controller. State 0 leaves the sheet selection alone,
                // state 1 adds this chart to it if absent, and any other state clears the whole
                // selection and repaints it.
                for(ObjectHandle link = GRChart.this.links; link != null; link = link.nextLink) {
                    if(link.component instanceof WizardHost) {
                        WizardHost host = (WizardHost)link.component;
                        short state = GRChart.this.getChartController(host).getState();
                        if(state != 0) {
                            View view = link.sheetView.view;
                            MergeList selection = view.getSelection();
                            if(state == 1) {
                                if(!selection.containsObject(GRChart.this)) {
                                    selection.addObject(GRChart.this);
                                }
                            } else {
                                selection.clear();
                                view.invalidateSelection();
                            }
                        }
                    }
                }

            }

            public void viewChanged(ChartEvent event) {
                GRChart.this.getBook().markChanged(true);
            }
        };
        this.chartEngine.addChartListener((ChartListener)this.listener);
        this.dirty = true;
        this.ready = false;
    }

    /**
     * Appends one empty four-slot series under the lock. The cap is 255 series: with 255 present
     * the next call fails with error 1 before locking. markDirty makes the engine re-read its
     * data.
     */
    public void addSeries() throws F1Exception {
        if(this.getSeriesCount() >= 255) {
            throw new F1Exception((short)1);
        } else {
            this.acquireLock();

            try {
                this.seriesList.add(this.createSeries());
                this.seriesList.shrink();
                this.markDirty();
            } finally {
                this.releaseLock();
            }

        }
    }

    BookImpl getBook() {
        return super.sheet.m_book;
    }

    CalcEngine getCalc() {
        return this.getBook().cache.getCalcEngine();
    }

    /**
     * Index 0 of axis type 0 or 2 returns the dedicated category or value axis slot. Type 1, and
     * type 0 or 2 with a nonzero index since those cases fall through, return aux slot index when
     * it is below the engine's y-axis count; every other case ends in error 2.
     */
    GRChart.SeriesValue getAxisSlot(short axisType, int index) throws F1Exception {
        switch(axisType) {
            case 0:
                if(index == 0) {
                    return this.categoryAxis;
                }
            case 2:
                if(index == 0) {
                    return this.valueAxis;
                }
            case 1:
                if(index >= 0 && index < this.chartEngine.plotData.getYAxisCount()) {
                    return this.getAuxSlot(index);
                }
            default:
                throw new F1Exception((short)2);
        }
    }

    /**
     * Only touches the title formatting when the axis title is enabled: automatic rotation is
     * turned off and horizontal alignment code 2 is set. Every setter that calls this has already
     * passed getAxisSlot, so the axis index is valid here.
     */
    void clearAxisFormat(short axisType, int index) throws F1Exception {
        ChartPlot entry = (ChartPlot)this.chartEngine.getAxis(axisType, index);
        if(entry.title.isEnabled()) {
            AlignUtil alignment = entry.title.textFormat;
            alignment.setAutoRotation(false);
            alignment.setHAlign(2);
        }

    }

    /**
     * Reverse of the listener's selectionChanged: pushes the sheet selection into the chart
     * controller, setting state 1 when the chart is selected and 0 when it is not, and writing
     * only when the state differs. Any failure is ignored.
     */
    void updateSelection(TextAreaView textView, View view) {
        try {
            MergeList selection = view.getSelection();
            SelectionItem item = this.getChartController((WizardHost)textView);
            short state = item.getState();
            if(!selection.containsObject(this)) {
                if(state != 0) {
                    item.setState((short)0);
                }
            } else if(state != 1) {
                item.setState((short)1);
            }
        } catch (Throwable e) {
            ;
        }

    }

    /**
     * Range-checks first so callers get error 2 instead of a null group.
     */
    GRChart.SeriesGroup getSeriesChecked(int index) throws F1Exception {
        this.checkSeriesIndex(index);
        return this.getSeries(index);
    }

    /**
     * Each of these three checks throws error 1 when the engine's current chart kind does not
     * allow editing that slot (categories, sizes or x values).
     */
    void checkCategoryEditable() throws F1Exception {
        if(!this.isCategoryEditable()) {
            throw new F1Exception((short)1);
        }
    }

    void checkSizeEditable() throws F1Exception {
        if(!this.isSizeEditable()) {
            throw new F1Exception((short)1);
        }
    }

    void checkXEditable() throws F1Exception {
        if(!this.isXEditable()) {
            throw new F1Exception((short)1);
        }
    }

    /**
     * Valid indices run from 0 to count-1; anything else, including any index on a chart without
     * series, gives error 2.
     */
    void checkSeriesIndex(int index) throws F1Exception {
        if(index < 0 || index >= this.getSeriesCount()) {
            throw new F1Exception((short)2);
        }
    }

    /**
     * Removes this chart from its sheet under the lock; a failure during removal is ignored and
     * the lock is still released.
     */
    public void clear() {
        this.acquireLock();

        try {
            super.sheet.removeGRObject(this);
        } catch (Throwable e) {
            ;
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The copy is built on the target sheet before fields are copied, so its slots evaluate
     * against the target sheet from then on.
     */
    public GRObject createCopy(SheetImpl target, CopyInfo info) throws F1Exception {
        GRChart chart = new GRChart(target);
        chart.copyFieldsFrom(this, info);
        return chart;
    }

    // mode 0: same size, 1: first range lies in the row above, 2: first range lies in the column to the left
    boolean rangesMatch(CellRange first, CellRange second, short mode) {
        // Every mode first requires both ranges on the same sheet. Mode 0 compares only cell
        // counts, so A1:A4 and C2:F2 match; modes 1 and 2 compare only top-left corners, so first
        // B1 and second B2 match mode 1, and first A2 and second B2 match mode 2.
        if(first.getSheet() != second.getSheet()) {
            return false;
        } else {
            switch(mode) {
                case 0:
                    if(first.getCount() != second.getCount()) {
                        return false;
                    }

                    return true;
                case 1:
                    if(first.getRow1() == second.getRow1() - 1 && first.getCol1() == second.getCol1()) {
                        return true;
                    }

                    return false;
                case 2:
                    if(first.getCol1() == second.getCol1() - 1 && first.getRow1() == second.getRow1()) {
                        return true;
                    }

                    return false;
                default:
                    return false;
            }
        }
    }

    /**
     * Copies every slot and the engine settings from another chart through the SheetCopier: each
     * formula goes through resolve with the copier. copyInfo is set on both charts for the whole
     * copy and cleared in finally, even on failure.
     */
    public void copyFieldsFrom(GRObject source, CopyInfo info) throws F1Exception {
        super.copyFieldsFrom(source, info);
        GRChart chart = (GRChart)source;
        this.copyInfo = chart.copyInfo = (SheetCopier)info;

        try {
            int count = chart.getSeriesCount();
            // Sizes the list to the source count first so each new series can be stored by index
            // below.
            this.seriesList.setSize(count, true);

            for(int index = 0; index < count; ++index) {
                // Each series built here has the same four-slot layout and behaviour as those from
                // createSeries, and is filled from the source series at the same index.
                GRChart.SeriesGroup series = new GRChart.SeriesGroup() {
                    {
                        this.setSize(4, true);

                        for(int slotIndex = 0; slotIndex < this.count; ++slotIndex) {
                            this.items[slotIndex] = new GRChart.SeriesValue();
                        }
                    }

                    public void copySlotsFrom(GRChart.SeriesGroup other, SheetCopier copy) throws F1Exception {
                        for(int slotIndex = 0; slotIndex < this.count; ++slotIndex) {
                            this.slot(slotIndex).copyFrom(other.slot(slotIndex), copy);
                        }
                    }

                    GRChart.SeriesValue slot(int slotIndex) {
                        return (GRChart.SeriesValue)(slotIndex >= this.count?null:this.items[slotIndex]);
                    }

                    Formula formulaAt(int slotIndex) {
                        return this.slot(slotIndex).formula;
                    }

                    CellRange rangeAt(int slotIndex) {
                        return this.slot(slotIndex).value;
                    }

                    int sizeAt(int slotIndex) {
                        return this.rangeAt(slotIndex).getCount();
                    }

                    short kindAt(int slotIndex) {
                        short kind = 1;
                        if(slotIndex == 2) {
                            CellRange range = this.rangeAt(slotIndex);
                            int limit = Math.min(GRChart.this.chartEngine.getMaxPoints(), range.getCount());

                            for(int point = 0; point < limit; ++point) {
                                CellValue cellValue = range.getElement(0, point);
                                if(cellValue != null && cellValue.type == 2) {
                                    kind = 3;
                                    break;
                                }
                            }
                        }

                        return kind;
                    }

                    BaseFormat labelFormat() {
                        int position = GRChart.this.seriesList.indexOf(this);
                        return GRChart.this.chartEngine.getDefaultName(position);
                    }

                    String getName() {
                        GRChart.SeriesValue nameSlot = this.slot(0);
                        String name = nameSlot.getFormulaText();
                        if(!nameSlot.hasFormula() && this.isNameDefault()) {
                            name = null;
                        }

                        return name;
                    }

                    String getNameText(boolean local) {
                        String name = this.slot(0).getFormulaTextFor(local);
                        if(name == null && !this.isNameDefault()) {
                            name = this.getLabelText();
                        }

                        return name;
                    }

                    String getLabelText() {
                        return this.slot(0).getValueText();
                    }

                    boolean isNameDefault() {
                        return this.getLabelText().equals(this.labelFormat().toString());
                    }

                    void resetSlots(boolean fillDefaultName) {
                        for(short slotIndex = 0; slotIndex < this.count; ++slotIndex) {
                            GRChart.SeriesValue slotValue = this.slot(slotIndex);
                            slotValue.refreshValue();
                            if(fillDefaultName && slotIndex == 0) {
                                CellRange range = slotValue.value;
                                if(range.isEmpty()) {
                                    range.setLabel(this.labelFormat());
                                }
                            }
                        }

                    }

                    void setFormulaAt(int slotIndex, Formula formula) {
                        this.slot(slotIndex).setFormula(formula);
                    }

                    void setPlainName(String name) {
                        this.slot(0).setPlainText(name);
                    }
                };
                series.copySlotsFrom(chart.getSeries(index), this.copyInfo);
                this.seriesList.items[index] = series;
            }

            this.titleSlot.copyFrom(chart.titleSlot, this.copyInfo);
            this.categoryAxis.copyFrom(chart.categoryAxis, this.copyInfo);
            this.valueAxis.copyFrom(chart.valueAxis, this.copyInfo);
            int auxCount = chart.auxSlots.count;
            // Grows this chart's aux list to the source's count so every index exists on both
            // sides of the copy loop.
            this.ensureAuxSlots(auxCount);

            for(int index = 0; index < auxCount; ++index) {
                this.getAuxSlot(index).copyFrom(chart.getAuxSlot(index), this.copyInfo);
            }

            // The engine copy runs while copyInfo is still set, which is the only time resolveFont
            // and resolveNumberFormat translate into this book.
            this.chartEngine.copyFrom(chart.chartEngine);
            // Forces the copied values to be re-evaluated against this chart's own sheet on the
            // next validate.
            this.dirty = true;
            this.ready = chart.ready;
            this.seriesInRows = chart.seriesInRows;
        } finally {
            chart.copyInfo = null;
            this.copyInfo = null;
        }

    }

    /**
     * When the base class does not take the drag, series are built from the view's current
     * selection with orientation detection, and the wizard is scheduled if the global flag asks
     * for it.
     */
    boolean beginDragAt(Controller controller, int x, int y) {
        boolean handled = super.beginDragAt(controller, x, y);
        if(!handled) {
            this.addSeriesFromRanges(super.sheet, controller.view.getSelection(), true);
            if(com.grid.mvc.View.m_bShowWizard) {
                this.showWizard = true;
            }

            this.markDirty();
        }

        return handled;
    }

    /**
     * Makes a series of four empty slots (name, values, categories or x values, sizes); the caller
     * decides where it goes in seriesList.
     */
    GRChart.SeriesGroup createSeries() {
        return new GRChart.SeriesGroup() {
            {
                // After setSize(4) every position below count gets its own fresh slot, so slot()
                // never returns null for 0 to 3.
                this.setSize(4, true);

                for(int slotIndex = 0; slotIndex < this.count; ++slotIndex) {
                    this.items[slotIndex] = new GRChart.SeriesValue();
                }
            }

            public void copySlotsFrom(GRChart.SeriesGroup other, SheetCopier copy) throws F1Exception {
                for(int slotIndex = 0; slotIndex < this.count; ++slotIndex) {
                    this.slot(slotIndex).copyFrom(other.slot(slotIndex), copy);
                }
            }

            // Returns null for any index at or past count.
            GRChart.SeriesValue slot(int slotIndex) {
                return (GRChart.SeriesValue)(slotIndex >= this.count?null:this.items[slotIndex]);
            }

            Formula formulaAt(int slotIndex) {
                return this.slot(slotIndex).formula;
            }

            CellRange rangeAt(int slotIndex) {
                return this.slot(slotIndex).value;
            }

            int sizeAt(int slotIndex) {
                return this.rangeAt(slotIndex).getCount();
            }

            // Returns 3 only for slot 2 when one of its first min(maxPoints, count) cells has type
            // 2, else 1. With a point limit of 100, a 10-cell range is checked fully and a
            // 500-cell range only up to its 100th cell. getCell then serves engine index values
            // instead of those cells.
            short kindAt(int slotIndex) {
                short kind = 1;
                if(slotIndex == 2) {
                    CellRange range = this.rangeAt(slotIndex);
                    int limit = Math.min(GRChart.this.chartEngine.getMaxPoints(), range.getCount());

                    for(int point = 0; point < limit; ++point) {
                        CellValue cellValue = range.getElement(0, point);
                        if(cellValue != null && cellValue.type == 2) {
                            kind = 3;
                            break;
                        }
                    }
                }

                return kind;
            }

            // Default name for the series at its current list position, so a series gets a
            // different default once series before it are removed.
            BaseFormat labelFormat() {
                int position = GRChart.this.seriesList.indexOf(this);
                return GRChart.this.chartEngine.getDefaultName(position);
            }

            // Formula text with a leading equals sign, or the plain label; null when there is no
            // formula and the label is still the default name, so generated names are not reported
            // as user names.
            String getName() {
                GRChart.SeriesValue nameSlot = this.slot(0);
                String name = nameSlot.getFormulaText();
                if(!nameSlot.hasFormula() && this.isNameDefault()) {
                    name = null;
                }

                return name;
            }

            // Unparsed formula in the chosen syntax; without a formula it falls back to a user-set
            // label, and gives null for a default name.
            String getNameText(boolean local) {
                String name = this.slot(0).getFormulaTextFor(local);
                if(name == null && !this.isNameDefault()) {
                    name = this.getLabelText();
                }

                return name;
            }

            String getLabelText() {
                return this.slot(0).getValueText();
            }

            // Compares the stored label with the engine default for this position, which
            // resetSlots(true) writes into an empty name slot.
            boolean isNameDefault() {
                return this.getLabelText().equals(this.labelFormat().toString());
            }

            // Re-evaluates every slot; with fillDefaultName an empty name slot receives the
            // engine's default label, which isNameDefault later recognises.
            void resetSlots(boolean fillDefaultName) {
                for(short slotIndex = 0; slotIndex < this.count; ++slotIndex) {
                    GRChart.SeriesValue slotValue = this.slot(slotIndex);
                    slotValue.refreshValue();
                    if(fillDefaultName && slotIndex == 0) {
                        CellRange range = slotValue.value;
                        if(range.isEmpty()) {
                            range.setLabel(this.labelFormat());
                        }
                    }
                }

            }

            void setFormulaAt(int slotIndex, Formula formula) {
                this.slot(slotIndex).setFormula(formula);
            }

            void setPlainName(String name) {
                this.slot(0).setPlainText(name);
            }
        };
    }

    /**
     * Saves a copy of this chart under a new name in the user chart book: a sheet is appended, a
     * chart object is placed on it, filled from this chart and named, and the text is stored on
     * the sheet. An empty name, or one already used (findChart ignores case), fails with error 2.
     * The user book must have been loaded by setUpdatesEnabled(false).
     */
    public void setDataRange(String name, String text) throws F1Exception {
        if(name.length() != 0 && this.findChart(name, false) == null) {
            BookImpl target = this.getBookFor(false);
            target.insertSheets(target.getSheetCount(), 1);
            SheetImpl newSheet = target.sheets[target.getSheetCount() - 1];
            // Type 5 matches getType for charts, and the new object is cast to GRChart.
            GRChart chart = (GRChart)newSheet.addGRObject((short)5, 1.0D, 1.0D, 14.0D, 14.0D);
            // The copy context goes from this chart's sheet to the new sheet, and copyFieldsFrom
            // carries every slot over through it.
            chart.copyFieldsFrom(this, this.getBook().createCopyContext(newSheet, super.sheet));
            chart.setName(name);
            // The text goes into the first cell of the new sheet, where getLabel reads
            // it.
            newSheet.setText(0, 0, text);
        } else {
            throw new F1Exception((short)2);
        }
    }

    /**
     * Creates the chart view for the engine and, when beginDragAt scheduled it, launches the
     * wizard exactly once.
     */
    TextAreaView createLightweightComponent(Adapter adapter) {
        WizardHost host = adapter.createChart(this.chartEngine);
        ((SelectionState)host.getView()).addSeries(this.listener);
        if(this.showWizard) {
            this.showWizard = false;
            host.launchWizard(this);
        }

        return host;
    }

    /**
     * Compacts null entries; after a removal the index is stepped back so the increment lands on
     * the entry that slid into the same position. [A, null, null, B] becomes [A, B] in one pass.
     */
    void removeEmptySeries() {
        int index = 0;

        while(index < this.getSeriesCount()) {
            if(this.getSeries(index) == null) {
                this.seriesList.remove(index--, 1);
            }

            ++index;
        }

    }

    /**
     * Deletes the stored chart sheet for this chart index from the user chart book; getSheetFor
     * rejects an index outside the stored charts with error 2.
     */
    public void setDataOrientation(int index) throws F1Exception {
        SheetImpl chartSheet = this.getSheetFor(index, false);
        chartSheet.m_book.deleteSheets(chartSheet.getSheetNumber(), 1);
    }

    /**
     * Lays out a fresh ChartArea at the given size and at the canvas zoom on each call, so nothing
     * is kept between paints.
     */
    public void draw(Canvas canvas, int x, int y) {
        ChartArea area = new ChartArea(this.chartEngine);
        area.setSize(x, y);
        area.setZoom(canvas.getZoom());
        area.paint(canvas);
    }

    /**
     * Bounds are obtained by painting through the painter's cell painter.
     */
    void computeBounds(Painter painter, ObjectHandle context, int x, int y, Insets2 insets) {
        this.paint(painter, x, y, insets);
    }

    /**
     * Drops the chart book chosen by the flag; any later use of that book needs setUpdatesEnabled
     * again.
     */
    public void setAutoUpdate(boolean local) {
        if(local) {
            this.localBook = null;
        } else {
            this.book = null;
        }

    }

    /**
     * Builds a printer for the engine on the given job and passes the prompt flag to it.
     */
    public void filePrint(Adapter adapter, boolean prompt, Object job) throws F1Exception {
        ChartPainter printer = new ChartPainter(this.chartEngine, adapter, job);
        printer.setOptions(prompt, true);
    }

    /**
     * The three axis-title getters differ only in form: this one gives the formula in non-local
     * syntax, getAxisTitleText the local formula with a leading equals sign, getAxisTitleLocal the
     * local formula; each falls back to the stored plain text.
     */
    public String getAxisTitle(short axisType, int index) throws F1Exception {
        this.acquireLock();

        try {
            return this.getAxisSlot(axisType, index).getDisplayText(false);
        } finally {
            this.releaseLock();
        }
    }

    public String getAxisTitleText(short axisType, int index) throws F1Exception {
        this.acquireLock();

        try {
            return this.getAxisSlot(axisType, index).getFormulaText();
        } finally {
            this.releaseLock();
        }
    }

    public String getAxisTitleLocal(short axisType, int index) throws F1Exception {
        this.acquireLock();

        try {
            return this.getAxisSlot(axisType, index).getDisplayText(true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Axis title value for the engine: types 0 and 2 read the dedicated slots and ignore index,
     * any other type reads aux slot index and creates it if missing. The cached value is returned
     * as is, so it reflects the last evaluation.
     */
    public CellValue getTitle(short axisType, int index) {
        switch(axisType) {
            case 0:
                return this.categoryAxis.value.getElement(0, 0);
            case 2:
                return this.valueAxis.value.getElement(0, 0);
            default:
                GRChart.SeriesValue slot = this.getAuxSlot(index);
                return slot.value.getElement(0, 0);
        }
    }

    /**
     * Local info comes from the group; otherwise the locale factory is asked for fixed locale
     * codes, so non-local formulas always use the same syntax.
     */
    BasicLocaleInfo getLocaleInfo(boolean local) {
        Group group = this.getGroup();
        return local?group.getBasicLocaleInfo():Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912);
    }

    public Brush getBrush() {
        return this.chartEngine.titles.areaFormat;
    }

    /**
     * Longest values range across all series, or 0 with no series. Series of 4, 6 and 5 points
     * give 6.
     */
    public int getExtraCount() {
        int max = 0;
        int index = this.getSeriesCount();

        while(index-- > 0) {
            max = Math.max(max, this.getPointCount(index));
        }

        return max;
    }

    /**
     * Categories live in slot 2 of the first series; the other series get the same formula through
     * syncCategoryFormula, so reading the first is enough. Error 1 when the chart kind has no
     * categories.
     */
    public String getCategoryText() throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkCategoryEditable();
            text = this.getFirstSeries().slot(2).getFormulaText();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getCategoryFormula() throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkCategoryEditable();
            text = this.getFirstSeries().slot(2).getFormulaTextFor(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getCategoryFormulaLocal() throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkCategoryEditable();
            text = this.getFirstSeries().slot(2).getFormulaTextFor(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * Falls back to the engine's index value for the point when the first series has no
     * categories; expects at least one series.
     */
    public CellValue getCategoryAt(int point) {
        CellRange categories = this.getFirstSeries().rangeAt(2);
        return categories.isEmpty()?this.chartEngine.getIndexValue(point):categories.getElement(0, point);
    }

    public DefaultChartEngine getChartEngine() {
        return this.chartEngine;
    }

    /**
     * Built lazily on first use and then reused by getChartType and setChartType.
     */
    public ChartModel getChartModel() {
        if(this.chartModel == null) {
            this.chartModel = new ChartModelImpl(this.chartEngine);
        }

        return this.chartModel;
    }

    /**
     * Reads the controller from the host's view, which must be a SelectionState.
     */
    SelectionItem getChartController(WizardHost host) {
        return ((SelectionState)host.getView()).getSelectedItem();
    }

    public short getChartType() {
        return this.getChartModel().getChartType();
    }

    /**
     * A series has as many points as its values slot has cells.
     */
    public int getPointCount(int index) {
        return this.getSeries(index).sizeAt(1);
    }

    /**
     * The engine's slot number is shifted by one onto series slots, so engine slot 0 reads values
     * (slot 1) and engine slot 1 reads categories or x values (slot 2). When that slot has no
     * formula, or kindAt gives 3, the engine index value for the point is returned instead of a
     * cell.
     */
    public CellValue getCell(int series, int point, int slot) {
        ++slot;
        GRChart.SeriesGroup group = this.getSeries(series);
        return group.formulaAt(slot) != null && group.kindAt(slot) != 3?group.rangeAt(slot).getElement(0, point):this.chartEngine.getIndexValue(point);
    }

    public FontSpec getDefaultFont() {
        return this.getBook().getDefaultFont();
    }

    public FormatOptions getNumberFormat() {
        return this.getBook().getDefaultValueFormat();
    }

    GRChart.SeriesGroup getFirstSeries() {
        return this.getSeries(0);
    }

    /**
     * Translates a font from the source book's table into the target's only while a copy with
     * translation is running; otherwise the font passes through unchanged.
     */
    public FontSpec resolveFont(FontSpec font) throws F1Exception {
        return this.copyInfo != null && this.copyInfo.needsTranslation()?(FontSpec)this.copyInfo.targetBook.fonts.translate(this.copyInfo.sourceBook.fonts, font, this.copyInfo):font;
    }

    /**
     * Enumerates formulas in a fixed order: title, category axis, value axis, aux slots from last
     * to first, then series from last to first with each series' slots from last to first. found
     * only advances on slots that hold a formula, so with only a title and series 0 values, index
     * 0 is the title and index 1 the values. getFormulaContainer and getFormulaCount must keep
     * this exact order.
     */
    public Formula getFormula(int index) {
        int found = 0;
        if(this.titleSlot.hasFormula() && found++ == index) {
            return this.titleSlot.formula;
        } else if(this.categoryAxis.hasFormula() && found++ == index) {
            return this.categoryAxis.formula;
        } else if(this.valueAxis.hasFormula() && found++ == index) {
            return this.valueAxis.formula;
        } else {
            int aux = this.auxSlots.count;

            while(aux-- > 0) {
                Formula formula = this.getAuxSlot(aux).formula;
                if(formula != null && found++ == index) {
                    return formula;
                }
            }

            int series = this.getSeriesCount();

            while(series-- > 0) {
                GRChart.SeriesGroup group = this.getSeries(series);
                int slot = group.count;

                while(slot-- > 0) {
                    Formula formula = group.formulaAt(slot);
                    if(formula != null && found++ == index) {
                        return formula;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same walk as getFormula, returning the slot that holds the formula instead of the formula
     * itself.
     */
    public FormulaContainer getFormulaContainer(int index) {
        int found = 0;
        if(this.titleSlot.hasFormula() && found++ == index) {
            return this.titleSlot;
        } else if(this.categoryAxis.hasFormula() && found++ == index) {
            return this.categoryAxis;
        } else if(this.valueAxis.hasFormula() && found++ == index) {
            return this.valueAxis;
        } else {
            int aux = this.auxSlots.count;

            while(aux-- > 0) {
                GRChart.SeriesValue slotValue = this.getAuxSlot(aux);
                if(slotValue.hasFormula() && found++ == index) {
                    return slotValue;
                }
            }

            int series = this.getSeriesCount();

            while(series-- > 0) {
                GRChart.SeriesGroup group = this.getSeries(series);
                int slot = group.count;

                while(slot-- > 0) {
                    GRChart.SeriesValue slotValue = group.slot(slot);
                    if(slotValue.hasFormula() && found++ == index) {
                        return slotValue;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Counts the formulas that getFormula and getFormulaContainer enumerate; their valid indices
     * run from 0 to this count minus 1.
     */
    public int getFormulaCount() {
        int total = 0;
        if(this.titleSlot.hasFormula()) {
            ++total;
        }

        if(this.categoryAxis.hasFormula()) {
            ++total;
        }

        if(this.valueAxis.hasFormula()) {
            ++total;
        }

        int aux = this.auxSlots.count;

        while(aux-- > 0) {
            if(this.getAuxSlot(aux).hasFormula()) {
                ++total;
            }
        }

        int series = this.getSeriesCount();

        while(series-- > 0) {
            GRChart.SeriesGroup group = this.getSeries(series);
            int slot = group.count;

            while(slot-- > 0) {
                if(group.formulaAt(slot) != null) {
                    ++total;
                }
            }
        }

        return total;
    }

    /**
     * Clears before returning, so any earlier contents are lost.
     */
    BaseFormat getFormulaBuffer() {
        this.formulaBuffer.clear();
        return this.formulaBuffer;
    }

    public Group getGroup() {
        return this.getBook().getGroup();
    }

    /**
     * Non-local link text without a leading equals sign, built under the lock.
     */
    public String getLinkRange() {
        this.acquireLock();

        String text;
        try {
            text = this.buildLink(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * Local link text with a leading equals sign; null or empty text is returned as is.
     */
    String formatLink() {
        String text = this.buildLink(true);
        if(text != null && text.length() > 0) {
            BaseFormat buffer = new BaseFormat(text);
            buffer.insert('=', 0);
            text = buffer.toString();
        }

        return text;
    }

    // Returns the single range covering all series, or null if the series cannot be expressed as one range.
    String buildLink(boolean local) {
        // Brings slot values up to date first, because every check below reads evaluated ranges.
        this.validate();
        Bounds bounds = new Bounds();
        CellRange previous = null;
        SheetImpl linkSheet = super.sheet;
        // The stored orientation survives only when there are no series to inspect.
        boolean inRows = this.seriesInRows;
        int count = this.getSeriesCount();

        // Example: values B2:B5 and C2:C5 with names B1 and C1. The first series gives B2:B5 and
        // its name above moves the top to B1:B5; the second starts one column right of the first,
        // so the last column becomes C, giving B1:C5 with series in columns.
        for(int index = 0; index < count; ++index) {
            GRChart.SeriesGroup series = this.getSeries(index);
            // An x-value chart can only be linked when no series has its own x values or sizes.
            if(this.isXEditable() && (series.formulaAt(2) != null || series.formulaAt(3) != null)) {
                return null;
            }

            CellRange values = series.rangeAt(1);
            if(!values.isCell() && !values.isRange()) {
                return null;
            }

            // The first series fixes the sheet and the starting bounds; a single cell counts as a
            // row, and so does a range at least as wide as it is tall, while B2:B5 (4 rows, 1
            // column) gives columns.
            if(index == 0) {
                values.collectRange(bounds);
                linkSheet = values.getSheet();
                inRows = values.isCell()?true:values.getRowCount() <= values.getColCount();
                // A category range must have as many cells as the values and sit directly above
                // them (bounds grow up one row, series in rows) or directly to their left (bounds
                // grow left one column, series in columns); anything else cannot form one range.
                if(!this.isXEditable() && series.formulaAt(2) != null) {
                    CellRange categories = series.rangeAt(2);
                    if(!categories.isCell() && !categories.isRange()) {
                        return null;
                    }

                    if(!this.rangesMatch(categories, values, (short)0)) {
                        return null;
                    }

                    if(this.rangesMatch(categories, values, (short)1)) {
                        --bounds.firstRow;
                        inRows = true;
                    } else {
                        if(!this.rangesMatch(categories, values, (short)2)) {
                            return null;
                        }

                        --bounds.firstCol;
                        inRows = false;
                    }
                }
            } else {
                // Each later series must match the previous series' size and start one row below
                // it (the last row grows) or one column right of it (the last column grows).
                if(!this.rangesMatch(previous, values, (short)0)) {
                    return null;
                }

                if(this.rangesMatch(previous, values, (short)1)) {
                    ++bounds.lastRow;
                    inRows = true;
                } else {
                    if(!this.rangesMatch(previous, values, (short)2)) {
                        return null;
                    }

                    ++bounds.lastCol;
                    inRows = false;
                }
            }

            // A name cell directly above the values grows the bounds up on the first series and
            // means series in columns; directly left grows them left and means series in rows. A
            // series with no name formula is allowed only while its name is still the default.
            if(series.formulaAt(0) != null) {
                CellRange name = series.rangeAt(0);
                if(!name.isCell()) {
                    return null;
                }

                if(this.rangesMatch(name, values, (short)1)) {
                    if(index == 0) {
                        --bounds.firstRow;
                    }

                    inRows = false;
                } else {
                    if(!this.rangesMatch(name, values, (short)2)) {
                        return null;
                    }

                    if(index == 0) {
                        --bounds.firstCol;
                    }

                    inRows = true;
                }
            } else if(!series.isNameDefault()) {
                return null;
            }

            previous = values;
        }

        // Stores the orientation the layout implied, so isSeriesInRows reports the one from the
        // last built link.
        this.seriesInRows = inRows;
        return this.unparseFormula(this.rangeFormula(linkSheet, bounds, true), local).toString();
    }

    public String getLinkRangeText() {
        this.acquireLock();

        String text;
        try {
            text = this.formatLink();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getLinkRangeLocal() {
        this.acquireLock();

        String text;
        try {
            text = this.buildLink(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public Palette getPalette() {
        return this.getBook().getPalette();
    }

    public Pen getPen() {
        return this.chartEngine.titles.lineFormat;
    }

    public int getSeriesCount() {
        return this.seriesList.count;
    }

    /**
     * Returns null past the end instead of throwing; positions inside may also hold null until
     * removeEmptySeries runs.
     */
    GRChart.SeriesGroup getSeries(int index) {
        ObjArray list = this.seriesList;
        return (GRChart.SeriesGroup)(index >= list.count?null:list.items[index]);
    }

    /**
     * The three series-name getters check the index under the lock; this one gives the non-local
     * formula, or a user-set label, or null for a default name.
     */
    public String getSeriesName(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            text = this.getSeriesChecked(index).getNameText(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesNameText(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            text = this.getSeriesChecked(index).getName();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesNameLocal(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            text = this.getSeriesChecked(index).getNameText(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * First cell of the evaluated name slot, as the engine reads it.
     */
    public CellValue getSeriesValue(int index) {
        CellRange name = this.getSeries(index).rangeAt(0);
        return name.getElement(0, 0);
    }

    public CellValue getValueAt(int index) {
        return null;
    }

    /**
     * Size getters read slot 3 and check first that the chart kind allows sizes (error 1), then
     * the index (error 2).
     */
    public String getSeriesSizeText(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkSizeEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(3).getFormulaText();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesSizeValueFormula(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkSizeEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(3).getFormulaTextFor(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesSizeValueFormulaLocal(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkSizeEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(3).getFormulaTextFor(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * X-value getters read slot 2 and need a chart kind with x values (error 1) and a valid index
     * (error 2).
     */
    public String getSeriesXValueText(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkXEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(2).getFormulaText();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesXValueFormula(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkXEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(2).getFormulaTextFor(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesXValueFormulaLocal(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            this.checkXEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(2).getFormulaTextFor(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * Values live in slot 1 and can be read for every chart kind; only the index is checked.
     */
    public String getSeriesYValueText(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(1).getFormulaText();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesYValueFormula(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(1).getFormulaTextFor(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getSeriesYValueFormulaLocal(int index) throws F1Exception {
        this.acquireLock();

        String text;
        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            text = series.slot(1).getFormulaTextFor(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * Title getters follow the axis-title pattern: non-local formula or text here, equals-prefixed
     * local formula in getTitleText, local formula in getTitleLocal.
     */
    public String getTitle() {
        this.acquireLock();

        String text;
        try {
            text = this.titleSlot.getDisplayText(false);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getTitleText() {
        this.acquireLock();

        String text;
        try {
            text = this.titleSlot.getFormulaText();
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getTitleLocal() {
        this.acquireLock();

        String text;
        try {
            text = this.titleSlot.getDisplayText(true);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * First cell of the evaluated title, as the engine reads it.
     */
    public CellValue getDefaultValueItem() {
        CellRange title = this.titleSlot.value;
        return title.getElement(0, 0);
    }

    public Rect getTwipsCoordinates() {
        return this.chartEngine.getBounds();
    }

    public short getType() {
        return (short)5;
    }

    BookImpl getBookFor(boolean local) {
        return local?this.localBook:this.book;
    }

    /**
     * Builds home/.f1j/user.chz with the platform separator; reset and setUpdatesEnabled(false)
     * both use this path.
     */
    String getUserChartPath() throws Throwable {
        String home = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        return home + separator + ".f1j" + separator + "user.chz";
    }

    /**
     * Sheet 0 of a chart book holds no chart, so the count is one less than the sheet count; the
     * chosen book must be loaded.
     */
    public int getCount(boolean local) {
        BookImpl source = this.getBookFor(local);
        return source.getSheetCount() - 1;
    }

    /**
     * Stored charts are numbered from 0, so chart index maps to sheet index+1.
     */
    public String getLabel(int index, boolean local) throws F1Exception {
        SheetImpl chartSheet = this.getSheetFor(index, local);
        return chartSheet.getText(0, 0);
    }

    public String getName(int index, boolean local) throws F1Exception {
        return this.getChartAt(index, local).getName();
    }

    /**
     * The first graphic object on a stored chart sheet is taken as its chart; a sheet without
     * objects gives error 2.
     */
    GRChart getChartAt(int index, boolean local) throws F1Exception {
        SheetImpl chartSheet = this.getSheetFor(index, local);
        GRObject first = chartSheet.getFirstGRObject();
        if(first == null) {
            throw new F1Exception((short)2);
        } else {
            return (GRChart)first;
        }
    }

    /**
     * Returns the first stored chart whose name matches ignoring case, or null; every chart before
     * the match is fetched, so one sheet without an object makes the search fail with error 2.
     */
    GRChart findChart(String name, boolean local) throws F1Exception {
        int count = this.getCount(local);

        for(int index = 0; index < count; ++index) {
            GRChart chart = this.getChartAt(index, local);
            if(chart.getName().equalsIgnoreCase(name)) {
                return chart;
            }
        }

        return null;
    }

    // the first sheet of a chart book is not a chart sheet
    SheetImpl getSheetFor(int index, boolean local) throws F1Exception {
        BookImpl source = this.getBookFor(local);
        // A book of 3 sheets stores charts 0 and 1, on sheets 1 and 2; anything else is error 2.
        if(index >= 0 && index < source.getSheetCount() - 1) {
            return source.sheets[index + 1];
        } else {
            throw new F1Exception((short)2);
        }
    }

    /**
     * Same translation rule as resolveFont, for number formats.
     */
    public FormatOptions resolveNumberFormat(FormatOptions format) throws F1Exception {
        return this.copyInfo != null && this.copyInfo.needsTranslation()?(FormatOptions)this.copyInfo.targetBook.valueFormats.translate(this.copyInfo.sourceBook.valueFormats, format, this.copyInfo):format;
    }

    public String[] getLocaleNames(int type, BasicLocaleInfo info) {
        return this.getBook().getValueFormats(type, info);
    }

    /**
     * Grows the aux list so the index exists, so a non-negative index never yields null.
     */
    GRChart.SeriesValue getAuxSlot(int index) {
        if(index >= this.auxSlots.count) {
            this.ensureAuxSlots(index + 1);
        }

        ObjArray slots = this.auxSlots;
        return (GRChart.SeriesValue)(index >= slots.count?null:slots.items[index]);
    }

    /**
     * Falls back to a plain hit test when the handle test misses.
     */
    boolean hitTestWithHandle(Controller controller, int x1, int y1, int x2, int y2, boolean extend, MouseAction action) {
        return super.hitTestWithHandle(controller, x1, y1, x2, y2, extend, action)?true:super.hitTest(x2, y2, x1, y1, false);
    }

    /**
     * Also invalidates the engine's data so it asks this data source again.
     */
    void markDirty() {
        this.dirty = true;
        this.chartEngine.invalidateData();
    }

    /**
     * Null is not a label. Cells of type 1 are labels only when their number format type is 3 or
     * 4; cells of any other type are labels.
     */
    boolean isLabelCell(Cell cell) {
        if(cell == null) {
            return false;
        } else {
            if(((CellValue)cell).type == 1) {
                short resultType = cell.format.numberFormat.getType();
                if(resultType != 3 && resultType != 4) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * A block longer than the engine's point limit in either direction counts as labels without
     * looking at cells. Otherwise every cell must pass isLabelCell, so one missing (null) cell or
     * one plain number makes it data.
     */
    boolean isLabelRange(Bounds bounds, Sheet source) {
        int cols = bounds.getColCount();
        int rows = bounds.getRowCount();
        int limit = this.chartEngine.getMaxPoints();
        if(cols > limit || rows > limit) {
            return true;
        } else {
            for(int col = 0; col < cols; ++col) {
                for(int row = 0; row < rows; ++row) {
                    Cell cell = source.getCell(bounds.firstRow + row, bounds.firstCol + col);
                    if(!this.isLabelCell(cell)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public boolean isSeriesInRows() {
        this.acquireLock();

        boolean inRows;
        try {
            inRows = this.seriesInRows;
        } finally {
            this.releaseLock();
        }

        return inRows;
    }

    public boolean isEnabled() {
        return true;
    }

    public FontSpec getSharedFont(FontSpec font) {
        return (FontSpec)this.getBook().fonts.intern(font);
    }

    public FormatOptions getSharedFormat(FormatOptions format) {
        return (FormatOptions)this.getBook().valueFormats.intern(format);
    }

    /**
     * Parses relative to this chart's sheet at row 0, column 0, in local or non-local syntax.
     */
    Formula parseFormula(String text, boolean local) throws F1Exception {
        return this.getCalc().parse(text, this.getBook(), super.sheet, 0, 0, 0, this.getLocaleInfo(local));
    }

    /**
     * Splits one rectangular block into series: an optional header row and header column are
     * peeled off, and each remaining column (or row) becomes a series with a values formula, an
     * optional name cell and optional categories. Example: A1:C4 with an empty A1 gives categories
     * A2:A4, names B1 and C1, values B2:B4 and C2:C4, series in columns.
     */
    void addSeriesFromRange(SheetImpl source, Bounds range, boolean firstRange, boolean detectOrientation) {
        Bounds data = new Bounds(range);
        Bounds nameBounds = null;
        Bounds categoryBounds = null;
        if(!data.isEmpty()) {
            boolean hasNameRow = false;
            boolean hasCategoryColumn = false;
            boolean multiRow = data.getRowCount() > 1;
            boolean multiCol = data.getColCount() > 1;
            // With a filled corner the headers are judged from cells: for a 2-D block, the
            // top-right cell decides the header row and the bottom-left the header column; a
            // single row or column judges its corner cell.
            Cell corner = source.getCell(data.firstRow, data.firstCol);
            if(corner != null && ((CellValue)corner).type != 0) {
                if(multiCol) {
                    if(multiRow) {
                        hasNameRow = this.isLabelCell(source.getCell(data.firstRow, data.lastCol));
                        hasCategoryColumn = this.isLabelCell(source.getCell(data.lastRow, data.firstCol));
                    } else {
                        hasCategoryColumn = this.isLabelCell(corner);
                    }
                } else {
                    hasNameRow = this.isLabelCell(corner);
                }
            } else {
                // An empty corner means both headers whenever the block has more than one row and
                // more than one column.
                hasCategoryColumn = multiCol;
                hasNameRow = multiRow;
            }

            // The header column is taken as categories and the header row as names, and both are
            // cut from the data block.
            if(hasCategoryColumn) {
                if(hasNameRow) {
                    categoryBounds = new Bounds(data.firstRow + 1, data.firstCol, data.lastRow, data.firstCol);
                    nameBounds = new Bounds(data.firstRow, data.firstCol + 1, data.firstRow, data.lastCol);
                    ++data.firstRow;
                    ++data.firstCol;
                } else {
                    categoryBounds = new Bounds(data.firstRow, data.firstCol, data.lastRow, data.firstCol);
                    ++data.firstCol;
                }
            } else if(hasNameRow) {
                nameBounds = new Bounds(data.firstRow, data.firstCol, data.firstRow, data.lastCol);
                ++data.firstRow;
            }
        }

        int seriesCount = data.getColCount();
        int rowCount = data.getRowCount();
        // With detection, a block with no more rows than columns puts series in rows: 3 rows by 2
        // columns gives columns, 2 by 3 gives rows.
        if(detectOrientation) {
            this.seriesInRows = rowCount <= seriesCount;
        }

        // For series in rows the header roles swap, so the left column supplies names and the top
        // row categories, and each data row becomes a series.
        if(this.seriesInRows) {
            Bounds swap = categoryBounds;
            categoryBounds = nameBounds;
            nameBounds = swap;
            seriesCount = rowCount;
        }

        Bounds slotBounds = new Bounds();

        // Each new series is appended before its formulas are set, so labelFormat sees its
        // position.
        for(int index = 0; index < seriesCount; ++index) {
            GRChart.SeriesGroup series = this.createSeries();
            this.seriesList.add(series);
            if(this.seriesInRows) {
                slotBounds.set(data.firstRow + index, data.firstCol, data.firstRow + index, data.lastCol);
            } else {
                slotBounds.set(data.firstRow, data.firstCol + index, data.lastRow, data.firstCol + index);
            }

            series.setFormulaAt(1, this.rangeFormula(source, slotBounds, true));
            if(nameBounds != null) {
                int row = nameBounds.firstRow;
                int col = nameBounds.firstCol;
                if(this.seriesInRows) {
                    row += index;
                } else {
                    col += index;
                }

                // The name is one cell of the header strip, stepped along it per series, and is
                // formatted with the fullReference flag off.
                slotBounds.setCell(row, col);
                series.setFormulaAt(0, this.rangeFormula(source, slotBounds, false));
            }

            if(categoryBounds != null) {
                Formula categories;
                // Only the first range gets its own categories; later ranges reuse the first
                // series' category formula, which may be null.
                if(firstRange) {
                    categories = this.rangeFormula(source, categoryBounds, true);
                } else {
                    categories = this.getFirstSeries().formulaAt(2);
                }

                series.setFormulaAt(2, categories);
            }
        }

    }

    /**
     * Replaces all series with those built from each range, the first range giving the categories.
     * Returns false, leaving the series untouched, when the list is empty.
     */
    boolean addSeriesFromRanges(SheetImpl source, RangeList ranges, boolean detectOrientation) {
        boolean added = false;
        int rangeCount = ranges.size();
        if(rangeCount > 0) {
            // Lets the book recalculate before any slot is evaluated.
            this.getBook().checkRecalc();
            this.seriesList.setSize(0, false);
            for(int index = 0; index < rangeCount; ++index) {
                this.addSeriesFromRange(source, ranges.get(index), index == 0, detectOrientation);
            }

            // Evaluates every slot without default names so the label test below reads current
            // value ranges.
            this.resetAll(false);
            // Only runs when the chart uses categories rather than x values and none were found;
            // at least two series of equal cell count are needed, and only the first series found
            // to consist of labels is moved into slot 2 of all remaining series.
            if(!this.isXEditable() && this.getFirstSeries().formulaAt(2) == null) {
                int seriesCount = this.getSeriesCount();
                if(seriesCount > 1) {
                    boolean sameSize = true;

                    for(int index = 1; index < seriesCount; ++index) {
                        if(!this.rangesMatch(this.getSeries(index).rangeAt(1), this.getSeries(index - 1).rangeAt(1), (short)0)) {
                            sameSize = false;
                            break;
                        }
                    }

                    // a series made only of labels becomes the category range of the others
                    if(sameSize) {
                        for(int index = 0; index < seriesCount; ++index) {
                            GRChart.SeriesGroup series = this.getSeries(index);
                            CellRange values = series.rangeAt(1);
                            Bounds bounds = new Bounds();
                            values.collectRange(bounds);
                            if(this.isLabelRange(bounds, source)) {
                                Formula categories = series.formulaAt(1);
                                this.seriesList.remove(index, 1);
                                int remaining = this.getSeriesCount();

                                for(int other = 0; other < remaining; ++other) {
                                    this.getSeries(other).setFormulaAt(2, categories);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            this.seriesList.shrink();
            added = true;
        }

        return added;
    }

    void paint(Painter painter, int x, int y, Insets2 insets) {
        this.draw(painter.cellPainter, x, y);
    }

    /**
     * Writes the bounds as an area reference on the source sheet into the shared buffer and parses
     * it in non-local syntax; the four true flags go to RefFormatter as they stand. The formula is
     * null when parsing fails.
     */
    Formula rangeFormula(SheetImpl source, Bounds bounds, boolean fullReference) {
        BookImpl owner = this.getBook();
        BaseFormat text = this.getFormulaBuffer();
        RefFormatter.appendArea(source, bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, true, true, true, true, fullReference, text);
        Formula formula = null;
        Group group = this.getGroup();
        FormatParser parser = group.getStringParser(text);

        try {
            formula = this.getCalc().parse(parser, owner, source, 0, 0, 0, this.getLocaleInfo(false));
        } catch (Throwable e) {
            // an unparsable reference yields no formula
            ;
        } finally {
            group.release(parser);
        }

        return formula;
    }

    /**
     * Counterpart of writeHeader: consumes the fixed fields it wrote and then the chart records,
     * and returns the base result.
     */
    int readProperties(SheetRecordReader reader) throws Exception {
        int result = super.readProperties(reader);
        // Skips the same 2 plus 16 bytes that writeHeader writes, then the object tail.
        if(!this.isTextMode(reader) || !reader.inProgress) {
            reader.skip(2);
            reader.skip(16);
            this.readObjectTail(reader);
        }

        // The records up to the chart's own record 10 have full headers (see writeHeader).
        boolean compact = reader.nativeFormat;
        reader.nativeFormat = false;
        (new ChartRecordLoader(this, reader, false)).read();
        reader.nativeFormat = compact;
        return result;
    }

    /**
     * Counterpart of writeChartRecords, passing true to the loader where readProperties passes
     * false, as the two write methods do.
     */
    void readChartRecords(SheetRecordReader reader) throws Exception {
        // A chart sheet's records have full headers up to its record 512 (see writeChartRecords).
        boolean compact = reader.nativeFormat;
        reader.nativeFormat = false;
        (new ChartRecordLoader(this, reader, true)).read();
        reader.nativeFormat = compact;
    }

    void prepareUpdate() throws F1Exception {
        this.markDirty();
    }

    /**
     * Re-evaluates title, axis, aux and series slots in that order; validate passes true, which
     * fills empty default series names, while addSeriesFromRanges passes false.
     */
    void resetAll(boolean fillDefaultNames) {
        this.titleSlot.refreshValue();
        this.categoryAxis.refreshValue();
        this.valueAxis.refreshValue();
        int auxCount = this.auxSlots.count;

        for(int index = 0; index < auxCount; ++index) {
            this.getAuxSlot(index).refreshValue();
        }

        int seriesCount = this.getSeriesCount();

        for(int index = 0; index < seriesCount; ++index) {
            this.getSeries(index).resetSlots(fillDefaultNames);
        }

    }

    /**
     * Clears every default name before removing, so the next validate assigns fresh defaults for
     * the shifted positions; user names and name formulas are kept.
     */
    public void removeSeries(int index) throws F1Exception {
        this.checkSeriesIndex(index);
        if(this.getSeriesCount() < 1) {
            throw new F1Exception((short)1);
        } else {
            this.acquireLock();

            try {
                int count = this.getSeriesCount();

                for(int other = 0; other < count; ++other) {
                    GRChart.SeriesGroup series = this.getSeries(other);
                    if(series.isNameDefault()) {
                        series.rangeAt(0).clear();
                    }
                }

                this.seriesList.remove(index, 1);
                this.seriesList.shrink();
                this.markDirty();
            } finally {
                this.releaseLock();
            }

        }
    }

    /**
     * Saves the user chart book, given its first sheet, to the user chart path; any failure
     * becomes error 1.
     */
    public void reset() throws F1Exception {
        try {
            BookImpl target = this.getBookFor(false);
            target.write(target.sheets[0], this.getUserChartPath(), (short)13);
        } catch (Throwable e) {
            throw new F1Exception((short)1);
        }
    }

    /**
     * Checks the axis first (error 2), resets the title formatting, then stores a non-local
     * formula or plain text; the Text variant also accepts an equals-prefixed local formula
     * through setText.
     */
    public void setAxisTitle(short axisType, int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesValue slot = this.getAxisSlot(axisType, index);
            this.clearAxisFormat(axisType, index);
            slot.setFormulaOrText(text, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setAxisTitleText(short axisType, int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesValue slot = this.getAxisSlot(axisType, index);
            this.clearAxisFormat(axisType, index);
            slot.setText(text);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setAxisTitleLocal(short axisType, int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesValue slot = this.getAxisSlot(axisType, index);
            this.clearAxisFormat(axisType, index);
            slot.setFormulaOrText(text, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Writes slot 2 of the first series, allowing several ranges, 2-D areas and an empty text,
     * then copies that formula to every other series.
     */
    public void setCategoryText(String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkCategoryEditable();
            this.getFirstSeries().slot(2).applyFormulaText(text, true, true, true);
            this.syncCategoryFormula();
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Same as setCategoryText but parses the text as a non-local formula without an equals sign.
     */
    public void setCategoryFormula(String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkCategoryEditable();
            this.getFirstSeries().slot(2).applyFormulaChecked(text, false, true, true, true);
            this.syncCategoryFormula();
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setCategoryFormulaLocal(String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkCategoryEditable();
            this.getFirstSeries().slot(2).applyFormulaChecked(text, true, true, true, true);
            this.syncCategoryFormula();
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Goes through the lazily built model and takes no lock.
     */
    public void setChartType(short type) throws F1Exception {
        ChartModel model = this.getChartModel();
        model.setChartType(type);
    }

    void setCursor(TextAreaView textView, short cursor) {
        Adapter adapter = ((WizardHost)textView).getAdapter();
        adapter.setCursor(cursor);
    }

    /**
     * Any failure from applying the chart type code is ignored.
     */
    void resetWindowSize() {
        try {
            this.chartEngine.applyChartType(786432);
        } catch (F1Exception e) {
            ;
        }

    }

    void fitChart() {
        this.chartEngine.setAutomaticLayout(true);
    }

    /**
     * Parses a non-local formula without an equals sign and replaces every series with the ranges
     * it evaluates to, under the requested orientation.
     */
    public void setLinkRange(String text, boolean inRows) throws F1Exception {
        this.acquireLock();

        try {
            this.applyLinkRange(text, inRows, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Drops one leading equals sign (character 61) and applies the rest as a local formula.
     */
    void parseLinkRange(String text, boolean inRows) throws F1Exception {
        Group group = this.getGroup();
        FormatParser parser = group.getStringParser(text);

        try {
            if(parser.chars[parser.pos] == 61) {
                ++parser.pos;
            }

            this.applyLinkRange(parser.toString(), inRows, true);
        } finally {
            group.release(parser);
        }

    }

    /**
     * The requested orientation is set before the series are built, since detection is off, and
     * restored when no range came back; an unparsable formula or an empty range list ends in error
     * 2.
     */
    void applyLinkRange(String text, boolean inRows, boolean local) throws F1Exception {
        Formula formula = this.parseFormula(text, local);
        if(formula != null) {
            CellRange range = this.getCalc().evaluate(formula, super.sheet, 0, 0, false);
            RangeList ranges = new RangeList();
            range.collectRanges(ranges);
            boolean previous = this.seriesInRows;
            this.seriesInRows = inRows;
            if(this.addSeriesFromRanges(ranges.sheet, ranges, false)) {
                return;
            }

            this.seriesInRows = previous;
        }

        throw new F1Exception((short)2);
    }

    public void setLinkRangeText(String text, boolean inRows) throws F1Exception {
        this.acquireLock();

        try {
            this.parseLinkRange(text, inRows);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setLinkRangeLocal(String text, boolean inRows) throws F1Exception {
        this.acquireLock();

        try {
            this.applyLinkRange(text, inRows, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Places a series at index, growing the list to index+1 when it lies past the end; if the
     * position is already taken, the series is placed at the end instead. With 2 series,
     * putSeries(s, 1) puts s at 2, and putSeries(s, 4) grows the list to 5 with s at 4.
     */
    void putSeries(GRChart.SeriesGroup series, int index) {
        int count = this.getSeriesCount();
        if(index >= count) {
            this.seriesList.setSize(index + 1, true);
            this.seriesList.items[index] = series;
        } else if(this.getSeries(index) == null) {
            this.seriesList.items[index] = series;
        } else {
            this.putSeries(series, count);
        }

    }

    /**
     * Series-name setters store a formula when the text parses to one, else plain text; the Text
     * variant uses setText, where only an equals-prefixed text is a formula.
     */
    public void setSeriesName(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(0).setFormulaOrText(text, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesNameText(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(0).setText(text);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesNameLocal(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(0).setFormulaOrText(text, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Sizes accept several ranges and an empty text but no 2-D area, and need a chart kind that
     * allows sizes.
     */
    public void setSeriesSizeValue(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkSizeEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(3).applyFormulaText(text, true, false, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesSizeValueFormula(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkSizeEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(3).applyFormulaChecked(text, false, true, false, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesSizeValueFormulaLocal(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkSizeEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(3).applyFormulaChecked(text, true, true, false, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * X values follow the same rules as sizes but need a chart kind with x values.
     */
    public void setSeriesXValue(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkXEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(2).applyFormulaText(text, true, false, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesXValueFormula(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkXEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(2).applyFormulaChecked(text, false, true, false, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesXValueFormulaLocal(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            this.checkXEditable();
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(2).applyFormulaChecked(text, true, true, false, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Y values accept several 1-D ranges but not an empty formula, so a text that parses to
     * nothing fails with error 2.
     */
    public void setSeriesYValue(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(1).applyFormulaText(text, true, false, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesYValueFormula(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(1).applyFormulaChecked(text, false, true, false, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setSeriesYValueFormulaLocal(int index, String text) throws F1Exception {
        this.acquireLock();

        try {
            GRChart.SeriesGroup series = this.getSeriesChecked(index);
            series.slot(1).applyFormulaChecked(text, true, true, false, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Title setters follow the series-name pattern on the single title slot.
     */
    public void setTitle(String text) throws F1Exception {
        this.acquireLock();

        try {
            this.titleSlot.setFormulaOrText(text, false);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setTitleText(String text) throws F1Exception {
        this.acquireLock();

        try {
            this.titleSlot.setText(text);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    public void setTitleLocal(String text) throws F1Exception {
        this.acquireLock();

        try {
            this.titleSlot.setFormulaOrText(text, true);
            this.markDirty();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Copies the engine settings of stored chart index into target. copyInfo maps from the stored
     * chart's sheet to this chart's sheet while the copy runs, so fonts and formats are
     * translated, and it is cleared even on failure.
     */
    public void select(ChartEngine target, int index, boolean local) throws F1Exception {
        GRChart chart = this.getChartAt(index, local);
        this.copyInfo = chart.getBook().createCopyContext(super.sheet, chart.sheet);

        try {
            target.copyFrom(chart.getChartEngine());
        } finally {
            this.copyInfo = null;
        }

    }

    /**
     * Sets the list to exactly size and fills each new position with a fresh slot; when shrinking,
     * no slot is created.
     */
    void ensureAuxSlots(int size) {
        int current = this.auxSlots.count;
        if(current != size) {
            this.auxSlots.setSize(size, true);

            for(int index = current; index < size; ++index) {
                ObjArray slots = this.auxSlots;
                GRChart.SeriesValue slot = new GRChart.SeriesValue();
                slots.items[index] = slot;
            }

        }
    }

    /**
     * Hands the first series' category formula to every other series; each setFormula clears that
     * slot's value and marks the chart dirty. A null formula removes categories everywhere.
     */
    void syncCategoryFormula() {
        int count = this.getSeriesCount();
        Formula categories = this.getFirstSeries().formulaAt(2);

        for(int index = 1; index < count; ++index) {
            this.getSeries(index).slot(2).setFormula(categories);
        }

    }

    /**
     * Loads the chart book chosen by the flag: the local one from a bundled resource, the user one
     * from the user chart path. A missing user file leaves an empty initialised book without
     * error; any other failure also initialises an empty book and then reports error 1.
     */
    public void setUpdatesEnabled(boolean local) throws F1Exception {
        if(local) {
            this.localBook = new BookImpl(this.getGroup());

            try {
                BookImpl target = this.localBook;
                Group group = this.getGroup();
                target.readFromBlob(com.grid.chart.Resources.getResources(group, group == null?0:group.getUILocale()).getBlob(33));
            } catch (Throwable e) {
                this.localBook.initBook();
                throw new F1Exception((short)1);
            }
        } else {
            this.book = new BookImpl(this.getGroup());

            try {
                this.book.read(this.getUserChartPath());
            } catch (IOException e) {
                this.book.initBook();
            } catch (Throwable e) {
                this.book.initBook();
                throw new F1Exception((short)1);
            }
        }

    }

    /**
     * Null formula gives null; otherwise unparses relative to this chart's book in the chosen
     * syntax.
     */
    BaseFormat unparseFormula(Formula formula, boolean local) {
        return formula == null?null:this.getCalc().unparse(formula, this.getBook(), null, 0, 0, this.getLocaleInfo(local));
    }

    /**
     * The three editability tests ask the engine about its current chart kind; check methods and
     * getters use them to gate slot access.
     */
    public boolean isCategoryEditable() {
        return this.chartEngine.isNotSpecial();
    }

    public boolean isSizeEditable() {
        return this.chartEngine.isSpecialState();
    }

    public boolean isXEditable() {
        return this.chartEngine.isSpecialType();
    }

    /**
     * Re-evaluates only when something marked the chart dirty, and fills default series names on
     * the way.
     */
    public void validate() {
        if(this.dirty) {
            this.resetAll(true);
            this.dirty = false;
        }

    }

    /**
     * Only writer versions 4, 11 and 13 get chart records; for other versions, or when the
     * superclass writes no header, nothing more is written and false is returned.
     */
    protected boolean writeHeader(BiffWriter writer) throws Exception {
        if(writer.version != 4 && writer.version != 11 && writer.version != 13) {
            return false;
        } else if(!super.writeHeader(writer)) {
            return false;
        } else {
            writer.writeShort((short)8);
            writer.writeZeros(16);
            this.writeTail(writer);
            writer.flushRecord();
            // The compact layout of the native format keeps only the low byte of a record type,
            // which chart records share with sheet records, so an embedded chart's records keep
            // their full headers there, as SheetRecordReader.skipSubstream reads them.
            boolean compact = writer.nativeFormat;
            writer.nativeFormat = false;
            (new ChartRecordWriter(this, writer, false)).write();
            writer.nativeFormat = compact;
            return true;
        }
    }

    void writeChartRecords(BiffWriter writer) throws Exception {
        // In the native format a chart sheet's records keep their full headers up to a record 512,
        // after which the sheet's records are compact, as SheetRecordReader.skipSubstream reads them.
        boolean compact = writer.nativeFormat;
        writer.nativeFormat = false;
        (new ChartRecordWriter(this, writer, true)).write();
        if (compact) {
            writer.startRecord((short) 512);
            writer.flushRecord();
        }
        writer.nativeFormat = compact;
    }

    // Slots of a series: 0 name, 1 values, 2 categories or x values, 3 sizes.
    abstract class SeriesGroup extends ObjArray {
        /**
         * Copies each slot from the same position of another series through the copier.
         */
        public abstract void copySlotsFrom(GRChart.SeriesGroup source, SheetCopier copy) throws F1Exception;

        abstract GRChart.SeriesValue slot(int slotIndex);

        abstract Formula formulaAt(int slotIndex);

        abstract CellRange rangeAt(int slotIndex);

        abstract int sizeAt(int slotIndex);

        /**
         * 1 for ordinary data, 3 when slot 2 holds a cell of type 2; getCell uses it to choose
         * between cells and index values.
         */
        abstract short kindAt(int slotIndex);

        abstract BaseFormat labelFormat();

        abstract String getName();

        abstract String getNameText(boolean local);

        abstract String getLabelText();

        abstract boolean isNameDefault();

        abstract void resetSlots(boolean fillDefaultName);

        abstract void setFormulaAt(int slotIndex, Formula formula);

        abstract void setPlainName(String name);
    }

    /**
     * One chart text or data slot: an optional formula plus the CellRange it last evaluated to, or
     * plain text when there is no formula. It is the FormulaContainer returned by
     * getFormulaContainer and always evaluates against its chart's sheet.
     */
    class SeriesValue extends Obj implements FormulaContainer {
        /**
         * Obtained from the calc engine as the slot is built, so the chart's book must be
         * reachable during construction.
         */
        CellRange value = GRChart.this.getCalc().getValue();
        Formula formula;

        /**
         * The formula goes through resolve with the copier, and the cached value is copied as is.
         */
        public void copyFrom(GRChart.SeriesValue source, SheetCopier copy) throws F1Exception {
            this.formula = source.hasFormula()?source.formula.resolve(copy):null;
            this.value.copyFromAny(source.value);
        }

        public Formula getFormula() {
            return this.formula;
        }

        public SheetImpl getSheet() {
            return GRChart.this.sheet;
        }

        /**
         * Local formula with a leading equals sign, or the plain value text when there is no
         * formula.
         */
        String getFormulaText() {
            if(this.hasFormula()) {
                BaseFormat buffer = GRChart.this.unparseFormula(this.formula, true);
                buffer.insert('=', 0);
                return buffer.toString();
            } else {
                return this.getValueText();
            }
        }

        /**
         * Null without a formula, which lets callers tell a formula from plain text.
         */
        String getFormulaTextFor(boolean local) {
            BaseFormat buffer = GRChart.this.unparseFormula(this.formula, local);
            return buffer == null?null:buffer.toString();
        }

        /**
         * Formula in the chosen syntax, or the value text when there is none.
         */
        String getDisplayText(boolean local) {
            String text = this.getFormulaTextFor(local);
            if(text == null) {
                text = this.getValueText();
            }

            return text;
        }

        String getValueText() {
            BaseFormat buffer = new BaseFormat();
            this.value.appendText(buffer);
            return buffer.toString();
        }

        boolean hasFormula() {
            return this.formula != null;
        }

        /**
         * Evaluates the formula at row 0, column 0 of the chart's sheet into the cached range;
         * without a formula a text value is kept and anything else is cleared.
         */
        void refreshValue() {
            if(this.hasFormula()) {
                CellRange result = GRChart.this.getCalc().evaluate(this.formula, GRChart.this.sheet, 0, 0, false);
                this.value.copyFromAny(result);
            } else if(!this.value.isText()) {
                this.value.clear();
            }

        }

        public void setFormula(Formula formula) {
            // Setting a formula always drops the cached value until the next refresh, which the
            // chart's dirty mark brings on its next read.
            this.formula = formula;
            this.value.clear();
            GRChart.this.markDirty();
        }

        /**
         * An equals-prefixed text is checked with one range only, no 2-D area and empty allowed.
         * Plain text first goes through setFormula(null), which clears the value and marks the
         * chart dirty.
         */
        void setText(String text) throws F1Exception {
            Group group = GRChart.this.getGroup();
            FormatParser parser = group.getStringParser(text);

            try {
                boolean isFormula;
                // Character 61 is the equals sign; text that starts with it is parsed as a local
                // formula, any other text is stored as plain text (an empty text has no first character).
                if(parser.pos < parser.length && parser.chars[parser.pos] == 61) {
                    ++parser.pos;
                    isFormula = true;
                } else {
                    isFormula = false;
                }

                if(isFormula) {
                    this.applyFormulaChecked(parser.toString(), true, false, false, true);
                } else {
                    this.setFormula((Formula)null);
                    if(text.length() > 0) {
                        this.setPlainText(text);
                    }
                }
            } finally {
                group.release(parser);
            }

        }

        /**
         * Strips an optional leading equals sign, then parses the rest as a local formula under
         * the given rules.
         */
        void applyFormulaText(String text, boolean allowMultiple, boolean allowArea, boolean allowEmpty) throws F1Exception {
            Group group = GRChart.this.getGroup();
            FormatParser parser = group.getStringParser(text);

            try {
                // an empty text (allowEmpty) has no first character
                if(parser.pos < parser.length && parser.chars[parser.pos] == 61) {
                    ++parser.pos;
                }

                this.applyFormulaChecked(parser.toString(), true, allowMultiple, allowArea, allowEmpty);
            } finally {
                group.release(parser);
            }

        }

        /**
         * Rules: a null parse is stored only when allowEmpty; a result on a chart sheet is
         * rejected; a cell passes; a range or array must be one row or column unless allowArea;
         * several ranges need allowMultiple and, without allowArea, each must be 1-D. B2:C5 with
         * allowArea false gives error 2.
         */
        void applyFormulaChecked(String text, boolean local, boolean allowMultiple, boolean allowArea, boolean allowEmpty) throws F1Exception {
            Formula parsed = GRChart.this.parseFormula(text, local);
            boolean valid = true;
            if(parsed == null) {
                if(!allowEmpty) {
                    throw new F1Exception((short)2);
                }
            } else {
                CellRange result = GRChart.this.getCalc().evaluate(parsed, GRChart.this.sheet, 0, 0, false);
                SheetImpl resultSheet = result.getSheet();
                if(resultSheet != null && resultSheet.isChartSheet()) {
                    valid = false;
                } else if(result.isCell()) {
                    valid = true;
                } else if(result.isRange()) {
                    if(!allowArea && result.getRowCount() > 1 && result.getColCount() > 1) {
                        valid = false;
                    } else {
                        valid = true;
                    }
                } else if(result.isMultiRange()) {
                    if(allowMultiple) {
                        valid = true;
                        if(!allowArea) {
                            RangeList ranges = new RangeList();
                            result.collectRanges(ranges);
                            int count = ranges.size();

                            for(int index = 0; index < count; ++index) {
                                Bounds bounds = ranges.get(index);
                                if(bounds.getRowCount() > 1 && bounds.getColCount() > 1) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        valid = false;
                    }
                } else if(!result.isArray() && !result.isReference()) {
                    valid = false;
                } else if(result.getRowCount() > 1 && result.getColCount() > 1) {
                    valid = false;
                } else {
                    valid = true;
                }

                if(!valid) {
                    throw new F1Exception((short)2);
                }
            }

            // Reached for a valid result or an allowed empty parse, which stores null and removes
            // the formula.
            this.setFormula(parsed);
        }

        /**
         * Tries a single 1-D formula first; error 2 is passed on, any other F1Exception drops the
         * formula. A text that leaves no formula and is not empty is then kept as plain text.
         */
        void setFormulaOrText(String text, boolean local) throws F1Exception {
            try {
                this.applyFormulaChecked(text, local, false, false, true);
            } catch (F1Exception e) {
                if(e.getError() == 2) {
                    throw e;
                }

                this.setFormula((Formula)null);
            }

            if(this.formula == null && text.length() > 0) {
                this.setPlainText(text);
            }

        }

        /**
         * Does not mark the chart dirty itself; refreshValue keeps the text later because there is
         * no formula.
         */
        void setPlainText(String text) {
            this.formula = null;
            this.value.setText(text);
        }

        /**
         * Exchanges the formula without clearing the cached value or marking the chart dirty, and
         * returns the previous one.
         */
        public Formula swapFormula(Formula formula) {
            Formula previous = this.formula;
            this.formula = formula;
            return previous;
        }
    }
}
