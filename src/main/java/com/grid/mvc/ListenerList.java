package com.grid.mvc;

import com.zenvarix.util.Obj;

import java.util.Vector;

public class ListenerList extends Obj {

    private Vector listenerVector;

    /**
     * An constructor method.
     */
    public ListenerList() {
        listenerVector = new Vector();
    }

    /**
     * Adds a listener. If the listener is
     * not <code>null</code>, it will be added
     * to the list.
     */
    public void addListener(CommandListener listener) {
        if (listener != null) {
            // Duplicates are kept, so a listener added twice is called twice, and removeListener
            // drops only one copy.
            listenerVector.addElement(listener);
        }
    }

    /**
     * Fires a command to the listeners
     * that have registered on this object, last added
     * first. If the command is <code>null</code>, this
     * method will not fire anything.
     */
    public void fireEvent(Command command) {
        if (command == null) {
            return;
        }
        // The last listener added is called first. Counting down lets a listener remove itself
        // inside handle without another being skipped. Listeners added during the loop are not
        // called this time.
        for (int i = listenerVector.size(); i-- > 0;) {
            CommandListener l = (CommandListener)listenerVector.elementAt(i);
            l.handle(command);
        }
    }

    /**
     * Removes a listener. If the listener is
     * not <code>null</code>, it will be removed
     * from the list.
     */
    public void removeListener(CommandListener listener) {
        if (listener != null) {
            listenerVector.removeElement(listener);
        }
    }
    
    /*
    ** Does this list have a listener that is active?
    **
    */
    public boolean hasActiveListener()
    {
        for (int i = listenerVector.size(); i-- > 0;) {
            CommandListener l = (CommandListener)listenerVector.elementAt(i);
            if (l.isActive()) {
                return true;
            }
        }
        return false;
    }

}
