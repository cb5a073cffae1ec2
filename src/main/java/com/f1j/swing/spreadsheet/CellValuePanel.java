package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.tools.RulerScrollPane;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * <code>CellValuePanel</code> allows the user to view and edit the
 * value of an object.
 *
 * <p>
 * This class is not part of the public api.
 *
 */
class CellValuePanel extends BookDialogBase {
    /**
     * Object whose values are edited.
     */
    private GRObject object;

    /**
     * Editor text field for the object's value.
     */
    private JTextField textField;

    /**
     * Editor text field for the object's cell reference.
     */
    private JTextField cellField;

    /**
     * Editor text field for the shape's image reference URL.
     */
    private JTextField imageUrlField;

    /**
     * Editor for the list's items.
     */
    private RulerScrollPane itemsEditor;

    /**
     * Checkbox for the button's or list's linking.
     */
    private JCheckBox checkBox;

    /**
     * Identifies a text value type.
     */
    boolean textType;

    /**
     * Identifies a numeric value type.
     */
    boolean valueType;

    /**
     * Identifies a fomula value type.
     */
    boolean formulaType;

    /**
     * Identifies a list type.
     */
    boolean listType;

    /**
     * Identifies a multi-selection list type.
     */
    boolean multiListType;

    /**
     * Identifies a image type.
     */
    boolean imageType;

    /**
     * Identifies a check button type.
     */
    boolean checkType;

    /**
     * Set only for type 6, where the cell reference field is the only editor.
     */
    private boolean cellOnly;
    
    /**
     * Found only for list and image types and stays null otherwise, so loadValues checks for
     * null before using it.
     */
    private JCheckBox autoSizeBox;

    /**
     * Found only for multi-selection lists and stays null otherwise.
     */
    private JCheckBox multiSelectBox;

    /**
     * Constructor that creates this panel for the given object
     * and with dialog title that matches the given type.
     *
     * @param parent dialog that owns this panel; must not be null
     * @param value object with the values to edit; must not be null
     * @param type type of object; selects the edited values and the title
     */
    CellValuePanel(FormatDialogBase parent, GRObject value, short type) {
        super(parent);

        object = value;

        // At most one type flag is set here. A type not listed leaves every flag false and sets no
        // title, so createControls finds no editors and load and save change nothing. Every case
        // uses the same second title id.
        switch (type) {
        case 7:
            textType = true;
            setTitleIds(0x244, 0x24b);
            break;
        case 12:
            formulaType = true;
            setTitleIds(0x246, 0x24b);
            break;
        case 102:
            valueType = true;
            setTitleIds(0x246, 0x24b);
            break;
        case 101:
            listType = true;
            setTitleIds(0x247, 0x24b);
            break;
        case 104:
            multiListType = true;
            setTitleIds(0x248, 0x24b);
            break;
        case 8:
            imageType = true;
            setTitleIds(0x24a, 0x24b);
            break;
        case 0:
            checkType = true;
            setTitleIds(0x249, 0x24b);
            break;
        case 6:
            cellOnly = true;
            setTitleIds(0x245, 0x24b);
        }
    }

    /**
     * Strips line breaks, carriage returns, and tabs from the given string.
     * Line breaks separate the items in the items editor; they are
     * removed before the items are saved to the object.
     *
     * @param text string from which to strip line breaks
     *
     * @return new string with all line breaks removed
     */
    private String stripLineBreaks(String text) {
        // Returns the same string when it has no CR, LF or tab, which avoids a copy. For example
        // "a\r\nb\tc" becomes "abc".
        if ((text.indexOf('\r') == -1) && (text.indexOf('\t') == -1) &&
                 (text.indexOf('\n') == -1)) {
            return text;
        }

        StringBuffer buffer = new StringBuffer();
        char theChar;

        for (int i = 0; i < text.length(); i++) {
            theChar = text.charAt(i);

            if ((theChar == '\r') || (theChar == '\t') || (theChar == '\n')) {
                continue;
            }

            buffer.append(theChar);
        }

        return buffer.toString();
    }

    /**
     * Sets the controls from the object's values.
     */
    protected void loadValues() throws Throwable {
        if (textType || valueType || formulaType) {
            textField.setText(object.getText());
        }

        // The cell field is filled only when the object has a cell link (cell type not 0).
        // Otherwise it keeps whatever text it was created with.
        if ((valueType || listType || multiListType || formulaType ||
                    checkType || cellOnly) &&
                (object.getCellType() != 0)) {
            cellField.setText(object.getCell());
        }

        if (listType || multiListType) {
            // Cell type 2 shows as a checked link box. saveValues writes 2 back when the box is
            // checked and 1 when it is not.
            checkBox.setSelected(object.getCellType() == 2);
            itemsEditor.setText(object.getItems());
        }

        if (imageType) {
            String url = object.getImageURL();

            // Falls back to the image file name when the URL is null or empty. If both are absent,
            // an empty string is shown.
            if ((url == null) || (url.length() < 1)) {
                url = object.getImageFileName();
            }

            if (url == null) {
                url = "";
            }

            imageUrlField.setText(url);
        }
        
        // Auto size is offered only for lists and images. For all other types the box is hidden.
        if (autoSizeBox != null) {
            if (listType || imageType) {
                autoSizeBox.setVisible(true);
                autoSizeBox.setSelected(object.isAutoSize());
            } else {
                autoSizeBox.setVisible(false);
            }
        }
        
        if (multiSelectBox != null) {
            if (multiListType) {
                multiSelectBox.setVisible(true);
                multiSelectBox.setSelected(object.allowsMultipleSelections());
            } else {
                multiSelectBox.setVisible(false);
            }
        }

        if (checkType) {
            checkBox.setSelected(object.getCellType() == 2);
        }
    }

    /**
     * Looks up only the editors that belong to the chosen type. Fields for other types stay null,
     * so load and save must test the same flags. Check buttons use a different checkbox id than
     * lists.
     */
    protected void createControls() {
        super.createControls();
        
        if (textType) {
            textField = createTextField(64);
        } else if (valueType) {
            textField = createTextField(64);
            cellField = createTextField(510);
        } else if (formulaType) {
            textField = createTextField(64);
            cellField = createTextField(510);
        } else if (listType) {
            checkBox = getCheckBox(565);
            cellField = createTextField(510);
            itemsEditor = createTextArea(0x237);
            autoSizeBox = getCheckBox(568);
        } else if (multiListType) {
            checkBox = getCheckBox(565);
            cellField = createTextField(510);
            itemsEditor = createTextArea(0x237);
            multiSelectBox = getCheckBox(569);
        } else if (imageType) {
            imageUrlField = createTextField(0x23b);
            autoSizeBox = getCheckBox(568);
        } else if (checkType) {
            checkBox = getCheckBox(0x235);
            cellField = createTextField(510);
        } else if (cellOnly) {
            cellField = createTextField(510);
        }
    }


    /**
     * Saves the control values to the object.
     */
    protected void saveValues() throws Throwable {
        if (textType || valueType || formulaType) {
            object.setText(textField.getText());
        }

        if (valueType || formulaType || listType || multiListType ||
                checkType || cellOnly) {
            // An empty cell field removes the link by setting cell type 0. The text is not
            // trimmed, so a field holding only spaces still counts as a link.
            if (cellField.getText().equals("")) {
                object.setCell((short) 0, 0, 0);
            } else {
                // Type 2 is used only for list, multi-list and check types with the box checked.
                // Value and formula types always get type 1.
                object.setCell(((listType || multiListType || checkType) &&
                        checkBox.isSelected()) ? (short) 2
                                               : (short) 1,
                               cellField.getText());
            }
        }

        if (listType || multiListType) {
            // The items text is passed on with every CR, LF and tab removed.
            object.setItems(stripLineBreaks(itemsEditor.getText()));
        }

        if (imageType) {
            String value = object.getImageURL();

            if (value == null) {
                value = "";
            }

            // The URL is trimmed before comparing, and a null stored URL counts as empty.
            // setImageURL is called only when the text differs.
            String urlText = imageUrlField.getText();

            urlText = urlText.trim();

            if (!value.equals(urlText)) {
                object.setImageURL(urlText);
            }

            // Auto size is written only when it changed.
            if (autoSizeBox.isSelected() != object.isAutoSize()) {
                object.setAutoSize((autoSizeBox.isSelected()));
            }
        }
        
        if (listType) {
            if (autoSizeBox != null) {
                if (autoSizeBox.isSelected() != object.isAutoSize()) {
                    object.setAutoSize(autoSizeBox.isSelected());
                }
            }
        }

        if (multiListType) {
            if (multiSelectBox != null) {
                if (multiSelectBox.isSelected() != object.allowsMultipleSelections()) {
                    object.setMultipleSelections(multiSelectBox.isSelected());
                }
            }
        }

        
    }

    protected void afterLoad() {
        super.afterLoad();

        if (imageType) {
            imageUrlField.getText().trim();
        }
    }
}
