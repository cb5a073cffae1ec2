/*
 * Loads an XML DOM document describing a sheet into one or more DataRangeImpl targets, and replays
 * the same sequence of calls into each target. readAll first applies the root element's attributes
 * as range defaults. It then walks the row elements and their cell elements, applying row, cell
 * and conditional formatting attributes and typing each cell's text as a date/time, number,
 * boolean or text value. Every target gets start and end calls around the range, each row and each
 * cell, and root-level defined-name elements are added as names. Two locale flags, read from the
 * root at each readAll, decide whether format strings and cell data use the group's own locale
 * info or locale info built by the shared factory.
 */
package com.f1j.data;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.ExtendedLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.LocalizedText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSheetReader extends Obj {

    /**
     * Both flags keep the values from the latest readAll call on this instance, and readCellFormat
     * and parseCellValue read them. They must therefore be set by readAll before either helper
     * runs.
     */
    private boolean attributeLocal = false;
    private boolean dataLocal = false;

    /**
     * An operator's index in this array is the operator code given to ConditionalFormat, so
     * "between" is 1 and "<=" is 8. The bound 8 passed to findIndex is the last valid index.
     */
    private static final String[] operatorNames = {"none",
            "between",
            "notbetween",
            "=",
            "!=",
            ">",
            "<",
            ">=",
            "<="};

    /**
     * A name's index is the alignment code, so "right" gives 3. Unknown names fall back to 0
     * ("general") through findIndex with bound 6.
     */
    private static final String[] horizontalAlignNames = {"general",
            "left",
            "center",
            "right",
            "fill",
            "justify",
            "across"};

    /**
     * Unknown names fall back to 0 ("top") through findIndex with bound 2, so "middle" gives 0.
     */
    private static final String[] verticalAlignNames = {"top",
            "center",
            "bottom"};

    public XmlSheetReader() {
    }

    /**
     * Applies a cell element's attributes to the range's current cell. It must run after
     * startCell, because the setters act on that cell. Any attribute left absent (getAttribute
     * returns "") leaves the matching setting untouched.
     */
    private void readColumnAttributes(DataRangeImpl range, Element cell) throws F1Exception {
        String[] attributes;

        attributes = new String[1];
        // absolute-defined-name and defined-name both go through updateCellName, with the flag
        // true or false respectively. If both are present, both calls run in this order.
        if (!(attributes[0] = cell.getAttribute("absolute-defined-name")).equals("")) {
            range.updateCellName(attributes[0], true);
        }
        if (!(attributes[0] = cell.getAttribute("collapsed")).equals("")) {
            range.setColumnOutlineCollapsed(parseBoolean(attributes[0]));
        }
        if (!(attributes[0] = cell.getAttribute("defined-name")).equals("")) {
            range.updateCellName(attributes[0], false);
        }
        if (!(attributes[0] = cell.getAttribute("formula")).equals("")) {
            range.setFormula(attributes[0]);
        }
        // A value that fails to parse as an integer is skipped silently, and the remaining
        // attributes are still applied.
        try {
            if (!(attributes[0] = cell.getAttribute("outline")).equals("")) {
                range.setColumnOutlineLevel(Integer.valueOf(attributes[0]).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = cell.getAttribute("width")).equals("")) {
                range.setColumnWidth(Integer.valueOf(attributes[0]).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        // Conditional formats are read before the cell's own format. The returned count, 0 to 3,
        // tells the range how many conditional slots the cell uses.
        range.setCellConditionalFormatUsed(readConditionalFormats(range.getCellConditionalFormats(), cell));
        readCellFormat(range.getCellFormat(), cell);
    }

    /**
     * Fills the conditionalFormat slots in order from the leading conditional children of node,
     * and returns how many children it consumed. The caller's array must have at least three
     * slots.
     */
    private int readConditionalFormats(ConditionalFormat[] conditionalFormat, Element node) throws F1Exception {
        int i = 0;
        Node child = node.getFirstChild();
        // The walk stops at the first child that is not an element named conditional, or after
        // three. Conditionals must therefore be the first children with nothing between them. A
        // whitespace text node before the first one makes the result 0.
        while (child != null && child.getNodeType() == 1 && child.getNodeName().equals("conditional") && i < 3) {
            // The counter rises before the type and op checks, so a conditional with an unknown
            // type or op still takes its slot and is counted, although that slot is not filled.
            i++;
            Element conditional = (Element) child;
            String conditionalType = conditional.getAttribute("type");
            if (conditionalType != null) {
                if (conditionalType.equals("cell")) {
                    String opType = conditional.getAttribute("op");
                    if (opType != null) {
                        if (opType.equals("=") || opType.equals("!=") || opType.equals(">") || opType.equals(">=") || opType.equals("<") || opType.equals("<=")) {
                            String temp = conditional.getAttribute("value");
                            if (temp != null) {
                                // For op ">=", findIndex returns 7, and the value attribute
                                // becomes formula 1 of a type-1 conditional.
                                applyConditional(conditionalFormat, conditional, i - 1, (short) 1, findIndex(operatorNames, opType, (short) 8, (short) 1), temp, null);
                            }
                        }
                        if (opType.equals("between") || opType.equals("notbetween")) {
                            String temp1 = conditional.getAttribute("value1");
                            String temp2 = conditional.getAttribute("value2");
                            if (temp1 != null && temp2 != null) {
                                // For between and notbetween, both bounds must be present. value1
                                // becomes formula 1 and value2 becomes formula 2.
                                applyConditional(conditionalFormat, conditional, i - 1, (short) 1, findIndex(operatorNames, opType, (short) 8, (short) 1), temp1, temp2);
                            }
                        }
                    }
                } else if (conditionalType.equals("formula")) {
                    String temp = conditional.getAttribute("formula");
                    if (temp != null) {
                        // A formula conditional is stored as type 2 with operator 0, and its
                        // formula goes in formula 1.
                        applyConditional(conditionalFormat, conditional, i - 1, (short) 2, (short) 0, temp, null);
                    }
                }
            }
            child = child.getNextSibling();
        }

        return i;
    }

    /**
     * Copies formatting attributes from an element onto newFormat. Only attributes that are
     * present change the format, and numeric values that fail to parse are skipped. Cells, rows,
     * the range root and conditionals all share this method.
     */
    private void readCellFormat(CellFormat newFormat, Element task) throws F1Exception {
        String[] attributes;

        attributes = new String[1];
        if (!(attributes[0] = task.getAttribute("alignment-horizontal")).equals("")) {
            // An alignment name not in the table maps to 0 instead of failing.
            newFormat.setHorizontalAlignment(findIndex(horizontalAlignNames, attributes[0], (short) 6, (short) 0));
        }
        if (!(attributes[0] = task.getAttribute("alignment-vertical")).equals("")) {
            newFormat.setVerticalAlignment(findIndex(verticalAlignNames, attributes[0], (short) 2, (short) 0));
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-bottom")).equals("")) {
                newFormat.setBottomBorder(Short.valueOf(attributes[0]).shortValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-left")).equals("")) {
                newFormat.setLeftBorder(Short.valueOf(attributes[0]).shortValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-right")).equals("")) {
                newFormat.setRightBorder(Short.valueOf(attributes[0]).shortValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-top")).equals("")) {
                newFormat.setTopBorder(Short.valueOf(attributes[0]).shortValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-color-bottom")).equals("")) {
                // Colors go through Integer.decode, which accepts decimal, 0x-prefixed, #-prefixed
                // and leading-zero octal forms. For example, "#ff0000" gives 16711680.
                newFormat.setBottomBorderColor(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-color-left")).equals("")) {
                newFormat.setLeftBorderColor(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-color-right")).equals("")) {
                newFormat.setRightBorderColor(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("border-color-top")).equals("")) {
                newFormat.setTopBorderColor(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        if (!(attributes[0] = task.getAttribute("font")).equals("")) {
            newFormat.setFontName(attributes[0]);
        }
        if (!(attributes[0] = task.getAttribute("font-bold")).equals("")) {
            newFormat.setFontBold(parseBoolean(attributes[0]));
        }
        try {
            if (!(attributes[0] = task.getAttribute("font-color")).equals("")) {
                newFormat.setFontColor(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        if (!(attributes[0] = task.getAttribute("font-italic")).equals("")) {
            newFormat.setFontItalic(parseBoolean(attributes[0]));
        }
        try {
            if (!(attributes[0] = task.getAttribute("font-size")).equals("")) {
                // If both font-size and font-size-twips are present, the twips value wins, because
                // it is applied last.
                newFormat.setFontSizeInPoints(Double.valueOf(attributes[0]).doubleValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("font-size-twips")).equals("")) {
                newFormat.setFontSize(Integer.valueOf(attributes[0]).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        if (!(attributes[0] = task.getAttribute("font-strikeout")).equals("")) {
            newFormat.setFontStrikeout(parseBoolean(attributes[0]));
        }
        if (!(attributes[0] = task.getAttribute("font-underline")).equals("")) {
            newFormat.setFontUnderline(parseBoolean(attributes[0]));
        }
        if (!(attributes[0] = task.getAttribute("hidden")).equals("")) {
            newFormat.setHidden(parseBoolean(attributes[0]));
        }
        if (!(attributes[0] = task.getAttribute("locked")).equals("")) {
            newFormat.setLocked(parseBoolean(attributes[0]));
        }
        try {
            if (!(attributes[0] = task.getAttribute("orientation")).equals("")) {
                newFormat.setOrientation(Short.valueOf(attributes[0]).shortValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("pattern")).equals("")) {
                newFormat.setPattern(Short.valueOf(attributes[0]).shortValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("pattern-bg")).equals("")) {
                newFormat.setPatternBG(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = task.getAttribute("pattern-fg")).equals("")) {
                newFormat.setPatternFG(Integer.decode(attributes[0].toLowerCase()).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        // The value-format string is parsed with the group's own basic locale info when
        // attribute-local is true. Otherwise it uses factory locale info built from fixed
        // constants, so a file parses the same way whatever the group's locale.
        if (!(attributes[0] = task.getAttribute("valueFormat")).equals("")) {
            BasicLocaleInfo loc = null;
            if (this.attributeLocal) {
                loc = newFormat.getGroup().getBasicLocaleInfo();
            } else {
                Group group = newFormat.getGroup();
                loc = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870913, 536870913);
            }
            newFormat.parseValueFormat(attributes[0], loc);
        }
        if (!(attributes[0] = task.getAttribute("wrap")).equals("")) {
            newFormat.setWordWrap(parseBoolean(attributes[0]));
        }
    }

    /**
     * Applies the root element's attributes as defaults for the whole range: column width, row
     * height, range conditionals and range format.
     */
    private void readRangeAttributes(DataRangeImpl range, Element node) throws F1Exception {
        String temp;
        try {
            if (!(temp = node.getAttribute("column-width")).equals("")) {
                range.setDefaultColumnWidth(Integer.valueOf(temp).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(temp = node.getAttribute("height")).equals("")) {
                // The plain height is multiplied by 20 before it is stored. For example, 15
                // becomes 300.
                range.setDefaultRowHeight(Integer.valueOf(temp).intValue() * 20);
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(temp = node.getAttribute("height-centimeters")).equals("")) {
                // Centimeters are turned into inches (times 0.3937) and then multiplied by 1440.
                // For example, 1 cm gives 566.928, which the int cast truncates to 566.
                range.setDefaultRowHeight((int) (Double.valueOf(temp).doubleValue() * 0.3937D * 1440D));
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(temp = node.getAttribute("height-inches")).equals("")) {
                // Inches are multiplied by 1440, so 0.5 gives 720.
                range.setDefaultRowHeight((int) (Double.valueOf(temp).doubleValue() * 1440D));
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            // The four height attributes all call the same setter in this order. When several are
            // present, the last one wins: height-twips, then height-inches, then
            // height-centimeters, then height.
            if (!(temp = node.getAttribute("height-twips")).equals("")) {
                range.setDefaultRowHeight(Integer.valueOf(temp).intValue());
            }
        } catch (NumberFormatException _ex) {
        }

        // The range's conditional formats come from the root element's leading conditional
        // children.
        range.setRangeConditionalFormatUsed(readConditionalFormats(range.getRangeConditionalFormats(), node));
        readCellFormat(range.getRangeFormat(), node);
    }

    /**
     * Applies a row element's attributes to the range's current row, so it must follow startRow.
     * The height attributes follow the same scaling and last-one-wins order as the range defaults.
     */
    private void readRowAttributes(DataRangeImpl range, Element row) throws F1Exception {
        String[] attributes = new String[1];
        if (!(attributes[0] = row.getAttribute("collapsed")).equals("")) {
            range.setRowOutlineCollapsed(parseBoolean(attributes[0]));
        }
        try {
            if (!(attributes[0] = row.getAttribute("height")).equals("")) {
                range.setRowHeight(Integer.valueOf(attributes[0]).intValue() * 20);
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = row.getAttribute("height-centimeters")).equals("")) {
                range.setRowHeight((int) (Double.valueOf(attributes[0]).doubleValue() * 0.3937D * 1440D));
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = row.getAttribute("height-inches")).equals("")) {
                range.setRowHeight((int) (Double.valueOf(attributes[0]).doubleValue() * 1440D));
            }
        } catch (NumberFormatException _ex) {
        }
        try {
            if (!(attributes[0] = row.getAttribute("height-twips")).equals("")) {
                range.setRowHeight(Integer.valueOf(attributes[0]).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        if (!(attributes[0] = row.getAttribute("defined-name")).equals("")) {
            range.updateRowName(attributes[0]);
        }
        if (!(attributes[0] = row.getAttribute("hidden")).equals("")) {
            range.setRowHidden(parseBoolean(attributes[0]));
        }
        try {
            if (!(attributes[0] = row.getAttribute("outline")).equals("")) {
                range.setRowOutlineLevel(Integer.valueOf(attributes[0]).intValue());
            }
        } catch (NumberFormatException _ex) {
        }
        range.setRowConditionalFormatUsed(readConditionalFormats(range.getRowConditionalFormats(), row));
        readCellFormat(range.getRowFormat(), row);
    }

    /**
     * Only the exact lowercase "true" gives true. "TRUE", "1" and "yes" all give false, unlike the
     * root locale flags, which ignore case.
     */
    private boolean parseBoolean(String s) {
        boolean result = false;
        if (s.equals("true")) {
            result = true;
        }
        return result;
    }

    /**
     * Does a linear search of foo[0..upperBound] inclusive and returns the first matching index.
     * If bar is not found, it returns defaultValue, so upperBound must not be past the array's
     * last index.
     */
    private short findIndex(String foo[], String bar, short upperBound, short defaultValue) {
        for (short i = 0; i <= upperBound; i += 1) {
            if (bar.equals(foo[i])) {
                return i;
            }
        }
        return defaultValue;
    }

    /**
     * Wraps the single range in a list, so one range goes through exactly the same path as
     * several.
     */
    public void read(Document doc, DataRangeImpl range) throws F1Exception {
        ObjArray list = new ObjArray();
        list.add(range);
        readAll(doc, list);
    }

    /**
     * Streams the document into every range in rangeList in lockstep. Each structural event
     * (range, row, cell) is bracketed by start and end calls on all ranges before the reader moves
     * to the next sibling.
     */
    public void readAll(Document doc, ObjArray rangeList) throws F1Exception {
        Group group = null;
        int rangeCount;

        Element root = doc.getDocumentElement();
        Object[] rangeArray = rangeList.items;
        rangeCount = rangeList.count;

        // take the group from the first range
        if (rangeCount > 0) {
            // Only the first range's group is used, both for parsing every cell value and for
            // locale info, for all ranges.
            group = ((DataRangeImpl) rangeArray[0]).getBook().getGroup();
        }
        // read whether attributes and data are given in the local locale
        this.attributeLocal = root.getAttribute("attribute-local").toUpperCase().equals("TRUE");
        this.dataLocal = root.getAttribute("data-local").toUpperCase().equals("TRUE");


        for (int i = 0; i < rangeCount; i++) {
            DataRangeImpl range = (DataRangeImpl) rangeArray[i];
            // startRange must come before readRangeAttributes, so the defaults land in a freshly
            // started range.
            range.startRange();
            readRangeAttributes(range, root);
            // pass the locale flags on to the range
            range.setAttributeLocal(this.attributeLocal);
            range.setDataLocal(this.dataLocal);
        }

        // Walks the children of the root element.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != 1) {
                continue;
            }
            // For a row, each range gets startRow and then the row's attributes, then each cell
            // child in turn, and finally endRow.
            if (node.getNodeName().equals("row")) {
                for (int i = 0; i < rangeCount; i++) {
                    ((DataRangeImpl) rangeArray[i]).startRow();
                    readRowAttributes((DataRangeImpl) rangeArray[i], (Element) node);
                }

                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Text nodes and elements other than cell, such as a row's conditional
                    // children, are skipped here.
                    if (child.getNodeType() != 1 || !child.getNodeName().equals("cell")) {
                        continue;
                    }
                    String content = "";
                    String PATTERN = "";
                    // mergeDown stays 1, because only merge-horizontal is read. A malformed
                    // merge-horizontal leaves mergeAcross at 1.
                    int mergeAcross = 1;
                    int mergeDown = 1;

                    NodeList nodes = ((Element) child).getChildNodes();

                    try {
                        String attribute;
                        if (!(attribute = ((Element) child).getAttribute("merge-horizontal")).equals("")) {
                            mergeAcross = Integer.valueOf(attribute).intValue();
                        }
                    } catch (NumberFormatException _ex) {
                    }

                    // The cell's attributes are read before its value is parsed. parseCellValue
                    // reads the value-format type that readColumnAttributes just set on the first
                    // range's cell format.
                    for (int i = 0; i < rangeCount; i++) {
                        DataRangeImpl dataRange = (DataRangeImpl) rangeArray[i];
                        // start the current cell to load
                        dataRange.startCell(mergeAcross, mergeDown);
                        readColumnAttributes((DataRangeImpl) rangeArray[i], (Element) child);
                    }

                    // The value is the concatenation of the direct text-node children only. Nested
                    // elements, such as conditionals, add nothing. So "<cell>12<conditional
                    // .../>34</cell>" yields "1234".
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i).getNodeType() == 3) {
                            content = content + nodes.item(i).getNodeValue();
                        }
                    }
                    // hasValueFormat is true when the cell element itself has a valueFormat
                    // attribute. Only then can a value format, without an explicit type, steer the
                    // parse.
                    parseCellValue(content, group, ((Element) child).getAttribute("type"), !((Element) child).getAttribute("valueFormat").equals(""), rangeCount, rangeArray);

                    String hlink = ((Element) child).getAttribute("hlink");

                    if (hlink != null && hlink.length() > 0) {
                        try {
                            // A missing or non-numeric hlinkType throws NumberFormatException,
                            // which is caught. The hyperlink is then dropped for every range, not
                            // just some.
                            int hlinkType = Integer.parseInt(((Element) child).getAttribute("hlinkType"));
                            String hlinkTooltip = ((Element) child).getAttribute("hlinkTooltip");

                            for (int i = 0; i < rangeCount; i++) {
                                ((DataRangeImpl) rangeArray[i]).setCellHyperlink(hlink, hlinkType, hlinkTooltip.equals("") ? null : hlinkTooltip);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                    }
                    // end the current cell
                    for (int i = 0; i < rangeCount; i++) {
                        // Every range gets endCell even if no value or hyperlink was set, so the
                        // start and end calls stay paired.
                        DataRangeImpl dataRange = (DataRangeImpl) rangeArray[i];
                        dataRange.endCell();
                    }
                }

                for (int i = 0; i < rangeCount; i++) {
                    ((DataRangeImpl) rangeArray[i]).endRow();
                }
                continue;
            }

            // additional defined names
            if (node.getNodeName().equals("defined-name")) {
                // A root-level defined-name with a non-empty name attribute is added to every
                // range. Its value is the concatenation of its text children. Any other root
                // element name is ignored.
                String name = ((Element) node).getAttribute("name");
                String value = "";
                if (name != null && name.length() > 0) {
                    NodeList nodeList = ((Element) node).getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeType() == 3) {
                            value = value + nodeList.item(i).getNodeValue();
                        }
                    }
                    for (int i = 0; i < rangeCount; i++) {
                        ((DataRangeImpl) rangeArray[i]).addDefinedName(name, value);
                    }
                }
            }
        }

        // endRange runs only after all root children are processed, so every row and name has
        // already been delivered.
        for (int i = 0; i < rangeCount; i++) {
            ((DataRangeImpl) rangeArray[i]).endRange();
        }
    }

    /**
     * Fills slot i: it resets the slot's cell format, reads formatting attributes from the
     * conditional element itself, then sets the type, operator and formulas. s3 is null for
     * single-formula conditionals, and then formula 2 is left unchanged.
     */
    private void applyConditional(ConditionalFormat conditionalFormat[], Element conditional, int i, short s, short s1, String s2, String s3) throws F1Exception {
        CellFormat format = conditionalFormat[i].getCellFormat();
        // init clears the slot's previous format, so only the attributes on this conditional
        // element take effect.
        format.init();
        readCellFormat(format, conditional);
        conditionalFormat[i].setType(s);
        conditionalFormat[i].setOperator(s1);
        conditionalFormat[i].setFormula1(s2, 0, 0);
        if (s3 != null) {
            conditionalFormat[i].setFormula2(s3, 0, 0);
        }
        conditionalFormat[i].setCellFormat(format);
    }

    /**
     * Decides the type of a cell's text and stores the result in every range. Text types are
     * stored directly. Otherwise the text is tried as a date/time and as a plain or suffixed
     * number (in an order set by the format type), then as a number with a leading currency
     * symbol, then as a boolean, and is stored as text if all of these fail.
     */
    private void parseCellValue(String input,
                                Group group,
                                String type,
                                boolean hasValueFormat,
                                int rangeCount,
                                Object[] rangeArray)
            throws F1Exception {
        // The parser is borrowed from the group and handed back in the finally block, even when a
        // setter throws.
        FormatParser inputParsed = group.getStringParser(input);

        try {
            // With data-local set, numbers and dates are read using the group's own separators and
            // date rules. Otherwise they use factory locale info built from fixed constants.
            ExtendedLocaleInfo localeInfo = this.dataLocal ? group.getExtendedLocaleInfo()
                    : Locale.s_localeInfoFactory.getExtendedLocaleInfo(group, 536870913, 536870913);
            int parsedFormat = -1;
            double parsedNumber = 0.0D;
            short formatType = (short) 0;
            short preferedParsingOrder = 0;
            // The explicit type attribute takes priority. A cell's valueFormat matters only when
            // there is no type, and then its format type is taken from the first range's current
            // cell format.
            if (type.equals("number")) {
                formatType = 1;
            } else if (type.equals("text")) {
                formatType = 8;
            } else if (hasValueFormat) {
                CellFormat dataFormat = ((DataRangeImpl) rangeArray[0]).getCellFormat();
                formatType = dataFormat.getValueFormatType();
            }
            // see if we can sneak past the parsing class and set the cell as a text
            if (formatType == 8) {
                for (int i = 0; i < rangeCount; i++) {
                    DataRangeImpl dataRange = (DataRangeImpl) rangeArray[i];
                    dataRange.setCellAsText(input);
                }
                return;
            }

            // Format types 3 and 4 make the date/time attempt run first. All others start with the
            // number attempt.
            if (formatType == 3 || formatType == 4) {
                preferedParsingOrder = 1;
            }

            // try the preferred kind first, then the other one
            int parseAttempts = 0;
            // There are at most two passes. A failed pass resets the parser and switches to the
            // other kind, so each kind is tried once and parsedFormat stays -1 if both fail.
            while (parseAttempts < 2) {
                inputParsed.skipSpaces();

                if (preferedParsingOrder != 0) {
                    // discriminate the number value and number format based on its
                    // date/time value
                    DateTime dateTime = new DateTime();
                    boolean startsWithTime = false;

                    // startsWithTime is never set to true here, so each test below depends only on
                    // the serial number's range and on whether it has a fractional part.
                    if (dateTime.stringToDateTime(group, inputParsed, null, localeInfo) && dateTime.dateTimeToNumber()) {
                        // A serial number from 1 up to, but not including, 2958466 with a
                        // fractional part, such as 45000.5, gets format 22.
                        if (dateTime.m_nNumber >= 1.0D && (dateTime.m_nNumber < 2958466.0D || startsWithTime) && dateTime.m_nNumber >= 0.0D && dateTime.m_nNumber < 2958466.0D && (Math.floor(dateTime.m_nNumber) < dateTime.m_nNumber || startsWithTime)) {
                            parsedFormat = 22;
                            parsedNumber = dateTime.m_nNumber;
                        } else if (dateTime.m_nNumber >= 1.0D && (dateTime.m_nNumber < 2958466.0D || startsWithTime)) {
                            parsedFormat = 14;
                            parsedNumber = dateTime.m_nNumber;
                        } else if (dateTime.m_nNumber >= 0.0D && dateTime.m_nNumber < 2958466.0D && (Math.floor(dateTime.m_nNumber) < dateTime.m_nNumber || startsWithTime)) {
                            parsedFormat = group.getExtendedLocaleInfo().m_bWantAMPM ? 18 : 20;
                            parsedNumber = dateTime.m_nNumber;
                        }
                    }
                    // When the date attempt fails, the number attempt runs next from position 0.
                    if (parsedFormat == -1) {
                        preferedParsingOrder = 0;
                        inputParsed.pos = 0;
                        inputParsed.reset();
                        parseAttempts++;
                        continue;
                    }
                } else {
                    // check for simple types
                    CharSymbol csSeperator = localeInfo.m_ctThousandsSeparator;
                    CharSymbol csDecimal = localeInfo.m_ctDecimalSeparator;

                    // Reads a number using the weights of the locale's thousands and decimal
                    // separators, and records whether grouping, a decimal point or an exponent was
                    // seen.
                    if (inputParsed.readNumber(
                            csSeperator.weight,
                            csDecimal.weight)) {
                        inputParsed.skipSpaces();

                        CharSymbol csToCheck = null;

                        csToCheck = new CharSymbol(group, '%');

                        boolean bPercent = false;

                        // A '%' right after the number (spaces allowed) is consumed and divides
                        // the value by 100. For example, "12.5%" gives 0.125 with format 10, and
                        // "50%" gives 0.5 with format 9. A percent value with an exponent stays
                        // unparsed.
                        if (inputParsed.weights[inputParsed.pos] == csToCheck.weight) {

                            inputParsed.pos++;
                            bPercent = true;
                        }

                        if (bPercent) {
                            if (!inputParsed.hasExponent) {
                                if (inputParsed.hasDot) {
                                    parsedFormat = 10;
                                    parsedNumber = inputParsed.value / 100.0D;
                                }

                                else {
                                    parsedFormat = 9;
                                    parsedNumber = inputParsed.value / 100.0D;
                                }
                            }
                        }

                        // check for currency formatting
                        else if (inputParsed.matchText(
                                group.getBasicLocaleInfo().m_stCurrencySymbol.weights)) {

                            // A currency symbol after the number gives format 7 with a decimal
                            // point or 5 without. With an exponent, the value stays unparsed.
                            if (!inputParsed.hasExponent) {
                                if (inputParsed.hasDot) {
                                    parsedFormat = 7;

                                    parsedNumber = inputParsed.value;
                                }

                                else {
                                    parsedFormat = 5;

                                    parsedNumber = inputParsed.value;
                                }
                            }
                        }

                        // check for scientific formatting
                        else if (inputParsed.hasExponent) {

                            // An exponent with no suffix, as in "1.5E3", gives format 11 and the
                            // value 1500.
                            parsedFormat = 11;
                            parsedNumber = inputParsed.value;
                        }
                        // check for regular formatting
                        else if (inputParsed.groupSeen) {

                            // Grouped digits give format 4 when a decimal point is present and 3
                            // otherwise. For example, with "," grouping and "." decimals,
                            // "1,234.5" gives 1234.5 with format 4.
                            if (inputParsed.hasDot) {

                                parsedNumber = inputParsed.value;
                                parsedFormat = 4;
                            }

                            else {

                                parsedNumber = inputParsed.value;
                                parsedFormat = 3;

                            }
                        }

                        else {

                            // A plain number such as "42" or "3.5" gets format 0, the general
                            // format.
                            parsedNumber = inputParsed.value;
                            parsedFormat = 0;

                        }

                        // make sure there is nothing left except for white space
                        while (inputParsed.pos < inputParsed.length) {

                            // Only ASCII spaces, tabs, CR, LF and the ideographic space U+3000 may
                            // follow the number.
                            char c = inputParsed.chars[inputParsed.pos];

                            if (c == ' ' ||
                                    c == '\t' ||
                                    c == '\r' ||
                                    c == '\n' ||
                                    c == '\u3000') {

                                inputParsed.pos++;

                                continue;
                            }

                            break;
                        }

                        // Anything else left over, as in "12abc", rejects the number attempt.
                        if (inputParsed.pos < inputParsed.length) {
                            parsedFormat = -1;
                        }
                    }

                    // When the number attempt fails, the date attempt runs next. If the date
                    // attempt already ran, the counter reaches 2 and the loop ends.
                    if (parsedFormat == -1) {
                        preferedParsingOrder = 1;
                        inputParsed.pos = 0;
                        inputParsed.reset();
                        parseAttempts++;
                        continue;
                    }
                }
                break;
            }

            // The last numeric form is a currency symbol before the number, with leading spaces
            // and spaces after the symbol allowed. It gets format 7 with a decimal point or 5
            // without, under the same trailing-whitespace rule.
            if (parsedFormat == -1) {

                inputParsed.pos = 0;
                inputParsed.reset();
                inputParsed.skipSpaces();

                // check for currency formatting
                if (inputParsed.matchText(
                        group.getBasicLocaleInfo().m_stCurrencySymbol.weights)) {
                    inputParsed.skipSpaces();

                    CharSymbol csSeperator = localeInfo.m_ctThousandsSeparator;

                    CharSymbol csDecimal = localeInfo.m_ctDecimalSeparator;

                    if (inputParsed.readNumber(
                            csSeperator.weight,
                            csDecimal.weight)) {

                        if (!inputParsed.hasExponent) {

                            if (inputParsed.hasDot) {

                                parsedFormat = 7;
                                parsedNumber = inputParsed.value;
                            }

                            else {

                                parsedFormat = 5;
                                parsedNumber = inputParsed.value;
                            }
                        }

                        // make sure there is nothing left except for white
                        // space
                        while (inputParsed.pos < inputParsed.length) {

                            char c = inputParsed.chars[inputParsed.pos];

                            if (c == ' ' ||
                                    c == '\t' ||
                                    c == '\r' ||
                                    c == '\n' ||
                                    c == '\u3000') {

                                inputParsed.pos++;

                                continue;
                            }

                            break;
                        }

                        if (inputParsed.pos < inputParsed.length) {
                            parsedFormat = -1;
                        }
                    }
                }
            }

            // The chosen index selects a value-format string from the group's extended locale
            // info. That format is applied only when the cell has no explicit type or value format
            // (formatType 0) and the range allows it. The number itself is always stored.
            if (parsedFormat != -1) {
                String cellFormat = group.getExtendedLocaleInfo().m_valueFormats[parsedFormat];
                for (int i = 0; i < rangeCount; i++) {
                    DataRangeImpl range = (DataRangeImpl) rangeArray[i];
                    // A cell typed "number" has formatType 1, so its value format is never
                    // replaced by the guessed one.
                    if (formatType == (short) 0 && range.canSetValueFormat()) {
                        CellFormat rangeFormat = range.getCellFormat();
                        rangeFormat.setValueFormat(cellFormat);
                    }
                    range.setCell(parsedNumber);
                }

            } else {
                // Non-numeric text is checked against the true and false words, starting after any
                // leading spaces.
                inputParsed.pos = 0;
                inputParsed.reset();
                inputParsed.skipSpaces();

                boolean writeString = false;
                boolean value = false;

                // check for the true value
                LocalizedText ltTrue = this.dataLocal ? group.m_stTrue : new LocalizedText(group, 536870913, "TRUE");

                // With data-local set, the group's own localized TRUE and FALSE words are used.
                // Otherwise, words built from the fixed constant with "TRUE" and "FALSE" are used.
                if (inputParsed.matchText(ltTrue.weights)) {
                    value = true;
                } // otherwise check the false value
                else {
                    LocalizedText ltFalse = this.dataLocal ? group.m_stFalse : new LocalizedText(group, 536870913, "FALSE");
                    if (!inputParsed.matchText(ltFalse.weights)) {
                        // not a boolean
                        writeString = true;
                    }
                }

                // Matching either word stores a boolean cell, and value stays false for the FALSE
                // match.
                if (!writeString) {
                    for (int i = 0; i < rangeCount; i++) {
                        ((DataRangeImpl) rangeArray[i]).setCell(value);
                    }
                } else {
                    // The original input is stored, not the space-skipped parser state, so leading
                    // and trailing whitespace are kept in text cells.
                    for (int i = 0; i < rangeCount; i++) {
                        ((DataRangeImpl) rangeArray[i]).setCellAsText(input);

                    }
                }
            }
        } finally {
            // The parser goes back to the group on every exit path, including the early return for
            // text cells.
            group.release(inputParsed);
        }
    }
}
