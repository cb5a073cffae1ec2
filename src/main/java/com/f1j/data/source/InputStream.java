package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;

import java.io.IOException;

/**
 * A <code>Source</code> class for a <code>java.io.InputStream</code> supplied
 * by the Java code.
 *
 *@see BookImpl#getDataSourceCollection
 */
public class InputStream extends SourceImpl implements Source {
   private java.io.InputStream stream;
   
   /**
    * Off by default: the stream is returned as-is on every call.
    */
   private boolean resetOnEveryUse = false;
   
   public InputStream(String name, BookImpl book) {
      super(name, book);
   }

   /**
    * Retrieves the <code>InputStream</code> specified for this
    * <code>InputStream</code> object. If reset on every use is enabled and the
    * stream supports marks, the stream is reset first.
    *
    * @return the <code>InputStream</code> object specified.
    */
   public java.io.InputStream getInputStream() {
      // Throws NullPointerException when no stream is set and reset is on.
      if (resetOnEveryUse && stream.markSupported()) {
         try {
            // Resets to the caller's last mark; an IOException, such as a missing mark, is
            // swallowed and the stream is returned at its current position.
            stream.reset();
         }
         catch (IOException e) {}
      }
      return stream;
   }

   /**
    * Indicates whether the <code>InputStream</code> is reset on every use.
    *
    * @return <code>true</code> if the <code>InputStream</code> is reset on every use.
    */   
   public boolean isResetOnEveryUse() {
      return resetOnEveryUse;
   }
   
   /**
    * Sets the <code>InputStream</code> used by this source.
    *
    * @param inputStream the <code>InputStream</code> to link to this
    *        <code>InputStream</code>.
    */
   public void setInputStream(java.io.InputStream inputStream) {
      this.stream = inputStream;
      markBookChanged();
   }
   
   /**
    * Sets whether the <code>InputStream</code> is reset each time it is retrieved
    * with <code>getInputStream</code>, provided the stream supports marks.
    *
    * @param resetOnEveryUse <code>true</code> to reset the stream on every use.
    */
   public void setResetOnEveryUse(boolean resetOnEveryUse) {
      this.resetOnEveryUse = resetOnEveryUse;
      markBookChanged();
   }
}
