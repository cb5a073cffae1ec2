/*
 * Keeps a list box's selection in one of two forms: a single index in the inherited selectedIndex,
 * or, once multi-selection is on, an ordered array of distinct item indices in selectedIndices.
 * The public accessors take the object lock. setSelections validates a new index list, stores it
 * along with a single-index mirror, applies that mirror and queues a GUI update, and refresh and
 * selectCurrent push the mode and indices to the linked controls. The state is saved and loaded in
 * two ways: as format attributes through writeFormat and loadFormat, and as a record through
 * writeHeader and readProperties, whose item header carries the item count to mark multi mode. In
 * run mode with the control active, the superclass's press and drag handling is skipped.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ListControl;
import com.f1j.ui.MultiSelectControl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

public class ListBox extends ListBoxObject {
   /**
    * Chooses which field holds the selection; setMultipleSelections leaves selectedIndices null
    * while this is false.
    */
   private boolean multiSelect = false;
   /**
    * Multi-mode selection in the order given, with no duplicates when set through setSelections;
    * null outside multi mode.
    */
   private int[] selectedIndices;

   public ListBox(SheetImpl impl) {
      super(impl);
   }

   GRObject createCopy(SheetImpl impl, CopyInfo info) throws F1Exception {
      ListBox copy = new ListBox(impl);
      copy.copyFieldsFrom(this, info);
      return copy;
   }

   void copyFieldsFrom(GRObject object, CopyInfo info) throws F1Exception {
      ListBox source = (ListBox)object;
      this.multiSelect = source.multiSelect;
      // The index array is copied element by element, so the copy and the source never share one
      // array; a null array stays null.
      if(source.selectedIndices != null) {
         this.selectedIndices = new int[source.selectedIndices.length];

         for(int i = 0; i < this.selectedIndices.length; ++i) {
            this.selectedIndices[i] = source.selectedIndices[i];
         }
      } else {
         this.selectedIndices = null;
      }

      super.copyFieldsFrom(object, info);
   }

   TextAreaView createLightweightComponent(Adapter adapter) {
      // The selection mode is set from multiSelect before the control is filled; refresh later
      // casts this same kind of control to MultiSelectControl.
      MultiSelectControl control = adapter.createListBox();
      control.setMultipleSelections(this.multiSelect);
      this.fillControl(control);
      return control;
   }

   void onLinkAttached(ObjectHandle handle) throws F1Exception {
      // In multi mode the control's current indices are copied into the model through
      // setSelections unless a refresh is pending; an index list that setSelections rejects
      // propagates as F1Exception.
      if(this.multiSelect) {
         if(!this.pendingRefresh) this.setSelections(((MultiSelectControl)handle.component).getSelectedIndices());
      } else {
         super.onLinkAttached(handle);
      }

   }

   void computeBounds(Painter painter, ObjectHandle handle, int x, int y, Insets2 clip) {
      try {
         this.getItem(super.selectedIndex);
      } catch (Exception e) {
         ;
      }

      // Collects every item's text and passes it to the adapter's printListBox with the current
      // selections, or null when nothing is selected; any exception from reading items or printing
      // is swallowed.
      try {
         String[] items = new String[this.getItemCount()];

         for(int i = 0; i < items.length; ++i) {
            items[i] = this.getItem(i);
         }

         painter.getAdapter().printListBox(painter.cellPainter, x, y, this.getSelectionCount() == 0?null:this.getSelections(), items);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Clamps a single index: an in-range value is returned unchanged and anything else becomes -1,
    * so with 4 items 3 stays 3 and 4 becomes -1.
    */
   short getDefaultName(int index) {
      return (short)(index >= 0 && index < this.getItemCount()?index:-1);
   }

   /**
    * Returns the entries that are -1 or a valid item index, keeping the first occurrence of each
    * value in input order. The first pass only counts, so that the result array can be sized
    * exactly, and the second pass fills it. With 3 items, [2, 5, 2, -1, 0] gives [2, -1, 0]: 5 is
    * out of range and the second 2 repeats an earlier entry.
    */
   protected int[] dedupeValid(int[] indices) {
      int count = 0;

      int i;
      int j;
      for(i = 0; i < indices.length; ++i) {
         if(indices[i] == -1 || indices[i] >= 0 && indices[i] < this.getItemCount()) {
            // The empty loop stops at the first earlier entry equal to this one; reaching i means
            // no earlier copy exists.
            for(j = 0; j < i && indices[i] != indices[j]; ++j) {
               ;
            }

            if(j >= i) {
               ++count;
            }
         }
      }

      int[] result = new int[count];
      count = 0;

      for(i = 0; i < indices.length; ++i) {
         if(indices[i] == -1 || indices[i] >= 0 && indices[i] < this.getItemCount()) {
            for(j = 0; j < i && indices[i] != indices[j]; ++j) {
               ;
            }

            if(j >= i) {
               result[count++] = indices[i];
            }
         }
      }

      return result;
   }

   /**
    * Layout read back by loadFormat: the multi-select flag, then the index array only when the
    * flag is set.
    */
   protected void writeFormat(ObjectWriter attributes) {
      super.writeFormat(attributes);
      attributes.putBoolean(this.multiSelect);
      if(this.multiSelect) {
         attributes.putInts(this.selectedIndices);
      }

   }

   /**
    * While running with the control active, the superclass hit result is kept but cursor 12 is
    * set.
    */
   boolean hitTestWithHandle(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseAction mouseInfo) {
      boolean hit = super.hitTestWithHandle(controller, width, height, x, y, checkHandles, mouseInfo);
      if(controller.isRunMode() && controller.isControlActive()) {
         mouseInfo.setCursor((short)12);
      }

      return hit;
   }

   /**
    * The superclass drag handling runs only outside run mode or when the control is inactive;
    * processPress and processDrag use the same test.
    */
   void beginDragWith(Controller controller, Insets2 rect, int x, int y) {
      if(!controller.isRunMode() || !controller.isControlActive()) {
         super.beginDragWith(controller, rect, x, y);
      }

   }

   void processPress(Controller controller, int x, int y) {
      if(!controller.isRunMode() || !controller.isControlActive()) {
         super.processPress(controller, x, y);
      }

   }

   void processDrag(Controller controller, int x, int y) {
      if(!controller.isRunMode() || !controller.isControlActive()) {
         super.processDrag(controller, x, y);
      }

   }

   /**
    * Reads the record that writeHeader produces; when the reader is not in text format, nothing is
    * read and 0 is returned.
    */
   int readProperties(SheetRecordReader reader) throws Exception {
      if(!this.isTextFormat(reader)) {
         return 0;
      } else {
         int result = this.loadFields(reader, false);
         // a stored value equal to the item count marks a multi-selection list
         if(super.selectedIndex == this.getItemCount()) {
            // After the marker come a count and that many indices, each a short; a stored count of
            // 2 followed by 1 and 3 gives selectedIndices [1, 3] and selectedIndex -1.
            this.multiSelect = true;
            this.selectedIndices = new int[reader.readShort()];

            int i;
            for(i = 0; i < this.selectedIndices.length; ++i) {
               this.selectedIndices[i] = reader.readShort();
            }

            super.selectedIndex = (short)(this.selectedIndices.length == 1?this.selectedIndices[0]:-1);
         } else {
            // In single mode an out-of-range stored index becomes -1.
            super.selectedIndex = this.getDefaultName(super.selectedIndex);
         }

         // In both layouts the range reference follows the selection data and is read last.
         this.loadRange(reader);
         return result;
      }
   }

   /**
    * In multi mode the control receives the whole index array; single mode defers to the
    * superclass.
    */
   void selectCurrent(ListControl control) {
      if(this.multiSelect) {
         ((MultiSelectControl)control).setSelectedIndices(this.selectedIndices);
      } else {
         super.selectCurrent(control);
      }

   }

   /**
    * Applies saved attributes under the lock, with update(true) before and after. Key 1022 sets
    * the mode first, so the index list under key 1021 is taken only when the resulting mode is
    * multi, and dedupeValid filters it. Any Throwable is swallowed, and the lock is still
    * released.
    */
   public void loadFormat(ObjectWriter attributes) {
      if(this.shouldSaveFormat(attributes)) {
         this.acquireLock();

         try {
            this.update(true);
            super.loadFormat(attributes);
            if(this.hasFormatKey(attributes, (short)1022)) {
               this.multiSelect = attributes.getBoolean();
            }

            if(this.multiSelect && this.hasFormatKey(attributes, (short)1021)) {
               this.selectedIndices = this.dedupeValid(attributes.getInts());
            }

            this.update(true);
         } catch (Throwable e) {
            ;
         } finally {
            this.releaseLock();
         }

      }
   }

   public boolean allowsMultipleSelections() throws F1Exception {
      this.acquireLock();

      boolean result;
      try {
         result = this.multiSelect;
      } finally {
         this.releaseLock();
      }

      return result;
   }

   /**
    * Only a real change of mode does anything. Turning multi on seeds the array with the current
    * single index when it is valid (index 2 of 5 items gives [2]) and leaves it empty otherwise;
    * turning it off drops the array while selectedIndex stays as it was.
    */
   public void setMultipleSelections(boolean multiSelect) throws F1Exception {
      this.acquireLock();

      try {
         if(this.multiSelect != multiSelect) {
            this.multiSelect = multiSelect;
            if(multiSelect) {
               if(super.selectedIndex >= 0 && super.selectedIndex < this.getItemCount()) {
                  this.selectedIndices = new int[1];
                  this.selectedIndices[0] = super.selectedIndex;
               } else {
                  this.selectedIndices = new int[0];
               }
            } else {
               this.selectedIndices = null;
            }

            this.queueForGUIUpdate();
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * In multi mode the count is the array length, or 0 when the array is null; in single mode it
    * is 1 for a valid selectedIndex and 0 otherwise. The finally block releases the lock on both
    * returns.
    */
   public int getSelectionCount() throws F1Exception {
      this.acquireLock();

      int count;
      try {
         if(this.multiSelect) {
            count = this.selectedIndices == null?0:this.selectedIndices.length;
            return count;
         }

         count = super.selectedIndex >= 0 && super.selectedIndex < this.getItemCount()?1:0;
      } finally {
         this.releaseLock();
      }

      return count;
   }

   /**
    * Sizes an array with getSelectionCount and fills it; if filling throws F1Exception, null is
    * returned instead.
    */
   public int[] getSelections() throws F1Exception {
      this.acquireLock();

      Object result;
      try {
         int[] selections = new int[this.getSelectionCount()];
         this.getSelections(selections);
         result = selections;
         return (int[])result;
      } catch (F1Exception e) {
         result = null;
      } finally {
         this.releaseLock();
      }

      return (int[])result;
   }

   /**
    * Throws F1Exception code 2 when the array is shorter than the selection count. In multi mode
    * the copy stops at the shorter of the two lengths. In single mode slot 0 receives
    * selectedIndex whenever the array is non-empty, so an empty selection writes its stored index
    * there.
    */
   public void getSelections(int[] selections) throws F1Exception {
      this.acquireLock();

      try {
         if(selections.length < this.getSelectionCount()) {
            throw new F1Exception((short)2);
         }

         if(this.multiSelect) {
            for(int i = 0; i < selections.length && i < this.selectedIndices.length; ++i) {
               selections[i] = this.selectedIndices[i];
            }

            return;
         }

         if(selections.length > 0) {
            selections[0] = super.selectedIndex;
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Switches to multi mode if needed, then checks each index for range and uniqueness. The first
    * failure throws F1Exception code 2 before selectedIndices is written, although the mode switch
    * has already happened. A change counts only when the new array differs in length or at some
    * position, so [1, 3] replacing [3, 1] is a change. Null and an empty array both clear the
    * selection.
    */
   public void setSelections(int[] selections) throws F1Exception {
      this.acquireLock();

      try {
         if(!this.multiSelect) {
            this.setMultipleSelections(true);
         }

         boolean unchanged;
         short selection = -1;
         if(selections != null && selections.length != 0) {
            unchanged = this.selectedIndices != null && selections.length == this.selectedIndices.length;

            for(int i = 0; i < selections.length; ++i) {
               if(selections[i] < 0 || selections[i] >= this.getItemCount()) {
                  throw new F1Exception((short)2);
               }

               for(int j = 0; j < i; ++j) {
                  if(selections[i] == selections[j]) {
                     throw new F1Exception((short)2);
                  }
               }

               if(unchanged) {
                  unchanged = selections[i] == this.selectedIndices[i];
               }
            }

            selection = -1;
            if(!unchanged) {
               // The existing array is reused when the lengths match, and the values are copied,
               // so later edits to the caller's array do not reach the model.
               if(this.selectedIndices == null || this.selectedIndices.length != selections.length) {
                  this.selectedIndices = new int[selections.length];
               }

               for(int i = 0; i < selections.length; ++i) {
                  this.selectedIndices[i] = selections[i];
               }

               // A single index becomes the mirror value, so [4] gives 4; with more indices the
               // mirror is -1.
               selection = (short)(selections.length <= 1?selections[0]:-1);
            }
         } else {
            // Clearing leaves an empty array; a null array is replaced as well but counts as
            // unchanged, so no notification follows.
            if(this.selectedIndices == null || this.selectedIndices.length != 0) {
               unchanged = this.selectedIndices == null;
               this.selectedIndices = new int[0];
               selection = -1;
            } else {
               unchanged = true;
            }
         }

         // On a change, the mirror value is applied, stored in selectedIndex and reported to the
         // book as a changed object, and a GUI update is queued.
         if(!unchanged) {
            this.applyValue(selection, false);
            super.selectedIndex = selection;
            super.sheet.m_book.objectChanged(this);
            this.queueForGUIUpdate();
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * A value equal to selectedIndex is ignored. In multi mode the value becomes a one-item
    * selection when it is in range and an empty selection otherwise: with 5 items, 7 clears the
    * selection and 2 selects only item 2. Because selectedIndex is -1 while several items are
    * selected, setValue(-1) leaves such a selection in place.
    */
   public void setValue(int value) throws F1Exception {
      this.acquireLock();

      try {
         if(value != super.selectedIndex) {
            if(this.multiSelect) {
               int[] selections;
               if(value >= 0 && value < this.getItemCount()) {
                  selections = new int[1];
                  selections[0] = value;
               } else {
                  selections = new int[0];
               }

               this.setSelections(selections);
            } else {
               super.setValue(value);
            }

         }
      } finally {
         this.releaseLock();
      }
   }

   /**
    * Walks the linked handles through nextLink and sets each control's selection mode before the
    * superclass refresh runs.
    */
   protected void refresh() {
      this.acquireLock();

      try {
         ObjectHandle handle = this.links;

         while(handle != null) {
            ((MultiSelectControl)handle.component).setMultipleSelections(this.multiSelect);
            handle = handle.nextLink;
         }

         super.refresh();
      } finally {
         this.releaseLock();
      }

   }

   public short getType() {
      return 104;
   }

   /**
    * Writes the layout that readProperties expects. In multi mode the item header carries the item
    * count instead of selectedIndex, followed by the index count and each index as a short (zero
    * entries when the array is null), then the range reference. Returns false without writing more
    * outside text format or when writeItemHeader fails.
    */
   protected boolean writeHeader(BiffWriter writer) throws Exception {
      if(this.isTextFormat(writer) && this.writeItemHeader(writer, this.multiSelect?this.getItemCount():super.selectedIndex)) {
         if(this.multiSelect) {
            writer.writeShort((short)(this.selectedIndices == null?0:this.selectedIndices.length));

            for(int i = 0; this.selectedIndices != null && i < this.selectedIndices.length; ++i) {
               writer.writeShort((short)this.selectedIndices[i]);
            }
         }

         this.writeRangeRef(writer);
         return true;
      } else {
         return false;
      }
   }
}
