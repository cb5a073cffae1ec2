/*
 * Runs a user-named callback class against the open book: the text in the single field is resolved
 * to a class through BytecodeClassLoader, instantiated with its no-argument constructor, cast to
 * BookModelCallback and handed the book's model.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookModelCallback;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.swing.JBook;
import com.zenvarix.util.BytecodeClassLoader;
import com.zenvarix.util.F1Exception;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class CallbackRunDialog extends SheetDialogBase {
   private JTextField classNameField;

   public CallbackRunDialog(JBook book) {
      super(book, true, 729);
   }

   protected JComponent getInitialFocus() {
      return this.classNameField;
   }

   protected void initialize() {
      super.initialize();
      this.classNameField = super.createTextField(687);
   }

   protected void onApply() throws Throwable {
      String className = this.classNameField.getText();
      // Empty text makes Apply do nothing.
      if (className.length() != 0) {
         BytecodeClassLoader loader = new BytecodeClassLoader();
         Class callbackClass = null;

         try {
            callbackClass = loader.loadClassFromBytes(className);
            BookModelCallback callback = (BookModelCallback)callbackClass.newInstance();
            callback.callback((BookModelImpl) super.book.getBookModel());
         } catch (Throwable e) {
            // Any failure in loading, constructing, casting or running the callback surfaces as
            // F1Exception code 11, and the original cause is dropped.
            throw new F1Exception((short)11);
         }
      }

   }
}
