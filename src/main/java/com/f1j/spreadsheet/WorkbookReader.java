/*
 * Opens an OLE storage over the source and reads a workbook from it. readWorkbook tries the
 * "Workbook" stream first and the "Book" stream otherwise, and checks the leading header bytes. It
 * then resets the book and hands the stream to a SheetRecordReader, resetting the book again if
 * the read fails. An F1Exception with code 45 or 66, when a Book stream also exists, causes one
 * retry on the Book stream. A missing stream or unrecognized header ends in F1Exception code 12.
 */
package com.f1j.spreadsheet;

import com.f1j.io.FileStore;
import com.f1j.io.OleStorage;
import com.f1j.io.MemoryBuffer;
import com.f1j.io.RandomAccessSource;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class WorkbookReader extends Obj
{

  BookImpl book;
  FileStore storage;
  ReadParams params;

  public WorkbookReader(BookImpl book, RandomAccessSource source, ReadParams params)
    throws Exception
  {
    this.book = book;
    // The source is rewound so that the storage is read from its first byte.
    source.seek(0L);
    storage = OleStorage.createStorage(source, 0);

    this.params = params;
  }

  public short readWorkbook() throws Exception
  {
    // open the workbook stream
    byte header[] = new byte[20];
    int offset = 0;
    boolean bookStreamExisted = false;
    boolean byteCountStream = false;
    RandomAccessSource stream = null;

    while (true)
    {
      boolean biff8 = false;
      try
      {
        // When both streams exist, bookStreamExisted is set; that later turns result 11 into 14
        // and allows the fallback.
        if (!byteCountStream && (stream = storage.createFile("Workbook", 0)) != null)
        {
          biff8 = true;
          bookStreamExisted = storage.createFile("Book", 0) != null;
        } else
        if ((stream = storage.createFile("Book", 0)) == null)
          break;
        // Five bytes are read first. The first must be 9, and bytes 1 to 4 must be 8, then 16 or
        // 8, then 0 and 0, before seven more are read.
        if (stream.read(header, 0, 5) == 5 && header[0] == 9)
        {
          boolean biff2calcflagq = false;
          offset = 5;
          // These 7 bytes follow the 5 already read.
          if (header[1] == 8 && (header[2] == 16 || header[2] == 8) && header[3] == 0 && header[4] == 0
            && stream.read(header, offset, 7) == 7)
          {
            // A 5 at the first of the seven bytes switches to the non-biff8 checks and later sets
            // book.calcFlagQ.
            if (header[offset] == 5)
            {
              biff8 = false;
              biff2calcflagq = true;
            }
            // The byte must be 6 for biff8 streams and 5 otherwise, followed by 5 and 0; biff8
            // streams carry eight more header bytes.
            if (header[offset] == (byte)(biff8 ? 6 : 5) && header[offset + 1] == 5 && header[offset + 2] == 0)
            {
              offset += 7;
              if (biff8)
              {
                if (stream.read(header, offset, 8) != 8)
                  break;
                offset += 8;
              }
              boolean synchronize = true; // reset the book if reading fails
              try
              {
                book.reinitialize(false);
                if (!stream.isSeekable())
                  stream = new MemoryBuffer(header, offset, stream);
                stream.seek(0L);
                SheetRecordReader sheetrecordreader = new SheetRecordReader(book, stream, false, biff8, false, params);
                short result = sheetrecordreader.readRecords();
                if (bookStreamExisted && result == 11)
                  result = 14;
                if (biff2calcflagq)
                  book.calcFlagQ = true;
                book.refreshAll();
                // This is cleared only after a full read and refresh, so any exception leaves it
                // set and the finally block reinitializes the book with true.
                synchronize = false;
                return result;
              }
              finally
              {
                if (synchronize)
                  book.reinitialize(true);
              }
            }
          }
        }
      }
      catch (F1Exception e)
      {
        if (bookStreamExisted && !byteCountStream && (e.getError() == 45 || e.getError() == 66))
        {
          // fall back to the Book stream
          byteCountStream = true;
          stream.seek(0L);
          continue;
        }
        throw e;
      }
      // Any header mismatch falls out of the loop here and ends in throwCorrupt.
      break;
    }
    throwCorrupt();
    // Never reached, since throwCorrupt always throws.
    return 0;
  }

  void throwCorrupt() throws F1Exception
  {
    throw new F1Exception((short)12);
  }
}
