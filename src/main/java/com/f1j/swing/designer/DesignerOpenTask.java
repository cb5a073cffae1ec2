/*
 * Opens a book in the designer. It creates the designer if none exists, hands itself to
 * addPendingTask while the startup phase is below 2, and otherwise adds a document frame and
 * focuses the designer.
 */
package com.f1j.swing.designer;

import com.f1j.swing.JBook;

public class DesignerOpenTask implements Runnable
{
    protected JBook book;
    protected String[] files;




    public DesignerOpenTask(JBook book, String[] files)
    {
        this.book = book;
        this.files = files;
    }



    public void run()
    {
        if (Designer.instance == null)
            new Designer(book, files);
        else if (Designer.instance.startupPhase < 2)
            Designer.instance.addPendingTask(this);
        else
        {
            Designer.instance.addDocumentFrame(book, null, null, null);
            Designer.instance.requestFocus();
        }
    }
}
