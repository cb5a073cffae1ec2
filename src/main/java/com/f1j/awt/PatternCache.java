/*
 * Converts Brush fill descriptions into java.awt Paint objects and line kinds into dashed or plain
 * BasicStroke objects, caching both. getPaint returns null for an empty brush and a Color for a
 * solid one. Any other brush is looked up in, or added to, a shared list of PaintEntry objects; a
 * new paint is built from an 8x8 bit tile, a two-colour gradient, a material image or a named
 * picture. Material images come from GIFData classes and are kept in static per-material arrays,
 * which run() fills at 96 dpi on a thread pool that paintFor schedules once. Strokes are cached
 * per instance in a 16-slot array kept in most-recently-used order.
 */
package com.f1j.awt;

import com.f1j.paint.GIFData;
import com.f1j.paint.Brush;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ThreadPool;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.ImageFromString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.net.URL;

/**
 * Implements Runnable so that schedulePreload can hand the instance itself to a ThreadPool, which
 * later calls run.
 */
public class PatternCache extends Obj implements Runnable {
    /**
     * Dash lengths are for a one-pixel line and scaleDashes multiplies them by the stroke width;
     * at width 1 the shared array itself goes into BasicStroke, so these arrays must not be
     * changed in place.
     */
    static float[] dotPattern = {2.0F};
    static float[] dashPattern = new float[]{5.0F, 2.0F};
    static float[] dashDotPattern = new float[]{5.0F, 2.0F, 3.0F, 2.0F};
    static float[] longDashPattern = new float[]{9.0F, 2.0F};
    static float[] longDashDotPattern = new float[]{9.0F, 2.0F, 3.0F, 2.0F};
    static float[] longDashDotDotPattern = new float[]{9.0F, 2.0F, 3.0F, 2.0F, 3.0F, 2.0F};
    static float[] dashDotDotPattern = new float[]{5.0F, 2.0F, 3.0F, 2.0F, 3.0F, 2.0F};
    /**
     * Index is brush pattern minus 65, so patterns 65 to 88 map to these 24 names; each name
     * completes a class name under com.f1j.paint.images and is also the text drawn when that image
     * cannot be loaded.
     */
    static final String[] imageNames = new String[]{"NewsPrint", "RecycledPaper", "Parchment", "Stationary", "GreenMarble", "WhiteMarble", "BrownMarble", "Granite", "BlueTissuePaper", "PinkTissuePaper", "PurpleMesh", "Bouquet", "Papyrus", "Canvas", "Denim", "WovenMat", "WaterDroplets", "PaperBag", "FishFossil", "Sand", "Cork", "Walnut", "Oak", "MediumWood"};
    /**
     * Static and shared by every instance, guarded by synchronizing on itself; newest entries sit
     * at the end, so backward scans find recent paints first.
     */
    private static ObjArray entries = new ObjArray();
    /**
     * Per-instance cache where slot 0 is the most recently used stroke and only the first
     * strokeCount slots are filled.
     */
    StrokeEntry[] strokes = new StrokeEntry[16];
    int strokeCount;
    // 8x8 monochrome fill patterns, one byte per row, eight rows per pattern
    public static byte[] tileBits = new byte[]{-86, 85, -86, 85, -86, 85, -86, 85, -69, -18, -69, -18, -69, -18, -69, -18, 34, -120, 34, -120, 34, -120, 34, -120, 0, -1, -1, 0, 0, -1, -1, 0, 102, 102, 102, 102, 102, 102, 102, 102, 56, 28, 14, 7, -125, -63, -32, 112, 7, 14, 28, 56, 112, -32, -63, -125, 102, 102, -103, -103, 102, 102, -103, -103, -103, -1, 102, -1, -103, -1, 102, -1, 0, -1, 0, 0, 0, -1, 0, 0, 68, 68, 68, 68, 68, 68, 68, 68, 17, -120, 68, 34, 17, -120, 68, 34, 34, 68, -120, 17, 34, 68, -120, 17, -120, -120, -120, -1, -120, -120, -120, -1, 68, -86, 17, -86, 68, -86, 17, -86, 0, 34, 0, -120, 0, 34, 0, -120, 0, -128, 0, 8, 0, -128, 0, 8, 0, 0, 0, -128, 0, 0, 0, 8, 21, -86, 85, -86, 81, -86, 85, -86, -86, -35, -86, 119, -86, -35, -86, 119, -1, -18, -1, -69, -1, -18, -1, -69, -1, -3, -1, -33, -1, -3, -1, -33, -2, -1, -1, -1, -17, -1, -1, -1, -16, 15, 15, 15, 15, -16, -16, -16, -128, -1, -128, -128, -128, -128, -128, -128, 0, -86, 0, 32, 0, 32, 0, 32, 16, -1, 1, 1, 1, -1, 16, 16, 64, -128, 1, 3, -124, 72, 48, 32, -86, -86, -86, -86, -86, -86, -86, -86, 0, -1, 0, -1, 0, -1, 0, -1, 8, -128, -128, -128, -128, 8, 8, 8, 0, 0, 0, -16, 0, 0, 0, 15, -103, -52, 102, 51, -103, -52, 102, 51, 102, -52, -103, 51, 102, -52, -103, 51, 17, 0, 0, 0, 0, -120, 68, 34, 0, 0, 0, 17, 34, 68, -120, 0, 0, 16, 56, 124, -2, 124, 56, 16, 68, -126, 1, -126, 68, 40, 16, 40, 0, -120, 0, 2, 0, -120, 0, 32, -40, 27, 3, 48, -79, -115, 12, -64, 16, 2, 64, 8, -128, 4, 32, 1, 72, -124, 3, 48, 72, -124, 3, 48, 32, 64, 32, 0, 4, 2, 4, 0, 24, 0, 3, -92, 24, 0, 3, -92, 12, 3, -128, 64, 64, -64, 33, 18, -126, 68, 42, 17, -118, 68, -88, 17, 30, 85, -86, 85, -86, 30, 30, 30, 62, -35, 98, -29, -29, -35, 38, 62};
    /**
     * Both arrays have one slot per material name; imageCache holds decoded images and paintCache
     * holds paints built at 96 dpi, each locked on itself.
     */
    private static java.awt.Image[] imageCache = new java.awt.Image[24];
    private static Paint[] paintCache = new Paint[24];
    /**
     * Static, so a single preload is queued for all instances; once true, schedulePreload does
     * nothing more.
     */
    private static boolean preloadScheduled;

    /**
     * A cached paint is reused only when PaintEntry.matches accepts the brush and all six geometry
     * and resolution arguments, the same values store records for a new entry.
     */
    private static Paint getPaint(Adapter adapter, Brush brush, int x, int y, int width, int height, int dpiX, int dpiY) {
        if (brush.isNone()) {
            return null;
        } else if (brush.isSolid()) {
            return adapter.getColor(brush.getForeColor());
        } else {
            synchronized(entries) {
                for(int index = entries.count - 1; index >= 0; --index) {
                    PaintEntry entry = (PaintEntry)(index >= entries.count ? null : entries.items[index]);
                    if (entry.matches(brush, x, y, width, height, dpiX, dpiY)) {
                        return entry.paint;
                    }
                }

                // keep only the newest 95 cached paints before adding another
                if (entries.count > 95) {
                    // With 100 entries this removes the oldest five from the front, leaving 95, so
                    // the list holds at most 96 after the add below.
                    entries.remove(0, entries.count - 95);
                }

                PaintEntry entry = new PaintEntry();
                entry.store(brush, x, y, width, height, dpiX, dpiY);
                // If the brush is none of these four kinds, entry.paint stays null and that null
                // is cached and returned.
                if (brush.isBitPattern()) {
                    entry.paint = createPatternPaint(adapter, brush, dpiX, dpiY);
                } else if (brush.isGradient()) {
                    entry.paint = createGradientPaint(adapter, brush, x, y, width, height);
                } else if (brush.isTexture()) {
                    Paint texture = getMaterialPaint(brush, dpiX, dpiY);
                    // getMaterialPaint can return null when the image and its text fallback both
                    // fail, so the foreground colour stands in.
                    entry.paint = texture != null ? texture : adapter.getColor(brush.getForeColor());
                } else if (brush.isPicture()) {
                    TexturePaint picture = namedPaint(brush.getPictureName(), dpiX, dpiY);
                    // Failed pictures likewise fall back to the foreground colour and that colour
                    // is cached under the brush until removeCachedPattern drops the entry.
                    entry.paint = picture != null ? picture : adapter.getColor(brush.getForeColor());
                }

                entries.add(entry);
                return entry.paint;
            }
        }
    }

    /**
     * Queues the material preload on the first texture brush, then computes the requested paint
     * right away on the calling thread.
     */
    Paint paintFor(Adapter adapter, Brush brush, int x, int y, int width, int height, int dpiX, int dpiY) {
        if (brush.isTexture()) {
            this.schedulePreload(adapter);
        }

        return getPaint(adapter, brush, x, y, width, height, dpiX, dpiY);
    }

    /**
     * A width of zero or less is treated as 1, so kind 4 at width 0 and at width 1 share one cache
     * entry.
     */
    public BasicStroke getStroke(int kind, int width) {
        if (width <= 0) {
            width = 1;
        }

        for(int index = 0; index < this.strokeCount; ++index) {
            if (kind == this.strokes[index].kind && width == this.strokes[index].width) {
                // For a hit at index 3, entries 0 to 2 move down to 1 to 3 and the hit goes to
                // slot 0.
                if (index != 0) {
                    // move the hit to the front of the cache
                    StrokeEntry hit = this.strokes[index];

                    for(int shift = index; shift > 0; --shift) {
                        this.strokes[shift] = this.strokes[shift - 1];
                    }

                    this.strokes[0] = hit;
                }

                return this.strokes[0].stroke;
            }
        }

        // reuse the least recently used slot once the cache is full
        StrokeEntry entry;
        // When all 16 slots are used, the entry object in the last, least recently used slot is
        // recycled instead of allocating a new one.
        if (this.strokeCount < this.strokes.length) {
            ++this.strokeCount;
            entry = new StrokeEntry();
        } else {
            entry = this.strokes[this.strokeCount - 1];
        }

        // In both cases slot strokeCount-1 ends up holding its neighbour and slot 0 is free for
        // the chosen entry, which is reinstalled there below.
        for(int shift = this.strokeCount - 1; shift > 0; --shift) {
            this.strokes[shift] = this.strokes[shift - 1];
        }

        this.strokes[0] = entry;
        this.strokes[0].kind = kind;
        this.strokes[0].width = width;
        // Kinds 2 and 3 get the same dotted stroke; the dashed strokes use CAP_BUTT, JOIN_MITER, a
        // miter limit of 10 and a dash phase of 0.
        switch (kind) {
            case 1:
                this.strokes[0].stroke = new BasicStroke(width);
                break;
            case 2:
            case 3:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(dotPattern, width), 0.0F);
                break;
            case 4:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(dashPattern, width), 0.0F);
                break;
            case 5:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(dashDotPattern, width), 0.0F);
                break;
            case 6:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(longDashPattern, width), 0.0F);
                break;
            case 7:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(longDashDotPattern, width), 0.0F);
                break;
            case 8:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(longDashDotDotPattern, width), 0.0F);
                break;
            case 9:
                this.strokes[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashes(dashDotDotPattern, width), 0.0F);
        }

        return this.strokes[0].stroke;
    }

    /**
     * Pattern 51 runs top-centre to bottom-centre, 52 left-middle to right-middle, 53 top-left to
     * bottom-right and 54 bottom-left to top-right; any other pattern yields null.
     */
    private static GradientPaint createGradientPaint(Adapter adapter, Brush brush, int x, int y, int width, int height) {
        Color startColor = adapter.getColor(brush.getForeColor());
        Color endColor = adapter.getColor(brush.getBackColor());
        switch (brush.getPattern()) {
            case 51:
                // Integer division centres the line, for example x 10 and width 7 place both
                // points at x 13.
                return new GradientPaint(x + width / 2, y, startColor, x + width / 2, y + height, endColor);
            case 52:
                return new GradientPaint(x, y + height / 2, startColor, x + width, y + height / 2, endColor);
            case 53:
                return new GradientPaint(x, y, startColor, x + width, y + height, endColor);
            case 54:
                return new GradientPaint(x, y + height, startColor, x + width, y, endColor);
            default:
                return null;
        }
    }

    /**
     * Loads each material once and keeps it; a failed load leaves the slot null, so the next call
     * tries again.
     */
    private static java.awt.Image loadImage(Brush brush) {
        int index = brush.getPattern() - 65;
        synchronized(imageCache) {
            if (imageCache[index] == null) {
                imageCache[index] = loadGifClass(new StringBuffer("com.f1j.paint.images.").append(imageNames[index]).toString());
            }

            return imageCache[index];
        }
    }

    private static GIFData newGifData(String className) throws Exception {
        // Passing false loads the class without initializing it, using this class's loader; a
        // class that is not a GIFData gives null instead of an instance.
        Class cls = Class.forName(className, false, PatternCache.class.getClassLoader());
        return GIFData.class.isAssignableFrom(cls) ? (GIFData)cls.newInstance() : null;
    }

    /**
     * Returns null for an empty name, a non-GIFData class, empty GIF text or any Throwable from
     * loading or decoding.
     */
    private static java.awt.Image loadGifClass(String className) {
        if (className != null && className.length() >= 1) {
            try {
                GIFData data = newGifData(className);
                if (data != null) {
                    String gifData = data.getGifData();
                    if (gifData != null && gifData.length() > 0) {
                        return ImageFromString.decodeImage(gifData);
                    }
                }
            } catch (Throwable e) {
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Clear bits take the foreground colour and set bits the background colour; the tile for
     * pattern p starts at byte (p - 2) * 8, so pattern 3 uses bytes 8 to 15.
     */
    private static TexturePaint createPatternPaint(Adapter adapter, Brush brush, int dpiX, int dpiY) {
        Color clearColor = adapter.getColor(brush.getForeColor());
        // Packs only red, green and blue, since the tile image below has no alpha channel.
        int clearRgb = clearColor.getRed() << 16 | clearColor.getGreen() << 8 | clearColor.getBlue();
        Color setColor = adapter.getColor(brush.getBackColor());
        int setRgb = setColor.getRed() << 16 | setColor.getGreen() << 8 | setColor.getBlue();
        // Image type 1 is TYPE_INT_RGB.
        BufferedImage image = new BufferedImage(8, 8, 1);
        int offset = (brush.getPattern() - 2) * 8;

        for(int row = 0; row < 8; ++row) {
            byte bits = tileBits[offset + row];
            int column = 7;

            for(int bit = 0; bit < 8; ++bit) {
                // Bit 0 is written to column 7 and bit 7 to column 0, so a row byte of 1 sets only
                // the rightmost pixel.
                image.setRGB(column--, row, (bits & 1 << bit) != 0 ? setRgb : clearRgb);
            }
        }

        // The 8-pixel tile is scaled from 96 dpi and rounded, for example 144 dpi gives a 12-pixel
        // anchor.
        Rectangle anchor = new Rectangle(0, 0, (int)(8.0 * dpiX / 96.0 + 0.5), (int)(8.0 * dpiY / 96.0 + 0.5));
        return new TexturePaint(image, anchor);
    }

    /**
     * At width 1 the caller gets the same array back; otherwise a new array, for example
     * dashPattern at width 3 becomes 15 and 6.
     */
    float[] scaleDashes(float[] dashes, int width) {
        if (width == 1) {
            return dashes;
        } else {
            float[] scaled = new float[dashes.length];

            for(int index = 0; index < dashes.length; ++index) {
                scaled[index] = dashes[index] * width;
            }

            return scaled;
        }
    }

    /**
     * At 96 dpi the paint is built once and kept; at any other resolution it is rebuilt on each
     * call, and only getPaint's entry list avoids repeat work.
     */
    private static Paint getMaterialPaint(Brush brush, int dpiX, int dpiY) {
        // only paints for the default resolution are cached
        if (dpiX == 96 && dpiY == 96) {
            int index = brush.getPattern() - 65;
            synchronized(paintCache) {
                if (paintCache[index] == null) {
                    // Takes the imageCache lock while holding the paintCache lock; other paths
                    // take them in this order or imageCache alone.
                    java.awt.Image image = loadImage(brush);
                    paintCache[index] = image == null ? textPaint(imageNames[brush.getPattern() - 65], dpiX, dpiY) : imagePaint(image, dpiX, dpiY);
                }

                return paintCache[index];
            }
        } else {
            java.awt.Image image = loadImage(brush);
            return image == null ? textPaint(imageNames[brush.getPattern() - 65], dpiX, dpiY) : imagePaint(image, dpiX, dpiY);
        }
    }

    /**
     * Draws the source through ImageCopier, then PixelGrabber with width and height -1 and
     * forceRGB true collects every pixel in default RGB form; grabPixels blocks until done.
     */
    private static TexturePaint imagePaint(java.awt.Image source, int dpiX, int dpiY) {
        try {
            if (source != null) {
                java.awt.Image copy = (new ImageCopier()).copy(source);
                if (copy != null) {
                    PixelGrabber grabber = new PixelGrabber(copy, 0, 0, -1, -1, true);
                    if (grabber.grabPixels()) {
                        int[] pixels = (int[])grabber.getPixels();
                        if (pixels != null) {
                            int width = grabber.getWidth();
                            int height = grabber.getHeight();
                            // Copying into a TYPE_INT_RGB image drops transparency from the
                            // grabbed pixels.
                            BufferedImage image = new BufferedImage(width, height, 1);
                            image.setRGB(0, 0, width, height, pixels, 0, width);
                            // The tile keeps its pixels but is stretched by dpi / 96, so a 40x20
                            // image at 192 dpi repeats every 80x40 units.
                            Rectangle anchor = new Rectangle(0, 0, (int)(width * dpiX / 96.0 + 0.5), (int)(height * dpiY / 96.0 + 0.5));
                            return new TexturePaint(image, anchor);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Uses the default font of a 1x1 scratch image to size a tile that is the text width plus one
     * line height of margin on each side and two line heights tall.
     */
    private static TexturePaint textPaint(String text, int dpiX, int dpiY) {
        if (text != null && text.length() >= 1) {
            try {
                Graphics graphics = (new BufferedImage(1, 1, 1)).getGraphics();
                FontMetrics metrics = graphics.getFontMetrics();
                int lineHeight = metrics.getHeight();
                // With a line height of 15 and text width 60 the tile is 90 by 30, and at 192 dpi
                // its anchor becomes 180 by 60.
                Rectangle anchor = new Rectangle(0, 0, lineHeight * 2 + metrics.stringWidth(text), lineHeight * 2);
                BufferedImage image = new BufferedImage(anchor.width, anchor.height, 1);
                graphics = image.getGraphics();
                graphics.setColor(Color.white);
                graphics.fillRect(0, 0, anchor.width, anchor.height);
                graphics.setColor(Color.lightGray);
                // The baseline sits half a line height plus the ascent below the top, leaving a
                // half-line margin above the text.
                graphics.drawString(text, lineHeight, lineHeight / 2 + metrics.getAscent());
                anchor.width = (int)(anchor.width * dpiX / 96.0 + 0.5);
                anchor.height = (int)(anchor.height * dpiY / 96.0 + 0.5);
                return new TexturePaint(image, anchor);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Like loadGifClass but wraps the decoded image with imagePaint at the given resolution; every
     * failure gives null.
     */
    private static TexturePaint gifPaint(String className, int dpiX, int dpiY) {
        if (className != null && className.length() >= 1) {
            try {
                GIFData data = newGifData(className);
                if (data != null) {
                    String gifData = data.getGifData();
                    if (gifData != null && gifData.length() > 0) {
                        return imagePaint(ImageFromString.decodeImage(gifData), dpiX, dpiY);
                    }
                }
            } catch (Throwable e) {
            }

            return null;
        } else {
            return null;
        }
    }

    // tries the name as a URL, a file, a GIFData class and finally as plain text
    private static TexturePaint namedPaint(String name, int dpiX, int dpiY) {
        if (name != null && name.length() >= 1) {
            TexturePaint paint = urlPaint(name, dpiX, dpiY);
            if (paint == null) {
                // Toolkit.getImage with a String treats the name as a file name.
                paint = name != null && name.length() >= 1 ? imagePaint(Toolkit.getDefaultToolkit().getImage(name), dpiX, dpiY) : null;
            }

            if (paint == null) {
                paint = gifPaint(name, dpiX, dpiY);
            }

            if (paint == null) {
                // Drawing the name as text is the last step, so a non-empty name yields null only
                // if text drawing also fails.
                paint = textPaint(name, dpiX, dpiY);
            }

            return paint;
        } else {
            return null;
        }
    }

    /**
     * A name that is not a valid URL makes the URL constructor throw, which returns null so
     * namedPaint moves on to the next way of reading it.
     */
    private static TexturePaint urlPaint(String address, int dpiX, int dpiY) {
        if (address != null && address.length() >= 1) {
            try {
                URL url = new URL(address);
                return imagePaint(Toolkit.getDefaultToolkit().getImage(url), dpiX, dpiY);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private void schedulePreload(Adapter adapter) {
        if (!preloadScheduled) {
            // With no thread pool nothing is queued and the flag stays false, so a later texture
            // brush tries again.
            ThreadPool threadPool = adapter.getGroup().getThreadPool();
            if (threadPool != null) {
                preloadScheduled = true;
                threadPool.invokeLater(this);
            }
        }

    }

    /**
     * Removes picture entries whose name matches regardless of case, so the next request rebuilds
     * them; walking backward keeps removals from shifting indices not yet visited.
     */
    static void removeCachedPattern(String name) {
        if (name != null && name.length() > 0) {
            synchronized(entries) {
                for(int index = entries.count - 1; index >= 0; --index) {
                    Brush brush = ((PaintEntry)(index >= entries.count ? null : entries.items[index])).brush;
                    if (brush.isPicture() && name.equalsIgnoreCase(brush.getPictureName())) {
                        entries.remove(index, 1);
                    }
                }

            }
        }
    }

    /**
     * Walks patterns 65 to 88, every material name, at 96 dpi so paintCache and imageCache are
     * filled before they are needed; the returned paints are discarded.
     */
    public void run() {
        Brush brush = new Brush();

        for(int pattern = 65; pattern <= 88; ++pattern) {
            brush.setPattern(pattern);
            getMaterialPaint(brush, 96, 96);
        }

    }

    /**
     * One stroke cache slot; an evicted slot's object is reused for the next new stroke.
     */
    class StrokeEntry {
        public int kind;
        public int width;
        public BasicStroke stroke;
    }
}
