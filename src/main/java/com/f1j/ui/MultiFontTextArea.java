/*
 * Wraps a StyledTextControl as a multi-font text area that forwards most calls to it, copies edits
 * between it and any child TextControls, and, while resizing is on, resizes it to fit its text.
 * Edits reach update as FieldUpdateListener notices; propagateEdit replays each one on every other
 * control, and updateBounds then measures the text and moves the edges as the alignment allows,
 * within minimum and maximum bounds and an optional TextAreaSizer. Text, alignment and font runs
 * travel in and out through RichText and AlignUtil records, with the vertical alignment kept in
 * the indent slot. The adapter supplies the lock and the group for selection formats, and takes
 * back the canvases used for measuring.
 */
package com.f1j.ui;

import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.Format;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.Palette;
import com.f1j.paint.Rect;
import com.f1j.paint.RichText;
import com.grid.mvc.Adapter;

import java.awt.Dimension;
import java.util.Vector;

public class MultiFontTextArea extends Obj
    implements TextControl, FieldUpdateListener {
  /**
   * The wrapped control; most methods forward straight to it.
   */
  private StyledTextControl control;
  /**
   * When true, updateBounds does its resizing; when false it returns at once. setAlignmentUsed
   * sets it, and the read methods clear it briefly so that several changes cost a single resize.
   */
  private boolean suspended = false;
  /**
   * Held as left, top, width and height; a positive width and height are both needed for the
   * fits-inside check in updateBounds.
   */
  private Rect minBounds;
  /**
   * No rect, or a zero width or height, means that axis has no maximum.
   */
  private Rect maxBounds;
  private Adapter adapter;
  private TextAreaSizer sizer;
  private Palette palette;
  /**
   * Last rectangle handed to or returned by the sizer, so that an unchanged request does not call
   * the sizer again.
   */
  private Rect sizeBuffer;
  /**
   * 0 keeps the text at the top, 1 centres it and 2 pushes it to the bottom, through the top
   * margin computed in updateBounds.
   */
  private int verticalAlign = 0;
  /**
   * Created by the first addChild and dropped by clearChildren; every child has this object
   * registered as a listener.
   */
  private Vector childFields;
  /**
   * A selection notice that did not yet fit a target's text; propagateEdit applies it after a
   * later edit makes the text long enough. -1 means none is waiting.
   */
  private int pendingStart = -1;
  private int pendingLength = -1;
  /**
   * Set when a selection is passed on while the control has more than one font run; consumeDirty
   * reads and clears it.
   */
  private boolean dirty = false;
  /**
   * Guards update against re-entry while an edit is being replayed onto the controls.
   */
  private boolean updating = false;
  /**
   * Reused RichText that holds the exported text and alignment for measuring.
   */
  private RichText fieldFormat;
  private Rect currentBounds;
  /**
   * Reused first as the area handed to Canvas.measureText and then as the proposed new bounds,
   * both in left, top, right, bottom edge form.
   */
  private Insets2 clipRect;
  /**
   * Width and height, margins included, reached by the last updateBounds; they decide whether a
   * smaller width or a changed height still moves the edges.
   */
  private int lastX = -1;
  private int lastY = -1;

  /**
   * Registering here makes every edit notice from the wrapped control arrive at update.
   */
  public MultiFontTextArea(Adapter adapter, StyledTextControl styledtextcontrol,
      Palette palette) {
    this.adapter = adapter;
    this.control = styledtextcontrol;
    this.palette = palette;
    this.control.addListener(this);
  }

  public void addListener(FieldUpdateListener fieldupdatelistener) {
    this.control.addListener(fieldupdatelistener);
  }

  /**
   * The child is told to notify this object, so its edits are replayed onto the wrapped control
   * and the other children.
   */
  public void addChild(TextControl textcontrol) {
    if (this.childFields == null) {
      this.childFields = new Vector();
    }
    textcontrol.addListener(this);
    this.childFields.addElement(textcontrol);
  }

  public char charAt(int i) {
    return this.control.charAt(i);
  }

  public void copy(Object object) {
    this.control.copy(object);
  }

  public void cut(Object object) {
    this.control.cut(object);
  }

  public void destroy() {
    this.control.destroy();
  }

  /**
   * Checks the wrapped control first, then each child in insertion order, and returns the first
   * focused one or null.
   */
  public TextControl findFocus() {
    if (this.isFocus())
      return this;
    if (this.childFields != null) {
      for (int i = 0; i < this.childFields.size(); i++) {
        TextControl textcontrol = ((TextControl) this.childFields.elementAt(i));
        if (textcontrol.isFocus())
          return textcontrol;
      }
      return null;
    }
    return null;
  }

  /**
   * Writes the text together with the alignment record that readAlignRecordAndText reads back.
   */
  public void exportText(RichText richtext) {
    richtext.setText(this.getText());
    this.writeAlignRecord(richtext.getFormat());
  }

  /**
   * The indent slot carries the vertical alignment, which readAlignRecord reads back from the
   * indent bits.
   */
  public void writeAlignRecord(AlignUtil alignutil) {
    alignutil.setHAlign(this.control.getHorzAlign());
    alignutil.setIndent(this.verticalAlign);
    alignutil.setAttributes(this.control.getRuns());
  }

  public Insets2 getBorderMargin() {
    return this.control.getBorderMargin();
  }

  public void getBounds(Rect r) {
    this.control.getBounds(r);
  }

  /**
   * Builds a cell format that reports the adapter's group and this palette and gathers the fonts
   * under the selection. No selection, a start at or past the end, or empty text gives the input
   * font; a single run gives that run's font; a whole-text selection starts from run 0 and applies
   * every further run; otherwise it starts from the run at the start and applies the run under
   * each later selected character. Example: selection 2..5 starts with runAt(2) and applies
   * runAt(3) and runAt(4).
   */
  public Format getSelectionFormat() {
    final Palette palette = this.palette;
    final Group group = this.adapter.getGroup();
    AbstractCellFormat abstractcellformat = new AbstractCellFormat() {
      public Group getGroup() {
        return group;
      }

      public Palette getPalette() {
        return palette;
      }
    };
    abstractcellformat.setAttachedObject(this);
    int i = this.getSelectionStart();
    int i_1_ = this.getSelectionEnd();
    if (i == i_1_)
      abstractcellformat.setFontFrom(this.control.getInputFont());
    else {
      int i_2_ = this.control.getTxt().length();
      if (i >= i_2_ || i_2_ <= 0)
        abstractcellformat.setFontFrom(this.control.getInputFont());
      else {
        FontRuns fontruns = this.control.getRuns();
        if (fontruns.getCount() != 1) {
          if (i <= 0 && i_1_ >= i_2_) {
            abstractcellformat.setFontFrom(fontruns.getFont(0));
            for (int i_3_ = 1; i_3_ < fontruns.getCount(); i_3_++)
              abstractcellformat.applyFont(fontruns.getFont(i_3_));
          } else {
            abstractcellformat.setFontFrom(fontruns.getFont(fontruns.runAt(i)));
            for (int i_4_ = i + 1; i_4_ < i_1_; i_4_++)
              abstractcellformat.applyFont(fontruns.getFont(fontruns.runAt(i_4_)));
          }
        } else
          abstractcellformat.setFontFrom(fontruns.getFont(0));
      }
    }
    // Converts the gathered indexes to values before handing the format out; applyFormat converts
    // back with values2Indexes.
    abstractcellformat.indexes2Values();
    return abstractcellformat;
  }

  public void acquireLock() {
    this.adapter.getLock();
  }

  /**
   * Right edge of the maximum bounds; without a maximum width it falls back to 1073741823, so the
   * Math.max in updateBounds never limits the right edge.
   */
  private int maxRight() {
    if (this.maxBounds != null && this.maxBounds.width != 0)
      return this.maxBounds.left + this.maxBounds.width;
    return 1073741823;
  }

  private int maxBottom() {
    if (this.maxBounds != null && this.maxBounds.height != 0)
      return this.maxBounds.top + this.maxBounds.height;
    return 1073741823;
  }

  public TextControl getControl() {
    return this.control;
  }

  public Dimension getPreferredSize() {
    return this.control.getPreferredSize();
  }

  public FontRuns getRuns() {
    return this.control.getRuns();
  }

  public int getSelectionEnd() {
    return this.control.getSelectionEnd();
  }

  public int getSelectionStart() {
    return this.control.getSelectionStart();
  }

  public String getText() {
    return this.control.getTxt();
  }

  public Object getViewData() {
    return this.control.getViewData();
  }

  public int indexOf(char c) {
    return this.getText().indexOf(c);
  }

  public void insert(int i, String string) {
    this.control.insert(i, string);
  }

  public boolean isFocus() {
    return this.control.isFocus();
  }

  /**
   * Reports whether a multi-run selection was passed on since the last call, and clears the flag.
   */
  public boolean consumeDirty() {
    boolean bool = this.dirty;
    this.dirty = false;
    return bool;
  }

  public boolean isFormula() {
    String string = this.control.getTxt();
    if (string != null && string.length() >= 1 && string.charAt(0) == '=')
      return true;
    return false;
  }

  public boolean isShowing() {
    return this.control.isShowing();
  }

  public void paste(Object object) {
    this.control.paste(object);
  }

  public void releaseLock() {
    this.adapter.releaseLock();
  }

  public void remove(int i, int i_5_) {
    this.control.remove(i, i_5_);
  }

  /**
   * Unhooks from the children and from the wrapped control, so no further notices reach update.
   */
  public void detach() {
    this.clearChildren();
    this.control.removeListener(this);
  }

  /**
   * Removes this listener from each child before dropping the list, so the children stop calling
   * back.
   */
  public void clearChildren() {
    if (this.childFields != null) {
      for (int i = 0; i < this.childFields.size(); i++)
        ((TextControl) this.childFields.elementAt(i)).removeListener(this);
      this.childFields.removeAllElements();
      this.childFields = null;
    }
  }

  public void removeListener(FieldUpdateListener fieldupdatelistener) {
    this.control.removeListener(fieldupdatelistener);
  }

  public void replaceSelection(String string) {
    this.control.replaceSelection(string);
  }

  public void requestFocus() {
    this.control.requestFocus();
  }

  /*
   * Measures the text and resizes the control so that it fits between the
   * minimum and maximum bounds, keeping the horizontal and vertical alignment.
   */
  private void updateBounds() {
    // Resizing happens only while the suspended flag is true.
    if (this.suspended) {
      if (this.currentBounds == null)
        this.currentBounds = new Rect();
      this.control.getBounds(this.currentBounds);
      // A control that has no size yet is left alone.
      if (this.currentBounds.width <= 0 || this.currentBounds.height <= 0)
        return;
      if (this.fieldFormat == null)
        this.fieldFormat = new RichText();
      // The current text and alignment are exported so that the measurement sees what the control
      // shows.
      this.exportText(this.fieldFormat);
      this.fieldFormat.setVisible(true);
      this.fieldFormat.setVisible(true);
      if (this.clipRect == null)
        this.clipRect = new Insets2();
      Canvas canvas = this.control.getDC();
      // Measuring starts from an area as large as the maximum bounds, or 1073741823 on any side
      // without a maximum.
      this.clipRect.setBounds(0, 0,
          this.maxBounds == null || this.maxBounds.width == 0
              ? 1073741823 : this.maxBounds.width,
          this.maxBounds == null || this.maxBounds.height == 0
              ? 1073741823 : this.maxBounds.height);
      canvas.measureText(this.fieldFormat, this.clipRect, 2560);
      this.adapter.release(canvas);
      // Horizontal and vertical border margins, added to the measured text to give the needed
      // control size.
      int i = this.getBorderMargin().left + this.getBorderMargin().right;
      int i_6_ = this.getBorderMargin().top + this.getBorderMargin().bottom;
      int i_7_ = this.clipRect.getWidth() + i;
      int i_8_ = this.clipRect.getHeight() + i_6_;
      // Set once the horizontal or vertical edges have been clamped to the limits; each axis
      // forces at most one re-measure.
      boolean bool = false;
      boolean bool_9_ = false;
      // At most three passes are made, since each axis re-measures at most once and the vertical
      // one only before any horizontal re-measure.
      for (;;) {
        // Text that fits inside a positive minimum size keeps the current bounds and only shifts
        // with the top margin. Example: minimum height 40 and needed height 24 leave 16, giving a
        // margin of 8 when centred and 16 at the bottom.
        if ((this.minBounds == null ? 0 : this.minBounds.width) > 0
            && i_7_ <= (this.minBounds == null ? 0 : this.minBounds.width)
            && (this.minBounds == null ? 0 : this.minBounds.height) > 0
            && i_8_ <= (this.minBounds == null ? 0 : this.minBounds.height)) {
          int i_10_ = ((this.minBounds == null ? 0
              : this.minBounds.height) - i_8_);
          switch (this.verticalAlign) {
            case 1:
              this.setTopMargin(i_10_ / 2);
              break;
            case 2:
              this.setTopMargin(i_10_);
              break;
            case 0:
            default:
              this.setTopMargin(0);
              break;
          }
          this.lastX = i_7_;
          this.lastY = i_8_;
          return;
        }
        if ((this.maxBounds == null || this.maxBounds.width == 0
                ? 1073741823 : this.maxBounds.width) > 0
            && i_7_ > (this.maxBounds == null || this.maxBounds.width == 0
                ? 1073741823 : this.maxBounds.width))
          i_7_
              = (this.maxBounds == null || this.maxBounds.width == 0
              ? 1073741823 : this.maxBounds.width);
        if ((this.maxBounds == null || this.maxBounds.height == 0
                ? 1073741823 : this.maxBounds.height) > 0
            && i_8_ > (this.maxBounds == null || this.maxBounds.height == 0
                ? 1073741823 : this.maxBounds.height))
          i_8_
              = (this.maxBounds == null || this.maxBounds.height == 0
              ? 1073741823 : this.maxBounds.height);
        // No size change leaves the bounds, margin and last size as they are.
        if (i_7_ == this.currentBounds.width
            && i_8_ == this.currentBounds.height)
          return;
        boolean bool_11_ = false;
        boolean bool_12_ = false;
        boolean bool_13_ = false;
        boolean bool_14_ = false;
        // Starts from the current bounds as edges and moves only the edges the alignment allows.
        this.clipRect.setBounds(this.currentBounds.left, this.currentBounds.top,
            this.currentBounds.left + this.currentBounds.width,
            this.currentBounds.top + this.currentBounds.height);
        // Horizontal value 3 keeps the right edge, 2 keeps the centre and any other keeps the left
        // edge; bool_13_ records a moved left edge and bool_14_ a moved right edge. Example: left
        // 100, width 50, new width 70 and value 2 give left 90 and right 160.
        if (i_7_ > this.currentBounds.width || i_7_ < this.lastX) {
          switch (this.fieldFormat.getFormat().getHAlignBits()) {
            case 3:
              this.clipRect.left -= i_7_ - this.currentBounds.width;
              bool_13_ = true;
              break;
            case 2:
              this.clipRect.left -= (i_7_ - this.currentBounds.width) / 2;
              bool_13_ = true;
              bool_14_ = true;
              break;
            default:
              bool_14_ = true;
              break;
          }
          this.clipRect.right = this.clipRect.left + i_7_;
        }
        // Vertical align 1 keeps the centre, 2 keeps the bottom and any other keeps the top;
        // bool_11_ marks a moved top and bool_12_ a moved bottom.
        if (i_8_ != this.currentBounds.height && i_8_ != this.lastY) {
          switch (this.verticalAlign) {
            case 1:
              this.clipRect.top -= (i_8_ - this.currentBounds.height) / 2;
              this.clipRect.bottom = this.clipRect.top + i_8_;
              bool_12_ = true;
              bool_11_ = true;
              break;
            case 2:
              this.clipRect.top -= i_8_ - this.currentBounds.height;
              bool_11_ = true;
              break;
            default:
              this.clipRect.bottom = this.clipRect.top + i_8_;
              bool_12_ = true;
              break;
          }
        }
        // Without maximum bounds there is nothing to clamp the edges against.
        if (this.maxBounds == null)
          break;
        if (!bool && (bool_13_ || bool_14_)) {
          // The allowed horizontal range is the union of the maximum bounds and the current
          // bounds.
          int i_15_ = (Math.min((this.maxBounds == null ? 0 : this.maxBounds
              .left), this.currentBounds.left));
          int i_16_
              = (Math.max(this.maxRight(),
              this.currentBounds.left + this.currentBounds.width));
          // A left edge moved past the limit is pinned there and a right edge that also moved is
          // pulled in by the same distance or cut to the right limit; a right edge past the limit
          // is pinned and a left edge that also moved is pulled in by the overflow.
          if (bool_13_ && this.clipRect.left < i_15_) {
            bool = true;
            if (bool_14_) {
              if (this.clipRect.right > i_16_)
                this.clipRect.right = i_16_;
              else
                this.clipRect.right -= i_15_ - this.clipRect.left;
            }
            this.clipRect.left = i_15_;
          } else if (bool_14_ && this.clipRect.right > i_16_) {
            bool = true;
            if (bool_13_) {
              this.clipRect.left += this.clipRect.right - i_16_;
            }
            this.clipRect.right = i_16_;
          }
          // After a clamp the text is re-measured at the new inner width so it can rewrap, and the
          // loop restarts with the new needed size.
          if (bool) {
            this.clipRect.setBounds(0, 0, this.clipRect.getWidth() - i,
                (this.maxBounds == null || this.maxBounds.height == 0
                    ? 1073741823 : this.maxBounds.height));
            Canvas canvas_17_ = this.control.getDC();
            canvas_17_.measureText(this.fieldFormat, this.clipRect, 32768);
            this.adapter.release(canvas_17_);
            i_7_ = this.clipRect.getWidth() + i;
            i_8_ = this.clipRect.getHeight() + i_6_;
            continue;
          }
        }
        // The vertical edges are clamped the same way against the top and bottom limits.
        if (!bool_9_ && (bool_11_ || bool_12_)) {
          int i_18_ = Math.min((this.maxBounds == null ? 0
              : this.maxBounds.top), this.currentBounds.top);
          int i_19_ = Math.max(this.maxBottom(),
              this.currentBounds.top + this.currentBounds.height);
          if (bool_11_ && this.clipRect.top < i_18_) {
            bool_9_ = true;
            if (bool_12_) {
              if (this.clipRect.bottom > i_19_)
                this.clipRect.bottom = i_19_;
              else
                this.clipRect.bottom -= i_18_ - this.clipRect.top;
            }
            this.clipRect.top = i_18_;
          } else if (bool_12_ && this.clipRect.bottom > i_19_) {
            bool_9_ = true;
            if (bool_11_) {
              this.clipRect.top += this.clipRect.bottom - i_19_;
            }
            this.clipRect.bottom = i_19_;
          }
          // The vertical re-measure keeps the maximum width and uses the clamped inner height; it
          // is skipped once a horizontal re-measure has happened.
          if (bool_9_ && !bool) {
            this.clipRect.setBounds(0, 0,
                (this.maxBounds == null || this.maxBounds.width == 0
                    ? 1073741823 : this.maxBounds.width),
                this.clipRect.getHeight() - i_6_);
            Canvas canvas_20_ = this.control.getDC();
            canvas_20_.measureText(this.fieldFormat, this.clipRect, 8192);
            this.adapter.release(canvas_20_);
            i_7_ = this.clipRect.getWidth() + i;
            i_8_ = this.clipRect.getHeight() + i_6_;
            continue;
          }
        }
        break;
      }
      // The sizer may still change the proposed edges.
      this.fitToSizer(this.clipRect);
      // Height beyond what the text needs is given to the top margin by vertical alignment, as in
      // the fits-inside case.
      if (i_8_ < this.clipRect.getHeight()) {
        int i_21_ = this.clipRect.getHeight() - i_8_;
        switch (this.verticalAlign) {
          case 1:
            this.setTopMargin(i_21_ / 2);
            break;
          case 2:
            this.setTopMargin(i_21_);
            break;
          case 0:
          default:
            this.setTopMargin(0);
            break;
        }
      } else
        this.setTopMargin(0);
      this.setBounds(this.clipRect.left, this.clipRect.top, this.clipRect.getWidth(),
          this.clipRect.getHeight());
      // Kept for the next call's shrink and height checks.
      this.lastX = i_7_;
      this.lastY = i_8_;
    }
  }

  public void select(int i, int i_22_) {
    this.control.select(i, i_22_);
  }

  /**
   * Turns resizing off while text and alignment are set, so bounds are computed once at the end.
   * The align record is always read after the text is set.
   */
  public boolean readAlignRecordAndText(RichText richtext) {
    boolean bool = this.suspended;
    this.suspended = false;
    // The non-short-circuit | makes readAlignRecord run even when setText reports no change, and
    // any updateBounds reached meanwhile returns at once.
    boolean bool_23_
        = (this.setText(richtext.getText().toString())
        | this.readAlignRecord(richtext.getFormat()));
    this.suspended = bool;
    if (bool_23_)
      this.updateBounds();
    return bool_23_;
  }

  /**
   * Applies the horizontal alignment, the vertical alignment from the indent bits and each font
   * run, then resizes once if any of them changed; the flag is cleared meanwhile so
   * setVerticalAlign does not resize on its own.
   */
  public boolean readAlignRecord(AlignUtil alignutil) {
    boolean bool = this.suspended;
    this.suspended = false;
    boolean bool_24_ = this.setHorzAlign(alignutil.getHAlignBits());
    if (this.setVerticalAlign(alignutil.getIndentBits()))
      bool_24_ = true;
    FontRuns runs = alignutil.getAttributes();
    int i = runs.getCount();
    // Each run spans from its start up to the next run's start, and the last run to the end of
    // the text. Example: length 10 with starts 0 and 4 gives runs 0..4 and 4..10.
    for (int i_25_ = 0; i_25_ < i; i_25_++) {
      int i_26_
          = (i_25_ < i - 1
          ? runs.getStart(i_25_ + 1) : this.getText().length());
      int i_27_ = runs.getStart(i_25_);
      if (this.setFont(runs.getFont(i_25_), i_27_, i_26_ - i_27_))
        bool_24_ = true;
    }
    this.suspended = bool;
    if (bool_24_)
      this.updateBounds();
    return bool_24_;
  }

  /**
   * Turning resizing on resizes straight away; turning it off makes the updateBounds call return
   * at once.
   */
  public void setAlignmentUsed(boolean bool) {
    this.suspended = bool;
    this.updateBounds();
  }

  public void setBounds(int i, int i_1_, int i_2_, int i_3_) {
    this.control.setBounds(i, i_1_, i_2_, i_3_);
  }

  public void setBoundsWithClip(int i, int i_1_, int i_2_, int i_3_, int i_4_, int i_5_, int i_6_, int i_7_) {
    this.control.setBoundsWithClip(i, i_1_, i_2_, i_3_, i_4_, i_5_, i_6_, i_7_);
  }

  public void setCaretPosition(int i) {
    this.control.setCaretPosition(i);
  }

  /**
   * A null string throws NullPointerException at equals.
   */
  public void setCheckedText(String string) {
    if (!string.equals(this.getText()))
      this.setText(string);
  }

  public boolean setFont(FontSpec fontspec, int i, int i_28_) {
    return this.control.setFnt(fontspec, i, i_28_);
  }

  /**
   * Only the run count matters here; a control with a single run never becomes dirty.
   */
  private void markRunsChanged(int i, int i_29_) {
    if (!this.dirty && this.control.getRuns().getCount() > 1)
      this.dirty = true;
  }

  /**
   * Fonts change only when the format differs from this control and carries a font. If every one
   * of the six attributes changed, a whole new input font is built; otherwise each attribute is
   * set on its own. Any Throwable, such as a ClassCastException from another Format type, ends the
   * call silently.
   */
  public void applyFormat(Format format) {
    try {
      AbstractCellFormat abstractcellformat = (AbstractCellFormat) format;
      abstractcellformat.values2Indexes();
      if (abstractcellformat.isChangedFrom(this)
          && abstractcellformat.hasFont()) {
        // Attribute codes map to setters as 0 name, 1 size, 6 colour index, 2 bold, 3 italic and 4
        // underline.
        if (abstractcellformat.isAttributeChanged((short) 0)
            && abstractcellformat.isAttributeChanged((short) 1)
            && (abstractcellformat.isAttributeChanged((short) 6)
            && (abstractcellformat.isAttributeChanged((short) 2)
            && (abstractcellformat.isAttributeChanged((short) 3)
            && abstractcellformat
            .isAttributeChanged((short) 4))))) {
          FontSpec fontspec = new FontSpec();
          abstractcellformat.copyToFont(fontspec);
          this.control.setInputFont(fontspec);
        } else {
          if (abstractcellformat.isSameValue((short) 0, this))
            this.control.setFontName
                (abstractcellformat.getFontName());
          if (abstractcellformat.isSameValue((short) 1, this))
            this.control
                .setFontSize(abstractcellformat
                    .getFontSize());
          if (abstractcellformat.isSameValue((short) 6, this))
            this.control.setFontColor
                (abstractcellformat
                    .getFontColorIndex());
          if (abstractcellformat.isSameValue((short) 2, this))
            this.control
                .setFontBold(abstractcellformat
                    .isFontBold());
          if (abstractcellformat.isSameValue((short) 3, this))
            this.control
                .setFontItalic(abstractcellformat
                    .isFontItalic());
          if (abstractcellformat.isSameValue((short) 4, this))
            this.control
                .setFontUnderline(abstractcellformat
                    .isFontUnderline());
        }
      }
    } catch (Throwable throwable) {
      /* empty */
    }
  }

  public boolean setHorzAlign(int i) {
    return this.control.setHorzAlign(i);
  }

  /**
   * Arguments are left, top, right and bottom; for example (10, 20, 110, 70) gives width 100 and
   * height 50. A zero width or height leaves that axis unlimited.
   */
  public void setMaxBounds(int i, int i_30_, int i_31_, int i_32_) {
    if (this.maxBounds == null)
      this.maxBounds = new Rect();
    this.maxBounds
        .setBounds(i, i_30_, i_31_ - i, i_32_ - i_30_);
  }

  /**
   * Same edge form as setMaxBounds; both the width and the height must come out positive for the
   * minimum to take effect.
   */
  public void setMinBounds(int i, int i_33_, int i_34_, int i_35_) {
    if (this.minBounds == null)
      this.minBounds = new Rect();
    this.minBounds
        .setBounds(i, i_33_, i_34_ - i, i_35_ - i_33_);
  }

  public void setScale(int i) {
    this.control.setScale(i);
  }

  public void setFieldFormatOwner(TextAreaSizer textareasizer) {
    this.sizer = textareasizer;
  }

  public boolean setText(String string) {
    return this.control.setTxt(string, null);
  }

  public void setTopMargin(int i) {
    this.control.setTopMargin(i);
  }

  /**
   * Resizes and returns true only when the value actually changes.
   */
  public boolean setVerticalAlign(int i) {
    if (this.verticalAlign != i) {
      this.verticalAlign = i;
      this.updateBounds();
      return true;
    }
    return false;
  }

  public void setViewData(Object object) {
    this.control.setViewData(object);
  }

  public void setVisible(boolean bool) {
    this.control.setVisible(bool);
  }

  public void setWantsMouseEvents(boolean bool) {
    this.control.setWantsMouseEvents(bool);
  }

  /**
   * Offers the proposed edges to the sizer unless they match the last rectangle seen. If the sizer
   * returns true, its adjusted rectangle is written back as edges and kept for the next
   * comparison; otherwise the proposal itself is kept.
   */
  private boolean fitToSizer(Insets2 insets2) {
    if (this.sizer != null) {
      if (this.sizeBuffer == null)
        this.sizeBuffer = new Rect();
      else if (insets2.left == this.sizeBuffer.left
          && insets2.top == this.sizeBuffer.top
          && insets2.getWidth() == this.sizeBuffer.width
          && insets2.getHeight() == this.sizeBuffer.height)
        return false;
      this.sizeBuffer.setBounds(insets2.left, insets2.top,
          insets2.getWidth(), insets2.getHeight());
      if (this.sizer.sizeTextArea(this.sizeBuffer)) {
        insets2.setBounds(this.sizeBuffer.left, this.sizeBuffer.top,
            this.sizeBuffer.left + this.sizeBuffer.width,
            (this.sizeBuffer.top + this.sizeBuffer.height));
        return true;
      }
      this.sizeBuffer.setBounds(insets2.left, insets2.top,
          insets2.getWidth(), insets2.getHeight());
    }
    return false;
  }

  /**
   * Notice codes, as handled in propagateEdit, are 4 for a selection, 3 for a removal, 2 for an
   * insertion and 1 for a text replacement. The updating flag drops notices raised while the edit
   * is being copied, and code 4 does not resize.
   */
  public void update(TextControl textcontrol, int i, int i_36_, int i_37_) {
    if (!this.updating) {
      this.updating = true;
      this.propagateEdit
          (textcontrol, this.control, i, i_36_, i_37_);
      if (this.childFields != null) {
        for (int i_38_ = 0; i_38_ < this.childFields.size(); i_38_++)
          this.propagateEdit
              (textcontrol,
                  ((TextControl) this.childFields.elementAt(i_38_)),
                  i, i_36_, i_37_);
      }
      if (this.suspended && i != 4)
        this.updateBounds();
      this.updating = false;
    }
  }

  /**
   * Replays one notice from the source control onto updated, and does nothing when they are the
   * same object.
   */
  private void propagateEdit
      (TextControl textcontrol, TextControl updated, int i, int i_39_,
          int i_40_) {
    if (textcontrol != updated) {
      String string = updated.getText();
      // A selection that fits the target's text is applied at once; otherwise it waits in
      // pendingStart and pendingLength.
      if (i == 4) {
        int i_41_ = string.length();
        int i_42_ = i_39_ + i_40_;
        if (i_39_ <= i_41_ && i_42_ <= i_41_) {
          this.pendingStart = -1;
          this.pendingLength = -1;
          updated.select(i_39_, i_42_);
          this.markRunsChanged(i_39_, i_42_);
        } else {
          this.pendingStart = i_39_;
          this.pendingLength = i_40_;
        }
      } else {
        String string_43_ = textcontrol.getText();
        // Edits are copied only while the two texts still differ, so a target that already matches
        // is left alone.
        if (string_43_ != string && !string_43_.equals(string)) {
          switch (i) {
            case 3:
              updated.remove(i_39_, i_40_);
              break;
            case 2:
              // Inserts the characters the source gained, read from its current text at that
              // offset.
              updated.insert
                  (i_39_,
                      (string_43_.substring(i_39_, i_39_ + i_40_)));
              break;
            case 1:
              // Styled targets get a minimal edit: keep the shared prefix and suffix, remove the
              // differing middle and insert the source's middle. Example: target abcXYdef and
              // source abcQdef share abc and def, so XY is removed at 3 and Q is inserted there.
              if (updated instanceof StyledTextControl) {
                int i_44_ = string.length();
                int i_45_ = string_43_.length();
                // An empty target takes the whole source text.
                if (i_44_ < 1) {
                  updated.insert(0, string_43_);
                  break;
                }
                int i_46_;
                for (i_46_ = 0; (i_46_ < i_44_ && i_46_ < i_45_
                    && (string.charAt(i_46_)
                    == string_43_.charAt(i_46_))); i_46_++) {
                  /* empty */
                }
                // The target is a prefix of the source, so the rest is appended.
                if (i_46_ >= i_44_) {
                  updated.insert(i_44_,
                      string_43_.substring(i_44_));
                  break;
                }
                // The source is a prefix of the target, so the tail is cut.
                if (i_46_ >= i_45_) {
                  updated.remove(i_45_, i_44_ - i_45_);
                  break;
                }
                int i_47_ = i_44_ - 1;
                int i_48_ = i_45_ - 1;
                // Walks back from both ends while the characters match, never crossing the shared
                // prefix.
                while ((i_47_ > i_46_ && i_48_ > i_46_
                    && (string_43_.charAt(i_48_)
                    == string.charAt(i_47_)))) {
                  i_48_--;
                  i_47_--;
                }
                if (i_47_ >= i_46_)
                  updated.remove(i_46_, i_47_ - i_46_ + 1);
                updated.insert(i_46_, string_43_
                    .substring(i_46_, i_48_ + 1));
              } else {
                // Other targets receive the whole source text.
                updated.setCheckedText(string_43_);
              }
              break;
          }
        }
        // A waiting selection is applied once the target's text is long enough for it.
        if (this.pendingStart != -1) {
          int i_49_ = updated.getText().length();
          if (this.pendingStart <= i_49_
              && this.pendingStart + this.pendingLength <= i_49_) {
            updated.select(this.pendingStart,
                this.pendingStart + this.pendingLength);
            this.markRunsChanged
                (this.pendingStart,
                    this.pendingStart + this.pendingLength);
            this.pendingStart = -1;
            this.pendingLength = -1;
          }
        }
      }
    }
  }

  public boolean wantsMouseEvents() {
    return this.control.wantsMouseEvents();
  }
}
