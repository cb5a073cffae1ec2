/*
 * Keeps the text, font runs and selection of a cell being edited, and moves them between whichever
 * text control currently has the edit. setField switches controls: syncToField copies the old
 * control's text and selection into the shared RichText state, then attachField loads that state
 * into the new control, so edits survive a switch. A multi-font area is made lazily by ensureArea,
 * gets the controller as listener and can host the plain text field; releaseArea destroys it. The
 * other methods read or set parts of the RichText state, or ask whether an edit is active, is a
 * formula or differs from the stored text.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.RichText;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.TextControl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Obj;

class CellEditor extends Obj
{
    boolean active;
    TextControl textField;                  // the editor text field

    /**
     * Also set to the multi-font area itself when the area's inner control is passed to setField,
     * so comparisons with multiFontArea hold.
     */
    TextControl currentField;               // pointer to active text field
    private Controller controller;          // owner
    private RichText textState;             // state of text in container
    private MultiFontTextArea multiFontArea;               // multiple font area
    private TextControl lastField;                   // the previous text field being edited
    boolean wantsFocus;
    boolean insertMode;
    boolean mouseDown;

    MergeList sheetViewInfo;
    /**
     * Saved by syncToField from the control being left and reapplied by attachField to the next
     * one.
     */
    int selStart;                           // selection start and end
    int selEnd;
    int anchorRow;
    int anchorCol;
    boolean[] dirtyFlags;
    int lastRow;

    CellEditor(Controller controller)
    {
        this.controller = controller;
        this.sheetViewInfo = new MergeList(controller.getSheetViewInfo());
        this.textState = new RichText();
    }


    MultiFontTextArea ensureArea(TextControl tfield, int padding)
    {
        // Only the first call builds the area; on later calls tfield is ignored and the existing
        // area is returned.
        if(this.multiFontArea == null)
        {
            this.multiFontArea = this.createArea(null, padding);
            this.multiFontArea.setWantsMouseEvents(false);
            this.multiFontArea.addListener(this.controller);
            if(tfield != null)
            {
                this.multiFontArea.addChild(tfield);
                tfield.addListener(this.controller);
            }
        }
        return this.multiFontArea;
    }


    MultiFontTextArea createArea(MultiFontTextArea areaTemplate, int minWidth)
    {
        // A non-null template is returned as is; only a null one makes the view's adapter build a
        // new area of the given minimum width.
        if(areaTemplate == null)
        {
            areaTemplate = this.getView().getAdapter().createMultiFontTextArea(minWidth);
        }

        return areaTemplate;
    }


    void releaseArea()
    {
        if(this.multiFontArea != null)
        {
            this.multiFontArea.removeListener(this.controller);
            this.multiFontArea.destroy();
            // Cleared so the next ensureArea builds a fresh area.
            this.multiFontArea = null;
        }
    }


    MultiFontTextArea getArea()
    {
        return this.multiFontArea;
    }


    BaseFormat getTextBuffer()
    {
        return textState.getText();
    }


    FontRuns getFont()
    {
        return textState.getAttrs();
    }


    View getView()
    {
        return controller.view;
    }


    boolean hasField()
    {
        return (this.active && this.currentField != null);
    }


    boolean isFieldActive()
    {
        return this.hasField() && (this.currentField == this.textField || this.currentField == this.multiFontArea);
    }


    boolean isFormulaEdit()
    {   
        return this.isFieldActive() && this.currentField.charAt(0) == '=';
    }


    boolean isActive()
    {
        return this.active;
    }


    boolean hasPendingText()
    {
        // A control that is not showing never counts as holding pending text.
        if(this.currentField != null && this.currentField.isShowing())
        {
            if(!this.getTextBuffer().sameAs(this.currentField.getText()))
                return true;
            // Without a multi-font area there are no font runs to compare, so matching text means
            // nothing is pending.
            if(this.multiFontArea == null)
                return false;
            if(!this.getFont().sameAs(this.multiFontArea.getRuns()))
                return true;
        }
        return false;
    }


    boolean setField(TextControl tfield)
    {
        // The area's inner control and the area stand for the same field, so both map to
        // multiFontArea.
        if(this.multiFontArea != null && tfield == this.multiFontArea.getControl())
            tfield = this.multiFontArea;
        // Selecting the current control again does nothing and reports false.
        if(tfield == this.currentField)
            return false;
        if(this.currentField != null)
        {
            this.lastField = this.currentField;
            // The old control's text and selection must be saved before currentField changes,
            // since syncToField reads from currentField.
            this.syncToField();
        }
        this.currentField = tfield;
        if(tfield != null)
        {
            this.attachField(tfield);
            tfield.addListener(this.controller);
        }
        return true;
    }


    void startEdit(FontSpec fmt)
    {
        // The text is cleared before the font is set, then edit mode 1 and setWrap(true) are
        // applied, so each edit starts empty.
        this.setText("");
        this.setTextData(fmt);
        this.setEditMode(1);
        this.setWrap(true);
    }


    void setTextData(FontSpec format)
    {
        this.textState.setFont(format);
    }


    void setEditMode(int mode)
    {
        this.textState.setEditMode(mode);
    }


    void setFont(FontRuns attr)
    {
        if(attr != null)
            this.textState.setAttrs(attr);
    }


    void setText(String text)
    {
        this.textState.setText(text);
    }


    void setAlignment(int a)
    {
        this.textState.setHAlign(a);
    }


    void setWrap(boolean flag)
    {
        this.textState.setVisible(flag);
    }


    public String toString()
    {

        return super.toString();


    }


    void syncToField()
    {
        if(this.currentField != null && this.currentField.isShowing())
        {
            if(this.currentField == this.textField)
            {
                // When the plain field sits inside a multi-font area, the area exports its text
                // and runs; otherwise only the plain text is copied.
                if(this.multiFontArea == null)
                    this.textState.setText(this.textField.getText());
                else
                    this.multiFontArea.exportText(this.textState);
            }
            else if(this.currentField == this.multiFontArea)
            {
                this.multiFontArea.exportText(this.textState);
            }
            else if(this.currentField instanceof MultiFontTextArea)
                ((MultiFontTextArea)this.currentField).exportText(this.textState);
            else
                this.textState.setText(this.currentField.getText());
            this.selStart = this.currentField.getSelectionStart();
            this.selEnd = this.currentField.getSelectionEnd();
        }
    }


    void attachField(TextControl tfield)
    {
        if(tfield instanceof MultiFontTextArea)
            ((MultiFontTextArea)tfield).readAlignRecordAndText(this.textState);
        else
            tfield.setCheckedText(this.textState.getPlainText());
        // Restores the selection saved by the last syncToField.
        tfield.select(this.selStart, this.selEnd);
        // The plain field is hosted by the multi-font area, so the area must also be reloaded to
        // stay in step.
        if(tfield == this.textField && this.multiFontArea != null)
            this.multiFontArea.readAlignRecordAndText(this.textState);
    }


    boolean wasTextField()
    {
        // With no previous field, the answer depends on whether the current field is the plain
        // text field.
        if(this.lastField == null)
        {
            if(this.currentField != null && this.currentField == this.textField)
                return true;
            return false;
        }
        if(this.lastField != this.textField)
            return false;
        return true;
    }
}
