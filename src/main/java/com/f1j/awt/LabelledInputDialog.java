/*
 * A dialog that asks for one value: a label, then a single-line field or a multi-line area, then
 * OK and Cancel buttons. The constructor builds the controls and sets the initial selection. show
 * places everything in the grid before the base dialog is displayed. getText reads the entered
 * value.
 */
package com.f1j.awt;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.KeyEvent;

public class LabelledInputDialog extends BaseDialog {
    private Label label;
    private TextComponent input;

    public LabelledInputDialog(Frame frame, String title, String text, int rows, int columns, int startSel, int endSel) {
        super(frame);
        this.setTitle(title);
        label = new Label(title, Label.LEFT);
        if (text == null){
            text = "";
        }
        // One row gives a TextField; any other count gives a TextArea with
        // SCROLLBARS_VERTICAL_ONLY (1).
        if (rows == 1) {
            input = new TextField(text, columns);
        } else {
            input = new java.awt.TextArea(text, rows, columns, 1);
        }
        // A start of -1 selects the whole initial text.
        if (startSel == -1) {
            startSel = 0;
            endSel = text.length();
        }
        input.setSelectionStart(startSel);
        input.setSelectionEnd(endSel);
    }

    String getText() {
        return input.getText();
    }

    public void keyPressed(KeyEvent k) {
        // Enter pressed inside a multi-line area is kept from the base handler. Other keys, other
        // sources and the single-line field go through to it.
        if (k.getSource() != input || !(input instanceof java.awt.TextArea) || k.getKeyCode() != KeyEvent.VK_ENTER){
            super.keyPressed(k);
        }
    }

    public void show() {
        addComponent(label, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(0, 0, 0, 0), 2, 17);
        addComponent(input, 0, 1, 1, 1, 1, 1, 0, 0, new Insets(0, 0, 0, 0), 2, 17);
        addComponent(okButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 15, 0, 0), 2, 11);
        addComponent(cancelButton, 1, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 15, 0, 0), 2, 11);
        super.show();
    }
}
