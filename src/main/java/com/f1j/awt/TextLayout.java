/*
 * Measures text for painting: setFont picks font metrics and stores the maximum ascent in x, the
 * maximum descent in y and their sum in width, and the width methods measure with those metrics.
 * With an AwtGraphics that has native graphics, the metrics come from it. Otherwise they come from
 * the FontCache kept in the adapter group's TLS.
 */
package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.PaintContext;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;

import java.awt.FontMetrics;

public class TextLayout
extends PaintContext {

	transient FontCache fontCache;
	transient FontSpec font;
	transient int fontSize;
	transient boolean rotationSupported = Obj.isJava2orBetter();
	private transient FontMetrics metrics;
	public static final long serialVersionUID = 1L;

	public TextLayout(Adapter adapter) {
		fontCache = (FontCache) adapter.getGroup().getTLS(Mapper.m_strMap[3]);
	}

  public boolean canRotateText() {
    return rotationSupported;
  }

  public void setFont(FontSpec f, Canvas g, int zoom, int dpi)
    {
	    currentFont = f;
			this.zoom = zoom;
    this.dpi = dpi;
	    reset();

    AwtGraphics gr = (AwtGraphics)g;
    // font size scaled by dpi and zoom, rounded
    int size = (f.size * dpi * zoom + 72000) / 144000;

		if (gr != null && gr.getNativeGraphics() != null) {
			gr.setFont(f, zoom, dpi);
			metrics = gr.fontMetrics;

      x = metrics.getMaxAscent();
      y = metrics.getMaxDescent();
      width = x + y;
			return;
		}

    // The cache lookup is skipped when the font and scaled size are unchanged. For example, f.size
    // 200, dpi 96 and zoom 100 give 1992000 / 144000 = 13.
    if (f != font  ||  fontSize != size) {
			fontSize = size;
			font = f;
			metrics = fontCache.getFont(f.getName(), size, f.isBold(), f.isItalic()).metrics;

      x = metrics.getMaxAscent();
      y = metrics.getMaxDescent();
      width = x + y;
		}
	}

	/**
	 * Both width methods need an earlier setFont to have set the metrics.
	 */
	public int width(char c) {

		return metrics.charWidth(c);
	}

  public int width(char[] arr, int off, int len) {

		return metrics.charsWidth(arr, off, len);
	}
}
