package com.f1j.swing.tools;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Extension of the JPasswordField class that passes every change of its
 * document on to the registered AWT TextListeners.
 */
public class ChangeNotifyingPasswordField extends JPasswordField implements DocumentListener {

    /**
     * Set to anything but zero to indicate that no TextEvents
     * should be sent.
     */
    private int suppressEvents;
    /**
     * Passed as is to every listener; nothing in this class assigns it.
     */
    TextEvent textEvent;
    java.util.Vector textListeners;

    /**
     * Default constructor.
     */
    public ChangeNotifyingPasswordField() {
        super();
        // Only the document present at construction is listened to; a document set later with
        // setDocument produces no TextEvents.
        this.getDocument().addDocumentListener(this);
    }

    /**
     * @param columns
     */
    public ChangeNotifyingPasswordField(int columns) {
        super(columns);
        this.getDocument().addDocumentListener(this);
    }

    /**
     * DocumentListener method, produces notice by calling
     * notifyTextListeners().
     * @param documentEvent the event
     */
    public void changedUpdate(DocumentEvent documentEvent) {
        // Attribute changes are reported the same way as inserts and removals.
        notifyTextListeners();
    }

    /**
     * Inform registered TexTListeners of any change in the text field.
     */
    void notifyTextListeners() {
        /**
         * Don't do anything if not supposed to, or if there
         * are no listeners registered.
         */
        if (suppressEvents != 0 || textListeners == null || textListeners.size() <= 0) {
            return;
        }
        // Null entries in the vector are skipped instead of failing the loop.
        for (int i = 0; i < textListeners.size(); i++) {
            if (textListeners.elementAt(i) != null) {
                ((TextListener) textListeners.elementAt(i)).textValueChanged(textEvent);
            }
        }
    }

    /**
     * DocumentListener method, produces notice by calling
     * notifyTextListeners().
     * @param documentEvent the event.
     */
    public void insertUpdate(DocumentEvent documentEvent) {
        notifyTextListeners();
    }

    /**
     * DocumentListener method, produces notice by calling
     * notifyTextListeners().
     * @param documentEvent the event.
     */
    public void removeUpdate(DocumentEvent documentEvent) {
        notifyTextListeners();
    }
}
