/*
 * Keeps a link target on a rectangular cell range: an internal reference, URL, file path or path
 * string, chosen by linkType, plus an optional tooltip, registered on the sheet as a hyperlink.
 * Records are parsed by read/readFrom and readText and emitted by writeAll/writeRecords, with
 * matching field layouts in both directions. getAddress expands a stored relative target into a
 * full path or URL, using the book's hyperlink base or the folder the book lives in. On the cell
 * side, fillCells puts the link text in the top-left cell and the link and visited fonts are
 * swapped; each font is cached per book and rebuilt when the sheet's book changes.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.Palette;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class AutoFilterWriter extends RangeObject implements Hyperlink
{
    // 0 = internal, 1/2 = URL, 3/4 = file, 5 = UNC path, -1 = invalid
    private int     linkType;
    private String  linkString;
    private String  toolTipString;
    private boolean hasVisitedFormat = false;
    /**
     * Written unchanged after the range in every record that writeRecords emits; readFrom skips
     * the same 20 bytes at that position.
     */
    private static final byte keyBytes[] = {
        -48, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11, 2, 0, 0, 0
    };

    /**
     * The visited, link and default font/CellFormat pairs below are built lazily and cached
     * together with the Book they were built for, so moving the range to another book forces a
     * rebuild.
     */
    private FontSpec visitedFormat;
    private Book visitedBook;
    private CellFormat visitedCellFormat;
    private FontSpec linkFormat;
    private Book linkBook;
    private CellFormat linkCellFormat;
    private FontSpec defaultFormat;
    private Book defaultBook;
    private CellFormat defaultCellFormat;
    /**
     * Tells toggleFormat which direction it swapped last; it flips on every call once
     * hasVisitedFormat is set.
     */
    boolean toggled = false;


    /**
     * Leaves the range and link fields unset; readFrom or copyFrom is expected to fill them in.
     */
    AutoFilterWriter()
    {
    }


    AutoFilterWriter(int r1, int c1, int r2, int c2, int linkType, String linkString,
        String toolTipString)
    {
        super(r1, c1, r2, c2);

        this.linkType       = linkType;
        this.linkString     = linkString;
        this.toolTipString  = toolTipString;
    }


    /**
     * Changes every cell whose font currently matches the visited font to the link font, and
     * enables toggleFormat and the alternate branch in fillCells.
     */
    void applyVisitedFormat()
    {
        applyFormat(getVisitedFormat(), getLinkFormat());
        hasVisitedFormat = true;
    }

    /**
     * The CopyInfo is not used; copyFrom runs with a null SheetCopier, and the cached fonts and
     * hasVisitedFormat are not copied, so the clone starts unvisited and rebuilds its formats on
     * demand.
     */
    public Obj clone(CopyInfo ci) throws F1Exception
    {
        AutoFilterWriter cloneObject = new AutoFilterWriter();
        cloneObject.copyFrom(this, null);
        return cloneObject;
    }
    /**
     * After the base refresh, writes the link text into empty top-left cells and reapplies the
     * link styling.
     */
    protected void refreshCells()
    {
        super.refreshCells();
        fillCells();
    }

    // joins two paths so that exactly one separator lies between them
  private static String joinPaths(String path1, String path2, String separator) {

    // When the separator is absent, lastIndexOf gives -1, so this is true only when path1 ends
    // with the separator. Example with "/": "/docs/" and "a.xls" differ, so they are concatenated
    // directly; "/docs" and "a.xls" get one "/" added; "/docs/" and "/a.xls" lose one copy.
    boolean path1HasSeparatorAtEnd = ((path1.length() - separator.length()) == path1.lastIndexOf(separator));
    boolean path2HasSeparatorAtBeginning = (0 == path2.indexOf(separator));
    if (path1HasSeparatorAtEnd != path2HasSeparatorAtBeginning) {
      return path1 + path2;
    } else if (!path1HasSeparatorAtEnd) {
      return path1 + separator + path2;
    } else {
      return path1 + path2.substring(separator.length());
    }
  }


    /**
     * Copies the range through the superclass and then the link type, target and tooltip; the
     * cached formats stay with the source object.
     */
    void copyFrom(Obj o, SheetCopier si) throws F1Exception
    {
        super.copyFrom(o, si);

        AutoFilterWriter source = (AutoFilterWriter)o;
        linkType        = source.linkType;
        linkString      = source.linkString;
        toolTipString   = source.toolTipString;
    }


    /**
     * Compares type, target and tooltip, treating two nulls as equal; the argument must be an
     * AutoFilterWriter or the cast throws.
     */
    boolean sameLink(RangeObject range)
    {
        AutoFilterWriter autoFilter = (AutoFilterWriter)range;

        return (linkType == autoFilter.linkType && (linkString == autoFilter.linkString ||
            (linkString != null && autoFilter.linkString != null &&
            linkString.equals(autoFilter.linkString))) && (toolTipString ==
            autoFilter.toolTipString || (toolTipString != null && autoFilter.toolTipString !=
            null && toolTipString.equals(autoFilter.toolTipString))));
    }


    /**
     * Two fonts match when size, every style flag and the name (ignoring case) agree, and their
     * weight fields resolve to the same palette color, so different indexes for the same color
     * still match.
     */
    private boolean sameFormat(Sheet psh, FontSpec format1, FontSpec format2)
    {
        boolean  same;
        Palette  pal = psh.getBook().getPalette();

        same = (format1.size == format2.size && format1.bold == format2.bold &&
            format1.italic == format2.italic && format1.rotated == format2.rotated &&
            format1.wrapped == format2.wrapped && format1.underline == format2.underline &&
            format1.strikethrough == format2.strikethrough &&
            pal.getColor(format1.weight) == pal.getColor(format2.weight) &&
            format1.name.equalsIgnoreCase(format2.name));

        return same;
    }


    /**
     * Returns an absolute path with any "#anchor" added back on, or null when neither the
     * hyperlink base nor the book name produces one. Example: base "/docs", shortPath "a.xls#S1"
     * gives anchor "#S1", path "/docs/a.xls", result "/docs/a.xls#S1". A "#" with nothing after it
     * is not treated as an anchor and stays in the path.
     */
    private String resolveFilePath(String shortPath)
    {
        String  longPath;
        String  linkPart;

        linkPart = extractAnchor(shortPath);
        if (linkPart == null)
        {
            linkPart    = "";
        }
        else
        {
            linkPart    = "#" + linkPart;
            shortPath   = stripAnchor(shortPath);
        }

        shortPath = replaceAll(shortPath, "\\", File.separator);    // replace Windows file separator with platform's separator
        shortPath = replaceAll(shortPath, "/", File.separator);     // replace Unix file separator with platform's separator

        // if book has a hyperlink base, construct the path relative to it
        String  localPath   = getSheet().getBook().getHyperlinkBase();
        if (localPath != null)
        {
            localPath = replaceAll(localPath, "\\", File.separator);
            localPath = replaceAll(localPath, "/", File.separator);
            try
            {
                File longFile;
                longPath    = joinPaths(localPath, shortPath, File.separator);
                longFile    = new File(longPath);
                // The base-relative path is accepted only when the file exists, unless the book
                // has no name and so offers no folder to fall back on.
                if (longFile.exists() || getSheet().getBook().getName() == null)
                {
                    return longFile.getAbsolutePath() + linkPart;
                }
            }
            catch (Exception e) {}
        }

        // try to construct fully qualified filePath
        String  partialPath = getSheet().getBook().getName();
        if (partialPath != null)
        {
            partialPath = replaceAll(partialPath, "\\", File.separator);
            partialPath = replaceAll(partialPath, "/", File.separator);
            int i;

            // Only a book name that contains a separator yields a folder; the link is then
            // resolved next to the book without checking that the file exists.
            i       = partialPath.lastIndexOf(File.separator);
            if (i >= 0)
            {
                try
                {
                    partialPath = partialPath.substring(0, i);
                    longPath = joinPaths(partialPath, shortPath, File.separator);
                    File longFile = new File(longPath);
                    return longFile.getAbsolutePath() + linkPart;
                }
                catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Resolves in this order: the hyperlink base, then the book's folder, then the bare target; an
     * anchor is split off first and added back at the end. Both kinds of backslash and the
     * platform separator become "/" so the result can be parsed as a URL.
     */
    private String resolveUrl(String urlString)
    {
        String          linkPart;
        linkPart = extractAnchor(urlString);
        if (linkPart == null) {
          linkPart = "";
        } else {
          linkPart    = "#" + linkPart;
          urlString = stripAnchor(urlString);
        }
        String separatorString = "/";
        urlString = replaceAll(urlString, "\\", separatorString); // replace Windows file separator
        urlString = replaceAll(urlString, File.separator, separatorString); // replace platform's file separator
        // if book has a hyperlink base, construct the URL relative to it
        String  localPath   = getSheet().getBook().getHyperlinkBase();
        if (localPath != null)
        {
            localPath = replaceAll(localPath, "\\", separatorString);
            localPath = replaceAll(localPath, File.separator, separatorString);
            String longPath    = joinPaths(localPath, urlString, separatorString);
            // An unnamed book has no folder to fall back on, so the base-joined form is returned
            // without checking it.
            if (getSheet().getBook().getName() == null)
            {
                return longPath + linkPart;
            }
            InputStream video = null;
            try {
              URL longUrl = new URL(longPath);
              // Only file URLs are checked for existence, by opening a stream and closing it at
              // once; other protocols are accepted untested.
              if (!"file".equalsIgnoreCase(longUrl.getProtocol()))
              {
                  return longPath + linkPart;
              }
              video = longUrl.openStream();
              if (video != null) {
                video.close();
                return longPath + linkPart;
              }
            }
            catch (Exception e) { /* unreachable URL: fall back to the book's location */ }
        }
       // try to construct fully qualified urlString
       String  partialPath = getSheet().getBook().getName();
       if (partialPath != null)
       {
           partialPath = replaceAll(partialPath, "\\", separatorString);
           partialPath = replaceAll(partialPath, File.separator, separatorString);
           int i;
           i       = partialPath.lastIndexOf(separatorString);
           if (i >= 0)
           {
               partialPath = partialPath.substring(0, i);
               String longPath = joinPaths(partialPath, urlString, separatorString);
               return longPath + linkPart;
           }
       }
           // Neither a base nor a book folder resolved it, so the normalized relative form is
           // returned unchanged.
           return urlString + linkPart;
    }


    /**
     * Returns the text after the last "#", or null when there is no "#" or nothing follows it.
     */
    private String extractAnchor(String address)
    {
        String  result;
        result  = null;

        int i   = address.lastIndexOf("#");
        if (i < 0)
        {
            return result;
        }
        result  = address.substring(i + 1);
        if (result.length() < 1)
        {
            return null;
        }

        return result;
    }


    /**
     * Returns the text between the first "[" and the first "]", e.g. "[b.xls]S!A1" gives "b.xls";
     * null when either bracket is missing, the brackets are empty, or "]" comes before "[".
     */
    private String extractSheetName(String address)
    {
        int l;
        int m;

        l   = address.indexOf("[");
        if (l < 0)
        {
            return null;
        }

        m   = address.indexOf("]");
        if (m < 0 || m - l <= 1)
        {
            return null;
        }
        return address.substring(l + 1, m);
    }


    /**
     * The rebuild check runs before getDefaultFormat updates defaultBook, so a book change is
     * still seen here and the CellFormat gets the fresh font.
     */
    private CellFormat getDefaultCellFormat()
    {
        Sheet   sh  = getSheet();
        if (sh != null && (defaultFormat == null || defaultCellFormat == null ||
            defaultBook != sh.getBook()))
        {
            if (defaultCellFormat == null)
            {
                defaultCellFormat   = new CellFormat();
            }
            defaultCellFormat.setAllUsed(false);
            defaultCellFormat.setFontFrom(getDefaultFormat());
        }
        return defaultCellFormat;
    }


    /**
     * Copies the book's default font and re-resolves its color index through the palette, so cells
     * set back to default match that book.
     */
    private FontSpec getDefaultFormat()
    {
        Sheet   sh      = getSheet();
        if (sh != null && (defaultFormat == null || defaultBook != sh.getBook()))
        {
            defaultBook = sh.getBook();
            if (defaultFormat == null)
            {
                defaultFormat   = new FontSpec();
            }
            defaultFormat.copyFrom(defaultBook.getDefaultFont());

            Palette pal         = defaultBook.getPalette();
            defaultFormat.weight = pal.findColor(pal.getColor(defaultFormat.weight), 8);
        }
        return defaultFormat;
    }


    /**
     * Returns the part before the last "#", the whole string when there is no "#", or null when
     * "#" is the first character.
     */
    static String stripAnchor(String address)
    {
        int i   = address.lastIndexOf("#");
        if (i < 0)
        {
            return address;
        }

        String  result  = address.substring(0, i);
        if (result.length() < 1)
        {
            return null;
        }

        return result;
    }


    /**
     * Wraps the visited font in a CellFormat that marks only the font as used, so applying it
     * leaves the cells' other attributes alone.
     */
    private CellFormat getVisitedCellFormat()
    {
        Sheet   sh  = getSheet();
        if (sh != null && (visitedFormat == null || visitedCellFormat == null ||
            visitedBook != sh.getBook()))
        {
            if (visitedCellFormat == null)
            {
                visitedCellFormat   = new CellFormat();
            }
            visitedCellFormat.setAllUsed(false);
            visitedCellFormat.setFontFrom(getVisitedFormat());
        }
        return visitedCellFormat;
    }


    /**
     * Same caching rule as getVisitedCellFormat, built on the link font.
     */
    private CellFormat getLinkCellFormat()
    {
        Sheet   sh  = getSheet();
        if (sh != null && (linkFormat == null || linkCellFormat == null || linkBook !=
            sh.getBook()))
        {
            if (linkCellFormat == null)
            {
                linkCellFormat  = new CellFormat();
            }
            linkCellFormat.setAllUsed(false);
            linkCellFormat.setFontFrom(getLinkFormat());
        }
        return linkCellFormat;
    }


    /**
     * Starts from the book's default font, sets the color to the palette match for 0x800080 and
     * sets the rotated flag.
     */
    private FontSpec getLinkFormat()
    {
        Sheet   sh  = getSheet();
        if (sh != null && (linkFormat == null || linkBook != sh.getBook()))
        {
            linkBook    = sh.getBook();
            if (linkFormat == null)
            {
                linkFormat  = new FontSpec();
            }
            linkFormat.copyFrom(linkBook.getDefaultFont());

            Palette pal     = linkBook.getPalette();
            linkFormat.weight   = pal.findColor(0x800080, 8);   // purple
            linkFormat.rotated  = true;
        }
        return linkFormat;
    }


    /**
     * Starts from the book's default font, takes the color at palette index 64, re-matches it, and
     * sets the rotated flag.
     */
    private FontSpec getVisitedFormat()
    {
        Sheet   sh  = getSheet();

        if (sh != null && (visitedFormat == null || visitedBook != sh.getBook()))
        {
            visitedBook = sh.getBook();

            if (visitedFormat == null)
            {
                visitedFormat   = new FontSpec();
            }
            visitedFormat.copyFrom(visitedBook.getDefaultFont());

            Palette pal             = visitedBook.getPalette();
            visitedFormat.weight    = pal.findColor(pal.getColor(64), 8);

            visitedFormat.rotated   = true;
        }
        return visitedFormat;
    }


    /**
     * Counts leading parent-directory steps, but only for types 2 and 4; other types give 0. The
     * separator is whatever character follows the first "..", so "..\..\a.xls" gives 2. Each step
     * is assumed to be three characters long.
     */
    private int countParentDirs(String path)
    {
        int i;
        int nParents    = 0;

        if (linkType == 4 || linkType == 2)
        {
            boolean endOfSearch;
            i   = path.indexOf("..");
            if (i == 0)
            {
                endOfSearch = false;
                String  sep = "..";
                sep = sep + path.charAt(2);
                while (!endOfSearch)
                {
                    ++nParents;
                    path    = path.substring(3);
                    i   = path.indexOf(sep);
                    if (i != 0)
                    {
                        endOfSearch = true;
                    }
                }
            }
        }
        return nParents;
    }


    public String getLinkString()
    {
        return linkString;
    }


    /**
     * Removes the same leading steps that countParentDirs counts, e.g. "../../a.xls" becomes
     * "a.xls"; other types return the path unchanged.
     */
    private String stripParentDirs(String path)
    {
        String  result  = path;

        if (linkType == 4 || linkType == 2)
        {
            int i   = result.indexOf("..");
            if (i == 0)
            {
                String  sep = "..";

                sep = sep + result.charAt(2);

                while (i == 0)
                {
                    result  = result.substring(3);
                    i       = result.indexOf(sep);
                }
            }
        }
        return result;
    }


    /**
     * Types 1 and 3 return the stored text; type 4 returns the resolved file path, or the raw text
     * when it cannot be resolved; type 2 always goes through resolveUrl. Any other type, including
     * 5 and -1, keeps the initial linkString.
     */
    public String getAddress()
    {
        String  result  = linkString;

        switch (linkType)
        {
            case 0 :
                // An internal reference that names a workbook that exists, e.g. "[b.xls]S!A1", has
                // the bracketed name replaced by its resolved absolute path and keeps the rest;
                // all other references are returned as stored.
                String  embeddedWorkbook    = extractSheetName(linkString);
                if (embeddedWorkbook != null && fileExists(embeddedWorkbook))
                {
                    String  theRest     = linkString;
                    if (extractSheetName(theRest) != null)
                    {
                        theRest     = theRest.substring(theRest.indexOf("]") + 1);
                    }
                    result              = "[" + resolveFilePath(embeddedWorkbook) + "]" + theRest;
                }
                else
                {
                    result      = linkString;
                }
                break;
            case 4 :
                String  filePath    = resolveFilePath(linkString);
                if (filePath == null)
                {
                    result      = linkString;
                }
                else
                {
                    result      = filePath;
                }
                break;
            case 3 :
                result      = linkString;
                break;
            case 2 :
                String  urlString;
                urlString = resolveUrl(linkString);
                result    = urlString;
                break;
            case 1 :
                result      = linkString;
                break;
        }

        return result;
    }


    /**
     * Folds the six link types into four groups (0, 1, 2, 3); any other value, such as -1 after an
     * unrecognized record, gives -1.
     */
    int getKind()
    {
        switch (linkType)
        {
            case 0 :
                return 0;

            case 1 :
            case 2 :
                return 1;

            case 3 :
            case 4 :
                return 2;

            case 5 :
                return 3;
        }
        return -1;
    }


    public String getToolTipString()
    {
        return toolTipString;
    }


    public int getType()
    {
        return linkType;
    }


    /**
     * Resolves the path the same way getAddress does and reports whether a file exists there; null
     * resolution or any exception counts as missing.
     */
    private boolean fileExists(String path)
    {
        File    file;

        try
        {
            path    = resolveFilePath(path);
            if (path == null)
            {
                return false;
            }

            file    = new File(path);
            if (file != null && file.exists())
            {
                return true;
            }
        }
        catch (Exception e) {}

        return false;
    }


    /**
     * Reads rows before columns (first, last, first, last), skips the 20 bytes that writeRecords
     * fills from keyBytes, and then lets the flag bits decide which strings follow and which type
     * results.
     */
    void readFrom(SheetRecordReader sis) throws Exception
    {
        int flags;
        int r1, c1, r2, c2;
        int type;

        r1      = sis.readUShort();
        r2      = sis.readUShort();
        c1      = sis.readUShort();
        c2      = sis.readUShort();
        sis.skip(20);
        flags   = sis.readInt();

        int longEmbeddedPathChars   = -1;
        // Text present under either of these bits is read and discarded so that the stream stays
        // aligned.
        if ((flags & 0x14) != 0)
        {
            readString(sis, -1);
        }
        String      linkString      = null;
        type    = -1;

        if ((flags & 0x100) != 0)
        {
            linkString      = readString(sis, -1);

            type    = 5;
        }
        else
        if ((flags & 0x01) != 0)
        {
            long    CLSID   = ((long)sis.readInt()) & 0xFFFFFFFFL;

            // Matches the layout writeHyperlink produces: 12 skipped bytes, the parent-step count,
            // a byte string, 24 skipped bytes, then a byte length that is non-zero when a wide
            // copy of the path follows, which then replaces the byte string.
            if (CLSID == 0x303L)
            {
                type        = ((flags & 0x02) == 0 ? 4 : 3);
                sis.skip(12);

                int charCount   = sis.readUShort();
                linkString      = readByteString(sis, -1);
                while (charCount > 0)
                {
                    --charCount;
                    // Each counted parent step is restored as a "..\" prefix, which
                    // countParentDirs and stripParentDirs recognize on the way back out.
                    linkString  = "..\\" + linkString;
                }
                sis.skip(24);
                if (sis.readInt() != 0)
                {
                    charCount           = sis.readInt() / 2;
                    sis.skip(2);
                    linkString          = readString(sis, charCount);
                }
            }
            else
            if (CLSID == 0x79EAC9E0L)
            {
                type        = ((flags & 0x02) == 0 ? 2 : 1);
                sis.skip(12);

                // The stored length is in bytes and includes the terminator, so a path of n
                // characters gives n+1 here; readString stops at the terminator.
                longEmbeddedPathChars   = sis.readInt() / 2;
                linkString              = readString(sis, longEmbeddedPathChars);
            }
        }

        // Text under this bit is the whole target when nothing came before it, which makes the
        // link internal (type 0), and otherwise an anchor added after "#".
        if ((flags & 0x08) != 0)
        {
            if (linkString == null)
            {
                type            = 0;
                longEmbeddedPathChars   = -1;
                linkString      = readString(sis, longEmbeddedPathChars);
            }
            else
            {
                linkString  +=  "#" + readString(sis, -1);
            }
        }

        // Record coordinates are inclusive, so one is added to each end to get the exclusive
        // bounds used by the range; note the column-first argument order.
        setRange(c1, r1, c2 + 1, r2 + 1);

        this.linkType       = type;
        this.linkString     = linkString;
        toolTipString       = null;
    }


    /**
     * Reads UTF-16 code units until the count is used up or a NUL appears. A negative count means
     * the count is read from the stream and a NUL terminator is expected, which is skipped if the
     * count ran out before it. A zero count also reads the count but expects no terminator.
     * Example: stream count 4 for "abc"+NUL reads three characters, stops at NUL and skips
     * nothing.
     */
    private static String readString(SheetRecordReader sis, int charCount)
        throws Exception
    {
        StringBuffer    buffer  = new StringBuffer();
        boolean         atEnd;
        boolean         nullTerminated;

        nullTerminated  = (charCount < 0);
        if (charCount <= 0)
        {
            charCount   = sis.readInt();
        }
        atEnd   = false;

        for (int i = 0; i < charCount; ++i)
        {
            char    c   = (char)sis.readUShort();
            if (c == '\0')
            {
                atEnd   = true;
                break;
            }
            buffer.append(c);
        }

        if (nullTerminated)
        {
            if (!atEnd)
            {
                sis.skip(2);
            }
        }

        return buffer.toString();
    }


    /**
     * Same rules as readString, but with one byte per character and a one-byte terminator.
     */
    private static String readByteString(SheetRecordReader sis, int charCount)
        throws Exception
    {
        StringBuffer    buffer  = new StringBuffer();
        boolean         atEnd;
        boolean         nullTerminated;

        nullTerminated  = (charCount < 0);
        if (charCount <= 0)
        {
            charCount   = sis.readInt();
        }
        atEnd   = false;

        for (int i = 0; i < charCount; ++i)
        {
            char    c   = (char)sis.readUByte();
            if (c == '\0')
            {
                atEnd   = true;
                break;
            }
            buffer.append(c);
        }

        if (nullTerminated)
        {
            if (!atEnd)
            {
                sis.skip(1);
            }
        }

        return buffer.toString();
    }


    /**
     * Parses one link record and inserts it into the sheet.
     */
    static AutoFilterWriter read(SheetRecordReader sis, SheetImpl psh)
        throws Exception
    {
        AutoFilterWriter  hi  = new AutoFilterWriter();

        hi.readFrom(sis);
        psh.insertHyperlink(hi, false);

        return hi;
    }


    /**
     * Parses a tooltip record as written by writeRecords: a 2-byte field that is skipped, the
     * inclusive rows and columns, then NUL-terminated UTF-16 text; empty text is ignored.
     */
    static void readText(SheetRecordReader sis, SheetImpl psh) throws Exception
    {
        int r1, c1, r2, c2;

        sis.skip(2);
        r1  = sis.readUShort();
        r2  = sis.readUShort();
        c1  = sis.readUShort();
        c2  = sis.readUShort();

        StringBuffer    buffer  = new StringBuffer();
        for (char c = (char)sis.readUShort(); c != '\0'; c = (char)sis.readUShort())
        {
            buffer.append(c);
        }

        String  ttip    = buffer.toString();
        if (ttip != null && ttip.length() > 0)
        {
            psh.setHyperlinkLinks(r1, c1, r2, c2, ttip, false);
        }
    }


    /**
     * Replaces every occurrence, searching again from the start after each replacement; when the
     * excerpt equals the replacement, for instance when File.separator is already "/", the source
     * is returned unchanged instead of being searched again.
     */
    private static String replaceAll(String source, String excerpt, String replacement)
    {
        if (!excerpt.equals(replacement))
        {
            int i   = source.indexOf(excerpt);
            int excerptLength   = excerpt.length();
            while (i >= 0)
            {
                source  = source.substring(0, i) + replacement +
                    source.substring(i + excerptLength);
                i   = source.indexOf(excerpt);
            }
        }
        return source;
    }


    /**
     * Does nothing until applyVisitedFormat has run; after that, each call moves every cell in one
     * of the two fonts to the other and reverses direction on the next call.
     */
    void toggleFormat()
    {
        if (!hasVisitedFormat)
        {
            return;
        }
        if (toggled)
        {
            applyFormat(getVisitedFormat(), getLinkFormat());
        }
        else
        {
            applyFormat(getLinkFormat(), getVisitedFormat());
        }
        toggled = !toggled;
    }


    void setToolTipString(String s)
    {
        toolTipString   = s;
    }


    /**
     * Only for cells inside both this range and the given rectangle: text equal to the link target
     * is cleared and a link or visited font is reset to the book default. Errors are swallowed so
     * that super.clearOverlap still runs.
     */
    protected void clearOverlap(int r1, int c1, int r2, int c2, boolean poi)
    {
        if (intersects(r1, c1, r2, c2))
        {
            try
            {
                SheetImpl   sh  = getSheet();
                if (sh != null)
                {
                    CellFormat      cf      = new CellFormat();
                    FontSpec        font    = new FontSpec();

                    int nArea   = getAreaCount();
                    Insets2      overlap     = new Insets2();
                    for (int ia = 0; ia < nArea; ++ia)
                    {
                        Insets2  area    = getArea(ia);

                        if (area.intersects(r1, c1, r2, c2))
                        {
                            overlap.copyFrom(area);
                            overlap.clip(r1, c1, r2, c2);
                            for (int r = overlap.top; r < overlap.bottom; ++r)
                            {
                                for (int c = overlap.left; c < overlap.right; ++c)
                                {
                                    String  s   = sh.getText(r, c);
                                    if (s != null && s.length() > 0)
                                    {
                                        if (s.equals(linkString))
                                        {
                                            sh.setText(r, c, "");
                                        }
                                    }

                                    cf.getCellFormats(sh, r, c, r, c);
                                    cf.copyToFont(font);
                                    if (sameFormat(sh, font, getVisitedFormat()) || sameFormat(sh, font, getLinkFormat()))
                                    {
                                        getDefaultCellFormat().setCellFormats(sh, r, c, r, c);
                                    }
                                }
                            }

                        }
                    }
                }
            }
            catch (Exception e) {}
            super.clearOverlap(r1, c1, r2, c2, poi);
        }
    }


   public String toString()
   {
       return super.toString();
   }

    /**
     * Checks each cell in every area and rewrites only those whose font matches 'from', so cells
     * whose font was changed by hand keep it. Exceptions are swallowed, which leaves cells
     * processed before the failure already changed.
     */
    private void applyFormat(FontSpec from, FontSpec to)
    {
        try
        {
            SheetImpl   sh  = getSheet();
            if (sh != null)
            {
                int     r;
                int     c;
                CellFormat      cf  = new CellFormat();
                FontSpec        font    = new FontSpec();

                int nArea   = getAreaCount();
                for (int ia = 0; ia < nArea; ++ia)
                {
                    Insets2  area    = getArea(ia);
                    for (r = area.top; r < area.bottom; ++r)
                    {
                        for (c = area.left; c < area.right; ++c)
                        {
                            cf.getCellFormats(sh, r, c, r, c);
                            cf.copyToFont(font);
                            if (sameFormat(sh, font, from))
                            {
                                cf.setFontFrom(to);
                                cf.setCellFormats(sh, r, c, r, c);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * For each area, fills an empty top-left cell with the link target and applies a font-only
     * format over the whole area; bottom and right are exclusive, hence the -1 for the inclusive
     * call.
     */
    void fillCells()
    {
        try
        {
            SheetImpl   sh  = getSheet();
            if (sh != null)
            {
                int nArea   = getAreaCount();
                for (int ia = 0; ia < nArea; ++ia)
                {
                    Insets2  area    = getArea(ia);
                    String  value = sh.getText(area.top, area.left);
                    if (value == null || value.length() < 1)
                    {
                        sh.setText(area.top, area.left, linkString);
                    }
                    if (hasVisitedFormat)
                    {
                        getLinkCellFormat().setCellFormats(sh, area.top, area.left, area.bottom - 1,
                            area.right - 1);
                    }
                    else
                    {
                        getVisitedCellFormat().setCellFormats(sh, area.top, area.left, area.bottom - 1, area.right - 1);
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Writes one link record per area, plus a tooltip record when a tooltip exists. Each record
     * holds the inclusive range, the keyBytes block, a flags int and a body that depends on
     * linkType, laid out as readFrom expects.
     */
    void writeRecords(BiffWriter bw) throws Exception
    {
        String  embeddedBook;
        for (int ia = 0; ia < getAreaCount(); ++ia)
        {
            bw.startRecord((short)440);

            Insets2  area    = getArea(ia);
            bw.writeShort(((short)area.top));
            bw.writeShort(((short)(area.bottom - 1)));
            bw.writeShort(((short)area.left));
            bw.writeShort(((short)(area.right - 1)));

            bw.writeBytes(keyBytes);

            switch (linkType)
            {
                case 0 :
                    // A bracketed workbook name is written as a file part with the rest of the
                    // reference as an anchor; the flags mark the file part with 3 when the file
                    // cannot be found and 1 when it exists.
                    embeddedBook    = extractSheetName(linkString);
                    if (embeddedBook != null)
                    {
                        boolean filesNotFound   = !fileExists(embeddedBook);

                        bw.writeInt(0x8 | (filesNotFound ? 3 : 1));
                        writeHyperlink(bw, embeddedBook, filesNotFound);
                        writeChars(bw, linkString.substring(linkString.indexOf("]") + 1), -1);
                    }
                    else
                    {
                        bw.writeInt(0x8);
                        writeChars(bw, linkString, -1);
                    }
                    break;

                case 1 :
                case 2 :
                    bw.writeInt(linkType == 1 ? 3 : 1);
                    bw.writeInt(0x79EAC9E0);
                    bw.writeInt(0x11CEBAF9);
                    bw.writeInt(0xAA00828C);
                    bw.writeInt(0x0BA94B00);
                    // The length is in bytes and counts the terminator: (len+1)*2; the len
                    // characters are followed by a zero short, which matches readFrom dividing by
                    // two.
                    String  filePath    = stripParentDirs(linkString);
                    int     len         = filePath.length();
                    bw.writeInt((len + 1) * 2);
                    writeChars(bw, filePath, len);
                    bw.writeShort(((short)0));
                    break;

                case 3 :
                case 4 :
                    // Type 3 is written with a zero parent-step count and the path as given; type
                    // 4 has its leading "../" steps counted and stripped. Adding bit 0x08 marks
                    // the anchor text that follows.
                    String  anchor   = extractAnchor(linkString);
                    if (anchor == null)
                    {
                        bw.writeInt(linkType == 3
                            ? 0x3
                            : 0x1);
                        writeHyperlink(bw, linkString, linkType == 3);
                    }
                    else
                    {
                        bw.writeInt(0x8 | (linkType == 3
                            ? 0x3
                            : 0x1));
                        writeHyperlink(bw, stripAnchor(linkString), linkType == 3);
                        writeChars(bw, anchor, -1);
                    }
                    break;

                case 5 :
                    bw.writeInt(0x103);
                    writeChars(bw, linkString, -1);
                    break;
            }

            bw.flushRecord();

            // The tooltip record repeats its own record number in the first field, which readText
            // skips, followed by the inclusive range and NUL-terminated UTF-16 text.
            if (toolTipString != null)
            {
                bw.startRecord((short)2048);
                bw.writeShort(((short)2048));
                bw.writeShort(((short)area.top));
                bw.writeShort(((short)(area.bottom - 1)));
                bw.writeShort(((short)area.left));
                bw.writeShort(((short)(area.right - 1)));
                for (int i = 0; i < toolTipString.length(); ++i)
                {
                    bw.writeShort(((short)toolTipString.charAt(i)));
                }
                bw.writeShort(((short)0));
                bw.flushRecord();
            }
        }
    }


    /**
     * With a negative count, writes the length+1 prefix, every character and a zero short, which
     * readString(-1) reads back exactly; with a positive count, writes just that many characters,
     * with no prefix and no terminator. Characters are written as 16-bit units.
     */
    private void writeChars(BiffWriter bw, String word, int charCount)
        throws Exception
    {
        boolean atEnd;

        atEnd   = (charCount < 0);
        if (charCount <= 0)
        {
            charCount   = word.length();
            bw.writeInt(charCount + 1);
        }

        for (int i = 0; i < charCount; ++i)
        {
            bw.writeShort(((short)word.charAt(i)));
        }

        if (atEnd)
        {
            bw.writeShort(((short)0));
        }

        return;
    }


    /**
     * Byte-wide counterpart of writeChars: each char is cut to its low 8 bits, and a negative
     * count adds the prefix and a zero byte.
     */
    private void writeBytes(BiffWriter bw, String word, int charCount)
        throws Exception
    {
        boolean atEnd;

        atEnd   = (charCount < 0);
        if (charCount <= 0)
        {
            charCount   = word.length();
            bw.writeInt(charCount + 1);
        }

        for (int i = 0; i < charCount; ++i)
        {
            bw.writeByte(((byte)word.charAt(i)));
        }

        if (atEnd)
        {
            bw.writeByte(((byte)0));
        }

        return;
    }


    /**
     * Writes the file part: four header ints, the parent-step count, the path as a NUL-terminated
     * byte string with a length prefix, a marker and five zero ints (24 bytes, which readFrom
     * skips), then the byte length len*2+6, the byte length len*2, a short 3 and the path as
     * UTF-16. readFrom relies on this exact order.
     */
    private void writeHyperlink(BiffWriter bw, String filePath, boolean absolute)
        throws Exception
    {
        int     len;

        bw.writeInt(0x303);
        bw.writeInt(0);
        bw.writeInt(192);
        bw.writeInt(0x46000000);

        if (absolute)
        {
            bw.writeShort(((short)0));
        }
        else
        {
            bw.writeShort((short)countParentDirs(filePath));
            filePath    = stripParentDirs(filePath);
        }
        writeBytes(bw, filePath, -1);

        bw.writeInt(0xDEADFFFF);
        for (int i = 0; i < 5; ++i)
        {
            bw.writeInt(0);
        }

        len = filePath.length();
        bw.writeInt(len * 2 + 6);
        bw.writeInt(len * 2);
        bw.writeShort(((short)3));

        writeChars(bw, filePath, len);
    }


    /**
     * Every stored hyperlink is cast to AutoFilterWriter, so any other Hyperlink type on the sheet
     * makes this throw ClassCastException.
     */
    static void writeAll(BiffWriter bw, SheetImpl sheetImpl) throws Exception
    {
        Hyperlink[] hyperlinks  = sheetImpl.getHyperlinks();

        if (hyperlinks != null)
        {
            for (int i = 0; i < hyperlinks.length; ++i)
            {
                ((AutoFilterWriter)hyperlinks[i]).writeRecords(bw);
            }
        }
    }
}
