/*
 * Converts sizes along one sheet axis, rows or columns, between stored units and screen pixels,
 * and finds the neighbouring blocks of rows or columns. The full constructor measures the width of
 * the digit '0' in the book's default font at the sheet's zoom, but only for a column axis, then
 * passes that width and the screen resolutions to initialize. The no-argument constructor leaves
 * initialize to a later call. Row sizes are in twips. Column sizes are in twips or in 1/256 of
 * that digit width, as the book's isColWidthInTwips flag chooses.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.PaintContext;
import com.zenvarix.util.Obj;

public class AxisMetrics
    extends Obj
{
    private Sheet sheet;
    private SheetSettings sheetView;
    private SettingsView scaleInfo;

    /**
     * Holds a per-inch pixel count, not a twip length: the constructor stores Obj.SCREEN_XPI here
     * and Obj.SCREEN_YPI in rowHeightTwips, so size*value/1440 turns twips into pixels.
     */
    private int colWidthTwips;
    int rowHeightTwips;
    /**
     * Pixel width of the digit '0'. It is zero on a row axis, where the constructor skips
     * measuring.
     */
    int colWidthPixels;

    private boolean rowAxis;

    AxisMetrics()
    {
    }

    AxisMetrics(Sheet sheet, SheetSettings sheetView, SettingsView scaleInfo,
               boolean rowAxis, PaintContext context)
    {
        Book book;
        int colWidthPixels = 0;

        book = sheet.getBook();

        if(rowAxis == false)
        {
            context.applyFont(book.getDefaultFont(), book.getGroup(), sheetView.zoom);
            colWidthPixels = context.width('0');
            // Reset after measuring, so the font applied only for the measure does not stay set on
            // the context.
            context.reset();
        }
        initialize(sheet, sheetView, scaleInfo, Obj.SCREEN_XPI, Obj.SCREEN_YPI,
            colWidthPixels, rowAxis);
    }

    public int convertLength(int len, boolean horiz)
    {
        if (horiz)
        {
            // Character units to twips: pixels per 1/256 character divided by pixels per twip,
            // rounded. With a 7-pixel digit at 96 per inch, len 2560 (ten characters, 70 pixels)
            // gives 1050.
            return (int)((((double)colWidthPixels / 256.0) / ((double)colWidthTwips / 1440.0)) * len + 0.5);
        }
        else
        {
            // The inverse, twips to 1/256 character units: 1050 gives back 2560.
            return (int)(((double)colWidthTwips / 1440.0) / ((double)colWidthPixels / 256.0) * len + 0.5);
        }
    }

    int headerSize()
    {
        int result = 0;

        // are we showing headers?
        if((rowAxis ? scaleInfo.isColHeadingsShown() : scaleInfo.isRowHeadingsShown()))
        {
            // On the row axis the header counts only when column headings are shown, and on the
            // column axis only when row headings are.
            if(rowAxis)
            {
                // Adding 720 rounds half up before dividing by 1440: a 300-twip header at 96 per
                // inch gives (28800+720)/1440 = 20 pixels.
                result = (sheet.getHeaderHeight() * rowHeightTwips + 720)/
                    1440;
            }
            else
            {
                if(sheet.getBook().isColWidthInTwips())
                {
                    result = (sheet.getHeaderWidth() * colWidthTwips + 720)/
                        1440;
                }
                else
                {
                    result = (sheet.getHeaderWidth() * colWidthPixels + 128) / 256;
                }
            }
        }
        return result;
    }

    ColumnBlock axisEntry(int index)
    {
        return(rowAxis ? sheet.getRowInfo(index) : sheet.getColInfo(index));
    }

    int edgeIndex(int index, boolean bottom)
        // given an index, return the adjacent index belonging to another
        // block range, either to the bottom or upper part.
    {
        ColumnBlock iD;

        iD = rowAxis ? sheet.getRowInfo(index) : sheet.getColInfo(index);
        // Steps one past the end or one before the start of the block holding index: if rows 5..9
        // form one block, index 7 gives 10 or 4.
        if(bottom)
        {
            return(iD.last + 1);
        }
        else
        {
            return(iD.first - 1);
        }
    }

    // convert lengths from 'twips' to pixels
    int sizeInPixels(int index)
    {
        ColumnBlock iD;
        int widthInPxls;

        if(rowAxis)
        {
            iD = sheet.getRowInfo(index);
            // Hidden entries count as zero pixels.
            widthInPxls = (((iD.hidden? 0: iD.size) * rowHeightTwips) + 720) / 1440;
        }
        else
        {
            iD = sheet.getColInfo(index);
            if (sheet.getBook().isColWidthInTwips())
            {
                widthInPxls = (((iD.hidden ? 0 : iD.size) * colWidthTwips) + 720) / 1440;
            }
            else
            {
                // Here size is in 1/256 of a character: 2560 with a 7-pixel digit gives
                // (17920+128)/256 = 70.
                widthInPxls = (((iD.hidden ? 0 : iD.size) * colWidthPixels) + (256 / 2)) / 256;
            }
        }
        return widthInPxls;
    }


    void initialize(Sheet sheet, SheetSettings sheetView, SettingsView scaleInfo,
                    int colWidthTwips, int rowHeightTwips, int colWidthPixels,
                    boolean rowAxis)
    {
        this.sheet = sheet;
        this.sheetView = sheetView;
        this.scaleInfo = scaleInfo;
        this.colWidthTwips = colWidthTwips;
        this.rowHeightTwips = rowHeightTwips;
        this.colWidthPixels = colWidthPixels;
        this.rowAxis = rowAxis;
    }
}
