/*
 * Holds a picture whose bytes are embedded (source 0) or loaded from a location, which getImageURL
 * reports for source 1 and getImageFileName for source 2. setImageData is the central path: it
 * resets the auto size, resolves the location and reads the file, or else hands the path to the
 * image control as a URL. It then passes bytes to setImageBytes, which detects or transcodes the
 * format and loads it into imageHandle. computeBounds creates imageHandle lazily when painted,
 * draws the image or a crossed placeholder, and resizes the cell to the picture when autoSize is
 * on. skipPadding3/readProperties and writeHeader carry the picture through records, re-encoding
 * some formats on write.
 */
package com.f1j.spreadsheet;

import com.braberen.image.ImageDecoder;
import com.braberen.image.ImageDecoder2;
import com.braberen.image.DecodedImage;
import com.braberen.image.PngDecoder;
import com.braberen.image.ImageEncoder;
import com.braberen.image.ImageTranscoder;
import com.braberen.image.RasterEncoder;
import com.f1j.paint.Insets2;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.ui.ImageControl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.BaseFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
   Class representing a picture object in a spreadsheet.
   
 **/

public class PictureObject extends GRShapeObject
{

public byte[] getImage() {
    return imageData;
}

public String getImageFileName() {
	if (imageSource == 2) {
		return imageLocation;
	}
	else {
		return null;
	}
}

public String getImageURL() {
	if (imageSource == 1) {
		return imageLocation;
	}
	else {
		return null;
	}
}

public short getType() {
	return 8;
}

protected void writeFormat(ObjectWriter writer) {
	super.writeFormat(writer);
	writer.setImage(imageSource, imageLocation, imageType, imageData);
}

public int getAutoSizeHeight() {
	if (autoSize) {
		return autoHeight;
	}
	else {
		return 0;
	}
}

public int getAutoSizeWidth() {
	if (autoSize) {
		return autoWidth;
	}
	else {
		return 0;
	}
}

public boolean isAutoSize()
	throws F1Exception
{
	return autoSize;
}

/**
 * True when the path names an existing file, or parses as a URL whose stream opens. Any exception
 * counts as absent. The URL check opens and closes a real stream.
 */
private boolean fileExists(String path) {
	try {
		File file = new File(path);
		if(file.exists()) {
			return true;
		}
	} catch (Exception e) {
	}

	try {
		URL url = new URL(path);

		if (url != null) {
			InputStream inputStream = url.openStream();
			if(inputStream != null) {
				inputStream.close();
				return true;
			}
		}
	} catch (Exception e1) {
		// catch malformed URL and URL access errors
	}
	return false;
}

/**
 * Example with separator "/": "pic.png" under working path "/docs" becomes "/docs/pic.png", and
 * "/pic.png" also becomes "/docs/pic.png" because no second separator is added. If neither
 * candidate exists, the input comes back unchanged.
 */
private String resolvePath(String imagePath) {
	String workingPath;
	String filePath;

	if (fileExists(imagePath)) {
		return imagePath; 
	} else {
		workingPath = sheet.m_book.getWorkingPath();
		if (workingPath != null) {
			if (workingPath.length() > 0) {
				if (imagePath.indexOf(File.separator) != 0) {
					workingPath += File.separator;
				}
				filePath = workingPath + imagePath;
				if (fileExists(filePath)) {
					return filePath; 
				}
			}
		}
	}
	return imagePath;     
}

private void setImageData(short source, String location, short type, byte[] data) {
	// While updateDepth is nonzero, computeBounds returns at once, so a paint during this reload
	// draws nothing.
	++updateDepth;
	try {
	    this.autoHeight = 0;
	    this.autoWidth = 0;
		this.imageSource = source;
		// Embedded data never keeps a location.
		this.imageLocation = (this.imageSource == 0) ? null : location;
		
		switch (this.imageSource) {
			case 0:
				setImageBytes(type, data);
				break;
			case 1:
			case 2:
				String path = resolvePath(location);
				this.imageType = 0;
				this.imageData = null;
				try {
					InputStream input = null;
					try {
						// If the resolved path cannot be opened as a file, the requested type is
						// kept when it lies in 0 to 7 and becomes 1 otherwise. The path is then
						// given to imageHandle as a URL, and success switches the source to 1 even
						// when 2 was requested. With no handle, no location or a refused URL, the
						// outer catch clears the image.
						input = new FileInputStream(path);
					} catch(Exception e) {
						this.imageType = ((type >= 0) && (type <= 7)) ? type : 1;
						this.imageData = null;
						if ((this.imageHandle == null) || (this.imageLocation == null) || (!this.imageHandle.setImageURL(path))) {
							throw new Exception();
						}
						this.imageSource = 1;
						break;
					}
					// A path that opens as a file becomes source 2 even when 1 was requested.
					this.imageSource = 2;
					try {
						// Reads available() bytes in a single read. A short read clears the image
						// instead of keeping partial data.
						byte[] byteBuffer = new byte[input.available()];
						if (input.read(byteBuffer) == byteBuffer.length) {
							setImageBytes(type, byteBuffer);
						} else {
							setImageBytes((short) 0, null);
						}
					} finally {
						input.close();
					}
				} catch(Exception e2) {
					setImageBytes((short) 0, null);
			    }
				break;
			// Any other source clears the type, the data and the control.
			default:
				this.imageType = 0;
				this.imageData = null;
				this.imageHandle = null;
		}
	}
	finally {
		--updateDepth;
	}
}

public void setAutoSize(boolean value)
	throws F1Exception
{
	acquireLock();
	try {
		if (autoSize != value) {
			autoSize = value;
			// Zeroing the cached size makes the next autoSize paint measure the image again.
			autoHeight = 0;
			autoWidth = 0;
			update(true);
		}
	}
	finally {
		releaseLock();
	}
}

public void setImage(byte[] data) {
	acquireLock();
	try {
		// Type 1 is only a hint. setImageBytes keeps whatever format it detects, unless detection
		// gives 1.
		setImageData((short) 0, null, (short) 1, data);
		update();
	}	finally {
		releaseLock();
	}
}

private void setImageBytes(short type, byte[] data) {
	// A negative detection sends the bytes through the transcoder. If that returns null the type
	// becomes 1. Example: detection -1, transcoder null, hint 4 gives type 1, which the next step
	// turns into 4.
	this.imageType = ImageDecoder2.detectType(data, 0);
	if (this.imageType < 0) {
		// A format that cannot be kept as it is (GIF) is stored in the form the transcoder
		// writes, and takes that form's type.
		byte[] converted = new ImageTranscoder().convert(data, 0, type);
		if (converted == null) {
			this.imageType = 1;
		} else {
			data = converted;
			this.imageType = ImageDecoder2.detectType(converted, 0);
		}
    }
	if (this.imageType == 1) {
		if (((type >= 0) && (type <= 7))) {
			this.imageType = type;
		}
	}
	this.imageData = data;
	// The control is kept only if it accepts the bytes. Otherwise it is dropped, and computeBounds
	// creates a new one on the next paint. The map mode depends on the caller's hint (2 or 3), not
	// on the detected type.
	if ((this.imageHandle != null) && (this.imageData != null) && this.imageHandle.setImage(this.imageType, this.imageData)) {
		if ((type == 3) || (type == 2)) {
			this.imageHandle.setMapMode(this.mapMode);
		}
	}
	else {
		this.imageHandle = null;
	}
}

public void setImageFileName(String location) {
	acquireLock();
	try {
		setImageData((short) 2, location, (short) 1, null);
		update();
	} finally {
		releaseLock();
	}
}

public void setImageURL(String location) {
	acquireLock();
	try {
		setImageData((short) 1, location, (short) 1, null);
		update();
	} finally {
		releaseLock();
	}
}

public PictureObject(SheetImpl sheet) {
	super(sheet);
}

/**
	Copies fields from specified object. Used by method <code>createCopy</code>.

@param obj                                                  object to copy from
@param info                                                 used internally
@throws F1Exception
 */
void copyFieldsFrom(GRObject obj, CopyInfo info)
  throws F1Exception
{
  super.copyFieldsFrom(obj, info);

  PictureObject srcObject = (PictureObject) obj;
  // The copy shares the source's byte array rather than a clone. imageHandle starts null so the
  // copy builds its own control when painted, and the cached auto size is not carried over.
  imageData = srcObject.imageData;
  imageType = srcObject.imageType;
  imageSource = srcObject.imageSource;
  imageLocation = srcObject.imageLocation;
  imageHandle = null; 
}

/**
	Creates a copy for object.

@param sheet                                                target spreadsheet
@param info                                                 used internally
@return                                                     object copy object
@throws F1Exception                                         internally used
 */
GRObject createCopy(SheetImpl sheet, CopyInfo info)
  throws F1Exception
{
  GRObject obj = new PictureObject(sheet);
  obj.copyFieldsFrom(this, info);
  return obj;
}

void computeBounds(Painter p, ObjectHandle handle, int w, int h, Insets2 insets)
{
	// Shrinking by one keeps the image and the placeholder lines inside the given area.
	--w;
	--h;
	if (updateDepth != 0) {
		return;
	}
	// The control is created lazily from the painter's adapter: from bytes when present, otherwise
	// by reloading the location.
	if (imageHandle == null) {
		if (imageData != null) {
			imageHandle = p.view.getAdapter().createImage();
			setImageBytes(imageType, imageData);
	    }
		else if (imageLocation != null) {
			imageHandle = p.view.getAdapter().createImage();
			setImageData(imageSource, imageLocation, imageType, null);
		}
	}
	// Type 3 is drawn without a size check. Other types need a positive width and height from the
	// control, or the placeholder is drawn instead.
	if ((imageHandle != null) && ((imageType == 3) || ((imageHandle.getWidth(handle.component) > 0) && (imageHandle.getHeight(handle.component) > 0)))) {
		if (autoSize) {		
			int awidth = autoWidth;
			int aheight = autoHeight;			
			// The natural size is measured only once, while both cached values are 0.
			if ((awidth == 0) && (aheight == 0)) {
				autoWidth = awidth = imageHandle.getWidth(handle.component);
				autoHeight = aheight = imageHandle.getHeight(handle.component);
			}
			if (p.cellPainter.isDeviceScaled()) {
				// Scales from 96 dpi with rounding: a 200-pixel width at 144 dpi gives 200 * 144 /
				// 96 + 0.5, so 300.
				w = (int)((autoWidth * p.cellPainter.getDpiX() / 96.0) + 0.5);
				h = (int)((autoHeight * p.cellPainter.getDpiY() / 96.0) + 0.5);
			}
			else if ((awidth > 0) && (aheight > 0) && ((awidth != w) || (aheight != h))) {
				Insets2 cellInsets = new Insets2();
				p.computeObjectBounds(m_pos, cellInsets);
				p.setCellPosition(m_pos, cellInsets.left, cellInsets.top, cellInsets.left + awidth, cellInsets.top + aheight);
				update(true);
				return;
			}
		}
		p.cellPainter.drawImage(imageHandle, 0, 0, w, h, handle.component);
	} 
	else {
		// The placeholder is a rectangle with both diagonals, plus the location text when one is
		// set.
		super.computeBounds(p, handle, w, h, insets);
		p.cellPainter.setPenStyle(4);
		p.cellPainter.setLineColor(5);
		p.cellPainter.drawRect(0, 0, w, h);
		p.cellPainter.drawLine(0, 0, w, h);
		p.cellPainter.drawLine(0, h, w, 0);
		if (imageLocation != null) {
			p.cellPainter.setFont(defaultFont);
			p.cellPainter.drawText(new BaseFormat(imageLocation), new Rect(0, 0, w, h), 34);
		}
	}	
}

boolean supportsWrite()
{
	// Writable only when data is present and the type is 3, 4, 6 or 7, or the bytes are of a kind
	// detection does not recognise.
	if ((imageData != null) && ((imageType == 3) || (imageType == 4) || (imageType == 7) || 
            (imageType == 6) || (ImageDecoder2.detectType(imageData, 0) == -1))) {
		return true;
	}
	else {
		return false;
	}
}

/**
	Reads the image, from the document properties in text mode or from the record otherwise.
	@param br                             spreadsheet reader
 */
void skipPadding3(SheetRecordReader br)
	throws Exception
{
	// In text mode while a read is in progress, the picture comes from the document properties.
	// Their category serves as the type hint.
	if (isTextMode(br) && br.inProgress) {
		FillStyle props = br.getDocumentProps();
		if (props != null) {
			setImageData((short) 0, null, props.category, props.bytes);
		}		
	}
	else {
		short type = br.readShort();
		short subtype = br.readShort();
		int dataSize = br.readInt();
		byte[] data = new byte[dataSize];
		
		br.readBytes(data, dataSize);
		
		short format = 1;
		short source = 0;
		
		// Example: type 0x02 with subtype 2 gives format 4, and with any other subtype gives 3.
		// Types 0x81 and 0x82 turn the bytes into a location string using the platform default
		// charset. Any unlisted type keeps format 1 and embedded source.
		switch(type) {
		case 0x0:
		case 0xE:
		case 0x80:
			format = 1;
			break;
		case 0x09:
            format = 7;
			break;
		case 0x02:
			if (subtype == 2) {
				format = 4;
			} else {
                format = 3;
            }
			break;
		case 0x81:
			source = 1;
			break;
		case 0x82:
			source = 2;
			break;
		}
		setImageData(source, (source == 0) ? null : new String(data), format, (source == 0) ? data : null);
	}
}

protected boolean writeHeader(BiffWriter bw) throws Exception {
	byte[] data;
	int type = 9;
	int frameFormat = 1;

    // In a formula context only the text format is written. Otherwise a URL source without data is
    // skipped.
    if (isFormulaContext(bw)) {
        if (!isTextFormat(bw)) {
            return false;
        }
    } else {
		if ((imageSource == 1) && (imageData == null)) {
            return false; // a URL link without image data is not written
        }
	}
    
	if (!super.writeHeader(bw))
		return false;

	data = imageData;
	
	// Type 9 marks embedded data and 0 marks none. Text format with a location source writes the
	// location bytes as type 129 or 130 with frame format 3.
	if (imageData == null) {
		type = 0;
	}
	
	if (isTextFormat(bw) && (imageSource != 0)) {
		type = (imageSource == 1) ? 129 : 130;
		frameFormat = 3;
        data = imageLocation.getBytes();
    } 
    else if (data != null) {
		switch (imageType) {
		case 1:
			// Type 1 is decoded by the decoder for the detected format and re-encoded as RGB
			// raster data. It is not written if no decoder matches.
			ImageDecoder2 decoder = ImageDecoder2.forType(ImageDecoder2.detectType(imageData, 0));
			if (decoder == null) {
				return false;
			}
			ImageEncoder encoder = new RasterEncoder();
			data = encoder.encode(decoder.decode(imageData, 0).toRgb());
			// markAtEnd is called on the writer when the source was animated or the encoder is
			// lossy.
			if (decoder.isAnimated() || encoder.isLossy()) {
				bw.markAtEnd();
			}
			break;
		case 7:
            decoder = new ImageDecoder();
			DecodedImage image = decoder.decode(imageData, 0);
			DecodedImage newImage = image.toRgb();
			// The original bytes are kept when the image is already RGB, unless they start with
			// "BM" and run past 14 bytes.
			if ((image == newImage) && ((imageData.length <= 14) || (imageData[0] != 'B')|| (imageData[1] != 'M'))) {
				break;
			}
			encoder = new RasterEncoder();
			data = encoder.encode(newImage);
			if (decoder.isAnimated() || encoder.isLossy()) {
				bw.markAtEnd();
			}
			break;
		case 6:
			decoder = new PngDecoder();
			encoder = new RasterEncoder();
			data = encoder.encode(decoder.decode(imageData, 0).toRgb());
			if (decoder.isAnimated() || encoder.isLossy()) {
				bw.markAtEnd();
			}
			break;
		case 3:
			type = 2;
			break;
		case 4:
			frameFormat = 2;
			type = 2;
			break;
		// Any other type is not written.
		default:
			return false;
		}
	}

	// The first record holds the type, the autoSize flag and the tail. The picture itself follows
	// in record 127.
	bw.writeShort((short) type);
	bw.writeZeros(8);
	bw.writeShort((short) (autoSize ? 1 : 0));
	bw.writeZeros(4);
	
	writeTail(bw);
	
	bw.writeZeros(4);
	bw.flushRecord();	

	bw.startRecord((short) 127);
	bw.writeShort((short) type);
	bw.writeShort((short) frameFormat);
	// The extra header is written only for frame format 1 and type 2 at writer version 12 or 5. A
	// live control supplies its map mode and size, and otherwise the stored mapMode and offsets
	// are used.
	if ((frameFormat == 1) && (type == 2) && ((bw.version == 12) || (bw.version == 5))) {
		if (imageHandle != null) {
			bw.writeShort((short) imageHandle.getMapMode());
			bw.writeShort((short) imageHandle.getWidth(null));
			bw.writeShort((short) imageHandle.getHeight(null));
		}
		else {
			bw.writeInt(mapMode);
			bw.writeShort(offsetX);
			bw.writeShort(offsetY);
		}
	}
	if (data != null) {
		bw.writeInt(data.length);
		int offset = 0;
		// Data is split into chunks of 2068 bytes, each one after the first in a new record 60.
		// Example: 5000 bytes give 2068 in record 127, then 2068 and 864 in two record 60s.
		while (true) {
			bw.writeBytes(data, offset, Math.min(2068, data.length - offset));
			offset += 2068;
			if (offset >= data.length) break;
			bw.flushRecord();
			bw.startRecord((short) 60);
		}
	}
	else {
		bw.writeInt(0); 
	}
	return true;
}

/**
	Reads the object record.
	@param br            spreadsheet reader
 	@return              value returned by the base class
 	@throws Exception    internally used
 */

protected int readProperties(SheetRecordReader br)
	throws Exception
{
	int len = super.readProperties(br);

    if (isTextMode(br) && br.inProgress) {
		skipPadding3(br);    	    
    } 
    else {
    	// The extents are read only when at least 14 bytes remain in the record.
    	int remains = br.bufferLimit - br.recordPos;
    	
    	if (remains >= 14) { 
			extentX = br.readUShort();
			br.skip(8);
			extentY = br.readUShort();
			br.skip(4);
    	}
    }
	readObjectTail(br);
	return len;
}

protected void loadFormat(ObjectWriter writer)
{
	if (!shouldSaveFormat(writer)) return;

	acquireLock();
	try {
		update(true);
		super.loadFormat(writer);

		// Key 1023 replaces the whole image through setImageData, between two updates. Failures
		// are swallowed.
		if (hasFormatKey(writer, (short) 1023))
			setImageData(writer.getImageSource(), writer.getImageLocation(), writer.getImageType(), writer.getImageData());
		update(true);
	}
	catch (Throwable oe) {}
	finally {
		releaseLock();
	}
}

/**
 * Cached natural size of the picture; 0 in both means not yet measured.
 */
private int autoWidth;
private int autoHeight;
private boolean loaded = false;

/**
 * The map mode written when no control is available to supply one.
 */
private int mapMode = 8;
private short offsetX;
private short offsetY;
private int extentX;
private int extentY;

private short imageSource = 0;
private short imageType = 0;
private String imageLocation;
private byte[] imageData;
private ImageControl imageHandle;

/**
 * Nesting count of setImageData calls. Painting is suppressed while it is above zero.
 */
int updateDepth;

/**
 * Font for the location text in the placeholder.
 */
private static FontSpec defaultFont = new FontSpec("Helvetica", 10, false, false);
}
