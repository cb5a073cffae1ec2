package com.f1j.swing;

import com.grid.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.zenvarix.util.Group;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Base class for dialogs with an OK, a Cancel and an extra button.
 */
public abstract class Dialog 
	extends JDialog
	implements WindowListener, ActionListener, FocusListener, KeyListener,
	ChangeListener, DocumentListener, ListSelectionListener
{
	public ButtonChain okButton;
	public ButtonChain cancelButton;
	public ButtonChain extraButton;
	protected java.awt.Component anchor;
	private boolean canceled;
	private boolean restoreFocus;
	public Resources resources;
	protected SwingAdapter adapter;
	protected Group group;
	private boolean disposed;
	private boolean accepted;
	
	/**
	 * Class constructor.
	 */
	protected Dialog(java.awt.Component anchor, Adapter adapter,
					 Resources resources, String title, boolean modal)
	{
		this(anchor, adapter, null, resources, title, modal);
	}
	
	/**
	 * Class constructor.
	 */
	protected Dialog(java.awt.Component anchor, Adapter adapter, Group group,
					 Resources resources, String title, boolean modal)
	{
		// The owner frame has to be found before any field is set, because the super call must
		// come first; a null or frameless anchor gets a new JFrame as owner.
		super(findFrame(anchor), title, modal);
		
		this.anchor = anchor;
		this.adapter = (SwingAdapter)adapter;
		this.group = group;
		this.resources = resources;

		addWindowListener(this);
		addFocusListener(this);
		addKeyListener(this);
		
		/* Link the buttons into a chain headed by the OK button. */
		okButton = new ButtonChain(getString(23), null);
		// The cancel and extra buttons both take okButton as the chain head, while the next links
		// run OK, then cancel, then extra; extra's next is left unset here.
		okButton.next = cancelButton = new ButtonChain(getString(24), okButton);
		cancelButton.next = extraButton = new ButtonChain(getString(25), okButton);
		
		/* Activate the mnemonic shortcuts */
		char nemonic = resources.getCharResource(23);
		// A zero character from the resources means no mnemonic, so the button keeps none.
		if (nemonic != 0)
			okButton.setMnemonic(nemonic);
		
		nemonic = resources.getCharResource(24);
		if (nemonic != 0)
			cancelButton.setMnemonic(nemonic);
		
		nemonic = resources.getCharResource(25);
		if (nemonic != 0)
			extraButton.setMnemonic(nemonic);
		
		// Enter on the root pane triggers OK unless a focused component consumes it.
		getRootPane().setDefaultButton(okButton);
		
		restoreFocus = true;
	}
	
	/**
	 * Returns the group of the adapter, or the group given at construction
	 * when there is no adapter.
	 */
	public Group getGroup4()
	{
		if (adapter != null)
		{
			// The adapter wins when present; group may be null if the shorter constructor was
			// used.
			return adapter.getGroup();
		}

		return(group);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Insets getInsets()
	{
		Insets inset = super.getInsets();
		// Adds a 10-pixel margin on every side, e.g. a top inset of 20 becomes 30.
		return(new Insets(inset.top + 10, inset.left + 10, inset.bottom + 10,
			inset.right + 10));
	}
	
	/**
	 * Returns the adapter this dialog works with.
	 */
	public com.f1j.awt.Adapter getAdapter()
	{
		return(adapter);
	}
	
	/**
	 * Returns the application name of the group, read while holding its lock.
	 */
	public String getApplicationName()
	{
		Group lockGroup = getGroup4();
		// Taken before try so the release runs only after the lock was acquired.
		lockGroup.getLock();
		try
		{
			return(lockGroup.getApplicationName());
		}
		finally
		{
			lockGroup.releaseLock();
		}
	}
	
	/**
	 * Returns the String resource at the given index.
	 */
	public String getString(int index)
	{
		return(resources.getString(index));
	}
	
	/**
	 * Acquires the lock through the adapter, or through the group when there
	 * is no adapter.
	 */
	public void lock()
	{
		if (adapter != null)
		{
			adapter.getLock();
		}
		else
		{
			group.getLock();
		}
	}
	
	/**
	 * Releases the lock of the group.
	 */
	public void unlock()
	{
		getGroup4().releaseLock();
	}
	
	/**
	 * Returns the frame that contains the given component, or a new frame
	 * when there is none.
	 */
	protected static JFrame findFrame(java.awt.Component comp)
	{
		while (comp != null && !(comp instanceof JFrame))
			comp = comp.getParent();
		
		if (comp != null)
			return((JFrame)comp);
		else
			return(new JFrame());
	}
	
	/**
	 * Returns the component that gets the focus when the window opens.
	 */
	protected JComponent getInitialFocus()
	{
		return(okButton);
	}

	/**
	 * Positions and shows the dialog. The group lock is released while the
	 * dialog is showing and restored afterwards.
	 */
	public void show()
	{
		positionDialog();
		setResizable(false);

		// Pending repaints are painted while the lock is still held, before the dialog blocks.
		RepaintManager rm = RepaintManager.currentManager(this);
		rm.paintDirtyRegions();

		// A modal show blocks until the dialog closes, so the lock is fully unwound first and code
		// run in the meantime can take it; the finally block restores the saved count even if show
		// throws.
		int rewind_count = unwindLock2();

		try {
			super.show();
		} finally
		{
			rewindLock(rewind_count);
		}
	}
	
	/**
	 * Restores the lock to the given count through the adapter, or through
	 * the group when there is no adapter.
	 */
	public void rewindLock(int count)
	{
		if (adapter != null)
		{
			adapter.rewindLock(count);
		}
		else
		{
			group.rewindLock(count);
		}
	}
	
	/**
	 * Releases the lock of the group and returns the count to restore later.
	 */
	public int unwindLock2()
	{
		return(getGroup4().unwindLock());
	}
	
	/**
	 * Sets whether the focus returns to the anchor component when the
	 * dialog is closed.
	 * 
	 * @param	restore	If this be true the focus is requested by the anchor.
	 */
	protected void setRestoreFocus(boolean restore)
	{
		restoreFocus = restore;
	}
	
	/**
	 * Creates the helper used to remove the listeners when the dialog closes.
	 */
	protected ComponentLayout createHelper()
	{
		return(new ComponentLayout());
	}
	
	/**
	 * Sizes the dialog and places it near the anchor, keeping it on screen.
	 */
	protected void positionDialog()
	{
		// Must come before getSize so the size reflects the packed layout.
		pack();
		/* Try to use the component that invoked us as the anchor point,
		   if we can get it. */
		Dimension thisDim = getSize();
		Dimension screenDim = this.getToolkit().getScreenSize();
		Dimension controlDim = (anchor != null) ? anchor.getSize() : new Dimension();
		int thisWidth = thisDim.width;
		int thisHeight = thisDim.height;
		int screenWidth = screenDim.width;
		int screenHeight = screenDim.height;
		int controlWidth = controlDim.width;
		int controlHeight = controlDim.height;
		
		Point where = null;
		// getLocationOnScreen throws when the anchor is not showing; the fallback centres the
		// dialog, e.g. screen 1000x800 and dialog 300x200 give (350,300), and the 20% offset is
		// still added below.
		try
		{
			where = anchor.getLocationOnScreen();
		}
		catch (Throwable t)
		{
			/* Fall back to a reasonable location. */
			where = new Point((screenWidth - thisWidth) / 2, 
				(screenHeight - thisHeight) / 2);
		}
		
		/* Reposition Dialog near anchor. */
		int x = (int)( (double)controlWidth*0.2 ) + where.x;
		// Offsets 20% into the anchor, e.g. an anchor of 100x30 at (400,500) gives (420,506).
		int y = (int)( (double)controlHeight*0.2 ) + where.y;
		
		/*
		 * Check to see if the dialog will fit on screen if not reposition it
		 */
		int offScreenX = (int)((double)screenWidth * 0.1);
		int offScreenY = (int)((double)screenHeight * 0.1);
		// Keeps a 10% margin from the right and bottom, e.g. screen width 1000, dialog 300, x 700:
		// 1000-700-100 = 200 < 300, so x becomes 600.
		if ((screenWidth - x - offScreenX) < thisWidth)
			x = screenWidth - thisWidth - offScreenX;
		if ((screenHeight - y - offScreenY) < thisHeight)
			y = screenHeight - thisHeight - offScreenY;
		// A dialog wider or taller than the screen minus its margin would go negative; it is
		// pinned to the top-left instead.
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		
		setLocation(x, y);
		// Set after pack, so the packed size stays; later content needs explicit bounds.
		getContentPane().setLayout(null);
	}
	
	/**
	 * Invoked when text is inserted into or removed from a listened document.
	 */
	protected void onTextChanged()
	{
	}
	
	/**
	 * Invoked when the OK action has been requested. Closes the dialog;
	 * subclasses may check the data before doing so.
	 */
	protected void confirm()
	{
		dispose();
	}
	
	/**
	 * Invoked when the cancel action has been requested. Will call
	 * <code>dispose</code> in order to close the dialog.
	 */
	protected void cancel()
	{
		canceled = true;
		dispose();
	}
	
	/**
	 * Marks the dialog accepted without closing it; wasCanceled then stays false even after a
	 * later cancel.
	 */
	protected boolean accept()
	{
		accepted = true;
		return(true);
	}
	
	public void dispose()
	{
		// The flag makes repeated calls harmless, e.g. cancel from windowClosing followed by
		// another dispose.
		if (!disposed)
		{
			disposed = true;
			setVisible(false);
			super.dispose();
		}
	}
	
	/*
	 * ActionListener Interface public methods.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		
		// Matched by identity against the three buttons; any other source is ignored.
		if (source == okButton)
			confirm();
		else if (source == cancelButton)
			cancel();
		else if (source == extraButton)
			accept();
	}
	
	/*
	 * WindowListener Interface public methods.
	 */
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowOpened(WindowEvent e)
	{
		setBackground(getContentPane().getBackground());
		getInitialFocus().requestFocus();
	}
	
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowClosing(WindowEvent e)
	{
		cancel();
	}
	public void windowClosed(WindowEvent e)
	{
		// Errors during cleanup are swallowed so closing always completes.
		try
		{
			if (restoreFocus && anchor != null)
				anchor.requestFocus();
			// Cleared after the focus request so the closed dialog no longer references the
			// anchor.
			anchor = null;
			
			removeWindowListener(this);
			removeFocusListener(this);
			removeKeyListener(this);

			// Detach the caret of a focused text component.
			java.awt.Component ownComp = getFocusOwner();
			if (ownComp instanceof JTextComponent)
				((JTextComponent)ownComp).setCaret(null);
			
			// Clean up the ComponentLayout

			createHelper().removeAllListeners(this);
		}
		catch (Throwable t)
		{
		}
	}
	
	/*
	 * FocusListener Interface public methods.
	 */
	public void focusGained(FocusEvent evt)
	{
		if (evt.getSource() instanceof JTextComponent)
		{
			((JTextComponent)evt.getSource()).selectAll();
		}
	}
	
	public void focusLost(FocusEvent evt)
	{
		// Collapses the selection to the start of the text.
		if (evt.getSource() instanceof JTextComponent)
		{
			((JTextComponent)evt.getSource()).select(0, 0);
		}
	}
	
	/*
	 * KeyListener Interface public methods.
	 */
	public void keyPressed(KeyEvent e)
	{
		int key = e.getKeyCode();
		// Escape cancels from any source; Enter confirms only from a JTextField, so other text
		// components keep Enter for themselves.
		if (key == KeyEvent.VK_ESCAPE)
			cancel();
		else if( (key == KeyEvent.VK_ENTER) && (e.getSource() instanceof JTextField))
			confirm();
	}
	
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
	
	/*
	 * ChangeListener Interface public methods.
	 */
	public void stateChanged(ChangeEvent e) {}
	
	/*
	 * DocumentListener Interface public methods. Insertions and removals
	 * call onTextChanged.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		onTextChanged();
	}
	
	public void changedUpdate(DocumentEvent e) {}
	public void removeUpdate(DocumentEvent e)
	{
		onTextChanged();
	}
	
	/*
	 * ListSelectionListener Interface public methods.
	 */
	public void valueChanged(ListSelectionEvent e) {}
	
	/**
	 * Returns true if the dialog was canceled.
	 */
	public boolean wasCanceled()
	{
		// An accept overrides a cancel.
		if (canceled && !accepted)
		{
			return(true);
		}
		return(false);
	}
}
