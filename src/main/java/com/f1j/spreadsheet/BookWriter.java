/*
 * Writes a workbook into an OLE compound storage created over the output handle. writeBook emits
 * the workbook globals through BiffWriter into a named stream, and close must follow to finish the
 * storage. The stream name and record format come from params.fileType.
 */
package com.f1j.spreadsheet;

import com.f1j.io.FileStore;
import com.f1j.io.OleStorage;
import com.f1j.io.SeekableHandle;
import com.zenvarix.util.Obj;

public class BookWriter
    extends Obj
{
    BookImpl book;
    FileStore writer;
    WriteParams params;

    public BookWriter(BookImpl book, SeekableHandle output, WriteParams params)
        throws Exception
    {
        this.book = book;
        this.writer = OleStorage.createStorage(output, 2);
        this.params = params;
    }

    public void close()
        throws Exception
    {
        this.writer.close();
    }

    public boolean writeBook()
        throws Exception
    {
        boolean rtn = false;
        SeekableHandle os;
        boolean b2KWrite = false;
        int pass;
        short biffType;

        if (params.fileType == 11)
        {
            b2KWrite = true;
        }
        // Type 14 writes two streams: first 'Book' in format 4, then 'Workbook' in format 11 with
        // b2KWrite set. Type 11 writes only 'Workbook', and every other type makes a single pass.
        biffType = (params.fileType == 14) ? (short) 4 : params.fileType;

        for (pass = 0; pass < 2; pass++)
        {
            String streamName;
            BiffWriter bw;

            streamName = (biffType == 4) ? "Book" : "Workbook";
            os = writer.openFile(streamName, 2);
            bw = new BiffWriter(book, os, false, b2KWrite, false, params.fileType == 14, params);
            bw.writeWorkbookGlobals(biffType);

            // Only the last pass's error state reaches the return value.
            rtn = !bw.hasErrors();

            if (pass == 0)
            {
                if (params.fileType == 14)
                {
                    b2KWrite = true;
                    biffType = 11;
                }
                else
                {
                    break;
                }
            }
        }
        return rtn;
    }
}
