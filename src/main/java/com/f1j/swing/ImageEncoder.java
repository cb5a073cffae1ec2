package com.f1j.swing;

import com.f1j.awt.GuiPlatform;
import com.f1j.awt.ImageProducerAdapter;
import com.braberen.image.DecodedImage;
import com.braberen.image.GifImageCompressor;
import com.braberen.image.PngImageCompressor;
import com.f1j.paint.Canvas;
import com.f1j.paint.DrawContext;
import com.f1j.paint.RecordingCanvas;
import com.f1j.paint.Region;
import com.f1j.paint.ImageMapArea;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.DomSourceHandle;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.XmlFactory;
import com.f1j.xml.xslt.XmlTransformer;

import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides access to the java.awt.Image object and writes a decoded image
 * out an OutputStream in a particular format.
 **/
public class ImageEncoder extends Obj{
	private ImageMapArea imageMap;
	private java.awt.Image image;
	/**
	 * Target palette size for the optimized palette, or -1 when another palette mode is active.
	 */
	private int paletteSize = 256;
	private int[] palette;
	private boolean allColors = false;
	private boolean standardPalette = false;
	private boolean grayScale = false;

	/**
	 * When set, reduceColors favours keeping the 16 standard colors.
	 */
	private boolean useStandard16Colors = true;
	
	private int screenResolution = 
	   Toolkit.getDefaultToolkit().getScreenResolution();

	private ImageDrawIF drawer;
	private int[] wcolor;
	private int width;
	private int height;

	private static String gifCompressorClassName = "com.f1j.swing.CompressGIF";

	/**
	 * @exclude
	 **/
	public ImageEncoder(){
		super();
	}

	/**
	 * Adds one pixel color to a histogram that is kept sorted ascending in colors[0..count) and
	 * returns the new count. The caller must leave room for one more entry, because a new color
	 * shifts the tail right. Counts stop at Short.MAX_VALUE instead of wrapping negative.
	 */
	private int addHistogramColor(int[] colors, short[] counts, int count, int color) {
		if (count == 0) {
			colors[0] = color;
			counts[0] = 1;
			lastColor = color;
			lastIndex = 0;
			return 1;
		} else if (lastColor == color) {
			if (counts[lastIndex] < Short.MAX_VALUE) {
				counts[lastIndex]++;
			}
			return count;
		} else {
			int low = 0;
			int high;
			// When the search misses, the loop update leaves lastIndex at the insertion point
			// (low), which keeps the array sorted after the shift below.
			for(high = count - 1; low <= high; lastIndex = high < low ? low : high) {              
				int mid = (low + high) / 2;
				int midColor = colors[mid];                    
				if (midColor == color) {
					lastColor = color;
					lastIndex = mid;                     
					if (counts[mid] < Short.MAX_VALUE) {
						counts[mid]++;
					}

					return count;
				}

				if (color < midColor) {
					high = mid - 1;
				} else {
					low = mid + 1;
				}  
			}
			
			lastColor = color;
			high = count;

			// Shift entries from the insertion point up by one to open slot lastIndex for the new
			// color.
			for(low = high; low > lastIndex; --low) {
				colors[low] = colors[low - 1];
				counts[low] = counts[low - 1];
			}

			colors[lastIndex] = color;
			counts[lastIndex] = 1;
			return count + 1;
		}
	}

	/**
	 * @exclude
	 **/
	protected void drawMapArea(Canvas canvas, short id, int x,
        int y) {
		// With an image map, each drawn point is recorded under its id and the map is attached to
		// the canvas. Without one, the canvas map is cleared so no stale map collects points.
		if (this.isCreateImageMap()) {
			this.imageMap.addPoint(id, x, y);
			canvas.setImageMap(this.imageMap);
		} else {
			canvas.setImageMap((ImageMapArea)null);
		}
	}
	
	private void createImage2(int w, int h){
		image = GuiPlatform.getInstance().createImage(wcolor, w, h);
		width = w;
		height = h;
	}

	/**
	 * Fills wcolor in priority order: standard palette, explicit palette, gray scale, and
	 * otherwise the colors collected from a recording pass of the drawer. It then renders the
	 * drawer into a new image of the given size. The call fails with code 1 when no drawer is set.
	 */
	void prepareImage(DrawContext context, int imageWidth, int imageHeight) throws F1Exception {
			if (drawer == null) {
					throw new F1Exception((short) 1);
			} else {
					if (standardPalette) {
							wcolor = standardPaletteColors;
					} else if (palette != null) {
							wcolor = palette;
					} else if (grayScale) {
							wcolor = new int[256];
							for(int i = 0; i < 256; ++i){
									// Gray level i becomes equal red, green and blue, so 128
									// becomes 0x808080. The alpha byte stays 0.
									wcolor[i] = i << 16 | i << 8 | i;
							}
					} else {
							RecordingCanvas rc = new RecordingCanvas();
							// A recording pass only collects the colors used, so they can be
							// turned into RGB and sorted before the real drawing.
							rc.reset(true);

							if (drawer.encodeDraw(rc)) {
									wcolor = rc.getMarkedChars();
									if (wcolor != null) {
											context.initColors();

											for(int i = 0; i < wcolor.length; ++i){
													wcolor[i] = context.getColor(wcolor[i]).getRGB();
											}
											sortPalette(wcolor);
									}
							} else {
									// Without a recorded palette, buildImageData derives the
									// colors from the rendered pixels instead.
									wcolor = null;
							}
					}

					createImage2(imageWidth, imageHeight);
					if (image != null) {
							Canvas dc = context.getDC(image.getGraphics());
							boolean drawFlag = drawer.encodeDraw(dc);
							context.release(dc);
							// If the drawer cannot draw through the wrapped canvas, it draws
							// directly on the image's Graphics.
							if (!drawFlag) {
									drawer.encodeDraw(image.getGraphics());
							}
					}
			}
	}

	/**
	 * Binary search for an exact color in a sorted color list.
	 *
	 * @param colorList sorted list of colors
	 * @param key color to find
	 * @return index of the color, or -1 if it is not in the list
	 */
	private int findColorIndex(int[] colorList, int key) {
		// Returns the cached index when the same key was looked up last, which saves the search
		// for runs of equal pixels. colorList must be sorted ascending.
		if (lastColor == key && lastIndex >= 0) {
			return lastIndex;
		}
		int low = 0;
		int high = colorList.length - 1;
		while (low <= high) {
			int mid = (low + high) / 2;
			int midColor = colorList[mid];
			if (midColor == key) {
				lastColor = mid;
				return mid;
			}
			if (key < midColor) {
				high = mid - 1;
				continue;
			}
			low = mid + 1;
		}
		return -1;
	}

	private Object instantiateClass(String className) {
		try {
			Class cl = Class.forName(className);
			if (cl != null) {
				return cl.newInstance();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the index of the palette color closest to the given color.
	 *
	 * @exclude
	 * @param colorList List of image pallette colors
	 * @param key Search key
	 * @return index of the exact or nearest color in the list
	 */	
	private int nearestColorIndex(int[] colorList, int key) {
		// An exact match is used when there is one. Otherwise a linear scan picks the smallest
		// channel distance, with the first color winning ties, and the result is cached for the
		// next equal pixel.
		int distance = findColorIndex(colorList, key);
		if (distance >= 0) {
			return distance;
		} else {
			distance = colorDistance(key, colorList[0]);
			int nearest = 0;
			for (int i = 1; i < colorList.length; ++i) {
				int candidate = colorDistance(key, colorList[i]);
				if (candidate < distance) {
					distance = candidate;
					nearest = i;
				}
			}

			lastIndex = nearest;
			lastColor = key;
			return nearest;
		}
	}

	/**
	 * Sum of absolute differences over alpha, red, green and blue. For example, 0xFF102030 against
	 * 0xFF112233 gives 0+1+2+3 = 6.
	 */
	private static final int colorDistance(int first, int second) {
		return Math.abs((first >>> 24 & 255) - (second >>> 24 & 255)) 
        + Math.abs((first >> 16 & 255) - (second >> 16 & 255)) 
        + Math.abs((first >> 8 & 255) - (second >> 8 & 255)) + 
        Math.abs((first & 255) - (second & 255));
	}
	
	/**
	 * Chooses the encoding by the current options. A known palette maps pixels onto wcolor, full
	 * color keeps int pixels, fidelity below 8 bins the pixels, and otherwise the exact colors are
	 * counted and reduced only if there are more than paletteSize of them. Returns null when there
	 * is no image or no pixels.
	 */
	private DecodedImage buildImageData() {
		if (image == null) {
			return null;
		} else if (wcolor != null) {
			byte[] encodedBytes = getEncodedImageBytes();
			if (encodedBytes != null) {
				return newIndexedImage(wcolor, encodedBytes);
			} else {
				int[] pixels = getImagePixels();
				if (pixels == null) {
					return null;
				} else {
					sortPalette(wcolor);
					return buildMappedImage(wcolor, pixels);
				}
			}
		} else {
			int[] pixels = getImagePixels();
			if (pixels == null) {
				return null;
			} else if (allColors) {
				return buildDirectColorImage(pixels);
			} else if (fidelityBits < 8) {
				return buildQuantizedImage(pixels);
			} else {
				int colorCount = 0;
				int[] colors = new int[256];
				short[] counts = new short[256];
				for(int i = 0; i < pixels.length; ++i){
					// ensure arrays are large enough            
					if (colorCount == colors.length) {
						int[] grownColors = new int[colorCount + 256];
						short[] grownCounts = new short[colorCount + 256];
						System.arraycopy(colors, 0, grownColors, 0, colorCount);
						System.arraycopy(counts, 0, grownCounts, 0, colorCount);
						colors = grownColors;
						counts = grownCounts;
					}
					colorCount = addHistogramColor(colors, counts, colorCount, pixels[i]);
				}

				// All distinct colors fit, so they are used exactly, trimmed to the number of
				// colors found.
				if (colorCount <= paletteSize) {
					if (colors.length != colorCount) {
						int[] trimmedColors = new int[colorCount];
						System.arraycopy(colors, 0, trimmedColors, 0, colorCount);
						colors = trimmedColors;
					}
					return buildMappedImage(colors, pixels);
				} else {
					int[] sortedColors = new int[colorCount];
				
					System.arraycopy(colors, 0, sortedColors, 0, colorCount);
					sortPalette(sortedColors);                  
					colors = reduceColors(colors, counts, colorCount, paletteSize); 												 
					// Clear the lookup cache left over from the histogram and the reduction,
					// because it refers to other arrays.
					lastColor = -1;
					lastIndex = -1;
					lastColor = -1;
					lastIndex = -1;
					byte[] indexes = new byte[pixels.length];
					for(int i = 0; i < pixels.length; ++i){
						indexes[i] = (byte)nearestColorIndex(colors, pixels[i]);
					}
					return newIndexedImage(colors, indexes);
				}
			}
		}
	}

	/**
	 * Splits packed colors into channel arrays and stores the palette as usedPalette for
	 * getPalette and writeDib. Alpha is kept only when the colors are not all the same alpha
	 * value.
	 */
	private DecodedImage newIndexedImage(int[] colors, byte[] pixels){
		byte[] alphas = hasAlpha(colors) ? new byte[colors.length] : null;
		byte[] reds = new byte[colors.length];
		byte[] greens = new byte[colors.length];
		byte[] blues = new byte[colors.length];
		for(int i = 0; i < colors.length; ++i){
			int j = colors[i];

			if (alphas != null) {
				alphas[i] = (byte)(j >>> 24 & 255);
			}

			reds[i] = (byte)(j >> 16 & 255);
			greens[i] = (byte)(j >> 8 & 255);
			blues[i] = (byte)(j & 255);
		}

		// Bits per pixel come from the palette size: 2 colors take 1 bit, 3 or 4 take 2, 5 to 16
		// take 4, and 17 or more take 8.
		int bits = 1;

		if (colors.length > 16) {
			bits = 8;
		} else if (colors.length > 4) {
			bits = 4;
		} else if (colors.length > 2) {
			bits = 2;
		}

		usedPalette = colors;
		DecodedImage decoded = new DecodedImage(width, height, bits, reds, greens, blues, alphas);
		decoded.bytePixels = pixels;
		return decoded;
	}

	/**
	 * The cache is reset and the palette sorted before mapping, because nearestColorIndex searches
	 * the sorted array and a stale cache would point into another palette.
	 */
	private DecodedImage buildMappedImage(int[] colors, int[] pixels){
		byte[] indexes = new byte[pixels.length];
		lastColor = -1;
		lastIndex = -1;
		sortPalette(colors);
		for(int i = 0; i < pixels.length; ++i){
			indexes[i] = (byte)nearestColorIndex(colors, pixels[i]);
		}
		return newIndexedImage(colors, indexes);
	}

	/**
	 * Returns the encoded image as a java.awt.Image using the selected
	 * palette, or the original image when all colors are used.
	 * 
	 * @return image
	 **/
	public java.awt.Image getImage() {
		// Builds an 8-bit indexed image from the palette's red, green and blue. In full-color mode
		// the rendered image is returned unchanged.
		if (image != null && !allColors) {
			DecodedImage decoded = buildImageData();
			if (decoded == null) {
				return null;
			} else {
				return Toolkit.getDefaultToolkit().createImage(new ImageProducerAdapter(decoded.width, decoded.height,
						new IndexColorModel(8, decoded.reds.length, decoded.reds, decoded.greens, decoded.blues), decoded.bytePixels));
			}
		} else {
			return image;
		}
	}

	Polygon getMapArea(short id, String name) throws F1Exception {
		// The map lookups all fail with code 1 when no image map was created.
		if (!this.isCreateImageMap()) {
			throw new F1Exception((short) 1);
		} else {
			Region region = this.imageMap.findRegion(id, name);
			return new Polygon(region.xs, region.ys, region.count);
		}
	}

	Polygon getNestedMapArea(short id, String name, short childId, String childName)
        throws F1Exception {
		if (!this.isCreateImageMap()) {
			throw new F1Exception((short) 1);
		} else {
			ImageMapArea area = this.imageMap.findArea(id, name);
			Region region = area.findRegion(childId, childName);
			return new Polygon(region.xs, region.ys, region.count);
		}
	}

	ImageMapArea getMapElement(short id, String name)
        throws F1Exception {
		if (!this.isCreateImageMap()) {
			throw new F1Exception((short) 1);
		} else {
			return this.imageMap.findArea(id, name);
		}
	}

	ImageMapArea getNestedMapElement(short id, String name, short childId, String childName)
        throws F1Exception {
		if (!this.isCreateImageMap()) {
			throw new F1Exception((short) 1);
		} else {
			ImageMapArea area = this.imageMap.findArea(id, name);
			return area.findArea(childId, childName);
		}
	}

	/**
	 * Quantizes by bucketing each pixel into a bin of fidelityBits per channel, then reducing the
	 * occupied bins to paletteSize colors. With 5 bits the table has 32*32*32 = 32768 bins.
	 */
	private DecodedImage buildQuantizedImage(int[] pixels) {
			short[] histogram = new short[(this.fidelityMask + 1) * (this.fidelityMask + 1) * (this.fidelityMask + 1)];
			
			int uniqueColorCount = 0;
			int i;
			for(i = 0; i < pixels.length; ++i){
					int point = this.colorToBin(pixels[i]);
					short pointCount = histogram[point];
					// A zero bin is seen for the first time, so it counts as one more distinct
					// color. Counts saturate at Short.MAX_VALUE.
					if (pointCount == 0) {
							++uniqueColorCount;
							histogram[point] = 1;
					} else if (pointCount != Short.MAX_VALUE) {
							++histogram[point];
					}
			}

			i = 0;
			int[] uniqueColors = new int[uniqueColorCount];
			short[] uniqueColorCounts = new short[uniqueColorCount];
			
			for(int j = 0; j < histogram.length; ++j){
					if (histogram[j] != 0) {
							uniqueColors[i] = this.binToColor(j);
							uniqueColorCounts[i++] = histogram[j];
					}
			}
			
			int[] reducedPalette = reduceColors(uniqueColors, uniqueColorCounts, i, this.paletteSize);
		
			// The histogram is reused as a bin-to-palette-index cache. -1 marks a bin that has not
			// been resolved yet. Palette indexes stay at or below 255, so they fit in a short.
			for(i = 0; i < histogram.length; ++i){
					histogram[i] = -1;
			}
			
			byte[] indexes = new byte[pixels.length];
			lastColor = -1;
			lastIndex = -1;
			
			for(i = 0; i < pixels.length; ++i){
					int bin = this.colorToBin(pixels[i]);
					short index = histogram[bin];
					if (index < 0) {
							// Every pixel in a bin maps to the index found for the first pixel of
							// that bin.
							index = (short)this.nearestColorIndex(reducedPalette, pixels[i]);
							histogram[bin] = index;
					}

					// Indexes from 128 to 255 become negative bytes here. The bit pattern is what
					// the indexed image stores.
					indexes[i] = (byte)index;
			}
			
			return this.newIndexedImage(reducedPalette, indexes);
	}

	/**
	 * Turns a bin number back into a color at the center of its level. With 5 bits the scale is
	 * 255/31, about 8.23, so level 31 gives 255 and level 16 gives 131.6, which rounds to 132.
	 */
	private int binToColor(int i) {
			double colorChunk = ((i >>> this.fidelityBits * 2 & this.fidelityMask) * this.fidelityScale);		
			double colorChunk2 = ((i >>> this.fidelityBits & this.fidelityMask) * this.fidelityScale);
			double colorChunk3 = ((i & this.fidelityMask) * this.fidelityScale);
			
			return packRgb((int)(colorChunk+0.5), (int)(colorChunk2+0.5), (int)(colorChunk3+0.5));
	}

	/**
	 * Keeps the top fidelityBits of each channel and packs them as red, green, blue. With 5 bits,
	 * red 0xFF becomes 31 shifted left by 10.
	 */
	private int colorToBin(int i) {
			int colorChunk1 = (i >> 16 & 255) >>> this.fidelityShift << this.fidelityBits * 2;
			int colorChunk2 = (i >> 8 & 255) >>> this.fidelityShift << this.fidelityBits;
			int colorChunk3 = (i & 255) >>> this.fidelityShift;
			
			return colorChunk1 | colorChunk2 | colorChunk3;
	}

	/**
	 * Returns the java.awt.Image originaly set.
	 * 
	 * @exclude
	 * @return image
	 **/
	public java.awt.Image getOriginalImage(){
		return image;
	}
	
	/**
	 * Returns the color palette used in encoding.
	 * Each color is represented in a 32 bit int.
	 * The alpha value is at the 4th byte.
	 *
	 * @exclude
	 * @return image palette
	 **/
	public int[] getPalette(){
		return usedPalette;
	}

	private byte[] getEncodedImageBytes(){
		return GuiPlatform.getInstance().imageToBytes(image);
	}

	// returns the pixels of the current image
	private int[] getImagePixels(){
		return GuiPlatform.getInstance().imageToPixels(image);
	}

	// keeps the pixels as full-color ints without a palette
	private DecodedImage buildDirectColorImage(int[] pixels){
		usedPalette = null;
		DecodedImage decoded = new DecodedImage(width, height, hasAlpha(pixels));
		decoded.intPixels = pixels;
		return decoded;
	}

	/**
	 * True when the first alpha is neither 0 nor 255, or when any alpha differs from the first.
	 * colors must not be empty.
	 */
	public static boolean hasAlpha(int[] colors){
		int alpha = colors[0] >>> 24 & 255;
		if (alpha != 0 && alpha != 255) return true;
		for(int i = 0; i < colors.length; ++i){
			if ((colors[i] >>> 24 & 255) != alpha) return true;
		}
		return false;
	}

	/**
	 * Returns true if the imageMap is set by the user.
	 * 
	 * @exclude
	 * @return whether an image map is created
	 **/
	public boolean isCreateImageMap() {
		return this.imageMap == null ? false : true;
	}
	
	/**
	 * Cache of the last color looked up and its index, shared by the histogram, the exact search
	 * and the nearest search. -1 means empty, and it must be reset whenever the searched array
	 * changes.
	 */
	private int lastColor = -1;
	private int lastIndex = -1;
	private int[] usedPalette; // palette of decodedImage

	private static int[] standard16Colors = new int[]{
		0xFF000000, 0xFF0000ff, 0xff00ff00, 0xff00ffff, 
		0xffff0000, 0xffff00ff, 0xffffff00, 0xffffffff, 
		0xff000080, 0xff008000, 0xff008080, 0xff800000, 
		0xff800080, 0xff808000, 0xff808080, 0xffc0c0c0,
	};
  
	private static int[] standardPaletteColors = new int[]{
		-1, -52, -103, -154, -205, -256, -13057, -13108, -13159, -13210, -13261, -13312,
		-26113, -26164, -26215, -26266, -26317, -26368, -32640, -39169, -39220, -39271, -39322, -39373,
		-39424, -52225, -52276, -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434, -65485,
		-65536, -3342337, -3342388, -3342439, -3342490, -3342541, -3342592, -3355393, -3355444, -3355495,
		-3355546, -3355597, -3355648, -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505,
		-3381556, -3381607, -3381658, -3381709, -3381760, -3394561, -3394612, -3394663, -3394714, -3394765,
		-3394816, -3407617, -3407668, -3407719, -3407770, -3407821, -3407872, -4144960, -6684673, -6684724,
		-6684775, -6684826, -6684877, -6684928, -6697729, -6697780, -6697831, -6697882, -6697933, -6697984,
		-6710785, -6710836, -6710887, -6710938, -6710989, -6711040, -6723841, -6723892, -6723943, -6723994,
		-6724045, -6724096, -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953, -6750004,
		-6750055, -6750106, -6750157, -6750208, -6908266, -8355712, -8355840, -8388480, -8388608, -10027009,
		-10027060, -10027111, -10027162, -10027213, -10027264, -10040065, -10040116, -10040167, -10040218,
		-10040269, -10040320, -10053121, -10053172, -10053223, -10053274, -10053325, -10053376, -10066177,
		-10066228, -10066279, -10066330, -10066381, -10066432, -10079233, -10079284, -10079335, -10079386,
		-10079437, -10079488, -10092289, -10092340, -10092391, -10092442, -10092493, -10092544, -12566464,
		-13369345, -13369396, -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503,
		-13382554, -13382605, -13382656, -13395457, -13395508, -13395559, -13395610, -13395661,
		-13395712, -13408513, -13408564, -13408615, -13408666, -13408717, -13408768, -13421569, -13421620,
		-13421671, -13421722, -13421773, -13421824, -13434625, -13434676, -13434727, -13434778, -13434829, -13434880,
		-16711681, -16711732, -16711783, -16711834, -16711885, -16711936, -16724737, -16724788, -16724839, -16724890, -16724941, -16724992,
		-16737793, -16737844, -16737895, -16737946, -16737997, -16738048, -16744320, -16744448, -16750849, -16750900, -16750951,
		-16751002, -16751053, -16751104, -16763905, -16763956, -16764007, -16764058, -16764109, -16764160, -16776961, -16777012, -16777063,
		-16777088, -16777114, -16777165, -16777216
	};

	/**
	 * Merges the closest colors until at most numberOfColorsAfter remain.
	 *
	 * @param colors
	 * @param colorCounts
	 * @param numberOfColors
	 * @param numberOfColorsAfter
	 * @return the sorted reduced palette
	 **/
	private int[] reduceColors(int[] colors, short[] colorCounts, int numberOfColors, int numberOfColorsAfter){
			// Greedy merge: repeatedly pick the pair of colors that are closest, merge them into
			// their count-weighted average, and stop when numberOfColorsAfter remain. If the
			// target is not smaller than numberOfColors, the colors are only copied and sorted.
			int count = numberOfColors;
			if (numberOfColorsAfter < count) {
					// Standard colors get the largest weight. Ties between equal distances favour
					// the smaller count, so these colors tend to survive the merging.
					if (useStandard16Colors) {
							for(int i = 0; i < colors.length; ++i){
									if (findColorIndex(standard16Colors, colors[i]) >= 0) {
											colorCounts[i] = Short.MAX_VALUE;
									}
							}
					}
					
					// minColorDistance[i] and indexOfClosest[i] cache each color's nearest
					// neighbour, so a merge only has to update entries that involve the merged
					// color.
					int[] minColorDistance = new int[count];
					int[] indexOfClosest = new int[count];

					int selected;
					for(selected = 0; selected < count; ++selected){
							int bestDistance = Integer.MAX_VALUE;
							int bestIndex = 0;
							int bestWeight = 0;
							for(int j = 0; j < count; ++j){
									if (selected != j) {
											int distance = colorDistance(colors[selected], colors[j]);
											if (distance < bestDistance) {
													bestDistance = distance;
													bestIndex = j;
													// On equal distances the lighter pair wins, so
													// rarely used colors are merged first and heavily
													// used ones keep their exact value.
													bestWeight = colorCounts[selected] + colorCounts[j];
											} else if (distance == bestDistance) {
													int weight = colorCounts[selected] + colorCounts[j];
													if (weight < bestWeight) {
															bestIndex = j;
															bestWeight = weight;
													}
											}
									}
							}
	
							minColorDistance[selected] = bestDistance;
							indexOfClosest[selected] = bestIndex;
					}

					int smallestDistance = 0;
					selected = 0;

					// alternate the scan direction so ties do not always favour the same end
					for(boolean forward = true; count > numberOfColorsAfter;){
							if (forward) {
									smallestDistance = minColorDistance[0];
									selected = 0;
									int smallestCount = colorCounts[0];
	
									for(int i = 1; i < count; ++i){
											if (smallestDistance > minColorDistance[i]) {
													smallestDistance = minColorDistance[i];
													selected = i;
													smallestCount = colorCounts[i];
											} else if (smallestDistance == minColorDistance[i] 
                                && smallestCount > colorCounts[i]) {
													selected = i;
													smallestCount = colorCounts[i];
											}
									}
							} else {
									smallestDistance = minColorDistance[count - 1];
									selected = count - 1;
									int smallestCount = colorCounts[count - 1];

									for(int i = count - 1; i >= 0; --i){
											if (smallestDistance > minColorDistance[i]) {
													smallestDistance = minColorDistance[i];
													selected = i;
													smallestCount = colorCounts[i];
											} else if (smallestDistance == minColorDistance[i] && smallestCount > colorCounts[i]) {
													selected = i;
													smallestCount = colorCounts[i];
											}
									}
							}

							forward = !forward;
							// The merged color always takes the lower slot and the higher slot is
							// removed, so the shift below only has to move entries above high.
							int low = Math.min(selected, indexOfClosest[selected]);
							int high = Math.max(selected, indexOfClosest[selected]);
							int lowColor = colors[low];
							int highColor = colors[high];
							short lowCount = colorCounts[low];
							short highCount = colorCounts[high];
							// Worked example: low 0x000000 with count 1 and high 0x0A0A0A with
							// count 3 give per channel (0*1+10*3)*10/4 = 75, then (75+5)/10 = 8,
							// so the result is 0x080808. The *10 and +5 round to the nearest
							// integer.
							int totalCount = lowCount + highCount;
							// count-weighted average of both colors, rounded per channel
							int merged = (((lowColor >>> 24 & 255) * lowCount + (highColor >>> 24 & 255) * highCount) * 10 / totalCount + 5) / 10 << 24
									| (((lowColor >> 16 & 255) * lowCount + (highColor >> 16 & 255) * highCount) * 10 / totalCount + 5) / 10 << 16
									| (((lowColor >> 8 & 255) * lowCount + (highColor >> 8 & 255) * highCount) * 10 / totalCount + 5) / 10 << 8
									| (((lowColor & 255) * lowCount + (highColor & 255) * highCount) * 10 / totalCount + 5) / 10;
							colors[low] = merged;
							// The merged count saturates so it still fits a short.
							colorCounts[low] = (short)Math.min(totalCount, Short.MAX_VALUE);
							// Reset so that the loop below rebuilds the merged color's nearest
							// neighbour from scratch.
							minColorDistance[low] = Integer.MAX_VALUE;
							indexOfClosest[low] = 0;

							count--;
							int i;
							for(i = high; i < count; ++i){
									colors[i] = colors[i + 1];
									colorCounts[i] = colorCounts[i + 1];
									minColorDistance[i] = minColorDistance[i + 1];
									indexOfClosest[i] = indexOfClosest[i + 1];
							}

							for(i = 0; i < count; ++i){
									if (i != low) {
											// Indexes above the removed slot moved down by one in
											// the shift above, so stored neighbour indexes must
											// follow them. A neighbour that was merged is found
											// again among the remaining colors.
											if (indexOfClosest[i] == low || indexOfClosest[i] == high) {
													minColorDistance[i] = Integer.MAX_VALUE;
													for(int j = 0; j < count; ++j){
															if (j != i && j != low) {
																	int d = colorDistance(colors[i], colors[j]);
																	if (d < minColorDistance[i] || (d == minColorDistance[i]
																			&& colorCounts[j] < colorCounts[indexOfClosest[i]])) {
																			minColorDistance[i] = d;
																			indexOfClosest[i] = j;
																	}
															}
													}
											} else if (indexOfClosest[i] > high) {
													--indexOfClosest[i];
											}

											int distance = colorDistance(colors[i], merged);
											int weight = totalCount + colorCounts[i];
											if (distance < minColorDistance[i]) {
													minColorDistance[i] = distance;
													indexOfClosest[i] = low;
											} else if (distance == minColorDistance[i]) {
													int closestWeight = colorCounts[i] + colorCounts[indexOfClosest[i]];
													if (weight < closestWeight) {
															indexOfClosest[i] = low;
													}
											}

											// The same distance also serves as a candidate for the
											// merged color's own nearest neighbour.
											if (distance < minColorDistance[low]) {
													minColorDistance[low] = distance;
													indexOfClosest[low] = i;
											} else if (distance == minColorDistance[low]) {
													int mergedWeight = colorCounts[low] + colorCounts[indexOfClosest[low]];
													if (weight < mergedWeight) {
															indexOfClosest[low] = i;
													}
											}
									}
							}
					}
			}

			int[] returnColors = new int[count];

			System.arraycopy(colors, 0, returnColors, 0, count);
			// The result is sorted so callers can look colors up in it with binary search.
			sortPalette(returnColors);
			return returnColors;
	}
	
	/**
	 * Sets the number of bits per color channel used when quantizing colors.
	 **/
	public void setColorFidelity(int bits) {
			fidelityBits = bits;
			fidelityMask = (1 << bits) - 1;
			fidelityScale = 255.0 / fidelityMask;
			fidelityShift = 8 - bits;
	}
	
	/**
	 * Creates an image map if set to true.
	 **/
	public void setCreateImageMap(boolean create){
		this.imageMap = create ? new ImageMapArea() : null;
	}
	
	public void setImageDrawer(ImageDrawIF drawer){
		this.drawer = drawer;
	}

	/**
	 * Sets the default URL to be used when none is specified previously.
	 * 
	 * @param url
	 *
	 * @throws F1Exception if isCreateImageMap() returns false
	 **/
	public void setImageMapDefaultUrl(String url) throws F1Exception {
		if (!this.isCreateImageMap()) {
			throw new F1Exception((short) 1);
		} else {
			this.imageMap.setDefaultUrl(url);
		}
	}

	/**
	 * Sets the name of the image map.
	 * 
	 * @param name
	 *
	 * @throws F1Exception if isCreateImageMap() returns false
	 **/
	public void setImageMapName(String name) throws F1Exception {
		if (!this.isCreateImageMap()) {
			throw new F1Exception((short) 1);
		} else {
			this.imageMap.setName(name);
		}
	}

	/**
	 * Uses an optimized palette with the given number of colors.
	 *
	 * @param size number of colors, from 1 to 256
	 *
	 * @throws F1Exception if the size is out of range
	 **/
	public void setOptimizedPalette(int size) throws F1Exception {
			if (size > 0 && size <= 256) {
					resetPaletteOptions();
					paletteSize = size;
			} else {
					throw new F1Exception((short) 2);
			}
	}

	/**
	 * Sets the palette from separate red, green and blue components.
	 *
	 * @param reds
	 * @param greens
	 * @param blues
	 *
	 * @throws F1Exception if the arrays are null, empty or of different lengths
	 **/
	public void setPalette(byte[] reds, byte[] greens, byte[] blues) throws F1Exception {
			if (reds != null && greens != null && blues != null && reds.length != 0 
					&& greens.length != 0 && blues.length != 0 && reds.length == greens.length 
					&& reds.length == blues.length) {
					resetPaletteOptions();
					palette = new int[reds.length];

					for(int i = 0; i < reds.length; ++i){
							palette[i] = ((reds[i] & 255) << 16 | (greens[i] & 255) << 8 | (blues[i] & 255));
					}
			} else {
					throw new F1Exception((short) 2);
			}
	}

	/**
	 * Sets the palette from packed RGB colors.
	 *
	 * @param colors
	 *
	 * @throws F1Exception if the array is null, empty or has more than 256 colors
	 **/
	public void setPalette(int[] colors) throws F1Exception{
			if (colors != null && colors.length != 0 && colors.length <= 256) {
					resetPaletteOptions();
					palette = new int[colors.length];
					System.arraycopy(colors, 0, palette, 0, colors.length);
			} else {
					throw new F1Exception((short) 2);
			}
	}
	
	public void setUseStandard16Colors(boolean use){
		this.useStandard16Colors = use;
	}
	
	/**
	 * Selection sort into ascending signed int order, the order both binary searches rely on.
	 * Opaque colors such as 0xFF000000 are negative and so sort before colors whose alpha byte is
	 * 0.
	 */
	private void sortPalette(int[] colors) { // Selection sort
			for(int x = 0; x < colors.length-1; x++){
					int index = x;
					int min = colors[x];
					
					for(int y = (x+1); y < colors.length; y++){
							if(colors[y] < min){
									index = y;
									min = colors[y];
							}
					}
					
					if(index != x){
							colors[index] = colors[x];
							colors[x] = min;
					}
			}
	}
	
	private static int packRgb(int r, int g, int b) {
			if (r > 255) {
					r = 255;
			}

			if (g > 255) {
					g = 255;
			}

			if (b > 255) {
					b = 255;
			}
			return r << 16 | g << 8 | b;
	}
	
	private int fidelityBits = 5;
	private int fidelityMask = 31;
	private double fidelityScale = 8.225806451612904;
	private int fidelityShift = 3;

	/**
	 * Every palette mode setter calls this first, so only one mode is active at a time.
	 * paletteSize -1 means no optimized palette.
	 */
	private void resetPaletteOptions(){
		allColors = false;
		standardPalette = false;
		paletteSize = -1;
		palette = null;
		grayScale = false;
	}

	/**
	 * @exclude
	 **/
	protected int scaleToResolution(int size){
		// Converts units of 1/1440 inch to pixels at the screen resolution, rounded. At 96 dpi,
		// 1440 becomes 96.
		return (int)((double)size * ((double)this.screenResolution/1440.0) + 0.5);
	}

	/**
	 * Generates the image in full color.
	 **/
	public void useAllColors(){
		resetPaletteOptions();
		allColors = true;
	}
	
	/**
	 * Uses a 256-level gray scale palette.
	 **/
	public void useGrayScalePalette(){
		resetPaletteOptions();
		grayScale = true;
	}
	
	/**
	 * Limits the palette size to 256.
	 **/
	public void useOptimizedPalette(){
		resetPaletteOptions();
		paletteSize = 256;
	}

	/**
	 * Generates the image using a standard palette.
	 **/
	public void useStandardPalette(){
		resetPaletteOptions();
		standardPalette = true;
	}

	/**
	 * Writes the area as an element and then its children recursively. Keys and elements of the
	 * same Hashtable are enumerated in matching order, so each key is paired with its own value.
	 */
	private void writeMapNode(DomSourceHandle document, XmlNode parent, ImageMapArea area) {
		XmlElement element = document.createElement(area.getTagName());
		parent.appendChild(element);
		area.prepare();
		if (area.hasAttributes()) {
			Hashtable attributes = area.getAttributes();
			Enumeration keys = attributes.keys();
			Enumeration values = attributes.elements();

			while(keys.hasMoreElements()) {
				element.setAttribute(keys.nextElement().toString(), values.nextElement().toString());
			}
		}
		if (area.hasChildren()) {
			int childCount = ((ObjArray)area).count;

			for(int i = 0; i < childCount; ++i) {
				this.writeMapNode(document, element, area.childAt(i));
			}
		} else {
			return;
		}
	}

	/**
	 * Writes the decoded image out as a self-describing DIB without the
	 * 14 byte BitmapFile header.  The image's palette is written out as
	 * RGB Quad values.
	 *
	 * @param OutputStream out - OutputStream to write image to
	 * @exception java.io.IOException - if IO problem is encountered
	 **/
	public void writeDib(OutputStream out)  throws IOException, F1Exception{
		if(out == null) throw new F1Exception((short) 2);

		DecodedImage dimage = buildImageData();
		if(dimage == null) throw new F1Exception((short) 1);

		// Indexed images are written with 8 bits per pixel and a palette. Full-color images are
		// written with 32 bits per pixel and no palette.
		int bitsPerPixel = dimage.intPixels == null ? 8 : 32;

		if(dimage.bytePixels != null){
			bitsPerPixel = 8; // quantized image or paletted image
		}
		
		// BITMAPINFOHEADER
		writeIntLittleEndian(out, 40); // biSize (header size)
		writeIntLittleEndian(out, dimage.width); // biWidth
		// A positive height marks bottom-up row order, which is why the rows below are written
		// last row first.
		writeIntLittleEndian(out, dimage.height); // biHeight
		out.write(1); // biPlanes
		out.write(0); // 2nd byte of biPlanes;

		// write a UInt16 (2 byte) value
		out.write((byte)bitsPerPixel); // biBitCount
		out.write((byte)(bitsPerPixel >> 8)); // 2nd byte of biBitCount;
		writeIntLittleEndian(out, 0); // biCompression
		writeIntLittleEndian(out, 0); // biSizeImage
		// 2835 pixels per meter is about 72 dpi.
		writeIntLittleEndian(out, 2835); // biXPelsPerMeter
		writeIntLittleEndian(out, 2835); // biYPelsPerMeter

		if(bitsPerPixel == 8){
			// write out the palette ...
			writeIntLittleEndian(out, usedPalette.length); // biClrUsed
			writeIntLittleEndian(out, usedPalette.length); // biClrImportant

			// palette entry 0x00rrggbb => LSB => R, G, ... MSB => RGBQUAD
			for(int i = 0; i < usedPalette.length; i++){
				out.write((byte)(usedPalette[ i ] & 0xFF)); // blue
				out.write((byte)((usedPalette[ i ] >> 8) & 0xFF)); // green
				out.write((byte)((usedPalette[ i ] >> 16) & 0xFF)); // red
				out.write((byte)0x00); // reserved
			}

			// write the image pixels out bottom-up without the header
			// scan line padding out to an integral multiple of four
			int filler = dimage.width % 4;
			if(filler != 0) filler = 4 - filler;

			// filler won't be 4 here ...
			for(int row = dimage.height - 1; row >= 0; row--){
				out.write(dimage.bytePixels, row * dimage.width, dimage.width);
				if(filler > 0) for(int i = 0; i < filler; i++) out.write((byte)0);
			}
		}
		else{ // bitsPerPixel == 32
			writeIntLittleEndian(out, 0); // biClrUsed
			writeIntLittleEndian(out, 0); // biClrImportant

			// write the pixels out with a bottom-up, left-right ordering
			for(int row = dimage.height - 1; row >= 0; row--){
				int prevIdx = row * dimage.width;
				int maxIdx = prevIdx + dimage.width;

				for(int i = prevIdx; i < maxIdx; i++)
					writeIntLittleEndian(out, dimage.intPixels[ i ]);
			}
		}
	}

	/**
	 * Writes the image generated by the image encoder out an OutputStream
	 * using the given compression scheme.
	 *
	 * @see com.f1j.swing.ImageCompressionIF
	 *
	 * @param OutputStream out - OutputStream that the image encoder writes to
	 * @param ImageCompressionIF comp - Compressed image format
	 *
	 * @exception java.io.IOException - if an IO problem is encountered
	 * @exception com.zenvarix.util.F1Exception -
	 *            if compression scheme fails to compress the image
	 **/
	public void writeImage(OutputStream out, ImageCompressionIF comp)  throws IOException, F1Exception{
		if(comp == null) throw new F1Exception((short) 2);

		java.awt.Image image = getImage();

		if((image == null) || !comp.compress(out, image))
			throw new F1Exception((short) 1);
	}

	/**
	 * Sets the image and writes it out to an OutputStream in the specified format.
	 *
	 * @see com.f1j.swing.ImageCompressionIF
	 * @see #writeImage(OutputStream, String)
	 *
	 * @param out OutputStream that the image encoder writes to
	 * @param anImage java.awt.Image object
	 * @param format image format or compression class name
	 *
	 * @exception java.io.IOException - if an IO problem is encountered
	 * @exception com.zenvarix.util.F1Exception -
	 *            if compression scheme fails to compress the image
	 * @exception java.lang.ClassNotFoundException -
	 *            if class cannot be loaded
	 * @exception java.lang.IllegalAccessException -
	 *            if class cannot be created
	 * @exception java.lang.InstantiationException 
	 **/
	public void writeImage(OutputStream out, java.awt.Image anImage, String format)
		throws IOException
		      ,F1Exception
		      ,ClassNotFoundException
		      ,IllegalAccessException
		      ,InstantiationException{
		this.image = anImage;
		writeImage(out, format);
	}

	/**
	 * Writes the image out to an OutputStream in the specified format.
	 *
	 * @see com.f1j.swing.ImageCompressionIF
	 * @see #writeImage(OutputStream, java.awt.Image, String)
	 *
	 * @param out OutputStream that the image encoder writes to
	 * @param String format - Supported image formats: PNG, GIF, RLEGIF, DIB, RAW,
	 *        or the name of an ImageCompressionIF class
	 *
	 * @exception java.io.IOException - if an IO problem is encountered
	 * @exception com.zenvarix.util.F1Exception -
	 *            if compression scheme fails to compress the image
	 * @exception java.lang.ClassNotFoundException -
	 *            if class cannot be loaded
	 * @exception java.lang.IllegalAccessException -
	 *            if class cannot be created
	 * @exception java.lang.InstantiationException 
	 **/ 
	public void writeImage(OutputStream out, String format)
		throws IOException
		      ,F1Exception
		      ,ClassNotFoundException
		      ,IllegalAccessException
		      ,InstantiationException{
		if(out == null || (format == null)) throw new F1Exception((short) 2);

		// For each built-in name, the format is first tried as a class name. Only if that gives no
		// ImageCompressionIF is the built-in writer used. Plain "GIF" also uses the RLE GIF
		// writer.
		if(format.equalsIgnoreCase("GIF") || format.equalsIgnoreCase("image/gif")){
			Object obj = instantiateClass(format);
			if((obj == null) || !(obj instanceof ImageCompressionIF)){
				writeRLEGIF(out);
				return;
			}
		}
		if(format.equalsIgnoreCase("PNG") || format.equalsIgnoreCase("image/png")){
			Object obj = instantiateClass(format);
			if((obj == null) || !(obj instanceof ImageCompressionIF)){
				writePNG(out);
				return;
			}
		}
		if(format.equalsIgnoreCase("RLEGIF") || format.equalsIgnoreCase("image/rlegif")){
			Object obj = instantiateClass(format);
			if((obj == null) || !(obj instanceof ImageCompressionIF)){
				writeRLEGIF(out);
				return;
			}
		}
		if(format.equalsIgnoreCase("RAW")){
			Object obj = instantiateClass(format);
			if((obj == null) || !(obj instanceof ImageCompressionIF)){
				writeRaw(out);
				return;
			}
		}
		if(format.equalsIgnoreCase("DIB")){
			Object obj = instantiateClass(format);
			if((obj == null) || !(obj instanceof ImageCompressionIF)){
				writeDib(out);
				return;
			}
		}

		// Any other format is treated as the name of an ImageCompressionIF class. An unknown name
		// throws ClassNotFoundException, and a class of another type fails with code 2.
		Class cl = Class.forName(format);
		if(cl == null) throw new F1Exception((short) 2);
		Object obj = cl.newInstance();
		if((obj == null) || !(obj instanceof ImageCompressionIF)) throw new F1Exception((short) 2);
		writeImage(out, (ImageCompressionIF)obj);
		out.flush();
	}

	/**
	 * Writes the image map out to an OutputStream based on the supplied
	 * transform.
	 * 
	 * @param in The xsl InputStream used for the transform
	 * @param out The OutputStream into which the transform is written
	 *
	 * @throws F1Exception if either the in or the out parameter is null
	 **/
	public void writeImageMap(InputStream in, OutputStream out) throws F1Exception {
		if(in != null && out != null)
			writeImageMapTo(in, out);
		else
			throw new F1Exception((short) 2);
	}
	
	/**
	 * Writes the image map out to an OutputStream without an inSource.
	 * 
	 * @param out The OutputStream into which the output is written
	 *
	 * @throws F1Exception if the out parameter is null
	 **/
	public void writeImageMap(OutputStream out) throws F1Exception{
		if(out != null)
			writeImageMapTo(null, out);
		else
			throw new F1Exception((short) 2);
	}

	private void writeImageMapTo(InputStream in,
		OutputStream out) throws F1Exception {
		// The areas are built into a DOM document and then run through the transform. in may be
		// null when there is no stylesheet.
		if(!isCreateImageMap())
			throw new F1Exception((short) 1);
		XmlFactory dml = new XmlFactory();
		XmlTransformer xform = dml.createTransformer();
		DomSourceHandle sourceHandle = dml.createDocumentFactory().createDocument();
		this.writeMapNode(sourceHandle, sourceHandle, this.imageMap);
		xform.transform(sourceHandle, in, out);
	}
	
	/**
	 * Least significant byte first, so 40 is written as 28 00 00 00.
	 */
	private void writeIntLittleEndian(OutputStream out, int value) throws IOException{
		out.write((byte)value);
		out.write((byte)(value >> 8));
		out.write((byte)(value >> 16));
		out.write((byte)(value >>> 24));
	}
	
	/**
	 * Writes a PNG image out to an OutputStream.
	 *
	 * @see com.f1j.swing.ImageCompressionIF
	 * @see #writeImage(OutputStream, java.awt.Image, String)
	 * @see #writeImage(OutputStream, String)
	 *
	 * @param out OutputStream that the image encoder writes to
	 *
	 * @exception java.io.IOException - if an IO problem is encountered
	 * @exception com.zenvarix.util.F1Exception -
	 *            if compression scheme fails to compress the image
	 **/
	public void writePNG(OutputStream out)  throws IOException, F1Exception{
		if(out == null) throw new F1Exception((short) 2);

		DecodedImage dimage = buildImageData();
		if(dimage == null) throw new F1Exception((short) 1);

		PngImageCompressor dcomp = new PngImageCompressor();
		out.write(dcomp.encode(dimage));
	}
	
	/**
	 * Writes a RLEGIF image out to an OutputStream.
	 *
	 * @see com.f1j.swing.ImageCompressionIF
	 * @see #writeImage(OutputStream, java.awt.Image, String)
	 * @see #writeImage(OutputStream, String)
	 *
	 * @param out OutputStream that the image encoder writes to
	 *
	 * @exception java.io.IOException - if an IO problem is encountered
	 * @exception com.zenvarix.util.F1Exception -
	 *            if compression scheme fails to compress the image
	 **/
	public void writeRLEGIF(OutputStream out)  throws IOException, F1Exception{
		if(out == null) throw new F1Exception((short) 2);
		// GIF holds at most 256 colors, so full-color mode and palettes larger than 256 are
		// rejected with code 67 before any encoding work.
		if(allColors || (palette != null && palette.length > 256) || !(standardPalette || grayScale || paletteSize <= 256))
				throw new F1Exception((short) 67);

		DecodedImage dimage = buildImageData();
		if(dimage == null) throw new F1Exception((short) 1);

		GifImageCompressor dcomp = new GifImageCompressor();
		out.write(dcomp.encode(dimage));
	}

	/**
	 * Writes the decoded image as raw byte pixels.  Otherwise each pixel
	 * is written as a 32 bit value in LSB order.
	 *
	 * @see com.f1j.swing.ImageCompressionIF
	 *
	 * @param OutputStream out - OutputStream to write image to
	 * @exception java.io.IOException - if IO problem is encountered
	 * @exception com.zenvarix.util.F1Exception -
	 *            if compression fails to compress the image
	 **/
	public void writeRaw(OutputStream out)
		throws IOException, F1Exception{
		if (out == null) 
			throw new F1Exception((short) 2);

		DecodedImage dimage = buildImageData();
		if(dimage == null) 
			throw new F1Exception((short) 1);

		// Images held as byte pixels (a palette's indexes) write them directly. All others are
		// written as 32-bit little-endian ints.
		if(dimage.bytePixels != null){
			out.write(dimage.bytePixels);
		}
		else{
			for(int i = 0; i < dimage.intPixels.length; i++)
				writeIntLittleEndian(out, dimage.intPixels[ i ]);
		}
	}
}
