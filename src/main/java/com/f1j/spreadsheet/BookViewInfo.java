/*
 * Holds a workbook window's view options and the set of selected sheet tabs, on top of the
 * inherited insets. Each option setter stores its value and then tells the view listener through
 * modified(2, 0). The selection is a boolean array indexed by tab that grows when a tab past its
 * end is selected. validateSelection trims the array to the book's sheet count and moves the first
 * and active tabs off hidden sheets. The book and listener are transient, so serialization skips
 * them and copyFrom leaves them alone.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.zenvarix.util.Obj;

import java.io.Serializable;

public class BookViewInfo extends Insets2 implements Serializable
{
    /**
     * Receives modified(2, 0) after option and selection changes; when null, changes are stored
     * with no notice.
     */
    transient BookListener view;
    /**
     * Supplies the sheet count and each sheet's hidden state to validateSelection and
     * skipHiddenTabs.
     */
    transient Book book;
    short windowState;
    int activeTab;
    int firstTab;
    /**
     * One flag per tab, indexed by sheet position; clear and resize keep at least one entry, and
     * isSelected reads indexes past the end as unselected.
     */
    boolean[] selectedTabs;
    /**
     * resetDefaults sets 1; tabRatio gets 600 and windowState 1 there as well.
     */
    int scale;
    boolean fullScreen;
    boolean visible;
    boolean showStatusBar;
    boolean showTabBar;
    boolean windowHidden;
    boolean windowLocked;
    boolean tabsEnabled;
    boolean showScrollBar;
    boolean horizontalScroll;
    /** View options of the workbook window: what the user may do and which bars are shown. */
    boolean allowDesigner;
    boolean allowShortcutMenus;
    boolean border;
    boolean scrollToLastRC;
    boolean showEditBar;
    boolean showEditBarCellRef;
    boolean showTypeMarkers;
    /** Where the sheet tabs are shown: 0 not at all, 1 at the bottom, 2 at the top. */
    short showTabs;
    /** How the window and its tab bar are kept in the workbook file. */
    boolean iconic;
    short tabMode;
    int tabRatio;
    int tabState;
    boolean allowAutoFill;
    boolean allowDragDrop;
    boolean allowResize;
    boolean allowSplit;
    boolean moveAfterEnter;
    boolean showCellOutlines;
    boolean showCellTips;
    boolean showComments;

    
    /**
     * Returns the nearest visible sheet, preferring later ones. A tab past the end is clamped to
     * the last sheet, a hidden tab moves forward to the next visible sheet, and it walks back only
     * if every later sheet is hidden. With sheets 0 to 3 and sheets 1 and 2 hidden, tab 1 steps to
     * 2 and then 3 and gives 3; if sheet 3 is hidden too, it stops at 3 and walks back to 0.
     */
    private int skipHiddenTabs(int tab) {
        if (tab >= this.book.getSheetCount()) {
            tab = this.book.getSheetCount() - 1;
        }
        if (this.book.getSheet(tab).getHiddenState() != 0) {
            // The forward scan stops at the last sheet even when that sheet is hidden, which
            // leaves the backward loop to finish the search.
            while (tab < this.book.getSheetCount() - 1 && this.book.getSheet(++tab).getHiddenState() != 0) {}
            while (this.book.getSheet(tab).getHiddenState() != 0) {
                --tab;
            }
        }
        return tab;
    }
    
    /**
     * Starts with a single unselected tab; resetDefaults is what selects tab 0 and fills in the
     * default options.
     */
    public BookViewInfo(final Book book, final BookListener listener) {
        this.book = book;
        this.view = listener;
        this.selectedTabs = new boolean[1];
    }
    
    /**
     * Leaves one unselected entry rather than an empty array, so getTabCount is at least 1.
     */
    public void clear() {
        this.selectedTabs = new boolean[1];
    }
    
    /**
     * Copies every non-transient field, the insets and the tab selection from another instance,
     * sending no change notice. The selection array goes through Obj.clone instead of being
     * assigned directly.
     */
    public void copyFrom(final BookViewInfo bookViewInfo) {
        this.windowState = bookViewInfo.windowState;
        this.visible = bookViewInfo.visible;
        this.showStatusBar = bookViewInfo.showStatusBar;
        this.tabsEnabled = bookViewInfo.tabsEnabled;
        super.left = bookViewInfo.left;
        super.right = bookViewInfo.right;
        super.bottom = bookViewInfo.bottom;
        super.top = bookViewInfo.top;
        this.windowHidden = bookViewInfo.windowHidden;
        this.windowLocked = bookViewInfo.windowLocked;
        this.horizontalScroll = bookViewInfo.horizontalScroll;
        this.showTabBar = bookViewInfo.showTabBar;
        this.showScrollBar = bookViewInfo.showScrollBar;
        this.fullScreen = bookViewInfo.fullScreen;
        this.activeTab = bookViewInfo.activeTab;
        this.firstTab = bookViewInfo.firstTab;
        this.scale = bookViewInfo.scale;
        this.tabRatio = bookViewInfo.tabRatio;
        this.selectedTabs = Obj.clone(bookViewInfo.selectedTabs);
        this.allowDesigner = bookViewInfo.allowDesigner;
        this.allowShortcutMenus = bookViewInfo.allowShortcutMenus;
        this.border = bookViewInfo.border;
        this.scrollToLastRC = bookViewInfo.scrollToLastRC;
        this.showEditBar = bookViewInfo.showEditBar;
        this.showEditBarCellRef = bookViewInfo.showEditBarCellRef;
        this.showTypeMarkers = bookViewInfo.showTypeMarkers;
        this.showTabs = bookViewInfo.showTabs;
        this.iconic = bookViewInfo.iconic;
        this.tabMode = bookViewInfo.tabMode;
        this.tabState = bookViewInfo.tabState;
        this.allowAutoFill = bookViewInfo.allowAutoFill;
        this.allowDragDrop = bookViewInfo.allowDragDrop;
        this.allowResize = bookViewInfo.allowResize;
        this.allowSplit = bookViewInfo.allowSplit;
        this.moveAfterEnter = bookViewInfo.moveAfterEnter;
        this.showCellOutlines = bookViewInfo.showCellOutlines;
        this.showCellTips = bookViewInfo.showCellTips;
        this.showComments = bookViewInfo.showComments;
    }
    
    /**
     * Brings the tab state in line with the book after sheets change. The selection is cut to the
     * sheet count, firstTab and activeTab move to visible sheets, and the active tab is forced
     * selected. Hidden sheets are deselected last; because activeTab has already been moved to a
     * visible sheet, it stays selected.
     */
    void validateSelection() {
        final int sheetCount = this.book.getSheetCount();
        this.truncate(sheetCount);
        this.firstTab = this.skipHiddenTabs(this.firstTab);
        // activeTab is clamped before the skip: for example, activeTab 7 with 5 sheets becomes 4,
        // and it then moves on if sheet 4 is hidden.
        this.activeTab = this.skipHiddenTabs((this.activeTab >= sheetCount) ? (sheetCount - 1) : this.activeTab);
        if (!this.isSelected(this.activeTab)) {
            this.setSelected(this.activeTab, true);
        }
        // hidden sheets may not stay selected
        for (int i = 0; i < sheetCount; ++i) {
            if (this.isSelected(i) && this.book.getSheet(i).getHiddenState() != 0) {
                this.setSelected(i, false);
            }
        }
    }
    
    public int getActiveTab() {
        return this.activeTab;
    }
    
    /**
     * Counts true flags over the whole array, including entries past the sheet count until
     * validateSelection or truncate trims them.
     */
    public int getSelectedCount() {
        int count = 0;
        int index = this.getTabCount();
        while (index-- > 0) {
            if (this.selectedTabs[index]) {
                ++count;
            }
        }
        return count;
    }
    
    public int getTabCount() {
        return this.selectedTabs.length;
    }
    
    public short getWindowState() {
        return this.windowState;
    }
    
    /**
     * Restores the default window options and a selection of tab 0 only; clear runs first so that
     * any old selection is dropped. Fields not named here, such as border, iconic, tabMode or
     * allowAutoFill, keep their values. Only the final setSelected can notify the listener.
     */
    public void resetDefaults() {
        this.clear();
        this.windowState = 1;
        this.visible = true;
        this.showStatusBar = true;
        this.tabsEnabled = true;
        this.horizontalScroll = true;
        this.showScrollBar = true;
        this.showTabBar = true;
        this.fullScreen = false;
        this.windowLocked = false;
        this.windowHidden = false;
        this.scale = 1;
        this.allowDesigner = true;
        this.allowShortcutMenus = true;
        this.showEditBar = false;
        this.showEditBarCellRef = true;
        this.showTabs = 1;
        this.tabRatio = 600;
        super.top = 0;
        super.bottom = 0;
        super.right = 0;
        super.left = 0;
        this.firstTab = 0;
        this.activeTab = 0;
        this.setSelected(0, true);
    }
    
    public boolean isShowTabBar() {
        return this.showTabBar;
    }
    
    public boolean isShowScrollBar() {
        return this.showScrollBar;
    }
    
    public boolean isShowStatusBar() {
        return this.showStatusBar;
    }
    
    public boolean isHorizontalScroll() {
        return this.horizontalScroll;
    }
    
    /**
     * Returns false for a null array and for any tab at or past the end, so callers need not
     * resize before asking.
     */
    public boolean isSelected(final int tab) {
        return this.selectedTabs != null && tab < this.selectedTabs.length && this.selectedTabs[tab];
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    public boolean isTabsEnabled() {
        return this.tabsEnabled;
    }
    
    public boolean isFullScreen() {
        return this.fullScreen;
    }
    
    /**
     * Sends the same modified(2, 0) notice that setSelected uses; nothing is sent while no
     * listener is attached.
     */
    void notifyModified() {
        if (this.view != null && this.view != null) {
            this.view.modified(2, 0);
        }
    }
    
    /**
     * This setter and the ones below store the value and then notify, even when the value is
     * unchanged.
     */
    public void setShowTabBar(final boolean showTabBar) {
        this.showTabBar = showTabBar;
        this.notifyModified();
    }
    
    public void setShowScrollBar(final boolean showScrollBar) {
        this.showScrollBar = showScrollBar;
        this.notifyModified();
    }
    
    public void setShowStatusBar(final boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
        this.notifyModified();
    }
    
    /**
     * Selecting tab first grows the array to cover it, so the loop reaches it; every other entry
     * is then cleared, and each change notifies. For example, with 2 entries, selectOnly(4)
     * resizes to 5 and leaves only entry 4 set.
     */
    public void selectOnly(final int tab) {
        this.setSelected(tab, true);
        int i = this.selectedTabs.length;
        while (i-- > 0) {
            this.setSelected(i, i == tab);
        }
    }
    
    public void setHorizontalScroll(final boolean horizontalScroll) {
        this.horizontalScroll = horizontalScroll;
        this.notifyModified();
    }
    
    /**
     * Does nothing when the flag already has the requested value. Selecting past the end grows the
     * array to tab + 1. Deselecting past the end returns early, because those tabs already read as
     * unselected.
     */
    public void setSelected(final int tab, final boolean selected) {
        if (selected != this.isSelected(tab)) {
            if (tab >= this.selectedTabs.length) {
                if (!selected) {
                    return;
                }
                this.resize(tab + 1);
            }
            this.selectedTabs[tab] = selected;
            if (this.view != null) {
                this.view.modified(2, 0);
            }
        }
    }
    
    /**
     * Copies the first min(size, old length) flags into a new array, and added entries are false.
     * Size 0 is treated as clear and leaves one entry, not none. For example, 3 entries resized to
     * 5 copies indexes 2, 1 and 0 and adds two false entries.
     */
    public void resize(final int size) {
        if (size == 0) {
            this.clear();
            return;
        }
        final int tabCount = this.getTabCount();
        if (size != tabCount) {
            final boolean[] array = new boolean[size];
            int index;
            if (size < tabCount) {
                index = size;
            }
            else {
                index = tabCount;
            }
            while (index-- > 0) {
                array[index] = this.selectedTabs[index];
            }
            this.selectedTabs = array;
        }
    }
    
    public void setVisible(final boolean visible) {
        this.visible = visible;
        this.notifyModified();
    }
    
    public void setTabsEnabled(final boolean tabsEnabled) {
        this.tabsEnabled = tabsEnabled;
        this.notifyModified();
    }
    
    public void setWindowState(final short windowState) {
        this.windowState = windowState;
        this.notifyModified();
    }
    
    public void setFullScreen(final boolean fullScreen) {
        this.fullScreen = fullScreen;
        this.notifyModified();
    }
    
    /**
     * Only ever shrinks; unlike resize, a larger size leaves the array as it is.
     */
    public void truncate(final int size) {
        if (size < this.getTabCount()) {
            this.resize(size);
        }
    }

    public boolean isAllowDesigner() {
        return this.allowDesigner;
    }

    public void setAllowDesigner(final boolean value) {
        this.allowDesigner = value;
        this.notifyModified();
    }

    public boolean isAllowShortcutMenus() {
        return this.allowShortcutMenus;
    }

    public void setAllowShortcutMenus(final boolean value) {
        this.allowShortcutMenus = value;
        this.notifyModified();
    }

    public boolean isBorder() {
        return this.border;
    }

    public void setBorder(final boolean value) {
        this.border = value;
        this.notifyModified();
    }

    public boolean isScrollToLastRC() {
        return this.scrollToLastRC;
    }

    public void setScrollToLastRC(final boolean value) {
        this.scrollToLastRC = value;
        this.notifyModified();
    }

    public boolean isShowEditBar() {
        return this.showEditBar;
    }

    public void setShowEditBar(final boolean value) {
        this.showEditBar = value;
        this.notifyModified();
    }

    public boolean isShowEditBarCellRef() {
        return this.showEditBarCellRef;
    }

    public void setShowEditBarCellRef(final boolean value) {
        this.showEditBarCellRef = value;
        this.notifyModified();
    }

    public boolean isShowTypeMarkers() {
        return this.showTypeMarkers;
    }

    public void setShowTypeMarkers(final boolean value) {
        this.showTypeMarkers = value;
        this.notifyModified();
    }

    public short getShowTabs() {
        return this.showTabs;
    }

    public void setShowTabs(final short showTabs) {
        this.showTabs = showTabs;
        this.notifyModified();
    }
}
