/*
 * Wraps a Command as a Swing undoable edit bound to an internal frame: undo rolls the command back
 * and redo commits it, each then selecting the frame, while die calls the command's run before
 * dropping both references.
 */
package com.f1j.swing.tools;

import com.grid.mvc.Command;

import javax.swing.JInternalFrame;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FrameUndoableEdit extends AbstractUndoableEdit
{
  private Command command;
  private JInternalFrame frame;

  public FrameUndoableEdit( Command com, JInternalFrame fra)
  {
    super();
    this.command = com;
    this.frame = fra;
  }

  private void selectFrame()
  {
    try {
      if (frame != null && !frame.isSelected())
        frame.setSelected(true);
    }
    catch(Throwable t) { ; }
  }

  public void die()
  {
    command.run();
    command = null;
    frame = null;
    super.die();
  }

  JInternalFrame getFrame()
  {
    return frame;
  }

  public String getPresentationName()
  {
    return command.getName();
  }

  public void redo()
    throws CannotRedoException
  {
    try {
      command.commit();
    }
    catch(Throwable t) {
      // Command failures surface as the Swing redo exception, and super.redo is not reached, so
      // the edit's own state is left unchanged.
      throw new CannotRedoException();
    }
    selectFrame();
    super.redo();
  }

  public void undo()
    throws CannotUndoException
  {
    try {
      command.rollback();
    }
    catch(Throwable t) {
      throw new CannotUndoException();
    }
    selectFrame();
    super.undo();
  }
}
