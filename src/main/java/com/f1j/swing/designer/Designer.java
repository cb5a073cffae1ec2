/*
 * Runs a desktop spreadsheet designer window that shows each open workbook in an internal frame on
 * a desktop pane. Menu, toolbar and key commands go first to the selected frame, and only the ones
 * it does not handle are treated here as application-wide. Startup is staged through startupPhase.
 * The constructor shows the bare window with an optional centered splash image, and the first
 * paint schedules run(). run() then builds menus, toolbars and the desktop, opens command-line
 * files and replays queued open tasks. Settings are static and loaded once. The Group lock is held
 * around construction, painting and interface building. Undo exists only while a nonzero undo
 * limit keeps an undo manager alive.
 */
package com.f1j.swing.designer;

import com.f1j.awt.GuiPlatform;
import com.grid.mvc.Command;
import com.grid.mvc.CommandListener;
import com.f1j.paint.Insets2;
import com.f1j.paint.CellBoundsList;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.WriteParams;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.OptionPane;
import com.f1j.swing.Panel;
import com.f1j.swing.spreadsheet.DataPipesDialog;
import com.f1j.swing.tools.MenuItemState;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.ExtensionFileFilter;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.FrameUndoManager;
import com.f1j.swing.tools.FrameUndoableEdit;
import com.f1j.swing.tools.ImageLoader;
import com.f1j.swing.tools.KeyMap;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.PasswordDialog;
import com.f1j.swing.tools.ToolbarComboBox;
import com.f1j.swing.tools.Toolbar;
import com.f1j.swing.tools.ToolbarBuilder;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.RscBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class Designer extends JFrame implements Constants, CommandListener, MenuHandler, ChangeListener, WindowListener, FocusListener, Runnable {

	/**
	 * Shared by every instance; initSettings creates and loads it on its first call and reuses it
	 * afterwards, so it must run before getGroup, which reads the language from it.
	 */
	private static DesignerSettings settings;
	/**
	 * The two serials are handed out by nextFrameNumber and nextWindowNumber, starting at 1;
	 * currentFrameIndex is the cascade slot positionFrame uses for the next frame, and it goes
	 * back to 0 when the last frame closes.
	 */
	private int frameSerial, windowSerial, currentFrameIndex;
	/**
	 * Created lazily by getGroup; it supplies the UI and format locales and the application name,
	 * and its lock is held around construction, paint, run and getApplicationName.
	 */
	private Group group;
	JDesktopPane desktop;
	// toolbars
	private Toolbar westPanel, southPanel, bottomPanel;
	/**
	 * Null means undo is disabled; isActive tests exactly this, so every undo, redo and
	 * edit-recording path checks isActive before touching it.
	 */
	private FrameUndoManager undoManager;
	private JLabel splashLabel;
	/**
	 * Set only by main; when true, dispose ends the process and setLookAndFeel is allowed to
	 * change the look and feel.
	 */
	static boolean standalone; // executed by command-line
	
	/**
	 * Points at the last constructed designer until dispose clears it; the static entry points and
	 * the window-list handling reach the window through it.
	 */
	static Designer instance;
	
	public ImageIcon iconNormal, iconAlternate;
	public Resources resources;
	
	/**
	 * When it holds one particular value the constructor skips loading the splash image.
	 */
	public static int launchFlag;
	/**
	 * Holds the newest frame first, because addDocumentFrame inserts at index 0; this order can
	 * differ from desktop.getAllFrames, which getInternalFrame uses.
	 */
	private Vector documentFrames; // keeps track of files open in frames
	private boolean disposing;
	/**
	 * Holds FormPanel dialogs registered through registerChildWindow; windowClosed and
	 * unregisterWindow drop them, and removeDocumentFrame disposes them all.
	 */
	private Vector childWindows;
	FileChooser openDialog, saveDialog;
	File lastDirectory, selectedFile;
	/**
	 * Set while showFileDialog runs so that a second request returns null instead of opening
	 * another dialog.
	 */
	boolean fileDialogOpen;
	/**
	 * Starts at 0; the first paint sets it to 1 and schedules run, which builds the interface and
	 * leaves it at 2; buildInterface sets 3 before queuing tasks, and requestRun sets 3 while a
	 * refresh run is pending; addDocumentFrame positions frames itself only from 2 upward.
	 */
	short startupPhase;
	// start up parameters
	JBook pendingBook;
	/**
	 * File names from the command line; buildInterface reads each one and then clears the array so
	 * a later run cannot read them again.
	 */
	String[] pendingArgs;
	/**
	 * Built from three key-map resources in buildInterface; processKeyEvent tries primaryKeys
	 * before the selected frame's own bindings.
	 */
	KeyMap primaryKeys, secondaryKeys, tertiaryKeys;
	JMenuBar menuBar;
	/**
	 * Open tasks queued through addPendingTask; the end of buildInterface posts each one to the
	 * event queue and empties the vector.
	 */
	Vector pendingTasks;
	/**
	 * True after buildInterface paused the custom repaint manager; the finally block of run
	 * resumes it once and clears the flag.
	 */
	private boolean repaintPending;

	/**
	 * Builds only the bare frame: icons, saved bounds, title and the optional splash image; menus
	 * and the desktop come later from buildInterface via paint and run. The book and file
	 * arguments are kept until then.
	 */
	Designer(JBook t_book, String[] t_fileArg) {
		super();
		documentFrames = new Vector();
		pendingTasks  = new Vector();
		childWindows  = new Vector();
		// settings must be loaded before getGroup is called
		initSettings();
		Group group = getGroup();
		group.getLock();
		try {
			JPanel contentPane = (JPanel)getContentPane();
			// The default locale info decides which resource icon becomes iconNormal and
			// iconAlternate; updateItem hands them out for commands 433 and 434.
			int defLocale = Locale.s_localeInfoFactory.getDefault();
			BasicLocaleInfo ctpctMixedLangCodePage= Locale.s_localeInfoFactory.getBasicLocaleInfo(null, defLocale, defLocale);
			resources = Resources.getResources(group, (group == null)? 0 : group.getUILocale());
			setIconImage(ImageLoader.loadImage(resources, 0x0015));
	    		iconNormal = ImageLoader.getIcon(resources, (ctpctMixedLangCodePage.m_ctDecimalSeparator.weight== 0x002C)? 0x01b7 : 0x01b1);
	    		iconAlternate = ImageLoader.getIcon(resources, 
	    					Locale.isParticularOf(1415342, ctpctMixedLangCodePage.m_lcidFormat) &&
	    					Locale.isParticularOf(1415342, settings.getLanguage())? 0x01b8 : 0x01b2);
				
			
			// The saved bounds are restored here, and dispose copies the window's final bounds
			// back into the same settings object.
			setBounds(settings.getDesignerBounds());
        		// Set before the interface exists, so static calls such as closeAllDesigners can
        		// already reach this window.
        		instance = this;
			contentPane.setLayout(null); // the splash label is placed by hand
	
			ImageIcon splashIcon = null;
			// If the flag matches or the resource yields no icon, no splash label is made and all
			// the placement code below is skipped.
			if (launchFlag != 61937) splashIcon = ImageLoader.getIcon(resources, 0x0014);
			if (splashIcon != null) {
				splashLabel = new JLabel(splashIcon);
				splashLabel.setOpaque(false);
			}

			setTitle(getApplicationName());
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(this);
			// The window is shown while still empty; its first paint is what advances startupPhase
			// and schedules run.
			setVisible(true);
			validate();
	
			if (splashLabel != null) {
				Dimension dim = getToolkit().getScreenSize();
				Point contentLocation = contentPane.getLocationOnScreen();
				Rectangle contentBounds = contentPane.getBounds();
				// center the splash bitmap
				int width = splashIcon.getIconWidth(), height = splashIcon.getIconHeight();
				// The image is centered on the screen, then converted to content-pane coordinates;
				// e.g. screen width 1280, image 400 and pane at x 100 give left = 440 - 100 = 340,
				// and with a pane width of 800, 340 + 400 stays within 784, so 340 is kept.
				int left = (dim.width - width) / 2 - contentLocation.x;
				int top = (dim.height - height) / 2 - contentLocation.y;
				// When the pane is narrower than the image plus two 16-pixel margins, the image is
				// centered in the pane instead, and left may go negative so that both sides are
				// cut equally.
				if (contentBounds.width - 32 < width) { // display whole image
					left = (contentBounds.width - width) / 2;
				} else {
					// Otherwise left is first pulled in to keep a 16-pixel right margin, then
					// raised to at least 16; the left margin wins if both cannot hold.
					if (left + width > contentBounds.width - 16) {
						left = contentBounds.width - 16 - width;
					}
					if (left < 16) left = 16;
				}
				// The vertical position follows the same rules with the pane height and the
				// screen-centered top.
				if (contentBounds.height - 32 < height) { // display whole image
					top = (contentBounds.height - height) / 2;
				} else {
					if (top + height > contentBounds.height - 16) {
						top = contentBounds.height - 16 - height;
					}
					if (top < 16) top = 16;
				}
				splashLabel.setBounds(left, top, width, height);
				splashLabel.setVisible(true);
				contentPane.add(splashLabel);
				validate();
			}
			// kept until the main interface is built
			pendingBook = t_book;
			pendingArgs = t_fileArg;
		} finally {
			// Released in finally so that a failure while building the window does not leave the
			// group locked for paint and run.
			group.releaseLock();
		}
	}

	/**
	 * The window listener lets windowClosed remove the dialog from childWindows when it closes.
	 */
	void registerChildWindow(FormPanel t_window) {
		t_window.addWindowListener(this);
		childWindows.addElement(t_window);
	}
	
	/**
	 * Command ids delivered through this listener method are ignored; commands arrive through
	 * executeCommand instead.
	 */
	public void handleCommand(int t_id) {};

	/**
	 * Walks frames in desktop order and uses currentFrameIndex as the loop counter, so afterwards
	 * it equals the frame count and the next new frame cascades to the following slot. Iconified
	 * frames are skipped but still use up a slot. When maximizing, the frame is positioned first
	 * so that restoring it returns to its cascade spot. When restoring, it is positioned after
	 * leaving maximum. Any exception, such as a vetoed state change, silently ends the loop.
	 */
	void setAllMaximized(boolean t_max) {
		// Laying out first makes the desktop size current before positionFrame computes sizes from
		// it.
		validate();
		try {
			int cnt = getFrameCount();
			currentFrameIndex = 0;
			while (currentFrameIndex < cnt) {
				BookInternalFrame frame = getInternalFrame(currentFrameIndex);
				if (!frame.isIcon()) {
					if (t_max) {
						positionFrame(frame, currentFrameIndex);
						frame.setMaximum(true);
					} else {
						frame.setMaximum(false);
						positionFrame(frame, currentFrameIndex);
					}
					frame.setSelected(true);
				}
				currentFrameIndex++;
			}
		} catch (Throwable t) {}
	}

   /**
    * A frame whose book name matches case-insensitively is simply selected and its book returned,
    * so the same file is never read twice here. Otherwise readBook loads the file, and any thrown
    * failure is shown with the file name and yields null.
    */
   public JBook openBook(String t_fileName, short t_fileType) {
		JBook retBook = null;
		BookInternalFrame frame = findFrameByName(t_fileName);
		if (frame != null) {
			retBook = frame.book; // already open, just select it
			try {
				frame.setSelected(true);
			} catch (Throwable t) {
			}
		} else {
			try {
				retBook = readBook(t_fileName, t_fileType);
			} catch (Throwable t) {
				showError(resources.format(0x0027, t_fileName), t);
				retBook = null;
			}
		}
		// on failure the next file dialog starts with this file
		if (retBook != null) {
			selectedFile = null;
		} else {
			selectedFile = new File(t_fileName);
		}
		// The recent-file list is told about the name and whether a book came back, both on
		// success and on failure.
		settings.updateRecentFile(t_fileName, retBook != null);
		return retBook;
	}


	/**
	 * Tells the selected frame's book it is the active one while that frame's book lock is held.
	 * Called when a text component gains focus, when a menu is selected and before a file dialog
	 * opens.
	 */
	void activateSelected() {
		BookInternalFrame selectedFrame = getSelectedFrame();
		if (selectedFrame != null) {
			selectedFrame.lockBook();
			try {
				selectedFrame.getJBook().childIsActive();
			} finally {
				selectedFrame.unlockBook();
			}
		}
	}

	/**
	 * Discards the undo edits recorded for the given frame; nothing happens while undo is
	 * disabled.
	 */
	void attachUndoFrame(JInternalFrame t_frame) {
		if (isActive()) undoManager.removeEditsFor(t_frame);
	}

	void disposeChildWindows() {
		int cnt = childWindows.size();
		for (int i = 0; i < cnt; i++) {
			FormPanel dlg = (FormPanel)childWindows.elementAt(i);
			dlg.dispose();
		}
	}

	/**
	 * Runs once, from run in phase 1. It replaces the splash layout with menus, three toolbars and
	 * the desktop. It then opens the command-line files, or else the pending book, arranges the
	 * frames and releases the queued open tasks. When the custom repaint manager installed by main
	 * is current, it is paused here and resumed at the end of run.
	 */
	private void buildInterface() {
		RepaintManager t_repaintManager = RepaintManager.currentManager(this); 
		if (t_repaintManager instanceof com.f1j.swing.RepaintManager ) {
      	((com.f1j.swing.RepaintManager)t_repaintManager).pause();
			repaintPending = true;
		}	
		getRootPane().repaint();
		
		Group group = getGroup();

		JPanel contentPane = (JPanel)getContentPane();
		getRootPane().setOpaque(false);
		getLayeredPane().setOpaque(false);
		contentPane.setOpaque(false);

		// the splash image is only removed once the main interface is ready
		if (splashLabel != null) {
			contentPane.remove(splashLabel);
			splashLabel = null;
		}
		// The null layout used for the splash label is replaced by a border layout for the
		// toolbars and the desktop.
		contentPane.setLayout(new BorderLayout(0, 0));
		MenuBuilder menuBuilder = new MenuBuilder(group);
       		primaryKeys = new KeyMap(group, this, resources, 0x02bf);
		secondaryKeys = new KeyMap(group, this, resources, 0x02c0);
		tertiaryKeys = new KeyMap(group, this, resources, 0x02c1);
		menuBar = menuBuilder.createMenuBar(this, 0x0169, 0x0172, primaryKeys);
		setJMenuBar(menuBar);
		
		ToolbarBuilder standardPanelBuilder = new ToolbarBuilder(group);
		Container northPane = new JPanel();
		northPane.setLayout(new BorderLayout(0, 0));
		// The three toolbars are built from ids 236, 237 and 238, the same ids that executeCommand
		// toggles and updateItem shows checked.
		westPanel = standardPanelBuilder.createToolbar(this, 236);
		northPane.add("West", westPanel);
		southPanel = standardPanelBuilder.createToolbar(this, 237);
		northPane.add("South", southPanel);
		contentPane.add("North", northPane);
		// The desktop sits in the center of the content pane, between the north panel and the
		// bottom toolbar.
		createDesktop();
		bottomPanel = standardPanelBuilder.createToolbar(this, 238);
		contentPane.add("South", bottomPanel);

		// show the toolbar according to the user's preferrence
		westPanel.setVisible(settings.isToolbarStandard());
		southPanel.setVisible(settings.isToolbarFormat());
		bottomPanel.setVisible(settings.isToolbarDrawing());

		try {
			// A stored limit outside 0 to 100 throws and is ignored here, leaving undo disabled
			// because no manager gets created.
			setUndoLimit(settings.getUndoLimit());
		} catch (F1Exception t) {}
		// read the command line arguments in the form of file names
		if (pendingArgs != null) {
			for (int i = 0; i < pendingArgs.length; i++) {
				String fileName = pendingArgs[i];
				try {
					// Every argument is read as file type 13; a failure is only printed to
					// standard output, and the remaining files are still tried.
					readBook(fileName, (short)13);
				} catch (Throwable t) {
					System.out.println(resources.format(0x0027, fileName));
				}
			}
			pendingArgs = null;
		}
		// With no file opened, the pending book, which may be null, is shown in a new frame so the
		// desktop is never empty after startup.
		if (getFrameCount() == 0) {
			addDocumentFrame(pendingBook, null, null, null);
		}
		pendingBook = null;
	    // Frames added during phase 1 were not positioned by addDocumentFrame, so this cascades
	    // all of them and applies the saved maximize setting.
	    setAllMaximized(settings.isChildMax());
		startupPhase = 3;
		// queued tasks run after the document frames have been added
		for (int i = 0; i < pendingTasks.size(); i++) {
			// Posting the tasks with invokeLater makes them run after this run call has finished
			// and reset the phase to 2.
			SwingUtilities.invokeLater((DesignerOpenTask)pendingTasks.elementAt(i));
		}
		pendingTasks.removeAllElements();
	}

	/**
	 * Creates a frame for the book, or for an empty workbook when the book is null, and adds it to
	 * the desktop. From phase 2 onward it cascades the frame, applies the maximize setting and
	 * selects it. The frame goes to the front of documentFrames, and updateTitles renumbers frames
	 * that show the same file. Exceptions are swallowed, and the frame is returned even if its
	 * setup stopped partway.
	 */
	BookInternalFrame addDocumentFrame(JBook t_book, ReadResults t_results, WriteParams t_params, String t_password) {
		BookInternalFrame docFrame = new BookInternalFrame(this, t_book, t_results, t_params, t_password);
		try {
			docFrame.setVisible(true);
			desktop.add(docFrame, JLayeredPane.DEFAULT_LAYER);
			// during startup the frames are arranged by buildInterface
			if (startupPhase >= 2) {
				positionFrame(docFrame, currentFrameIndex++);
				docFrame.setMaximum(settings.isChildMax());
				docFrame.setSelected(true);
				docFrame.book.childIsActive();
			}
		
			documentFrames.insertElementAt(docFrame, 0);
			updateTitles(docFrame, false);
		} catch (Throwable t) {}
		return docFrame;
	}

	private void createDesktop() {
		// This desktop paints its background only where no visible opaque child covers the clip,
		// so frames are not painted over twice.
		desktop = new JDesktopPane() {

			// Reused on every paint to hold the rectangles still to be filled with the background.
			private CellBoundsList region = new CellBoundsList();
			private Rectangle bounds = new Rectangle();
			// set while the children are painted
			private boolean painting;

			// While the children are painted it reports itself non-opaque, so Swing's standard
			// update does not fill the whole background again over what paint already filled. At
			// other times it reports opaque, so nothing beneath it needs painting.
			public boolean isOpaque() {
				return (painting)? false : true;
			}

			public void paint(Graphics g) {
				Rectangle clipBounds = g.getClipBounds();
				region.set(clipBounds.x, clipBounds.y,
								clipBounds.x + clipBounds.width,
								clipBounds.y + clipBounds.height);
				// intersect the clip with the desktop bounds
				getBounds(bounds);
				region.clip(bounds.x, bounds.y, bounds.x + bounds.width,
								bounds.y + bounds.height);
				
				// subtract the areas covered by opaque child components
				int cnt = getComponentCount();
				// Children are visited from the last index down, and each visible opaque one has
				// its bounds cut out of the region; every child is cast to JComponent.
				while (cnt-- > 0) {
					JComponent comp = (JComponent)getComponent(cnt);
					if (comp.isVisible() && comp.isOpaque()) {
						comp.getBounds(bounds);
						region.subtract(bounds.x, bounds.y,
								bounds.x + bounds.width, bounds.y + bounds.height);
					}
				}
				// fill only the uncovered parts with the background
				if (region.size() > 0) {
					g.setColor(getBackground());
					cnt = region.size();
					while (cnt-- > 0) {
						Insets2 rect = region.get(cnt);
						g.fillRect(rect.left, rect.top,
									rect.getWidth(), rect.getHeight());
					}
				}
				// The flag is set only around super.paint, so isOpaque answers false only during
				// the child painting.
				painting = true;
				super.paint(g);
				painting = false;
			}
		};
		desktop.setBorder(BorderFactory.createEtchedBorder());
		Container contentPane = (JComponent)getContentPane();
		// back panel to hold the desktop for better refreshing
		JPanel backPanel = new JPanel();
		backPanel.setLayout(new BorderLayout(0, 0));
		backPanel.setOpaque(false);
		backPanel.add(desktop);
		contentPane.add(backPanel);
	}

	/**
	 * Both the close button and the exit command come here. Each frame is asked to close, always
	 * taking index 0. If one refuses, the method returns early and the window stays open with the
	 * remaining frames. The disposing flag stops removeDocumentFrame from scheduling a refresh run
	 * meanwhile, and finally clears it on every path.
	 */
	public void dispose() {
		disposing = true;
		try {
			while (getFrameCount() > 0) {
				BookInternalFrame frame = getInternalFrame(0);
				// closing removes the frame; stop if the user cancels
				if (!frame.tryClose()) return;
			}
			// The window's current bounds are copied into the settings object before it is saved,
			// so the next start restores them.
			settings.getDesignerBounds().setBounds(getBounds());
			settings.save();
			try {
				DataPipesDialog.saveSettings();
			} catch (F1Exception | IOException t) {}
			instance = null;
			super.dispose();
			// Only a command-line launch ends the process; an embedded designer is just disposed.
			if (standalone) System.exit(0);
		} finally {
			disposing = false;
		}
	}

	/**
	 * Compares class names, so the first registered dialog whose runtime class has the same name
	 * gets focus. It returns false when none is open, telling the caller that nothing was focused.
	 */
	boolean focusWindowOfClass(Class t_type) {
		int cnt = childWindows.size();
		for (int i = 0; i < cnt; i++) {
			FormPanel wnd = (FormPanel)childWindows.elementAt(i);
			if (wnd.getClass().getName().equals(t_type.getName())) {
				wnd.requestFocus();
				return true;
			}
		}
		return false;
	}

	// shortens long file paths for menu display
 	String shortenPath(String t_filePath) {
 		// Paths under 41 characters are returned unchanged. For a longer path whose file name fits
 		// in 34 characters, the leading part of the full path is kept. E.g. a 60-character path
 		// ending in a 10-character name keeps its first 41 - 10 - 4 = 27 characters, then adds
 		// "...", the separator and the name, giving 41 characters in all.
 		if (t_filePath == null || t_filePath.length() < 41) return t_filePath;
		File fileHandle = new File(t_filePath);
		String dirPath = fileHandle.getPath();
		String fileName = fileHandle.getName();
		if (dirPath == null) return t_filePath + "...";
		String slash = System.getProperty("file.separator");
		if (fileName.length() > 34) return "..." + slash + t_filePath + "...";
		return dirPath.substring(0, 41 - fileName.length() - 4) + "..." + slash + fileName;
 	}

	public void focusGained(FocusEvent t_fe) {
		// Only text components trigger this, so focus moving into a text field reactivates the
		// selected frame's book.
		if (t_fe.getSource() instanceof JTextComponent) activateSelected();
	}

	public void focusLost(FocusEvent t_fe) {}

	/**
	 * Read under the group lock because other threads may lock the same group.
	 */
	public String getApplicationName() {
		Group group = getGroup();
		group.getLock();
		try {
			return group.getApplicationName();
		} finally {
			group.releaseLock();
		}
	}

	/**
	 * Scans documentFrames from the newest frame and returns the first selected one, or null when
	 * none is selected or no frame is open.
	 */
	BookInternalFrame getSelectedFrame() {
		for (int i = 0, cnt = getFrameCount(); i < cnt; i++) {
			BookInternalFrame selFrame = getDocumentFrame(i);
			if (selFrame.isSelected()) return selFrame;
		}
		return null;
	}

	/**
	 * Gives the documentFrames index of the selected frame, or -1; updateItem compares it with the
	 * window-list entries to set the check mark.
	 */
	int getSelectedIndex() {
		for (int i = 0, cnt = getFrameCount(); i < cnt; i++) {
			BookInternalFrame selFrame = getDocumentFrame(i);
			if (selFrame.isSelected()) return i;
		}
		return -1;
	}

	int getFrameCount() {return documentFrames.size();}

	/**
	 * Index 0 is the most recently added frame.
	 */
	BookInternalFrame getDocumentFrame(int t_index) {
		return (BookInternalFrame)documentFrames.elementAt(t_index);
	}

	// frames in desktop order
	BookInternalFrame getInternalFrame(int t_index) {
		// Every frame on the desktop is cast to BookInternalFrame, and the indices need not match
		// those of getDocumentFrame.
		return (BookInternalFrame)desktop.getAllFrames()[t_index];
	}

	/**
	 * The match ignores case, and the newest matching frame is returned first.
	 */
	BookInternalFrame findFrameByName(String fileName) {
		for (int i = 0, cnt = getFrameCount(); i < cnt; i++) {
			BookInternalFrame docFrame = getDocumentFrame(i);
			if (docFrame.getBookName().equalsIgnoreCase(fileName)) return docFrame;
		}
		return null;
	}

	/**
	 * Walks the desktop frames and collects either only iconified or only non-iconified ones; the
	 * tiling commands pass false.
	 */
	Vector getFramesByIconState(boolean t_iconized) {
		int cnt = getFrameCount();
		Vector vec = new Vector();
		for (int i = 0; i < cnt; i++) {
			JInternalFrame frame = getInternalFrame(i);
			boolean frameState = frame.isIcon();
			if (t_iconized && frameState) {
				vec.addElement(frame);
			} else if (!t_iconized && !frameState) {
				vec.addElement(frame);
			}
		}
		return vec;
	}

	/**
	 * Ids 232 and 359 always get status 9 so that their item lists are handled here. Other ids are
	 * answered by the selected frame, or get 0 when no frame is open.
	 */
	public int getCommandStatus(int t_id) {
		switch (t_id) {
		// recent file list and window list
		case 232:
		case 359:
			return 9;
		}
		BookInternalFrame frame = getSelectedFrame();
		if (frame != null) return frame.getCommandStatus(t_id);
		return 0;
	}

	JDesktopPane getDesktop() {return desktop;}

	public KeyMap getActiveKeyBindings() {
		BookInternalFrame frame = getSelectedFrame();
		if (frame != null) return frame.getActiveKeyBindings();
		return null;
	}

	/**
	 * Returns the chosen file, or null on cancel, on reentry or after an error, which is shown to
	 * the user. Both dialogs and their filters are built once and then reused; a look-and-feel
	 * change clears them so they are rebuilt here.
	 */
	File showFileDialog(boolean t_open) {
		// only one file dialog at a time
		if (fileDialogOpen) return null;
		try {
			fileDialogOpen = true;
			try {
				activateSelected();
				// the dialogs and their filters are created on first use
            				if (openDialog == null) {
            					ExtensionFileFilter vtsVtsFilter = new ExtensionFileFilter("vts", getString(3), (short)13);
            		         	ExtensionFileFilter csvFilter = new ExtensionFileFilter("vts", getString(4), (short)12);
            		         	ExtensionFileFilter dbfVtsFilter = new ExtensionFileFilter("vts", getString(5), (short)5);
            		         	ExtensionFileFilter xlsXlsFilter = new ExtensionFileFilter("xls", getString(6), (short)11);
            		         	ExtensionFileFilter xlsXlsxFilter = new ExtensionFileFilter("xls", getString(7), (short)11);
            		         	ExtensionFileFilter s_wkFilter = new ExtensionFileFilter("xls", getString(9), (short)4);
            		         	ExtensionFileFilter txtAscFilter = new ExtensionFileFilter("txt", getString(10), (short)3);
            		         	ExtensionFileFilter txtCcFilter = new ExtensionFileFilter("txt", getString(11), (short)6);
            		         	ExtensionFileFilter txtUnicodeLeFilter = new ExtensionFileFilter("txt", getString(12), (short)15);
            		         	ExtensionFileFilter txtUnicodeBeFilter = new ExtensionFileFilter("txt", getString(13), (short)16);
            		         	ExtensionFileFilter htmHtmlFilter = new ExtensionFileFilter(new String[] {"htm", "html"}, getString(14), (short)101);
            		         	ExtensionFileFilter htmDataFilter = new ExtensionFileFilter(new String[] {"htm", "html"}, getString(15), (short)102);
            		         	// Each filter carries a file-type code. The open dialog preselects
            		         	// the combined filter, code 104, and the save dialog preselects
            		         	// code 13; some filter objects are shared by both dialogs.
            		         	ExtensionFileFilter allFilter = new ExtensionFileFilter("*", getString(16), (short)103);
            		         	ExtensionFileFilter xlsOtherFilter = new ExtensionFileFilter("xls", getString(8), (short)14);
				        ExtensionFileFilter allSupportedTypesFilter = new ExtensionFileFilter(new String[] {"vts", "xls"}, getString(2), (short)104);
            
                  // Seeded from the saved default location only when the dialogs are first built;
                  // after that each approved dialog updates it.
                  lastDirectory = new File(settings.getDefaultFileLocation());
                  openDialog = new FileChooser(resources, null, false);
            					openDialog.addFilter(allSupportedTypesFilter);
            					openDialog.addFilter(vtsVtsFilter);
            					openDialog.addFilter(xlsXlsFilter);
            					openDialog.addFilter(txtAscFilter);
            					openDialog.addFilter(txtUnicodeLeFilter);
            					openDialog.addFilter(allFilter);
            					openDialog.selectFileType((short)104);
                  openDialog.invalidate();
                  saveDialog = new FileChooser(resources, null, true);
            					saveDialog.addFilter(vtsVtsFilter);
            					saveDialog.addFilter(xlsXlsxFilter);
            					saveDialog.addFilter(xlsOtherFilter);
            					saveDialog.addFilter(csvFilter);
            					saveDialog.addFilter(dbfVtsFilter);
            					saveDialog.addFilter(s_wkFilter);
            					saveDialog.addFilter(txtAscFilter);
            					saveDialog.addFilter(txtCcFilter);
            					saveDialog.addFilter(txtUnicodeLeFilter);
            					saveDialog.addFilter(txtUnicodeBeFilter);
            					saveDialog.addFilter(htmHtmlFilter);
            					saveDialog.addFilter(htmDataFilter);
            					saveDialog.selectFileType((short)13);
                  saveDialog.invalidate();
              			}
				File retFile = null;
				// directory must still be valid
				if (t_open) {
                  if (lastDirectory.exists()) openDialog.setCurrentDirectory(lastDirectory);
                  // selectedFile is the file that last failed to open, set by openBook, or null
                  // after a success.
                  openDialog.setSelectedFile(selectedFile);
                  openDialog.rescanCurrentDirectory();
					if (openDialog.showOpenDialog(this) == 0) { // JFileChooser.APPROVE_OPTION
						lastDirectory = openDialog.getCurrentDirectory();
						openDialog.cancelSelection(); // keep directory but start fresh with file
						retFile = openDialog.getSelectedFile();
					}
				} else {
					BookInternalFrame docFrame = getSelectedFrame();
                  if (lastDirectory.exists()) saveDialog.setCurrentDirectory(lastDirectory);
					if (docFrame != null) {
						// With a document selected, the save dialog preselects that document's
						// file type and suggests its name.
						saveDialog.selectFileType(docFrame.writeParams.getFileType());
						File file = new File(docFrame.getBookName());
						saveDialog.setSuggestedFile(file); // start with document name
					}
					saveDialog.rescanCurrentDirectory();
					if (saveDialog.showSaveDialog(this) == 0) { // JFileChooser.APPROVE_OPTION
						lastDirectory = saveDialog.getCurrentDirectory();
						saveDialog.cancelSelection(); // keep directory but start fresh with file
						retFile = saveDialog.getChosenFile();
					}
				}
				// The return happens inside the try, so the finally block still clears the reentry
				// flag.
				return retFile;
			} catch (Throwable t) {
				// Any error is shown with message 40, and the method then falls through to return
				// null.
				showError(getString(40), t);
			}
		} finally {
			fileDialogOpen = false;
		}
		return null;
	}

	/**
	 * Created on first call with the language from the loaded settings, so settings must be
	 * initialized first. The application name is then set from resources while the new group is
	 * locked.
	 */
	Group getGroup() {
		if (group == null) {
			group = new Group(settings.getLanguage());
			group.getLock();
			try {
				group.setApplicationName(Resources.getResources(group, (group == null)? 0 : group.getUILocale()).getString(0x02c5));
			} finally {
				group.releaseLock();
			}
		}
		return group;
	}

	public static DesignerSettings getSettings() {return settings;}
	
	String getString(int t_id) {return resources.getString(t_id);}

	/**
	 * Reports 0 whenever undo is disabled.
	 */
	int getUndoLimit() {
		if (isActive()) return undoManager.getLimit();
		return 0;
	}

	/**
	 * True for six file-type codes only; readBook stores the result in the frame's
	 * specialFileType.
	 */
	static boolean isSupportedFileType(short t_file) {
		switch (t_file) {
			case 5:
			case 12:
			case 13:
			case 4:
			case 11:
			case 14:
				return true;
		}
		return false;
	}

	/**
	 * Disposes the frames one at a time from desktop index 0 until none remain, then disposes the
	 * window, which also saves the settings.
	 */
	public static void closeAllDesigners() {
		if (instance != null) {
			while (instance.getFrameCount() > 0) {
				instance.getInternalFrame(0).disposeWindow();
			}
			instance.dispose();
		}
	}

	/**
	 * Sets the locale factory, the standalone flag, the settings, the look and feel and the custom
	 * repaint manager before any window exists. The window work is then handed to the event
	 * thread. If setup throws, the process waits five seconds and then returns.
	 */
	public static void main(String[] t_filesArg) {
		try {
			Locale.setDefaultLocaleInfoFactory();
			// have to do this before we create the group from
			// the designer class getGroup method
			standalone = true;
			initSettings();
			setLookAndFeel(null, settings.getLookAndFeel());
			com.f1j.swing.RepaintManager.install();
			SwingUtilities.invokeLater(new DesignerOpenTask(null, t_filesArg));
		} catch (Throwable t) {
			// keep the process alive briefly so the error can be seen
			try {
				Thread.sleep(5000);
			} catch (Throwable t1) {
			}
		}
	}

	/**
	 * Queues an open task on the event thread that carries a book and no file names.
	 */
	public static void newDesignerChildWindow(JBook t_book) {
		SwingUtilities.invokeLater(new DesignerOpenTask(t_book, null));
	}

	/**
	 * Pre-increment makes the first number 1.
	 */
	int nextWindowNumber() {
		return ++windowSerial;
	}

	int nextFrameNumber() {
		return ++frameSerial;
	}

	/**
	 * The selected frame gets the command first, and only when it returns false does the switch
	 * below run. refreshFrame runs in every case, and false is returned for ids neither side
	 * handles.
	 */
	public boolean executeCommand(int t_id, int t_value, Component t_ctrl) {
		// flag for interception of default switch statement
		boolean finished = false;
		BookInternalFrame docFrame = getSelectedFrame();
	    if (docFrame != null) finished = docFrame.executeCommand(t_id, t_value, t_ctrl);
		if (!finished) {
			finished = true;
			switch (t_id) {
			case 230: // new
				addDocumentFrame(null, null, null, null);
				break;

			case 231: // open
				openFromDialog();
				break;
			
			case 232: // recent file
    				// t_value indexes the recent-file array, and the file is opened as type 13
    				// whatever its extension.
    				openBook(settings.getRecentFiles()[t_value], (short)13);
	            break;

			case 233: // exit
                dispose();
                break;

			case 355:
				setAllMaximized(false);
				break;

			case 357:
				tileStripes(false);
				break;

			case 358:
				tileStripes(true);
				break;

			case 356:
				tileGrid();
				break;

			case 359: // window list entry
			    try {
				// Window-list entries are numbered from the oldest frame: with 3 frames, entry 0
				// maps to documentFrames index 3 - 0 - 1 = 2, the first one opened, matching the
				// labels built in updateItem for 359.
				JInternalFrame popupFrame = (JInternalFrame)instance.getDocumentFrame(instance.getFrameCount() - t_value - 1);
				if (popupFrame.isIcon()) {
				    popupFrame.setIcon(false);
				}
				if (!popupFrame.isSelected()) {
				    popupFrame.setSelected(true);
				}
			    } catch (Throwable ignore) {}
			    break;

			case 354: // duplicate window
				// The new frame gets a clone of the selected book together with the selected
				// frame's read results, write params and password.
				addDocumentFrame((JBook)getSelectedFrame().getJBook().clone(),getSelectedFrame().readResults,getSelectedFrame().writeParams, getSelectedFrame().password);
				break;

			case 337: // security
				// The dialog is filled with the current open password, save password and
				// encryption. If any of the three differ afterwards, a notice may be shown, the
				// new values are stored and the frame is marked with markReport.
				com.f1j.swing.designer.PasswordDialog dlg = new com.f1j.swing.designer.PasswordDialog(this);
				dlg.password = docFrame.writeParams.getOpenPassword();
				dlg.confirmPassword = docFrame.writeParams.getSavePassword();
				dlg.securityLevel = docFrame.writeParams.getEncryption();
				dlg.setVisible(true);
				{
					boolean warning = (!(	(dlg.password == docFrame.writeParams.getOpenPassword()) &&
					      					(dlg.confirmPassword == docFrame.writeParams.getSavePassword()) &&
					      					(dlg.securityLevel == docFrame.writeParams.getEncryption())));
					if (warning) {
						if (	   (dlg.password != docFrame.writeParams.getOpenPassword())
							|| (dlg.confirmPassword != docFrame.writeParams.getSavePassword())
							|| (dlg.securityLevel != docFrame.writeParams.getEncryption()) && (docFrame.writeParams.getOpenPassword() != null)) {
							showMessage(getString(225));
						}
						docFrame.writeParams.setOpenPassword(dlg.password);
						docFrame.writeParams.setSavePassword(dlg.confirmPassword);
						docFrame.writeParams.setEncryption(dlg.securityLevel);
						docFrame.markReport();
					}
				}
				// frames showing the same book share the security settings
				for (int i = 0, cnt = getFrameCount(); i < cnt; i++) {
					// A sibling shows the same underlying book but has its own write params
					// object, so the values are copied into it.
					BookInternalFrame sibling = getInternalFrame(i);
					if (	   sibling.getJBook().getBook() == docFrame.getJBook().getBook()
							&& sibling.writeParams != docFrame.writeParams) {
						sibling.writeParams.setOpenPassword(docFrame.writeParams.getOpenPassword());
						sibling.writeParams.setSavePassword(docFrame.writeParams.getSavePassword());
						sibling.writeParams.setEncryption(docFrame.writeParams.getEncryption());
					}
				}
				updateTitles(docFrame, false);
				break;


			case 243:
				AboutDialog helpAbout = new AboutDialog(instance);
				helpAbout.setVisible(true);
				break;

			case 242:
				HelpFrame helpTutorial = new HelpFrame("F1Help.hs", instance);
				break;

			case 240:
				OptionsDialog helpContents = new OptionsDialog(this);
				helpContents.setVisible(true);
				break;

			case 360:
				WindowListDialog setupDlg = new WindowListDialog(instance);
				setupDlg.setVisible(true);
				break;

			case 258: // undo
				undo();
				break;

			case 259: // redo
				redo();
				break;

			case 236: // toolbar visibility
				settings.setToolbarStandard(!settings.isToolbarStandard());
				westPanel.setVisible(settings.isToolbarStandard());
				break;

			case 237:
				settings.setToolbarFormat(!settings.isToolbarFormat());
				southPanel.setVisible(settings.isToolbarFormat());
				break;

			case 238:
				settings.setToolbarDrawing(!settings.isToolbarDrawing());
				bottomPanel.setVisible(settings.isToolbarDrawing());
				break;

			default:
				finished = false;
			}
		}
		refreshFrame();
		return finished;
	}

	/**
	 * Sends the command id only to the selected frame; with no frame open it goes nowhere.
	 */
	public void forwardCommand(int t_id) {
    		BookInternalFrame frame = getSelectedFrame();
    		if (frame != null) frame.forwardCommand(t_id);
	}

    	// returns false only if the chosen file could not be opened
	boolean openFromDialog() {
		// A cancelled dialog returns null, so this also yields true.
		File file = showFileDialog(true);
		if (file != null) {
			if (openBook(file.getPath(), openDialog.getChosenFileType()) == null) return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		Group group = getGroup();
		group.getLock();
		try {
			super.paint(g);
			// the first paint advances the startup and triggers run(), which builds the
			// interface; later paints before that run leave the phase at 1
			if (startupPhase == 0) {
				startupPhase = 1;
				SwingUtilities.invokeLater(this);
			}
		} finally {
			group.releaseLock();
		}
	}

	public void processKeyEvent(KeyEvent t_ke) {
		boolean consumed = false;
		// The designer-wide key maps apply only when focus is nowhere, on the selected book, on
		// the desktop or on a Panel, or when no frame is open. The primary map is tried first,
		// then the selected frame's bindings, and an unconsumed key goes to the normal handling.
		Component activeControl = getFocusOwner();
		BookInternalFrame docFrame = getSelectedFrame();
		boolean test = activeControl == null || docFrame == null
						|| activeControl == docFrame.book
						|| activeControl == desktop
						|| activeControl instanceof Panel;
		if (test) {
			consumed = primaryKeys != null && primaryKeys.processKey(t_ke);
			if (!consumed && docFrame != null) {
				KeyMap keys = docFrame.getActiveKeyBindings();
				if (keys != null) consumed = keys.processKey(t_ke);
			}
		}
		if (!consumed) super.processKeyEvent(t_ke);
	}

	/**
	 * Reads the file into a new book. An error 64 asks for an open password and reads again, while
	 * any other read error propagates. A save-password-protected file then asks for the save
	 * password. Unless the user cancels, the book is named after the file and shown in a new
	 * frame. After a cancel the book is still returned, but no frame is added.
	 */
	public JBook readBook(String t_fileName, short t_fileType) throws Throwable {
		JBook retBook = new JBook(null, getGroup());
		boolean canceled = false;
		ReadResults results = null;
		try {
			// File type 15 uses UTF-16, code page 1201 (big-endian) or 1200 (little-endian)
			// depending on the setting. Other types use 65001, which is UTF-8, when that setting
			// is on, and 0 otherwise.
			int codePage = (t_fileType == 15)? 
					(settings.isBigEndian()? 1201 : 1200) :
					 (settings.isUtf8()? 65001 : 0);
			results = retBook.read(t_fileName, new ReadParams().setCodePage(codePage));
		} catch (F1Exception t_f1ex) {
			// the file is protected by an open password
			if( t_f1ex.getError() == 64 ) {
				String s_title		= getString(220);
				String s_msg		= getString(223);
				String s_password	= getString(221);
				String openPassword = PasswordDialog.askPassword(this, group, s_title, s_msg, s_password);
				if( openPassword == null )
					canceled = true; // cancel button pushed
				else
					results = retBook.read(t_fileName, new ReadParams(openPassword));
			}
			else
				throw t_f1ex;
		}
		if (!canceled) {
			String password = null;
			if (results.isSavePasswordProtected()) {
				String  s_title		= getString(220);
				String  s_msg		= getString(224);
				String  s_sub_msg	= results.getSavePasswordUser();
				String  s_user_label	= getString(722);
				String	s_password	= getString(221);
				String  s_check_text	= getString(723);
				char	c_mn_key	= resources.getCharResource(723);
				// The loop repeats until a valid password, a cancel or an OK without a password;
				// each wrong password shows the error message and asks again.
				while (true) {
					password = PasswordDialog.askSavePassword(this, group, s_title, s_msg, s_sub_msg, s_user_label, s_password, s_check_text, c_mn_key);
					if (password == null) {	// cancel button pushed
						canceled = true;
						break;
					}
					if (password == PasswordDialog.NO_PASSWORD) { // OK button pushed without password
						// Continuing without a save password leaves the frame's password null,
						// which updateTitles marks as read-only.
						password = null;
						break;
					}
					if (results.testSavePassword(password))	// valid password
						break;

					showMessage(F1Exception.getMessage((short)64, group, group.getUILocale()));
				}
			}

			if (!canceled) {
				// The edit bar is turned on for every file type except 5, 12 and 13.
				if (	   results.getFileType() != 5
					&& results.getFileType() != 12
					&& results.getFileType() != 13) {
					retBook.setShowEditBar(true);
				}
				retBook.setWorkbookName(t_fileName);
				// New frames start with null write params; the read results go along with the
				// frame.
				BookInternalFrame docFrame = addDocumentFrame(retBook, results, null, password);
				docFrame.specialFileType = isSupportedFileType(results.getFileType());
				if (!results.isModified()) docFrame.unregisterReport();
			}
			
		}
		
		return retBook;
	}

	/**
	 * The settings load only once, but the data pipe settings are marked modified and reloaded on
	 * every call; both main and the constructor call this. Load errors are ignored.
	 */
	static void initSettings() {
		if (settings == null) {
			settings = new DesignerSettings(standalone);
			settings.load();
		}
		
		DataPipesDialog.setModified(true);
		try {
			DataPipesDialog.loadSettings();
		} catch (F1Exception t) {}
		catch (IOException e) {}

		
	}

	void redo() {
		// Does nothing when undo is disabled or there is nothing to redo.
		if (isActive() && undoManager.canRedo()) undoManager.redo();
	}

    	void addPendingTask(DesignerOpenTask t_task) {
		// Tasks collect here until buildInterface posts them to the event queue.
		pendingTasks.addElement(t_task);
    	}

	void unregisterWindow(FormPanel t_window) {
		t_window.removeWindowListener(this);
		childWindows.removeElement(t_window);
	}
	
	/**
	 * Runs on the event thread: from paint in phase 1, where it builds the interface, and from
	 * requestRun after the last frame closes, where it only refreshes the toolbars. The phase
	 * returns to 2 even if the refresh throws. The repaint manager is resumed only after the group
	 * lock is released.
	 */
	public void run() {
    	getGroup().getLock();
    	try {
    		if (startupPhase == 1) buildInterface();
		try {
            		westPanel.refreshState();
            		southPanel.refreshState();
            		bottomPanel.refreshState();
			validate();
		} catch (Throwable t) {
		} finally {
			startupPhase = 2;
		}
       	} finally {
       		getGroup().releaseLock();
			if (repaintPending) {
				repaintPending = false;
				((com.f1j.swing.RepaintManager)RepaintManager.currentManager(this)).resume();
			}
       	}
	}

	// cascades the frames over eight positions
	private void positionFrame(BookInternalFrame t_frame, int t_index) {
		// E.g. a desktop of 800 by 600 gives frames of 680 by 450. Steps are 120 / 7 = 17 plus 0.5
		// across and 150 / 7 = 21 plus 0.5 down. Index 3 lands at (52, 64), and index 8 wraps back
		// to (0, 0).
		Dimension size = desktop.getSize();
		int width = size.width * 85 / 100, height = size.height * 75 / 100;
		t_frame.setBounds((int)((t_index % 8) * ((size.width - width) / 7 + 0.5)),
							(int)((t_index % 8) * ((size.height - height) / 7 + 0.5)),
							width, height);
	}

	/**
	 * A path that does not exist throws error code 2 and changes nothing. Otherwise it becomes the
	 * saved default location and the next file dialog's directory.
	 */
	void setCurrentFile(String t_path) throws F1Exception {
		File file = new File(t_path);
		if (!file.exists()) throw new F1Exception((short)2);
		settings.setDefaultFileLocation(t_path);
		lastDirectory = file;
	}

	void refreshFrame() {
		BookInternalFrame frame = getSelectedFrame();
		// Only the selected frame is asked to update; with no frame open nothing happens.
		if (frame != null) frame.scheduleUpdate();
	}

	static void setLookAndFeel( Designer instance, String t_name ) {
		// the look and feel is only changed when running standalone
		if (!standalone) return;
		try {
			String current_UI = UIManager.getLookAndFeel().getClass().getName();
	    		if (current_UI.equals(t_name)) return;
			UIManager.setLookAndFeel(t_name);
			if (instance == null) return;
			SwingUtilities.updateComponentTreeUI(instance);
			// the file dialogs are recreated with the new look and feel
			instance.openDialog = null;
			instance.saveDialog = null;
		} catch (Throwable t) {
		}
	}

	void changeLookAndFeel(String t_look) {
		setLookAndFeel(this, t_look);
	}

	void setUndoLimit(int t_limit) throws F1Exception {
		// Only 0 to 100 is accepted. A limit of 0 drops all edits and the manager, which turns
		// undo off everywhere; any other value creates the manager if needed and sets its limit.
		// The setting is stored only when no exception was thrown.
		if (t_limit < 0 || t_limit > 100) throw new F1Exception((short)2);
		if (t_limit == 0) {
			if (isActive()) undoManager.discardAllEdits();
			undoManager = null;
		} else {
			if (undoManager == null) undoManager = new FrameUndoManager();
			undoManager.setLimit(t_limit);
		}
		settings.setUndoLimit(t_limit);
	}

	void showMessage(String t_message) {
		// Messages go through the selected frame. With no frame open, a beep is followed by a
		// dialog titled with the application name.
		BookInternalFrame activeCtrl = getSelectedFrame();
		if (activeCtrl != null) {
			activeCtrl.showMessage(t_message);
			return;
		}
		Toolkit.getDefaultToolkit().beep();
		OptionPane.showConfirmDialog(this, t_message, getApplicationName(), -1, 
					1);
	}

	void showError(String t_message, Throwable t) {
		// The exception's localized message is appended in parentheses; when that is null or
		// empty, the exception's string form is used instead.
		String exceptionMessage = t.getLocalizedMessage();
		if (exceptionMessage == null || exceptionMessage.equals("")) {
			showMessage( t_message + "\n( " + t + " )");
		} else {
			showMessage( t_message + "\n( " + exceptionMessage + " )");
		}
	}


	public void stateChanged(ChangeEvent t_ce) {
		// The source is cast to JMenu, and opening a menu reactivates the selected book before its
		// items are updated.
		JMenu menu = (JMenu)t_ce.getSource();
		if (menu.isSelected()) {
		    activateSelected();
		}
	}

	/**
	 * Despite the names, rowCnt ends up as the number of frames per row and columnCnt as the
	 * number of rows. ++rowCnt runs only when the first test passes. E.g. 5 frames: root 2, 4 < 5
	 * bumps rowCnt to 3, and 6 < 5 fails, so there are 2 rows of 3 and the last row holds 2. 7
	 * frames: 6 < 7 also passes, giving 3 by 3. 4 frames stay 2 by 2.
	 */
	void tileGrid() {
		try {
			Vector vec = getFramesByIconState(false);
			int cnt = vec.size();
			if (cnt > 0) {
				int columnCnt = (int)Math.sqrt(cnt), rowCnt = columnCnt;
				if (columnCnt * rowCnt < cnt && columnCnt * (++rowCnt) < cnt) {
					++columnCnt;
				}
				int left = 0, top = 0;
				Rectangle bounds = desktop.getBounds();
				int width = bounds.width / rowCnt, height = bounds.height / columnCnt;
				for (int row = 0; row < columnCnt; row++) {
					for (int col = 0; col < rowCnt && row * rowCnt + col < cnt; col++) {
						BookInternalFrame frame = (BookInternalFrame)vec.elementAt(row * rowCnt + col);
						frame.setMaximum(false);
						frame.setBounds(left, top, width, height);
						frame.setSelected(true);
						left += width;
					}
					top += height;
					left = 0;
				}
			}
		} catch (Throwable t) {}
	}

	/**
	 * Divides the desktop among the non-iconified frames, as stacked full-width rows when vertical
	 * and side-by-side columns otherwise. Leftover pixels stay uncovered; e.g. a height of 601
	 * with 3 frames gives rows of 200.
	 */
	void tileStripes(boolean t_vertical) {
		try {
			Vector vec = getFramesByIconState(false);
			int cnt = vec.size();
			if (cnt > 0) {
				Rectangle bounds = desktop.getBounds();
				int length = t_vertical? bounds.height / cnt : bounds.width / cnt;
				int offset = 0;
				for (int i = 0; i < cnt; i++) {
					BookInternalFrame frame = (BookInternalFrame)vec.elementAt(i);
					frame.setMaximum(false);
					if (t_vertical) {
						frame.setBounds(bounds.x, offset, bounds.width, length);
					} else {
						frame.setBounds(offset, bounds.y, length, bounds.height);
					}
					frame.setSelected(true);
					offset += length;
				}
			}
		} catch (Throwable t) {}
	}

	void undo() {
		// Does nothing when undo is disabled or there is nothing to undo.
		if (isActive() && undoManager.canUndo()) undoManager.undo();
 	}
	
	public void handle(Command t_undoable) {
		// Each command is recorded as an edit tied to the currently selected frame, but only while
		// undo is enabled.
		if (isActive()) {
			undoManager.addEdit(new FrameUndoableEdit(t_undoable, getSelectedFrame()));
		}
	}

	// numbers the titles of frames showing the same file and marks read-only ones
	void updateTitles(BookInternalFrame t_frame, boolean t_active) {
		// Duplicates are gathered from the end of documentFrames, so the earliest-opened frame
		// gets ":1". The read-only state of t_frame applies to every numbered tile, and changed
		// tiles take its read results. After a removal the remaining copies are renumbered, and a
		// single survivor gets its plain title back. With t_active, each tile's undo edits are
		// discarded.
		String readOnlyMark = getString(226);
		String fileName = t_frame.getBookName();
		boolean readOnly = t_frame.readResults.isReadOnly() || (t_frame.readResults.isSavePasswordProtected() && (t_frame.password==null));
		Vector duplicates = new Vector();
		for (int i = getFrameCount() - 1; i >= 0; i--) {
			BookInternalFrame docFrame = getDocumentFrame(i);
			if (docFrame.getBookName().equalsIgnoreCase(fileName)) duplicates.addElement(docFrame);
		}
		int count = duplicates.size();
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				BookInternalFrame tile = (BookInternalFrame)duplicates.elementAt(i);
				String title = fileName + ":" + (i + 1);
				tile.book.getBook();
				if (readOnly) title += " " + readOnlyMark;
				if (!tile.getTitle().equals(title)) {
					tile.readResults = t_frame.readResults;
					tile.setTitle(title);
					tile.repaint();
				}
				if (t_active) attachUndoFrame(tile);
			}
		} else if (count == 1) {
			BookInternalFrame tile = (BookInternalFrame)duplicates.elementAt(0);
			String title = fileName;
			tile.book.getBook();
			if (tile.readResults.isReadOnly() || tile.readResults.isSavePasswordProtected() && (tile.password==null))
				title += " " + readOnlyMark;
			if (!tile.getTitle().equals(title)) {
				tile.setTitle(title);
				tile.repaint();
			}
			if (t_active) attachUndoFrame(tile);
		}
	}

	/**
	 * Closes every registered dialog, removes the frame from the list and the desktop, drops its
	 * undo edits and renumbers the remaining copies of the same file. If frames remain, the first
	 * desktop frame is selected. Otherwise the desktop takes focus, a refresh run is requested
	 * unless the window is disposing, and cascading restarts at slot 0. Errors are ignored.
	 */
	void removeDocumentFrame(BookInternalFrame t_frame) {
		try {
			disposeChildWindows();
			documentFrames.removeElement(t_frame);
			desktop.remove(t_frame);
			attachUndoFrame(t_frame);
			updateTitles(t_frame, true);
			if (getFrameCount() > 0) {
				getInternalFrame(0).setSelected(true);
			} else {
				// the last document frame was removed
				desktop.getDesktopManager().deactivateFrame(t_frame);
				desktop.requestFocus();
				if (!disposing) requestRun();
				currentFrameIndex = 0;
			}
		} catch (Throwable t) {}
	}

	/**
	 * The font combos and the two icons are filled here first, then the selected frame may claim
	 * the item. Only if it returns false are the designer-wide defaults below applied, and false
	 * is returned for ids nobody handles.
	 */
	public boolean updateItem(MenuItemState t_info, Component t_ctrl) {
		boolean finished = false;
		switch (t_info.id) {
			case 422: // font name combo
				ToolbarComboBox fontCombo = (t_ctrl instanceof ToolbarComboBox)? 
						(ToolbarComboBox)t_ctrl : null;
				if (fontCombo != null && fontCombo.getItemCount() == 0) {
					// filled on first use
					fontCombo.initFontList(true, true, group);
					fontCombo.addItems(GuiPlatform.getInstance().getFontList());
					// add the default Serif and SansSerif fonts
					int lcid = group.getUILocale();
					String fontItem = Locale.s_localeInfoFactory.getDocFontSerif(lcid);
					for (int i = 0; i < 2; i++) {
						if (fontCombo.findItem(fontItem) < 0) {
							fontCombo.addItem(fontItem);
						}
						lcid = group.getUILocale();
						fontItem = Locale.s_localeInfoFactory.getDocFontSansSerif(lcid);
					}
				}
				break;

			case 423: // font size combo
				ToolbarComboBox sizeCombo = (t_ctrl instanceof ToolbarComboBox)? 
						(ToolbarComboBox)t_ctrl : null;
				if (sizeCombo != null && sizeCombo.getItemCount() == 0) {
				    // Sizes 8 to 12 give 5 values, 14 to 28 in steps of 2 give 8, and 36, 48 and
				    // 72 give 3, exactly the 16 slots of the array.
				    Object[] values = new Object[16];
				    int cnt = 0;
				    for (int i = 8; i <= 12; i++) {
				    	values[cnt++] = Integer.toString(i);
				    }
				    for (int i = 14; i <= 28; i += 2) {
				    	values[cnt++] = Integer.toString(i);
				    }
				    values[cnt++] = "36";
				    values[cnt++] = "48";
				    values[cnt++] = "72";
				    sizeCombo.addItems(values);
					Component edit = sizeCombo.getEditor().getEditorComponent();
					if (edit instanceof JTextField) ((JTextField)edit).setColumns(3);
				}
				break;

			case 433:
				t_info.icon = iconNormal;
				break;

			case 434:
				t_info.icon = iconAlternate;
				break;

			case 435:
				// The item is shown only when the UI locale or the format locale belongs to a euro
				// country.
				t_info.visible = Locale.isEuroCountry(getGroup().getUILocale()) || Locale.isEuroCountry(getGroup().getFormatLocale());
				break;

			default:
				break;
		}
		BookInternalFrame docFrame = getSelectedFrame();
		if (docFrame != null) {
			finished = docFrame.updateItem(t_info, t_ctrl);
		}
		if (!finished) {
			finished = true;
			switch (t_info.id) {
			case 230:
			case 231:
			case 233:
			case 240:
			case 242:
				t_info.enabled = true;
				break;

			case 232: { // recent file list
				// Only indices below the saved count are shown. The text is the 1-based number, a
				// space and the shortened path, and the mnemonic is its first character, so entry
				// 0 reads "1 ..." with mnemonic 1.
				int startRange = settings.getRecentFileCount();
				if (t_info.index < startRange) {
					t_info.visible = true;
					t_info.enabled = true;
					String startingString = Integer.toString(t_info.index + 1);
					String shortFilePath = shortenPath(settings.getRecentFiles()[t_info.index]);
					t_info.text = startingString + ' ' + shortFilePath;
					t_info.mnemonic = t_info.text.charAt(0);
				} else {
					t_info.visible = false;
					t_info.enabled = false;
				}
			}
				break;

			case 236:
				t_info.enabled = true;
				t_info.checked = settings.isToolbarStandard();
				break;

			case 237:
				t_info.enabled = true;
				t_info.checked = settings.isToolbarFormat();
				break;

			case 238:
				t_info.enabled = true;
				t_info.checked = settings.isToolbarDrawing();
				break;

			case 243:
				t_info.enabled = true;
				if (t_info.text != null) {
				    t_info.text = RscBase.formatMessage(t_info.text, getApplicationName(), null, null);
				}
				break;

			case 255:
				t_info.visible = false;
				break;

			case 258: // undo
				// The undo item is left as it is while a cell is being edited or undo is disabled.
				// Otherwise it uses texts[0] when there is no edit name, or texts[1] formatted
				// with that name.
				boolean editing = (docFrame != null) && docFrame.getView().getController().isEditing();
				if (isActive() && !editing) {
					if (t_info.texts != null) {
						String bundle = undoManager.getUndoName();
						t_info.text = bundle == null ? t_info.texts[0] : RscBase.formatMessage(t_info.texts[1], bundle, null, null);
					}
					t_info.enabled = undoManager.canUndo();
				}
				break;

			case 259: // redo
				editing = (docFrame != null) && docFrame.getView().getController().isEditing();
				if (isActive() && !editing) {
					if (t_info.texts != null) {
						String bundle = undoManager.getRedoName();
						t_info.text = bundle == null ? t_info.texts[0] : RscBase.formatMessage(t_info.texts[1], bundle, null, null);
					}
					t_info.enabled = undoManager.canRedo();
				}
				break;

			case 337:
				t_info.enabled = (docFrame != null);
				break;

			case 354:
			case 355:
			case 356:
			case 357:
			case 358:
			case 360:
				t_info.enabled = (docFrame != null);
				break;

			case 359: { // window list
				int length = instance.getFrameCount();
				if (t_info.index < length) {
					t_info.visible = true;
					t_info.enabled = true;
					// The same oldest-first mapping as executeCommand; the entry is checked when
					// its frame is the selected one.
					int index = length - t_info.index - 1;
					String startingString = Integer.toString(t_info.index + 1);
					String shortFilePath = shortenPath(instance.getDocumentFrame(index).getTitle());
					t_info.text = startingString + ' ' + shortFilePath;
					t_info.mnemonic = t_info.text.charAt(0);
					t_info.checked = getSelectedIndex() == index;
				} else {
					t_info.visible = false;
					t_info.enabled = false;
				}
			}
				break;

			default:
				finished = false;
			}
		}
		return finished;
	}

	// starts run() once more after the last document frame was closed
	void requestRun() {
		// Acts only in phase 2; setting phase 3 prevents a second scheduling until that run resets
		// the phase to 2.
		if (startupPhase == 2) {
			SwingUtilities.invokeLater(this);
			startupPhase = 3;
		}
	}


	/**
	 * After the normal layout, any maximized frame whose bounds differ from the desktop bounds is
	 * resized to match. The desktop is null until buildInterface runs, as during the constructor's
	 * validate calls, and errors are ignored.
	 */
	public void validate() {
		try {
			super.validate();
			// keep maximized frames filling the desktop
			if (desktop != null) {
				int cnt = getFrameCount();
				Rectangle max = desktop.getBounds(), bounds = new Rectangle();
				for (int i = 0; i < cnt; i++) {
					BookInternalFrame comp = getDocumentFrame(i);
					comp.getBounds(bounds);
					if (comp.isMaximum() && !bounds.equals(max)) comp.setBounds(max);
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * True exactly when an undo manager exists; since it overrides Window.isActive, any caller of
	 * that method gets this answer.
	 */
	public boolean isActive() {return (undoManager != null);}

	public void windowActivated(WindowEvent t_we) {
		// Only this window's own activation refreshes the selected frame.
		if (t_we.getWindow() == this) refreshFrame();
	}
	
	public void windowClosed(WindowEvent t_we) {
		// Closed dialogs stop being tracked, so disposeChildWindows no longer reaches them.
		Window wnd = t_we.getWindow();
		if (wnd instanceof FormPanel) {
			FormPanel dlg = (FormPanel)wnd;
			dlg.removeWindowListener(this);
			childWindows.removeElement(dlg);
		}
	}

	public void windowClosing(WindowEvent t_we) {
		// Because the close operation is DO_NOTHING_ON_CLOSE, the close button goes through
		// dispose, where a frame that refuses to close keeps the window open.
		if (t_we.getWindow() == this) dispose();
	}

	public void windowDeactivated(WindowEvent t_we) {
	}

	public void windowDeiconified(WindowEvent t_we) {}

	public void windowIconified(WindowEvent t_we) {}

	public void windowOpened(WindowEvent t_we) {}
}
