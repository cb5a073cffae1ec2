/*
 * Editable text contract: reading and editing text by offset, selection and caret placement,
 * clipboard calls, and registration of FieldUpdateListeners for edit notices. MultiFontTextArea
 * implements it and keeps its child TextControls in step through these calls.
 */
package com.f1j.ui;

public interface TextControl extends TextAreaView {
  public void addListener(FieldUpdateListener fieldupdatelistener);

  public char charAt(int i);

  public void copy(Object object);

  public void cut(Object object);

  public int getSelectionEnd();

  public int getSelectionStart();

  public String getText();

  public int indexOf(char c);

  public void insert(int i, String string);

  public void paste(Object object);

  public void remove(int i, int i_13_);

  public void removeListener(FieldUpdateListener fieldupdatelistener);

  public void replaceSelection(String string);

  /**
   * Called with a start and an end offset, not a length.
   */
  public void select(int i, int i_14_);

  public void setCaretPosition(int i);

  public void setCheckedText(String string);

  public void setWantsMouseEvents(boolean bool);

  public boolean wantsMouseEvents();
}
