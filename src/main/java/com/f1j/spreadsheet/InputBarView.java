/*
 * Draws a bar with an optional box showing the active cell's reference and a text editor that
 * shows or edits the active cell's entry. The controller receives the editor through setEdit. The
 * view supplies the model, the sheet, the active cell and the setting that shows the reference
 * box. checkLayout computes clientRect, editRect for the reference box and buttonRect, where the
 * editor is placed. paint and updateHighlight both call checkLayout first, so they work from
 * current rectangles.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Canvas;
import com.f1j.paint.Insets2;
import com.f1j.paint.Palette;
import com.f1j.paint.Rect;
import com.f1j.ui.TextControl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Obj;

public class InputBarView extends com.grid.mvc.View
{
    TextControl editor;
    private Controller controller;
    private View view;
    private Rect clientRect;
    private Insets2 editRect;
    private Insets2 buttonRect;
    private BaseFormat highlight;
    private BaseFormat selection;
    private boolean initialized;
    private boolean showEdit;

    public InputBarView(Controller controller)
    {
        super();
        // The bar is initialised with the view's model and the adapter of a panel that the
        // controller's adapter creates for it.
        this.init(controller.view.getModel(), controller.getAdapter().createPanel(this, null).getAdapter());
        this.controller = controller;
        this.view = controller.view;
        this.clientRect = new Rect();
        this.editRect = new Insets2();
        this.buttonRect = new Insets2();
        this.highlight = new BaseFormat();
        this.selection = new BaseFormat();
        this.initialized = true;
        this.editor = controller.getAdapter().createTextArea();
        controller.setEdit(this.editor);
        this.add(this.editor, false);
        // Its keys (Enter, Tab, Escape) go to the controller of the book, as the cell editor's do.
        controller.getAdapter().addListeners(this.editor);
    }

    public void checkLayout()
    {
        boolean needsLayout = this.m_bNeedsLayout;
        super.checkLayout();
        // Layout is redone when the base flag was set or the reference-box setting no longer
        // matches the view's.
        if (this.showEdit != this.view.getBookViewInfo().isShowEditBarCellRef())
        {
            this.showEdit = !this.showEdit;
            needsLayout = true;
        }

        this.getClientRect(new Rect());
        if (needsLayout)
        {
            this.getClientRect(this.clientRect);
            // The box top sits 3 pixels below the client top and its height is the editor height
            // minus 2; left and right stay 0 unless the box is shown.
            this.editRect.setBounds(0, 3 + this.clientRect.top, 0, 3 + this.clientRect.top + (this.getEditorHeight() - 2));
            if (this.showEdit)
            {
                // When shown, the box spans 3 to 84 pixels from the client's left edge, 81 pixels
                // wide.
                this.editRect.left = 3 + this.clientRect.left;
                this.editRect.right = 84 + this.clientRect.left;
            }

            // The editor area starts 6 pixels right of the box and ends 3 pixels short of the
            // client's right edge; for example, client left 0 and width 400 with the box shown
            // gives 90 to 397, 307 pixels wide.
            this.buttonRect.setBounds(6 + this.editRect.right, 2 + this.clientRect.top, -3 + this.clientRect.left + this.clientRect.width, 2 + this.clientRect.top + this.getEditorHeight());
            // The editor is moved only when the area has positive width and height, so a very
            // narrow client leaves it where it was.
            if (this.buttonRect.right > this.buttonRect.left && this.buttonRect.bottom > this.buttonRect.top)
            {
                this.editor.setBounds(this.buttonRect.left, this.buttonRect.top, this.buttonRect.getWidth(), this.buttonRect.getHeight());
                this.controller.invalidateEdit();
            }
        }

    }

    public int getPreferredHeight()
    {
        // Editor height plus 7 pixels; an editor 20 pixels high gives 27.
        return 7 + this.getEditorHeight();
    }

    public int getEditorHeight()
    {
        return this.editor.getPreferredSize().height;
    }

    public Palette getPalette()
    {
        return this.view.getPalette();
    }

    public void paint(Canvas canvas, int x, int y, int width, int height)
    {
        // Layout is checked first so the drawing uses current rectangles.
        this.checkLayout();
        canvas.drawBox(this.clientRect.left, this.clientRect.top, this.clientRect.width, this.clientRect.height, true);
        this.paintHighlight(canvas);
    }

    private void paintHighlight(Canvas canvas)
    {
        // Nothing is drawn unless the box is shown; the box frame comes first, then the text last
        // built by updateHighlight.
        if (this.showEdit)
        {
            canvas.setFont(Obj.statusFont);
            canvas.drawBox(this.editRect.left, this.editRect.top, this.editRect.getWidth(), this.editRect.getHeight(), false);
            canvas.setColor(3);
            canvas.drawText(this.highlight, this.editRect, 1058);
        }

    }

    /**
     * Rebuilds the reference text, e.g. column 2, row 4 gives "C5", and repaints only when it
     * changed. While no edit is open, the editor shows the active cell's entry.
     */
    public void updateHighlight()
    {
        this.checkLayout();
        if (!this.controller.isEditing())
        {
            String entry = this.view.getSheet().getEntry(this.view.getActiveRow(), this.view.getActiveCol());
            this.editor.setCheckedText(entry == null ? "" : entry);
        }
        if (this.showEdit)
        {
            // selection is rebuilt on every call as scratch, while highlight holds the text the
            // box currently shows.
            this.selection.clear();
            int row = this.view.getActiveRow();
            int col = this.view.getActiveCol();
            // column letters followed by the 1-based row number
            RefFormatter.append(col, this.selection);
            this.selection.appendInt(row + 1);
            if (!this.highlight.sameAs(this.selection))
            {
                this.highlight.copyFrom(this.selection);
                this.invalidate(this.editRect.left, this.editRect.top, this.editRect.getWidth(), this.editRect.getHeight());
            }
        }

    }
}
