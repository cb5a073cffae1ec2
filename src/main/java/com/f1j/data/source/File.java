package com.f1j.data.source;

import com.f1j.data.query.FileQuery;
import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.F1Exception;

/**
 * A <code>Source</code> class for files specified in the local file system.
 *
 * @see BookImpl#getDataSourceCollection
 */
public class File extends SourceImpl implements Source {
   private String filePath;

   /**
    * Optional override of the book used for defined-name lookup; null means use this source's
    * book.
    */
   private BookImpl lookupBook;

   public File(String name, BookImpl book) {
      super(name, book);
   }

   /**
    * Retrieves the file path specified for this <code>File</code> attached to this <code>Source</code>.
    *
    * @return String file path specified for this <code>File</code>.
    */
   public String getFilePath() {
      return filePath;
   }

   /**
    * Retrieves the file path with each <code>{name}</code> reference replaced
    * by the value of that defined name.
    *
    * @return the expanded file path.
    */
   public String getExpandedFilePath() {
      // Throws NullPointerException if no file path has been set, since registerName wraps it in a
      // StringBuffer.
      return registerName(filePath);
   }

   /**
    * Reinitializes this <code>File</code> object.
    */
   public void reset() {
      super.reset();

      filePath = null;

      // Resets the query only if one exists, so a reset never creates one.
      if (!dataQueryCollection.isEmpty()) {
         ((FileQuery) getDataQuery(false)).reset();
      }
   }

   /**
    * Replaces each <code>{name}</code> reference in the text with the value of
    * the defined name, looked up in the book set by <code>setBook</code> or,
    * if none is set, in the book of this source.
    *
    * @param maybeName the text to expand.
    *
    * @return the expanded text.
    */
   private String registerName(String maybeName) {

      // Runs as a two-state scanner: state 0 copies characters, state 1 collects a name up to '}'.
      // "a{X}b" with X defined as "c" gives "acb".
      String result = "";
      String buf = "";
      StringBuffer sb = new StringBuffer(maybeName);
      BookImpl tempBook = (lookupBook == null) ? getBook() : lookupBook;
      int state = 0;

      for (int i = 0; i < sb.length(); i++) {

         if (state == 0) {
            if ( sb.charAt(i) == '{') {
               state = 1;
            }
            else {
               result += sb.charAt(i);
            }
         }
         else {
            if (sb.charAt(i) == '}') {
               try {
                  // State is reset before the lookup, so a failing name still ends the reference
                  // and scanning continues.
                  state = 0;
                  result += tempBook.getDefinedName(buf, 0, 0);
               }
               catch (F1Exception e) {
                  // a name that cannot be looked up expands to nothing
               }
               // The buffer is cleared whether or not the lookup succeeds.
               buf = "";
            } 
            else
               buf += sb.charAt(i);
         }
      }
      // A '{' with no closing '}' drops the rest of the text.
      return result;
   }

   /**
    * Sets the book in which defined names in the file path are looked up.
    *
    * @param book <code>BookImpl</code> object in which to look up names.
    */
   public void setBook(BookImpl book) {
       this.lookupBook = book;
   }

   /**
    * Sets the file path for this <code>File</code> object.
    *
    * @param filePath a relative or absolute path for this <code>Source</code>.
    */
   public void setFilePath(String filePath) {
      this.filePath = filePath;
      markBookChanged();
   }
}
