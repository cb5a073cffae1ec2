package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * Receives the formulas that an edit of the workbook adjusts, so the edit can be undone.
 */
public interface FixupContext {
  /** Records change before it takes formula. */
  void recordAction(Change change, Formula formula);

  /** Keeps a copy of obj as it is now, before the edit moves or deletes it. */
  void saveObject(Obj obj);
}
