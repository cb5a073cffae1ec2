package com.f1j.swing;

import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.RecordingCanvas;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetSettings;
import com.zenvarix.util.F1Exception;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * A ChartImageEncoder class handles the exporting of {@linkplain GRChart} images
 * and the generation of image map information.
 */
public class ChartImageEncoder extends ImageEncoder implements ImageDrawIF {

    /**
     * Rendering arguments are stored here because the image drawer calls back into encodeDraw
     * later, with no arguments of its own.
     */
    private GRChart chart;
    private int imageWidth, imageHeight;
    private int outputWidth, outputHeight;
    private int zoomPercent;

    /**
     * Creates a new ChartImageEncoder object.
     */
    public ChartImageEncoder() {
        setImageDrawer(this);
    }

    /**
     * Encodes a chart into an image at the chart's size and the current zoom
     * of its sheet.
     * 
     * @param book The JBook that contains <tt>chart</tt>.
     * @param chart The chart object.
     * @throws F1Exception If the image cannot be created.
     */
    public void encode(JBook book, GRChart chart) throws F1Exception {
        // Error code 2 is used for every invalid argument in this class.
        if (book == null || chart == null) throw new F1Exception((short) 2);

        Rectangle bounds = getObjectBounds(book, chart, true);
        renderChart(book, chart, bounds.width, bounds.height, 
                bounds.width, bounds.height, chart.getSheet().getViewState().getZoom());
    }
    
    /**
     * Encodes a chart into an image using <i>width</i> and <i>height</i> to determine
     * image dimensions, keeping the chart's aspect ratio.
     * 
     * @param book The book that contains <tt>chart</tt>.
     * @param chart The chart object.
     * @param width The maximum width of the image.
     * @param height The maximum height of the image.
     * @throws F1Exception If the image cannot be created.
     */
    public void encode(JBook book, GRChart chart, int width, int height) throws F1Exception {
        Dimension size = new Dimension(width, height);
        // Size is reduced to the largest box with the chart's aspect ratio; the image keeps the
        // requested size and the chart is centered inside it.
        int zoom = getOptimalSize(book, chart, size);
        
        renderChart(book, chart, width, height, size.width, size.height, zoom);
    }

    /**
     * Encodes a chart into an image of the given size at the given zoom.
     * 
     * @param book The JBook that contains the <tt>chart</tt>.
     * @param chart The chart object.
     * @param width The width of the image.
     * @param height The height of the image.
     * @param zoom The percentage zoom factor to apply.
     * @throws F1Exception If the image cannot be created.
     */
    public void encode(JBook book, GRChart chart, int width, int height, int zoom) throws F1Exception {
        renderChart(book, chart, width, height, width, height, zoom);
    }
    
    private void renderChart(JBook book, GRChart chart, int width, int height, 
            int outputWidth, int outputHeight, int zoomPercent) throws F1Exception {
        // A zoom of 0 passes this check; only negative zoom is rejected.
        if (book == null || chart == null || width <= 0 || height <= 0 || 
                zoomPercent < 0 || outputWidth <= 0 || outputHeight <= 0)
            throw new F1Exception((short) 2);
            
        this.chart = chart;
        this.imageWidth = width;
        this.imageHeight = height;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.zoomPercent = zoomPercent;
        // The chart draws the values of the last edit, as a print does (PagePrinter.print).
        if (book.isAutoRecalc()) book.checkRecalc();
        
        // Draws synchronously, using the fields set above, through encodeDraw.
        prepareImage((JBookAdapter)book.getAdapter(), width, height);
    }
    
    @Override
    public boolean encodeDraw(Canvas canvas) {
        // Half the leftover space on each side centers the chart; for example a 400 wide image and
        // a 300 wide chart give x = 50.
        int x = (imageWidth-outputWidth)/2;
        int y = (imageHeight-outputHeight)/2;
        
        // center the chart inside the image
        if (x != 0 || y != 0) {
            // The saved state is never restored here, so translate and clip stay in effect for the
            // rest of this canvas's use.
            canvas.save();
            canvas.newPath();
            canvas.clipRect(0, 0, imageWidth, imageHeight);
            canvas.translate(x, y);
        }

        canvas.setZoom(zoomPercent);
        
        // Image map areas are recorded only on real drawing passes, not on recording canvases.
        if (!(canvas instanceof RecordingCanvas)) {
            drawMapArea(canvas, (short)0, x, y);
        }
        
        chart.draw(canvas, outputWidth, outputHeight);
        return true;
    }

    @Override
    public boolean encodeDraw(Graphics g) {
        // Drawing is done only through the Canvas variant; this path always reports it was not
        // handled.
        return false;
    }
    
    /**
     * Encodes chart to an Image at 100% zoom.
     * 
     * @param book The JBook that contains the <tt>chart</tt>.
     * @param chart The chart object. 
     * @throws F1Exception If the image cannot be created.
     */
    public void encodeWithoutViewScale(JBook book, GRChart chart) throws F1Exception {
        Rectangle bounds = getObjectBounds(book, chart, false);
        
        renderChart(book, chart, bounds.width, bounds.height,
                bounds.width, bounds.height, 100);
    }
    
    /**
     * Gets the data point value of the chart.
     * 
     * @param series The series name.
     * @param category The category name.
     * @return The data point value, as a string.
     * @throws F1Exception If the data point does not exist in the current chart.
     */
    public String getDataPointValue(String series, String category) throws F1Exception {
        // Looks up the category nested under the series.
        String value = getNestedMapElement((short)105, series, 
                (short)106, category).getValue();
        if (value == null)
            throw new F1Exception((short) 2);
        return value;
    }
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe the chart area.
     * 
     * @return A Polygon that describes the chart area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapChartCoordinates() throws F1Exception {
        return getMapArea((short)100, null);
    }
    
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe a data point.
     * 
     * @param series The series name.
     * @param category The data point name.
     * @return A Polygon that describes the data point area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapDataPointCoordinates(String series, String category) 
            throws F1Exception {
        return getNestedMapArea((short)105, series, (short)106, category);
    }
    
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe the legend area.
     * 
     * @return A Polygon that describes the legend area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapLegendCoordinates() throws F1Exception {
        return getMapArea((short)102, null);
    }
    
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe a 
     * legend item.
     * 
     * @param legendItem The name of the legend item.
     * @return A Polygon that describes the legend item area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapLegendItemCoordinates(String legendItem) throws F1Exception  {
        return getMapArea((short)103, legendItem);
    }
    
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe the plot.
     * 
     * @return A Polygon that describes the plot area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapPlotCoordinates() throws F1Exception {
        return getMapArea((short)101, null);
    }
    
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe a series.
     * 
     * @param series The series name.
     * @return A Polygon that describes the series area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapSeriesCoordinates(String series) throws F1Exception  {
        return getMapArea((short)105, series);
    }
    
    /**
     * Gets the array of <b>x</b> and <b>y</b> coordinates that describe the title area.
     * 
     * @return A Polygon that describes the title area.
     * @throws F1Exception If the image coordinate cannot be found.
     */
    public Polygon getImageMapTitleCoordinates() throws F1Exception {
        return getMapArea((short)104, null);
    }
    
    /**
     * Temporarily switches the book's active sheet, and with keepZoom false the sheet's zoom too,
     * to measure the object; the finally block restores the sheet.
     */
    private Rectangle getObjectBounds(JBook book, GRObject obj, 
            boolean keepZoom) throws F1Exception {
        int oldsheet = -1;
        try {
            // activate the object's sheet
            oldsheet = book.getSheet();
            final SheetImpl sheet = obj.getSheet();
            book.setSheet(sheet.getSheetNumber());
            
            // set zoom level to 100% unless the current zoom is kept
            SheetSettings ss = sheet.getViewState();
            int zoom = -1;
            if (!keepZoom) {
                zoom = ss.getZoom();
                // The zoom is reset after measuring only on the normal path; if measuring throws,
                // the sheet stays at 100%.
                if (zoom != 100)
                    ss.setZoom(100);
            }
            
            // get object size
            final Rectangle bounds = new Rectangle();
            // Sheet type 1 sizes the object from its twips rectangle; other sheets map its anchor
            // position to pixels.
            if (sheet.getSheetType() == 1) {
                // size from the object's twips coordinates
                Rect r = obj.getTwipsCoordinates();
                bounds.setSize(scaleToResolution(r.width), scaleToResolution(r.height));
            } else {
                GRObjectPos pos = obj.getPos();
                book.objectPosToPixels(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2(), bounds);
            }
            
            // reset view zoom level
            if (!keepZoom && zoom != 100)
                ss.setZoom(zoom);
            
            return bounds;
        } finally {
            // make original active sheet active again
            if (book != null && oldsheet != -1) {
                book.setSheet(oldsheet);
            }
        }
    }
    
    /**
     * This method will update the Dimension size of the image to the largest size
     * that fits inside it and keeps the chart's aspect ratio. If neither a width nor
     * a height is given, the chart's size is used.
     * <p>
     * <b>Note:</b> The zoom level that is needed to achieve this optimal size will be
     * returned through this method. No actual zooming will happen.
     * 
     * @param book The JBook object that contains the image.
     * @param chart The chart that will be used to create the buffered image.
     * @param size A dimension to contain the desired image dimensions. The size parameter
     *   will be updated to contain the optimal size.
     * @return The zoom level that satisfies the provided image size. 
     * @exception F1Exception Thrown if the chart size cannot be determined.
     */
    public int getOptimalSize(JBook book, GRChart chart, Dimension size) throws F1Exception {
        // size not set, return chart width
        if (size.width <= 0 && size.height <= 0) {
            Rectangle bounds = getObjectBounds(book, chart, true);
            size.width = bounds.width;
            size.height = bounds.height;
            return getSheetScale(book, chart);
        }
        
        // size set, need to correct to remain inside bounds with ratio
        Rectangle bounds = getObjectBounds(book, chart, false);
        // Measured at 100% zoom, so the returned scale is a zoom percentage relative to actual
        // size; a zero height would give an infinite ratio.
        double ratio = bounds.width / (double)bounds.height;

        // width for provided height (keep aspect ratio)
        int widthWithRatio = (int) (size.height*ratio+0.5);
        int height;
        // Absorbs a one-pixel rounding overshoot, so a size that already matches the ratio is kept
        // exactly.
        if (widthWithRatio-1 == size.width)
            --widthWithRatio;
        
        // height for provided width (keep aspect ratio)
        int heightWithRatio = (int) (size.width/ratio+0.5);
        int width;
        if (heightWithRatio-1 == size.height)
            --heightWithRatio;
        
        int widthDiff = size.width-widthWithRatio;
        int heightDiff = size.height-heightWithRatio;
        double scale;
        
        // set width, adjust height as needed
        if (widthDiff >= 0 && (heightDiff < 0 || widthDiff <= heightDiff)) {
            width = widthWithRatio;
            scale = width/(double)bounds.width;
            height = (int) (scale*bounds.height+0.5);
            if (height > size.height) {
                height = size.height;
                scale = height/(double)bounds.height;
            }
        }
        
        // set height, adjust width as needed
        else {
            height = heightWithRatio;
            scale = height/(double)bounds.height;
            width = (int) (scale*bounds.width+0.5);
            if (width > size.width) {
                width = size.width;
                scale = width/(double)bounds.width;
            }
        }
        
        // return optimal values
        size.width = width;
        size.height = height;
        // For example scale 0.755 gives a zoom of 76.
        return (int) (scale*100+0.5);
    }
    
    /**
     * Reads the sheet's zoom with that sheet active, then restores the active sheet as before.
     */
    private int getSheetScale(JBook book, GRObject obj) throws F1Exception {
        int oldsheet = -1;
        try {
            // activate the object's sheet
            oldsheet = book.getSheet();
            final SheetImpl sheet = obj.getSheet();
            book.setSheet(sheet.getSheetNumber());
            
            return sheet.getViewState().getZoom();
        } finally {
            // make original active sheet active again
            if (book != null && oldsheet != -1)
                book.setSheet(oldsheet);
        }
    }
    
    /**
     * Set a URL for the given chart data point.
     * 
     * @param series The series name.
     * @param category The category name.
     * @param url The URL for the data point.
     * @throws F1Exception If the data point does not exist in the current chart.
     */
    public void setImageMapDataPointUrl(String series, String category, String url) 
            throws F1Exception {
        getNestedMapElement((short)105, series, 
                (short)106, category).setUrl(url);
    }
    
    /**
     * Sets a Url for the legend item.
     *
     * @param legendItem
     *            The Legend Item
     * @param url
     *            The Url
     */
    public void setImageMapLegendItemUrl(String legendItem, String url) throws F1Exception {
        getMapElement((short)103, legendItem).setUrl(url);
    }

    /**
     * Sets a Url for the series object
     *
     * @param seriesName
     *            The Series Name
     * @param url
     *            The Url
     */
    public void setImageMapSeriesUrl(String seriesName, String url) throws F1Exception {
        getMapElement((short)105, seriesName).setUrl(url);
    }
}
