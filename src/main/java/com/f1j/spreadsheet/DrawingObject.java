/*
 * Reads one drawing record from a sheet record reader and turns it into paint settings. parse
 * walks the buffered bytes one 8-byte header at a time (a packed version/instance/type dword plus
 * a size dword), storing anchors, flags, a property table and the complex data after it in fields.
 * writeFill, writeLine, getFill, getShadow, getPoints and writeGeometry then map those fields onto
 * Brush, Pen, ArrowHead, Point2 and ObjectAnchor values, resolving colors through the workbook
 * palette. A stack of Anchor entries survives between parse calls, so bounds of an enclosing group
 * can position the shapes read after it.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Palette;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.f1j.paint.ArrowHead;
import com.zenvarix.util.Obj;
import com.zenvarix.util.DataBlock;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.BaseFormat;

import java.util.Vector;

/**
 * Field values are meaningful only after parse; the reader is cast to BaseWriter in several
 * methods, so it must be one.
 */
public class DrawingObject extends Obj {
    /**
     * Gates dumpStream output; when false nothing is printed.
     */
    static boolean debug;
    SheetRecordReader stream;
    /* Fill */
    FillStyle style;
    
    /**
     * Fill kind chosen by property 384, or forced to -1 by a flag test on property 447; writeFill
     * switches on it.
     */
    int type;
    int foreColor;
    int backColor;
    /**
     * Line style code from property 462, forced to -1 by property 260 or a flag test on property
     * 511; writeLine maps it to a Pen style.
     */
    int shapeType;
    int lineColor;
    int lineWidth;
    int styleIndex;
    /**
     * Sixteen bytes taken by readBlock from complex property 390; preferred over style when
     * writeFill derives a pattern.
     */
    DataBlock dataBlock;
    String text;
    int patternMode;
    int patternStyle;
    boolean useBackColor;
    boolean useForeColor;
    int matrixA;
    int matrixB;
    int matrixC;
    int matrixD;
    int flags;
    
    int shadowKind;
    int shadowDirection;
    int shadowMode;
    int fillKind;
    int fillDirection;
    int fillMode;
    
    String name;
    Point2[] points;
    int offsetX;
    int offsetY;
    int coordWidth;
    int coordHeight;
    
    /**
     * True once a 61443 record is seen during the current parse; decides whether group bounds are
     * resolved at the end of parse and whether writeGeometry sets the rectangle.
     */
    private boolean inGroup = false;
    
    /**
     * Whole and fraction parts of the 61456 anchor; left and right fractions count 1024ths and top
     * and bottom fractions 256ths, as writeGeometry and parse convert them.
     */
    private int leftWhole;
    private short leftFraction;
    private int topWhole;
    private short topFraction;
    private int rightWhole;
    private short rightFraction;
    private int bottomWhole;
    private short bottomFraction;
    
    /**
     * Child coordinates read from a 61455 record; the ratio methods place them inside the
     * innermost group's start/end range.
     */
    private int anchorLeft;
    private int anchorTop;
    private int anchorRight;
    private int anchorBottom;
    private boolean hasAnchors = false;
    /**
     * Stack of group frames, innermost last; null when no group is open.
     */
    private Vector<Anchor> records;
    
    DrawingObject(SheetRecordReader reader){
    	stream = reader;
    }
    
    /**
     * Pushes a frame whose remaining byte count starts at the group record's size.
     */
    private void addRecord(int size){
    	if(records == null){
    		records = new Vector<Anchor>();
    	}
    	records.addElement(new Anchor(this, size));
    }
    
    /* Fill */
    ArrowHead createFill(boolean reversed, int fillType, int fillDir, int fillModeX){
    	ArrowHead fill = null;
        if (fillType == 0){
        	return null;
        } else  {
            fill = new ArrowHead(reversed);
		
            switch (fillType){
            case 0:
    			fill.setStyle((short) 0);
    			break;
    		case 1:
    			fill.setStyle((short) 2);
    			break;
    		case 2:
    			fill.setStyle((short) 3);
    			break;
    		case 3:
    			fill.setStyle((short) 4);
    			break;
    		case 4:
    			fill.setStyle((short) 5);
    			break;
            case 5:
    			fill.setStyle((short) 1);
            default:
            	break;
            }
			
            switch (fillDir){
            case 0:
            	fill.setWidth((short) 0);
            	break;
            case 1:
            	fill.setWidth((short) 1);
            	break;
            case 2:
            	fill.setWidth((short) 2);
            	break;
            default:
            	break;
            }
			
    		switch (fillModeX){
    		case 0:
    			fill.setLength((short) 0);
    			break;
    		case 1:
    			fill.setLength((short) 1);
    			break;
    		case 2:
    			fill.setLength((short) 2);
    			break;
    		default:
    			break;
    		}
        }
        return fill;
    }
    
    /**
     * Translates type and its related fields into pattern and colors on the brush. Cases -1, 1 and
     * 6 with mode 100, and several type 7 branches, swap the roles so backColor becomes the
     * brush's fore color. Types not listed, and combinations not matched in cases 5 to 7, leave
     * some or all brush settings untouched.
     */
    public void writeFill(Brush pen){
        switch (type){
        case -1:
        	pen.setPattern(0);
        	pen.setForeColor(this.toPaletteColor(backColor, 1));
        	pen.setBackColor(this.toPaletteColor(foreColor, 0));
        	return;
        case 0:
        	pen.setPattern(1);
    		pen.setForeColor(this.toPaletteColor(foreColor, 1));
    		pen.setBackColor(this.toPaletteColor(backColor, 0));
    		break;
        case 1: {
    		int j = 0;
    		if (dataBlock != null) {
    			// A result of 0 from the block or style bytes falls back to pattern 1 below.
    			j = Pen.patternFromBytes(dataBlock.bytes);
    		} else if(style != null){
    			byte[] styleBytes = style.bytes;
    			j = Pen.patternFromBytes(styleBytes);
    		}
			
    		pen.setPattern(j == 0 ? 1 : j);
    		pen.setForeColor(this.toPaletteColor(backColor, 1));
    		pen.setBackColor(this.toPaletteColor(foreColor, 0));
    		return;
        }
        case 2: {
    		int j = 0;
    		if (dataBlock != null) {
    			j = Pen.patternFromBytes(dataBlock.bytes);
    		} else if(style != null){
    			byte[] styleBytes = style.bytes;
    			j = Pen.patternFromBytes(styleBytes);
    		}
			
    		// With no usable pattern bytes, a picture name from complex property 391 takes
    		// priority; only without text does pattern 1 apply.
    		if (j == 0) {
    			if (text != null) {
    				pen.setPictureName(text);
    				return;
    			}
    				j = 1;
    		}
			
    		pen.setPattern(j);
    		break;
        }
        case 5:
    		// The four matrix values are compared with 0 and 65536 only; these four exact
    		// combinations select patterns 59 to 62, and any other combination sets nothing.
    		if ((matrixA == 0) && (matrixB == 0) && (matrixC==0) && (matrixD == 0)) {
    			pen.setForeColor(this.toPaletteColor(foreColor, 1));
    			pen.setBackColor(this.toPaletteColor(backColor, 0));
    			pen.setPattern(59);
    			return;
    		}
    		if ((matrixA== 65536) && (matrixB == 0) && (matrixC == 65536) && (matrixD == 0)) {
    			pen.setForeColor(this.toPaletteColor(foreColor, 1));
    			pen.setBackColor(this.toPaletteColor(backColor, 0));
    			pen.setPattern(61);
    			return;
    		}
    		if ((matrixA==0) && (matrixB == 65536) && (matrixC == 0) && (matrixD == 65536)) {
    			pen.setForeColor(this.toPaletteColor(foreColor, 1));
    			pen.setBackColor(this.toPaletteColor(backColor, 0));
    			pen.setPattern(62);
    			return;
    		}
    		if ((matrixA==65536) && (matrixB==65536) && (matrixC==65536) && (matrixD==65536)) {
    			pen.setForeColor(this.toPaletteColor(backColor, 1));
    			pen.setBackColor(this.toPaletteColor(foreColor, 0));
    			pen.setPattern(60);
    			return;
    		}
    		break;
        case 6:
    		pen.setPattern(63);
    		// Pattern 63 is set first; patternMode 0 keeps fore/back order and 100 swaps it, other
    		// modes leave colors unchanged.
    		switch (patternMode) {
    		case 0:
    			pen.setForeColor(this.toPaletteColor(foreColor, 1));
    			pen.setBackColor(this.toPaletteColor(backColor, 0));
    			return;
    		case 100:
    			pen.setForeColor(this.toPaletteColor(backColor, 1));
    			pen.setBackColor(this.toPaletteColor(foreColor, 0));
    			return;
    		}
    		break;
        case 7:
    		// patternMode picks the pattern family and color order, patternStyle the member. For
    		// example, mode 100 with style -5898240 gives pattern 52 with fore/back in order,
    		// while mode -50 with the same style gives 56 with colors swapped.
    		switch (patternMode) {
    		case 100:
    			switch (patternStyle) {
    			case -8847360:
    				pen.setPattern(53);
    				break;
    			case -5898240:
    				pen.setPattern(52);
    				break;
    			case -2949120:
    				pen.setPattern(54);
    				break;
    			case 0:
    				pen.setPattern(51);
    			}
    			pen.setForeColor(this.toPaletteColor(foreColor, 1));
    			pen.setBackColor(this.toPaletteColor(backColor, 0));
    			return;
    		case -50:
    			switch (patternStyle) {
    			case -8847360:
    				pen.setPattern(57);
    				break;
    			case -5898240:
    				pen.setPattern(56);
    				break;
    			case -2949120:
    				pen.setPattern(58);
    				break;
    			case 0:
    				pen.setPattern(55);
    			}
    			pen.setForeColor(this.toPaletteColor(backColor, 1));
    			pen.setBackColor(this.toPaletteColor(foreColor, 0));
    			return;
    		case 0:
    			switch (patternStyle) {
    			case -8847360:
    				pen.setPattern(53);
    				break;
    			case -5898240:
    				pen.setPattern(52);
    				break;
    			case -2949120:
    				pen.setPattern(54);
    				break;
    			case 0:
    				pen.setPattern(51);
    			}
    			pen.setForeColor(this.toPaletteColor(backColor, 1));
    			pen.setBackColor(this.toPaletteColor(foreColor, 0));
    			return;
    		case 50:
    			switch (patternStyle) {
    			case -8847360:
    				pen.setPattern(57);
    				break;
    			case -5898240:
    				pen.setPattern(56);
    				break;
    			case -2949120:
    				pen.setPattern(58);
    				break;
    			case 0:
    				pen.setPattern(55);
    			}
    			pen.setForeColor(this.toPaletteColor(foreColor, 1));
    			pen.setBackColor(this.toPaletteColor(backColor, 0));
    			return;
    		}
    	}
    }
    
    /**
     * Fraction of the innermost-but-pos group's X range at which anchorLeft lies, e.g. anchorLeft
     * 500 with startX 0 and endX 1000 gives 0.5. Returns -1.0 when no 61455 anchor was read; the
     * other three ratio methods work the same way on their edge.
     */
    double leftRatio(int pos){
    	if(hasAnchors){
    		Anchor rec = records.elementAt(pos);
    		return ((double) (anchorLeft - rec.startX)) / (double)(rec.endX - rec.startX);
    	}
    	else {
    		return -1.0;
    	}
    }
    
    double rightRatio(int pos){
    	if(hasAnchors){
    		Anchor rec = records.elementAt(pos);
    		return ((double) (anchorRight - rec.startX)) / (double)(rec.endX - rec.startX);
    	}
    	else {
    		return -1.0;
    	}
    }
    
    double topRatio(int pos){
    	if(hasAnchors){
    		Anchor rec = records.elementAt(pos);
    		return ((double) (anchorTop - rec.startY)) / (double)(rec.endY - rec.startY);
    	}
    	else {
    		return -1.0;
    	}
    }
    
    double bottomRatio(int pos){
    	if(hasAnchors){
    		Anchor rec = records.elementAt(pos);
    		return ((double) (anchorBottom - rec.startY)) / (double)(rec.endY - rec.startY);
    	}
    	else {
    		return -1.0;
    	}
    }
    
    /**
     * Resolves a stored color to a palette index; the top byte k selects how the low 24 bits are
     * read. For k 0 or bit 4, the bytes are reordered, e.g. 0x00FF8040 becomes rgb 0x4080FF, and
     * matched with findColor(rgb, 8). Bits 1 and 2 yield index 0. Bit 8 treats the low bits as an
     * index: 64 gives 0, 65 gives 1, 8 to 63 pass through, anything else gives defaultIndex. Bit
     * 16 derives from another of this object's colors. Any other k yields 0.
     */
    int toPaletteColor(int color, int defaultIndex) {
    	int red;
    	int green;
    	int blue;
		
        int k = color >>> 24;
        
        // Needs the reader to be a BaseWriter with a workbook, since the palette comes from it.
        Palette palette = ((BaseWriter) stream).book.getPalette();
        if (k == 0) {
        	red = color >> 16 & 0xFF;
        	green = color >> 8 & 0xFF;
        	blue = color & 0xFF;
        	int rgb = (blue << 16 | green << 8 | red);
        	return palette.findColor(rgb, 8);
        } 
		
        if ((k & 0x1) != 0){
        	return 0;
        } 
		
        if ((k & 0x2) != 0){
        	return 0;
        }
		
        if ((k & 0x4) != 0) {
        	red = color >> 16 & 0xFF;
        	green = color >> 8 & 0xFF;
        	blue = color & 0xFF;
	    int rgb = (blue << 16 | green << 8 | red);
	    return palette.findColor(rgb,8);
        }
		
        if ((k & 0x8) != 0) {
        	int i = (color & 0xFFFFFF);
        	switch (i) {
        	case 64:
        		return 0;
        	case 65:
        		return 1;
       		default:
       			if ((i >= 8) && (i <= 63)) {
       				return i;
       			}
       			return defaultIndex;
        	}
        }
		
        if ((k & 0x10) != 0) {
	    int baseColor = 0;
	    // The low byte names which of this object's colors to start from; an unlisted value leaves
	    // baseColor 0, i.e. black. The recursion resolves that color first, so a color referring
	    // to itself through these codes would not terminate.
	    switch (color & 0xFF) {
	    case 240:
	    	baseColor = palette.getColor(this.toPaletteColor(foreColor, defaultIndex));
	    	break;
	    case 241:
	    	baseColor = palette.getColor(this.toPaletteColor(useBackColor ? lineColor : foreColor, defaultIndex));
	    	break;
	    case 242:
	    	baseColor = palette.getColor(this.toPaletteColor(lineColor, defaultIndex));
	    	break;
	    case 245:
	    	baseColor = palette.getColor(this.toPaletteColor(backColor, defaultIndex));
	    	break;
	    case 247:
	    	baseColor = palette.getColor(this.toPaletteColor(useForeColor ? foreColor : lineColor, defaultIndex));
	    	break;
	    }
					
	    int r = baseColor >> 16 & 0xFF;
	    int g = baseColor >> 8 & 0xFF;
	    int b = baseColor & 0xFF;
	    // Byte 2 is the scale and the low nibble of byte 1 the mode. Mode 1 multiplies, e.g. r 200
	    // with scale 128 gives 200*128/255 = 100. Mode 2 adds that amount, giving 300, which the
	    // clamp below cuts to 255. Other modes keep the base color.
	    int scale = color >> 16 & 0xFF;
	    int mode = color >> 8 & 0xF;
	    switch (mode) {
	    case 2:
	    	r += r * scale / 255;
	    	g += g * scale / 255;
	    	b += b * scale / 255;
	    	break;
	    case 1:
	    	r = r * scale / 255;
	    	g = g * scale / 255;
	    	b = b * scale / 255;
	    }
			
	    if (r < 0) {
	    	r = 0;
	    } else if (r > 255) {
	    	r = 255;
	    }
	    if (g < 0) {
	    	g = 0;
	    } else if (g > 255) {
	    	g = 255;
	    }
	    if (b < 0) {
	    	b = 0;
	    } else if (b > 255) {
	    	b = 255;
	    }
	    int mixed = r << 16 | g << 8 | b;

		return palette.findColor(mixed,8);
        }
		
        return 0;
    }
    
    /**
     * Uses fillKind, fillDirection and fillMode with reversed false; getShadow uses the shadow
     * fields with true.
     */
    public ArrowHead getFill(){
        return createFill(false, fillKind, fillDirection, fillMode);
    }
    
    public FillStyle getStyle(){
    	return style;
    }
    /* Line */
    public void writeLine(Pen brush){
    	// Codes 0 to 10 map onto Pen styles 1 to 9 with some codes sharing a style, -1 maps to 255
    	// and any unknown code falls back to 1.
    	switch (shapeType){
    	case -1:
    		brush.setStyle(255);
    		break;
    	case 0:
    		brush.setStyle(1);
    		break;
    	case 2:
    		brush.setStyle(2);
    		break;
    	case 5:
    		brush.setStyle(3);
    		break;
    	case 1:
    	case 6:
    		brush.setStyle(4);
    		break;
    	case 3:
    	case 8:
    		brush.setStyle(5);
    		break;
    	case 7:
    		brush.setStyle(6);
    		break;
    	case 9:
    		brush.setStyle(7);
    		break;
    	case 10:
    		brush.setStyle(8);
    		break;
    	case 4:
    		brush.setStyle(9);
    		break;
    	default:
    		brush.setStyle(1);
    	} 
		
    	brush.setColor(toPaletteColor(lineColor, 0));
    	// Integer division by 635, so the default width of 9525 set in parse gives weight 15 and
    	// widths under 635 give 0.
    	brush.setWeight(lineWidth / 635);
    }
    /* Geometry */
    public Point2[] getPoints(){
        Point2[] result = null;
		
        // Scales each point into a 0 to 16384 range of the shape's coordinate box, rounded by
        // roundDiv. With the default box of 21600 and offset 0, x 10800 becomes 8192. Returns null
        // when no points were read or the array is empty.
        if ((points != null) && (points.length >= 1)) {
    		int coordWidthN = coordWidth - offsetX;
    		int coordHeightN = coordHeight - offsetY;
			
    		result = new Point2[points.length];
			
    		Point2 point = null;
    		for (int i = 0; i < points.length; i++) {
    			point = points[i];
    			result[i] = new Point2(roundDiv(point.x * 16384, coordWidthN), roundDiv(point.y * 16384, coordHeightN));
    		}
    	}
	
		return result;
	}
	
	void writeGeometry(ObjectAnchor rect){
		double currLeft, currTop, currRight, currBottom;
		// Inside a group, the newest frame's resolved bounds are scaled by the anchor ratios. For
		// example, frame left 2 and right 6 with leftRatio 0.5 give left 4.0. Outside a group, the
		// stored 61456 anchor is copied as is.
		if(this.hasAnchors){
			int lastRecord = records == null ? 0 : records.size();
			currLeft = records.elementAt(records.size() - 1).leftValue;
			currRight = records.elementAt(records.size() - 1).rightValue;
			currTop = records.elementAt(records.size() - 1).topValue;
			currBottom = records.elementAt(records.size() - 1).bottomValue;
			if(!inGroup){
				double width = currRight - currLeft;
				double depth = currBottom - currTop;
				double right = currLeft + rightRatio(lastRecord - 1)*width;
				double left = currLeft + leftRatio(lastRecord - 1)*width;
				double bottom = currTop + bottomRatio(lastRecord - 1)*depth;
				double top = currTop + topRatio(lastRecord - 1)*depth;
				// Splits each double into whole and fraction parts, 256ths for top/bottom and
				// 1024ths for left/right, e.g. left 4.25 becomes 4 and 256.
				rect.set((int)top, (short)(256*(top - (int)top)), (int)left, (short)(1024*(left - (int)left)), (int)bottom, (short)(256*(bottom - (int)bottom)), (int)right, (short)(1024*(right - (int)right)));
			}
		} else {
			rect.set(topWhole, topFraction, leftWhole, leftFraction, bottomWhole, bottomFraction, rightWhole, rightFraction);
		}
	}
	
	/**
	 * Bit 64 and bit 128 of the 61450 flags map to a code: neither gives 0, only 64 gives 1, both
	 * give 2, only 128 gives 3.
	 */
	public short getFlagBits() {
		if ((flags & 64) == 0) {
			return (short) ((flags & 128) == 0 ? 0 : 3);
		}

		return (short) ((flags & 128) == 0 ? 1 : 2);
	}

	/* Name */
	String getName() {
		// An empty name is reported as null, so callers only test for null.
		String str = null;
		if ((name == null) || (name.length() < 1))
			return str;
		return this.name;
	}
	
	public ArrowHead getShadow(){
	    return createFill(true, shadowKind, shadowDirection, shadowMode);
	}

	boolean hasAnchors() {
		return this.hasAnchors;
	}
	
	/* Reading methods */
	
	static String toHex(byte value){
		// Masks to 0 to 255 so negative bytes print as two digits, e.g. -1 becomes "ff" and 10
		// becomes "0a".
		String str = Integer.toHexString(value & 0xFF);
	
		while (str.length() < 2) {
			str = "0" + str;
		}
	
		return str;
	}
	
	public void logRecord(String message, int size) {
		SheetRecordReader reader = stream;
	}
	
	public static void dumpStream(SheetRecordReader reader, String message) {
		// Prints the reader's buffer up to bufferLimit as hex, eight bytes per line, each line
		// indented by three spaces.
		if (debug) {
			System.out.println(message + " Length:" + ((BaseWriter) reader).bufferLimit);
			System.out.print("   ");
			for (int i = 0; i < ((BaseWriter) reader).bufferLimit; i++) {
				String str = toHex(((BaseWriter) reader).buffer[i]);
				System.out.print(str);
				if ((i + 1) % 8 == 0) {
					System.out.println("");
					System.out.print("   ");
				} else {
					System.out.print(" ");
				}
			}
			System.out.println("");
		}
	}
	
	public void logHeader(String message){
		dumpStream(stream, message);
	}
	
	void readBytes(byte[] buffer, int len) throws Exception{
		stream.readBytes(buffer, len);
	}
	
	int readWord() throws Exception {
		return stream.readUShort();
	}
	
	char readChar() throws Exception {
		return stream.readChar();
	}
	
	/**
	 * For sizes of 24 or more, skips 8 bytes, keeps the next 16 and skips the rest, e.g. size 40
	 * reads 16 and then skips 16. Smaller sizes are skipped whole and give null, so every path
	 * consumes exactly size bytes.
	 */
	DataBlock readBlock(int size) throws Exception {
		DataBlock block = null;
		if (size >= 24) {
			skipBytes(8);
			byte[] bytes = new byte[16];
			readBytes(bytes, bytes.length);
			skipBytes(size - 24);
			block = new DataBlock(bytes);
		} else {
			skipBytes(size);
		}
		return block;
	}
	
	public void read() throws Exception {
		parse();
	}
	
	/**
	 * Unpacks the first dword: low 4 bits are the version, the next 12 the instance and the top 16
	 * the type. For example, 0xF00B0033 gives version 3, instance 3 and type 0xF00B (61451); the
	 * second dword is the body size.
	 */
	void readHeader(Header header) throws Exception {
		if(header == null){
			header = new Header(this);
		}
			int i = readDword();
			header.version = (i & 0xF);
			int j = i >>> 4;
			header.instance = (j & 0xFFF);
			header.type = (j >>> 12 & 0xFFFF);
			header.size = readDword();
	}
	
	int readDword() throws Exception {
		return stream.readInt();
	}
	
	/**
	 * Pops a finished group frame, then resets every per-shape field to its default before
	 * reading, so values never carry over from the previous shape. Shadow and fill arrow fields
	 * and the 61456 anchor parts are not reset here.
	 */
	public void parse() throws Exception {
		Property prop;
		removeLastRecord();
		
		type = 0;
		// 0xFFFFFF passes the k == 0 path of toPaletteColor as red, green and blue all 255.
		foreColor = 16777215;
		backColor = 16777215;
		shapeType = 0;
		lineColor = 0;
		lineWidth = 9525;
		styleIndex = 0;
		dataBlock = null;
		text = null;
		
		patternMode = 0;
		patternStyle = 0;
		patternStyle = 0;
		useBackColor = false;
		useForeColor = false;
		matrixA = (matrixB = matrixC = matrixD = 0);
		
		flags = 0;
		name = null;
		points = null;
		offsetX = (offsetY = 0);
		coordWidth = 21600;
		coordHeight = 21600;
		
		hasAnchors = false;
		
		Header header = new Header(this);
		Vector complexProps = null;

		// Counts down the reader's buffered length; each header costs 8 bytes and each handled
		// body subtracts its size.
		int bytesRemaining = ((BaseWriter) stream).bufferLimit;
		logHeader("MsoDrawing");
		inGroup = false;
		while(bytesRemaining > 0){
			readHeader(header);
			bytesRemaining -= 8;
			switch (header.type) {
				case 61455:
					logRecord("   ", header.size);
					anchorLeft = readDword();
					anchorTop = readDword();
					anchorRight = readDword();
					anchorBottom = readDword();
					bytesRemaining -= header.size;
					hasAnchors = true;
					break;
				// A group record is entered rather than skipped, so its size is not subtracted;
				// its child records are read by the following loop iterations.
				case 61443:
					//the next item in the stream is a nested group
					//add a new record to the vector
					addRecord(header.size);
					inGroup = true;
					break;
				case 61440:
				case 61441:
				case 61442:
				case 61445:
					break;
				case 61444:
					//subtract the length of this record from the top (current) element of the vector
					//then continue processing
					int len44 = header.size + 8;
					// Charges a 61444 record, header included, against the innermost open group so
					// removeLastRecord can tell when the group is exhausted.
					if(records != null)
					{
						records.elementAt(records.size() - 1).remaining -= len44;
					}
					break;
				case 61456:
					logRecord("   ", header.size);
					skipBytes(2);
					leftWhole = readInt();
					leftFraction = readShort();
					topWhole = readInt();
					topFraction = readShort();
					rightWhole = readInt();
					rightFraction = readShort();
					bottomWhole = readInt();
					bottomFraction = readShort();
					bytesRemaining -= header.size;
					break;
				case 61449:
					logRecord("   ", header.size);
					// Assumes a group frame is already open; this record sets its child coordinate
					// range.
					records.elementAt(records.size() - 1).startX = readDword();
					records.elementAt(records.size() - 1).startY = readDword();
					records.elementAt(records.size() - 1).endX = readDword();
					records.elementAt(records.size() - 1).endY = readDword();
					bytesRemaining -= header.size;
					break;
				case 61450:
					logRecord("   ", header.size);
					skipBytes(4);
					
					flags = readDword();
					bytesRemaining -= header.size;
					break;
				case 61451:
					logRecord("   ", header.size);
					
					// Each property entry takes 6 bytes: a 16-bit id and a 32-bit value. The id's
					// low 14 bits name the property; bit 0x4000 marks a blip id and bit 0x8000 a
					// complex value whose value field is the byte length of data stored after the
					// whole table.
					for (int propBytes = header.size; propBytes > 0;){
						int propId = readInt();
						int value = readDword();
						
						propBytes -= 6;
						int property = propId & 0x3FFF; // property
						boolean isBlipId = (propId & 0x4000) != 0; // fBid;
						boolean isComplex = (propId & 0x8000) != 0; // fComplex;
						
						switch (property){
						case 260: {
							ObjArray styles = stream.fillStyles;
							int index = value - 1;
							// The value is 1-based into the reader's fillStyles; out-of-range
							// values clear style.
							style = (FillStyle) (index < 0 || index >= styles.count ? null : styles.items[index]);
							shapeType = -1;
							break;
						}
						case 320:
							offsetX = value;
							break;
						case 321:
							offsetY = value;
							break;
						case 322:
							coordWidth = value;
							break;
						case 323:
							coordHeight = value;
							break;
						case 384:
							type = value;
							break;
						case 385:
							useForeColor = true; 
							foreColor = value;
							break;
						case 387:
							backColor = value;
							break;
						case 390:
							if (!isComplex) {
								styleIndex = value;
								if (styleIndex > 0) {
									ObjArray styles = stream.fillStyles;
									int index = styleIndex - 1;
									// Only positive indexes are looked up, so 0 or negative keeps
									// any earlier style.
									style = (FillStyle) (index >= styles.count ? null : styles.items[index]);
								}
							}
							break;
						case 395:
							patternStyle = value;
							break;
						case 396:
							patternMode = value;
							break;
						case 397:
							matrixA = value;
							break;
						case 398:
							matrixB = value;
							break;
						case 399:
							matrixC = value;
							break;
						case 400:
							matrixD = value;
							break;
						case 447:
							// Tests bit 0x10 in byte 2 and requires the same bit clear in the low
							// byte; only then is the fill kind forced to -1. Case 511 below does
							// the same with bit 8 for the line.
							if ((((value >>> 16 & 0xFF) & 0x10) != 0) && ((value & 0x10) == 0)) {
								type = -1;
							}
							break;
						case 325:
							break;
						case 448:
							useBackColor = true;
							lineColor = value;
							break;
						case 459:
							lineWidth = value;
							break;
						case 462:
							shapeType = value;
							break;
						case 464:
							shadowKind = value;
							break;
						case 465:
							fillKind = value;
							break;
						case 466:
							shadowDirection = value;
							break;
						case 467:
							shadowMode = value;
							break;
						case 468:
							fillDirection = value;
							break;
						case 469:
							fillMode = value;
							break;
						case 511:
							if ((((value >>> 16 & 0xFF) & 8) != 0) && ((value & 8) == 0)) {
								shapeType = -1;
							}
						default:
							break;
						}
						
						if (isComplex) {
							if (complexProps == null) {
								complexProps = new Vector();
							}
							complexProps.addElement(new Property(this, property, value));
							// Complex data lengths count toward the table size, so the loop ends
							// once entries and their data together use header.size.
							propBytes -= value;
						}
					}
          
					// Complex data follows the table in the same order as the entries, so the list
					// is read back in insertion order. Unknown kinds are skipped by their length
					// to stay aligned.
					if ((complexProps != null) && (complexProps.size() > 0)) {
						for (int index = 0; index < complexProps.size(); index++) {
							prop = (Property) complexProps.elementAt(index);

							switch (prop.recordType) {
								case 325:
									points = readPoints();
									if (points == null) {
										skipBytes(prop.recordSize - 6);
									}
									break;
								case 390:
									dataBlock = readBlock(prop.recordSize);
									break;
								case 391:
									text = readString(prop.recordSize);
									break;
								case 896:
									name = readString(prop.recordSize);
									break;
								default:
									logRecord("      ", prop.recordSize);
									skipBytes(prop.recordSize);
							} 
						}
					}
					bytesRemaining -= header.size;
					break;
				default:
					logRecord("   ", header.size);
					bytesRemaining -= header.size;
					skipBytes(header.size);
			}
		}
		// Resolves the bounds of the group just entered. For a nested group, the enclosing frame's
		// bounds are scaled by the anchor ratios; otherwise the 61456 whole and fraction values
		// are converted, e.g. left 3 with fraction 512 gives 3.5 and top 3 with fraction 128 gives
		// 3.5.
		if(inGroup){
			if(hasAnchors){
				int lastRecord = (records == null ? 0 : records.size()) - 1;
				double currLeft = records.elementAt(lastRecord - 1).leftValue;
				double currRight = records.elementAt(lastRecord - 1).rightValue;
				double currTop = records.elementAt(lastRecord - 1).topValue;
				double currBottom = records.elementAt(lastRecord - 1).bottomValue;
				double width = currRight - currLeft;
				double depth = currBottom - currTop;
				records.elementAt(records.size() - 1).leftValue = currLeft + leftRatio(lastRecord - 1)*width;
				records.elementAt(records.size() - 1).topValue = currTop + topRatio(lastRecord - 1)*depth;
				records.elementAt(records.size() - 1).rightValue = currLeft + rightRatio(lastRecord - 1)*width;
				records.elementAt(records.size() - 1).bottomValue = currTop + bottomRatio(lastRecord - 1)*depth;
			} else {
				records.elementAt(records.size() - 1).leftValue = leftWhole + ((double)leftFraction)/1024;
				records.elementAt(records.size() - 1).topValue = topWhole + ((double)topFraction)/256;
				records.elementAt(records.size() - 1).rightValue = rightWhole + ((double)rightFraction)/1024;
				records.elementAt(records.size() - 1).bottomValue = bottomWhole + ((double)bottomFraction)/256;
			}
		}
		return;
	}
	
	/**
	 * Reads the point count, one ignored short and the entry size; halving the entry size gives
	 * the width per coordinate. Width 1 reads unsigned words and 2 signed shorts. Width 4 reads
	 * dwords divided by 65535 and rounded, e.g. 131070 becomes 2. Other widths read signed shorts.
	 * A count of 0 or less returns null.
	 */
	Point2[] readPoints() throws Exception{
		int i = readShort();
		readShort();
		int k = readShort();
		Point2[] result = null;
		if (i <= 0)
			return result;
		result = new Point2[i];
			
		k /= 2;
		int m = 0;
		int n = 0;
		for (int i1 = 0; i1 < i; i1++) {
			switch (k) {
			case 1:
				m = readWord();
				n = readWord();
				break;
			case 2:
				m = readShort();
				n = readShort();
				break;
			case 4:
				m = (int) (readDword() / 65535.0F + 0.5);
				n = (int) (readDword() / 65535.0F + 0.5);
				break;
			default:
				m = readShort();
				n = readShort();
			}
			result[i1] = new Point2(m, n);
	  	}
		return result;
	}
	
	short readShort() throws Exception{
		return stream.readShort();
	}
	
	/**
	 * Reads two-byte characters until length is used up, e.g. length 10 reads 5 characters. Reuses
	 * the reader's shared text buffer, which is cleared first, then trims surrounding whitespace.
	 */
	String readString(int length) throws Exception {
		((BaseWriter) stream).textBuffer.clear();
		while (length > 0) {
			BaseFormat buffer = ((BaseWriter) stream).textBuffer;
			char c = readChar();
			buffer.ensureCapacity(1);
			buffer.chars[buffer.length++] = c;
			length -= 2;
		}
		return ((BaseWriter) stream).textBuffer.toString().trim();
	}
	
	int readInt() throws Exception {
		return stream.readUShort();
	}
	
	/**
	 * Rounds half up through one extra decimal digit in long arithmetic, so large products do not
	 * overflow. For example, 5 divided by 2 gives (50/2+5)/10 = 3, and 10000 divided by 3 gives
	 * 3333.
	 */
	int roundDiv(int amount, int divisor) {
		return (int) (((long) amount * 10 / divisor + 5) / 10);
	}
	
	void skipBytes(int amount) throws Exception {
		stream.skip(amount);
	}
	
	/**
	 * Pops the innermost frame once all its bytes are accounted for, tells the reader to drop its
	 * last object, and resets records to null when the stack empties.
	 */
	private void removeLastRecord(){
		if(records != null){
			int record = records.size() - 1;
			if(records.elementAt(record).remaining <= 0){
				records.removeElementAt(record);
				stream.removeLastObject();
				if(record == 0){
					records = null;
				}
			}
		}
	}

	private static final class Anchor {
		/* Coordinate frame of one nesting level of grouped shapes, kept on a
		 * stack while the group's records are being read
		 */
		
		private final DrawingObject owner;
		/**
		 * Set from a 61449 record; the ratio methods divide by endX - startX and endY - startY.
		 */
		int startX;
		int startY;
		int endX;
		int endY;
		//bytes of this group still to be read; the entry is dropped once this reaches zero
		int remaining;
		//resolved bounds of this group, used to position its children
		double leftValue;
		double topValue;
		double rightValue;
		double bottomValue;
		
		Anchor(DrawingObject boss, int size){
			owner = boss;
			remaining = size;
		}
	}

	/**
	 * Holds the most recently read record header; parse reuses one instance for every record.
	 */
	private static final class Header {
		private final DrawingObject owner;
		public int version;
		public int instance;
		public int type;
		public int size;
		
		Header(DrawingObject boss){
			owner = boss;
		}
		
		public String toString() {
			return "Type:" + Integer.toHexString(type) + " Version:" + version
				+ " Instance:" + instance + " Size:" + size;
		}
	}
	/**
	 * A complex property awaiting its data: recordType is the 14-bit property id and recordSize
	 * the byte length of the data after the table.
	 */
	private static final class Property {
		private final DrawingObject owner;
		public int recordType;
		public int recordSize;
		
		Property(DrawingObject boss, int type, int size){
			owner = boss;
			recordType = type;
			recordSize = size; 
		}
		
		public String toString() {
			return super.toString();
		}
	}
}
