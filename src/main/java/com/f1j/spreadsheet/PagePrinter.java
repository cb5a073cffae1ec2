/*
 * Lays out a sheet's print area and paints it page by page through a PaintEngine. initPrintState
 * must run first: it collects the print-area ranges, the ranges to repeat, and binds a Painter to
 * the sheet. computePageCount paginates by splitting each print-area range into column pages and
 * row pages stored in pageLayouts. For fit-to-page it lowers the zoom one step at a time. layoutOn
 * maps a page number onto one range and one page within it, then draws the header and footer, the
 * grid for that page and a frame. Each public pass holds the view lock between beginUpdate and
 * endUpdate.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.PaintEngine;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class PagePrinter extends PaintEngine
{

    /**
     * Created once and bound again by each initPrintState. Its axes and clip rectangle hold the
     * current page's rows, columns and printable size.
     */
    private transient Painter painter;
    private transient BookImpl book;
    private transient SheetImpl sheet;

    /**
     * Print-area ranges; pagination keeps one page layout per entry.
     */
    private transient RangeList rowRegions;
    /**
     * Ranges whose entire rows or entire columns are set as repeated on the painter's axes during
     * pagination.
     */
    private transient RangeList colRegions;
    /**
     * Total pages across all regions; 0 when the printable area is empty or pagination throws.
     */
    private transient int pageCount;
    /**
     * Printable rectangle in canvas units inside the page margins, clamped to the sheet size.
     */
    private transient Insets2 printArea;
    /**
     * Whole page rectangle with its origin at 0,0; headers and footers are placed within it.
     */
    private transient Insets2 sheetBounds;
    /**
     * Both are set to 0 by computeLayout and used as offsets in the layout arithmetic.
     */
    private transient int marginLeft;
    private transient int marginTop;
    private transient int sheetWidth;
    private transient int sheetHeight;
    /**
     * One entry per print-area range, holding its column-page and row-page pairs and their product
     * as a page count.
     */
    private transient UndoRecord pageLayouts[];
    /**
     * Fonts for the left, center and right header or footer sections, indexed 0 to 2.
     */
    private transient FontSpec fonts[];
    private transient BaseFormat stringBuffers[];
    View view;
    /**
     * Inset in canvas units applied to every side of the header and footer text box.
     */
    private int scaledMargin;

    public PagePrinter(View view, boolean flag, Object context)
    {
        super(view.getAdapter(), ((SheetImpl) view.getSheet()).printSettings, flag, context);
        printArea = new Insets2();
        sheetBounds = new Insets2();
        this.view = view;
        book = (BookImpl) view.getBook();
        sheet = (SheetImpl) view.getSheet();
    }

    private void paginate(Canvas canvas)
        throws F1Exception
    {
        computeLayout(canvas);
        // An empty or inverted printable area gives zero pages.
        if(printArea.left >= printArea.right || printArea.top >= printArea.bottom)
        {
            pageCount = 0;
            return;
        }
        // Both the clip rectangle and each axis page extent equal the printable size, which sets
        // the space each laid-out page must fit.
        painter.clipRect.right = painter.colAxis.pageExtent = printArea.right - printArea.left;
        painter.clipRect.bottom = painter.rowAxis.pageExtent = printArea.bottom - printArea.top;
        do
        {
        	int maxRowPages = 0;
        	int maxColPages = 0;
            int pageListCount = 0;
            // pageLayouts is rebuilt on every pass, so each lower zoom starts with empty page
            // lists.
            pageLayouts = new UndoRecord[rowRegions.size()];
            for(int k = 0; k < colRegions.size(); k++)
            {
                Bounds bounds = colRegions.get(k);
                // An entire-rows range repeats its rows on the row axis and an entire-columns
                // range repeats its columns on the column axis, passing one past the last index.
                // Other ranges are ignored.
                if(bounds.isEntireRows())
                	painter.rowAxis.setRepeated(bounds.firstRow, bounds.lastRow + 1);
                else
                if(bounds.isEntireCols())
                	painter.colAxis.setRepeated(bounds.firstCol, bounds.lastCol + 1);
            }

            for(int m = 0; m < rowRegions.size(); m++)
            {
                UndoRecord layout = pageLayouts[m];
                if(layout == null)
                    pageLayouts[m] = layout = new UndoRecord();
                Bounds region = rowRegions.get(m);
                // Column pages and row pages are found independently, so a range's page count is
                // their product; for example, 3 column pages by 4 row pages give 12.
                applyRange(painter.colAxis, layout.colPages, region.firstCol, region.lastCol);
                applyRange(painter.rowAxis, layout.rowPages, region.firstRow, region.lastRow);
                if(((ObjArray) layout.rowPages).count > maxRowPages)
                	maxRowPages = ((ObjArray) layout.rowPages).count;
                if(((ObjArray) layout.colPages).count > maxColPages)
                	maxColPages = ((ObjArray) layout.colPages).count;
                layout.pageCount = ((ObjArray) layout.colPages).count * ((ObjArray) layout.rowPages).count;
                pageListCount += layout.pageCount;
            }

            // shrink the zoom until the pages fit the requested page counts
            if(painter.zoom <= 10 || !sheet.printSettings.isFitToPage() || maxRowPages <= sheet.printSettings.getPagesTall() && maxColPages <= sheet.printSettings.getPagesWide())
            {
            	// Reached when zoom is 10 or less, when fit-to-page is off, or when the largest
            	// per-range row and column page counts fit the requested pages tall and wide. The
            	// limits are compared with those per-range maximums, not with the totals.
            	pageCount = pageListCount;
                return;
            }
            // For example, a fit of one page wide that needs 2 column pages at zoom 100 retries at
            // 99, 98 and so on until one page suffices or zoom reaches 10.
            painter.zoom--;
            // The scale must follow the new zoom before the next pass lays pages out again.
            painter.recomputeScale();
        } while(true);
    }

    /**
     * Splits indexes first to last on one axis into pages. From each visible index the axis lays
     * out one page, its first and last indexes are stored as a pair, and scanning resumes after
     * that page's last index. Hidden indexes are skipped one at a time, and nothing is added when
     * first is greater than last.
     */
    private void applyRange(Axis axisCursor, PairList pairList, int first, int last)
        throws F1Exception
    {
        axisCursor.setLast(last);
        do
        {
            if(first > last)
                break;
            if(axisCursor.isVisible(first))
            {
                axisCursor.setFirst(first);
                axisCursor.layoutPage();
                pairList.addPair(axisCursor.pageFirst, axisCursor.pageLast);
                first = axisCursor.pageLast + 1;
            } else
            {
                first++;
            }
        } while(true);
    }

    // Expands the header/footer codes into the left, center and right sections and draws them
    private void paintHeaderFooter(Canvas canvas, Insets2 area, boolean isHeader, int position, String text, int pageNumber, int totalPages)
    {
        // pageNumber is 0-based. It gains 1 with automatic numbering, or the start page number
        // otherwise; for example, index 2 with start page 5 prints as 7.
        int firstPage = pageNumber + (sheet.printSettings.isAutoPageNumbering() ? 1 : sheet.printSettings.getStartPageNumber());
        FormatParser parser = book.getGroup().getStringParser(text);
        // The arrays are allocated once, but every call refills them, so each section starts empty
        // with a copy of the book's default font.
        if(stringBuffers == null)
        {
            stringBuffers = new BaseFormat[3];
            fonts = new FontSpec[3];
        }
        for(int i = 0; i < 3; i++)
        {
            stringBuffers[i] = new BaseFormat();
            fonts[i] = (FontSpec)book.getDefaultFont().clone((CopyInfo)null);
        }

        // Font codes take effect only until a code that inserts text (&&, &A, &D, &T, &F, &P)
        // appears. &L, &C and &R start a section and allow font codes again. Plain characters and
        // &N leave the flag as it was.
        boolean fontAllowed = true;
        // Section indexes 0, 1 and 2 are chosen by &L, &C and &R; text before any of these goes to
        // section 1, the one &C selects.
        int section = 1;
scan:
        while(true)
        {
            // Running past the end of the text reads as '\0', which ends the scan.
            char c = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            switch(c)
            {
            // Each non-empty section is drawn with its own font in the area inset by scaledMargin.
            // A header places the box top at position and a footer places the box bottom there;
            // empty sections draw nothing.
            case '\0':
                for(int i = 0; i < 3; i++)
                {
                    if(stringBuffers[i].length != 0)
                    {
                        canvas.setFont(fonts[i], painter.zoom, painter.scaledHeight);
                        Insets2 box = new Insets2(area.left + scaledMargin, area.top + scaledMargin, area.right - scaledMargin, area.bottom - scaledMargin);
                        int align = i == 0 ? 1 : i == 1 ? 2 : 4;
                        int flags;
                        if(isHeader)
                        {
                            box.top = position;
                            flags = align | 0x10;
                        } else
                        {
                            box.bottom = position;
                            flags = align | 0x40;
                        }
                        painter.cellPainter.drawText(stringBuffers[i], box, flags | 0x100);
                    }
                }
                // The parser borrowed from the book's group is handed back before returning.
                book.getGroup().release(parser);
                return;

            case '&':
            {
                char code = Character.toUpperCase(parser.pos < parser.length ? parser.chars[parser.pos++] : '\0');
                switch(code)
                {
                // Reached when '&' is the last character or is followed by a '\0' character.
                // Stepping back over a consumed '\0' lets the outer read hit it again and end the
                // scan.
                case '\0':
                    if(parser.chars[parser.pos - 1] == '\0')
                        parser.pos--;
                    continue;

                // &"name" sets the section's font name to the characters before the closing quote,
                // which the length excludes. A name with no closing quote is dropped.
                case '"':
                {
                    int start = parser.pos;
                    char next;
                    do
                    {
                        if((next = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0') == '\0')
                            continue scan;
                    } while(next != '"');
                    if(fontAllowed)
                        fonts[section].setName(new String(parser.chars, start, parser.pos - start - 1));
                    continue;
                }

                // && puts one literal '&' into the current section.
                case '&':
                {
                    fontAllowed = false;
                    BaseFormat buffer = stringBuffers[section];
                    buffer.ensureCapacity(1);
                    buffer.chars[buffer.length++] = '&';
                    continue;
                }

                case 'A':
                    stringBuffers[section].append(sheet.getName());
                    fontAllowed = false;
                    continue;

                case 'B':
                    if(fontAllowed)
                        fonts[section].bold = true;
                    continue;

                case 'C':
                    fontAllowed = true;
                    section = 1;
                    continue;

                // &D and &T turn the date or time read through the book's group into a number,
                // format it with a book value format at a fixed index, and append the text. The
                // time format index depends on the locale's AM/PM setting.
                case 'D':
                case 'T':
                {
                    DateTime time = new DateTime();
                    FormatOptions format;
                    if(code == 'D')
                    {
                        time.getDate(book.getGroup());
                        time.dateToNumber();
                        format = book.getValueFormatAt(14);
                    } else
                    {
                        time.getTime(book.getGroup());
                        time.timeToNumber(true);
                        format = book.getValueFormatAt(sheet.getBook().getGroup().getExtendedLocaleInfo().m_bWantAMPM ? 18 : 20);
                    }
                    CellValue value = new CellValue();
                    double number = time.m_nNumber;
                    value.type = 1;
                    value.number = number;
                    FormatBuffer buf = new FormatBuffer();
                    format.format(book.getGroup(), value, buf);
                    BaseFormat target = stringBuffers[section];
                    BaseFormat formatted = buf;
                    char[] chars = formatted.chars;
                    int length = formatted.length;
                    target.ensureCapacity(length);
                    Obj.arraycopy(chars, 0, target.chars, target.length, length);
                    target.length += length;
                    fontAllowed = false;
                    continue;
                }

                // These codes are consumed and add nothing.
                case 'E':
                case 'H':
                case 'O':
                case 'X':
                case 'Y':
                    continue;

                case 'F':
                {
                    String name = book.getName();
                    if(name != null)
                        stringBuffers[section].append(name);
                    fontAllowed = false;
                    continue;
                }

                case 'I':
                    if(fontAllowed)
                        fonts[section].italic = true;
                    continue;

                case 'L':
                    fontAllowed = true;
                    section = 0;
                    continue;

                // &N appends the total page count passed in and leaves font codes allowed.
                case 'N':
                    stringBuffers[section].appendInt(totalPages);
                    continue;

                // When readInt succeeds on a signed number right after &P, that number adjusts the
                // page; with firstPage 3, "&P+2" gives 5 and "&P-1" gives 2.
                case 'P':
                {
                    char sign = parser.pos < parser.length ? parser.chars[parser.pos] : '\0';
                    int page = firstPage;
                    if((sign == '-' || sign == '+') && parser.readInt())
                        page += parser.number;
                    stringBuffers[section].appendInt(page);
                    fontAllowed = false;
                    continue;
                }

                case 'R':
                    fontAllowed = true;
                    section = 2;
                    continue;

                // A FontSpec keeps underline in rotated and strikeout in wrapped, as the cell
                // formats fill it (AbstractCellFormat) and the canvas draws it.
                case 'S':
                    if(fontAllowed)
                        fonts[section].wrapped = true;
                    continue;

                case 'U':
                    if(fontAllowed)
                        fonts[section].rotated = true;
                    continue;

                // Any other code is read again as a number that sets the font size times 20, so
                // "&12" stores 240.
                default:
                    parser.pos--;
                    if(parser.readInt() && fontAllowed)
                        fonts[section].size = parser.number * 20;
                    continue;
                }
            }

            // Plain characters go to the current section and do not stop later font codes.
            default:
            {
                BaseFormat buffer = stringBuffers[section];
                buffer.ensureCapacity(1);
                buffer.chars[buffer.length++] = c;
                continue;
            }
            }
        }
    }

    /**
     * Recalculates the book if needed, rebuilds the print state and then passes the flag to the
     * engine options, all under the view lock, which is released even when a step throws.
     */
    public void print(boolean flag)
        throws F1Exception
    {
        beginUpdate();
        try
        {
            view.getAdapter().childIsActive();
            book.recalcIfNeeded(true);
            initPrintState();
            super.setOptions(flag, true);
        }
        finally
        {
            endUpdate();
        }
    }

    public void beginUpdate()
    {
        view.getLock();
    }

    public int computePageCount(Canvas canvas)
    {
        beginUpdate();
        try
        {
            // Zoom is reset to the sheet's zoom percent on every count, so fit-to-page shrinking
            // starts again from there.
            painter.zoom = sheet.printSettings.getZoomPercent();
            paginate(canvas);
        }
        catch(Throwable throwable)
        {
            pageCount = 0;
        }
        finally
        {
            endUpdate();
        }

        return pageCount;
    }

    public void initPrintState()
        throws F1Exception
    {
        // A sheet with no print-area ranges cannot be printed and throws.
        sheet.getPrintAreaInto(rowRegions = new RangeList());
        if(rowRegions.size() == 0)
            throw new F1Exception((short)21);
        sheet.getPrintSettingsInto(colRegions = new RangeList());
        // One Painter is reused across calls and bound to the sheet again each time.
        if(painter == null)
            painter = new Painter();
        painter.bindSheet(sheet, view.getBookViewInfo(), view.getSheetViewInfo(), null, view.getAdapter(), true, true);
        painter.printing = sheet.printSettings.isNoColor();
        if(sheet.printSettings.isFitToPage())
            painter.resetSelectionFlags();
    }

    /**
     * pageNumber is a 0-based index below the page count from the last pagination.
     */
    public void layoutOn(Canvas canvas, int pageNumber)
    {
        beginUpdate();
        try
        {
            computeLayout(canvas);
            setPageOffset(pageNumber);
            // The header text top is the scaled header margin minus marginLeft, clamped at 0.
            int xo = scaleY(canvas, sheet.printSettings.getHeaderMargin()) - marginLeft;
            if(xo < 0)
                xo = 0;
            paintHeaderFooter(canvas, sheetBounds, true, xo, sheet.printSettings.header, pageNumber, pageCount);
            int yo;
            // The footer text bottom is the sheet height minus the scaled footer margin plus
            // marginTop, capped at the sheet height.
            if((yo = (sheetHeight - scaleY(canvas, sheet.printSettings.getFooterMargin())) + marginTop) > sheetHeight)
                yo = sheetHeight;
            paintHeaderFooter(canvas, sheetBounds, false, yo, sheet.printSettings.footer, pageNumber, pageCount);
            // the objects are placed again on each page
            painter.markRedraw();
            painter.flushFlags(7);
            // Grid extent in painter coordinates, one unit past each axis clientEnd.
            Insets2 gridBounds = new Insets2(0, 0, painter.colAxis.clientEnd + 1, painter.rowAxis.clientEnd + 1);
            int x1 = printArea.left;
            yo = printArea.top;
            // Centering moves the grid by half the unused space; for example, a clip width of 1000
            // and a grid width of 800 shift it by 100.
            if(sheet.printSettings.centerHorizontally)
                x1 += (painter.clipRect.right - gridBounds.right) / 2;
            if(sheet.printSettings.centerVertically)
                yo += (painter.clipRect.bottom - gridBounds.bottom) / 2;
            // The origin moves to the printable area's corner, so the grid paints from 0,0 in its
            // own coordinates.
            canvas.setOrigin(x1, yo);
            painter.paintGrid(painter.clipRect.left, painter.clipRect.top, painter.clipRect.getWidth(), painter.clipRect.getHeight());
            // A frame is drawn as four black rectangles around the grid (not in the fill the grid
            // was painted with last). Half of each line width sits outside the grid edge.
            if(sheet.printSettings.isGridShown() || sheet.printSettings.isRowHeadingsShown() || sheet.printSettings.isColHeadingsShown())
            {
                canvas.setBrushColor(0);
            	int leftWidth = painter.borderX;
            	int topWidth = painter.borderY;
            	int rightWidth = painter.borderX;
            	int bottomWidth = painter.borderY;
                canvas.fillRect(gridBounds.left - leftWidth / 2, gridBounds.top - topWidth / 2, gridBounds.right - gridBounds.left + (leftWidth - rightWidth), topWidth);
                canvas.fillRect(gridBounds.left - leftWidth / 2, gridBounds.bottom - bottomWidth, gridBounds.right - gridBounds.left + (leftWidth - rightWidth), topWidth);
                canvas.fillRect(gridBounds.left - leftWidth / 2, gridBounds.top - topWidth / 2, leftWidth, gridBounds.bottom - gridBounds.top + (topWidth - bottomWidth));
                canvas.fillRect(gridBounds.right - rightWidth, gridBounds.top - topWidth / 2, leftWidth, gridBounds.bottom - gridBounds.top + (topWidth - bottomWidth));
            }
            painter.release();
        }
        finally
        {
            endUpdate();
        }
    }

    public void endUpdate()
    {
        view.releaseLock();
    }

    /**
     * Finds the range holding pageNumber by subtracting each layout's page count, then splits the
     * remainder into a column page and a row page. For example, with layout counts 4 and 6, page 5
     * falls in layout 1 with remainder 1. Across-then-down with 2 column pages gives column 1, row
     * 0; otherwise 3 row pages give column 0, row 1.
     */
    private void setPageOffset(int pageNumber)
    {
        UndoRecord layout;
        int xp;
        int yp;
        // pageNumber must be below the total page count, or the walk runs past the last layout.
        for(xp = 0; pageNumber >= pageLayouts[xp].pageCount; xp++)
            pageNumber -= pageLayouts[xp].pageCount;

        layout = pageLayouts[xp];
        if(sheet.printSettings.acrossThenDown)
        {
            xp = pageNumber % ((ObjArray) layout.colPages).count;
            yp = pageNumber / ((ObjArray) layout.colPages).count;
        } else
        {
            xp = pageNumber / ((ObjArray) layout.rowPages).count;
            yp = pageNumber % ((ObjArray) layout.rowPages).count;
        }
        IntPair pair = layout.colPages.getPair(xp);
        painter.colAxis.setFirst(pair.first);
        painter.colAxis.setLast(pair.second);
        pair = layout.rowPages.getPair(yp);
        painter.rowAxis.setFirst(pair.first);
        painter.rowAxis.setLast(pair.second);
    }

    /**
     * Converts the page setup into canvas units. The values the engine returns from getMarginLeft
     * and getMarginTop set the sheet size, and the other getters set the printable edges, each
     * clamped to the sheet. It then attaches the canvas and sizes the clip rectangle and the axis
     * page extents to the printable area.
     */
    private void computeLayout(Canvas canvas)
    {
        // 0.75 is scaled through scaleX into the inset used for header and footer text.
        scaledMargin = scaleX(canvas, 0.75D);
        sheetWidth = scaledWidth(canvas, getMarginLeft());
        sheetHeight = scaledHeight(canvas, getMarginTop());
        sheetBounds.setBounds(marginLeft = 0, marginTop = 0, sheetWidth, sheetHeight);
        printArea.left = scaledWidth(canvas, getScaleY()) - marginLeft;
        printArea.top = scaledHeight(canvas, getMarginBottom()) - marginTop;
        printArea.right = sheetWidth - scaledWidth(canvas, getMarginRight()) + marginLeft;
        printArea.bottom = sheetHeight - scaledHeight(canvas, getScaleX()) + marginTop;
        // The printable edges are clamped to the sheet, so margins larger than the page cannot
        // push them outside it.
        if(printArea.left < 0)
            printArea.left = 0;
        if(printArea.top < 0)
            printArea.top = 0;
        if(printArea.right > sheetWidth)
            printArea.right = sheetWidth;
        if(printArea.bottom > sheetHeight)
            printArea.bottom = sheetHeight;
        painter.attachCanvas(canvas);
        painter.clipRect.right = painter.colAxis.pageExtent = printArea.right - printArea.left;
        painter.clipRect.bottom = painter.rowAxis.pageExtent = printArea.bottom - printArea.top;
    }
}
