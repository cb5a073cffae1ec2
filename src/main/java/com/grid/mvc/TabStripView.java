/*
 * Lays out and paints a strip of sheet-style tabs beside a view's horizontal and vertical
 * scrollbars, with a third scrollbar whose value is the first visible tab. layoutView splits the
 * base client rectangle into the inner client area, the scrollbars and the tab row, then
 * clampFirstTab marks the tabs for measuring and repaints them. The next paint shrinks the font to
 * fit, measures tabs from m_firstTab through layoutTabs and draws them right to left, with the
 * current tab last. Subclasses supply the tab count, text and hidden and selected state, while
 * scrollbarChanged and setFirstVisibleTab move the first visible tab.
 */
package com.grid.mvc;

import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.ui.RangeControl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;

public abstract class TabStripView extends View {

    /**
     * Index of the leftmost tab drawn; clampFirstTab keeps it within the tab count and off hidden
     * tabs.
     */
    private int m_firstTab;

    /**
     * Thousandths of the right bound at which the tabs give way to the horizontal scrollbar in
     * mode 1; 500 splits at about half.
     */
    int m_tabRatio;

    /**
     * False means the next paint must fit the font and measure the tabs; clampFirstTab clears it
     * and layoutTabs sets it once measuring ends, so later paints reuse the stored edges.
     */
    private boolean m_layoutInvalid;

    /**
     * Right end of the room for tabs, including the 5-pixel gap before the horizontal scrollbar in
     * mode 1; measuring stops at the first tab reaching it.
     */
    int m_tabEndX;

    private int m_tabStartX;

    /**
     * Number of slots of m_tabRightEdges filled by the last layoutTabs, counting from m_firstTab.
     */
    private int m_visibleTabCount;

    /**
     * Right x of each measured tab, with slot 0 for m_firstTab; a tab's left edge is the previous
     * slot, or m_tabStartX for slot 0. The array only ever grows.
     */
    private int[] m_tabRightEdges;

    /**
     * Tab placement from getShowTabs as of the last layout: 1 puts tabs at the bottom beside the
     * horizontal scrollbar, 2 along the top, and 0 leaves the tab end at x 0.
     */
    private short m_showTabsMode;

    /**
     * Scrollbar visibility as decided by the last layoutView; checkLayout compares these with the
     * overrides.
     */
    private boolean m_showVScroll;

    private boolean m_showHScroll;

    private FontSpec m_font;

    /**
     * Reused buffer for the text of one tab, filled by getTabText.
     */
    private BaseFormat m_tabTextRect;

    /**
     * Edges (left, top, right, bottom) first tested against the dirty rectangle, then used as the
     * clip for the tabs and for each tab's text.
     */
    private Insets2 m_clipRegion;

    protected RangeControl m_hScrollbar, m_vScrollbar, m_tabScrollbar;

    /**
     * m_clientRect is the area left after scrollbars and tabs, m_tabAreaRect the tab row,
     * m_tabClientRect the full client area read in paint, and m_scrollbarBounds the tab
     * scrollbar's place while the adapter is inactive.
     */
    Rect m_clientRect, m_tabAreaRect, m_tabClientRect, m_scrollbarBounds;

    /**
     * Measures tabs left to right from m_firstTab, storing each right edge, until one reaches
     * m_tabEndX or the tabs run out, so the last stored tab may be cut off. Each width is the text
     * width plus 16: with m_tabStartX 40 and m_tabEndX 200, text widths 50, 60 and 70 give edges
     * 106, 182 and 268 and three visible tabs.
     */
    private void layoutTabs(Canvas canvas) {
        m_visibleTabCount = 0;
        int tabCount = getTabCount();
        if (tabCount != 0) {
            if (m_tabRightEdges == null || m_tabRightEdges.length < tabCount) {
                try {
                    m_tabRightEdges = new int[tabCount];
                } catch (OutOfMemoryError _ex) {
                    m_tabScrollbar.setValues(m_firstTab, 1, 0, getTabCount());
                    return;
                }
            }
            int x = m_tabStartX;
            // A shrunk tab count can leave m_firstTab past the end.
            if (m_firstTab >= tabCount)
                m_firstTab = tabCount - 1;
            // measure tabs until they run past the end of the strip
            while (true) {
                int tab = m_firstTab + m_visibleTabCount;
                if (tab < tabCount) {
                    // A tab with no text gets no width; its edge equals the previous one, and both
                    // paint and tabAt skip it.
                    if (getTabText(tab, m_tabTextRect))
                        x += canvas.measureChars(m_tabTextRect, 0, m_tabTextRect.length) + 16;
                    m_tabRightEdges[m_visibleTabCount++] = x;
                    if (x < m_tabEndX)
                        continue;
                }
                // Reached both when the strip is full and when the tabs run out, so measuring
                // happens once per clampFirstTab.
                m_layoutInvalid = true;
                break;
            }
        }
        // With no tabs this runs without setting the flag, so every paint repeats it.
        m_tabScrollbar.setValues(m_firstTab, 1, 0, getTabCount());
        return;
    }

    /**
     * The scrollbars are made through the adapter, with false for the two horizontal ones, and
     * added as children; the font comes from the adapter's UI locale.
     */
    public TabStripView(Model model, Adapter adapter) {
        super(model, adapter);
        m_scrollbarBounds = new Rect();
        Adapter adapter1 = getAdapter();
        int logicalLocale = adapter1.getUILocale();
        m_font = new FontSpec(Locale.s_localeInfoFactory.getDocFontSansSerif(logicalLocale), 200, true, false);
        m_tabTextRect = new BaseFormat();
        m_clipRegion = new Insets2();
        m_clientRect = new Rect();
        m_tabAreaRect = new Rect();
        m_tabClientRect = new Rect();
        // The five outline points are shared with tabFonts, so setting leftEdge and the others
        // reshapes the polygon that paint draws.
        tabFonts = new Point2[5];
        tabFonts[0] = leftEdge = new Point2();
        tabFonts[1] = leftTextEdge = new Point2();
        tabFonts[2] = rightEdge = new Point2();
        tabFonts[3] = rightTextEdge = new Point2();
        tabFonts[4] = selectionBox = new Point2();
        // Tabs take about half of the bottom row until setTabRatio changes this.
        m_tabRatio = 500;
        add(m_hScrollbar = adapter1.createScrollbar(false), true);
        add(m_vScrollbar = adapter1.createScrollbar(true), true);
        add(m_tabScrollbar = adapter1.createScrollbar(false), true);

    }
    /**
     * Layout is invalidated when a scrollbar override or the tab mode no longer matches what
     * layoutView last cached.
     */
    public void checkLayout() {
        if (m_showVScroll != isShowVScrollbar() || m_showHScroll != isShowHScrollbar() || m_showTabsMode != getShowTabs())
            invalidateLayout();
        super.checkLayout();
    }
    /**
     * Gives the inner area left after the scrollbars and tabs, unlike the base client rectangle
     * that paint reads through super.
     */
    public void getClientRect(Rect rect) {
        rect.setBounds(m_clientRect.left, m_clientRect.top, m_clientRect.width, m_clientRect.height);
    }

    abstract public int getCurrentTab();

    public int getFirstVisibleTab() {
        return m_firstTab;
    }

    /**
     * Subclasses override this to place the tabs; the default 1 puts them at the bottom beside the
     * horizontal scrollbar.
     */
    protected short getShowTabs() {

        return 1;
    }

    /**
     * Returns the tab whose stored span holds x, or -1 outside the tab row or past the last
     * measured tab. With m_tabStartX 40 and edges 106 and 182, x 120 gives m_firstTab + 1.
     * Zero-width tabs never match.
     */
    public int tabAt(int x, int y) {
        if (m_tabAreaRect.contains(x, y))
            for (int iTab = 0; iTab < m_visibleTabCount; iTab++)
                if (x < m_tabRightEdges[iTab] &&
                        m_tabRightEdges[iTab] > (iTab != 0 ? m_tabRightEdges[iTab - 1] : m_tabStartX))
                    return m_firstTab + iTab;

        return -1;
    }

    abstract public int getTabCount();

    public int getTabRatio() {
        return m_tabRatio;
    }

    abstract public boolean getTabText(int i, BaseFormat baseformat);

    /**
     * Pulls m_firstTab back to the last tab, then moves it off a hidden tab: forward to the next
     * shown one or, if none is left, backward. With five tabs, m_firstTab 2 and tabs 2 to 4
     * hidden, it runs forward to 4 and then back to 1. Clearing the flag makes the next paint
     * re-measure.
     */
    public void clampFirstTab() {
        if (m_firstTab >= getTabCount())
            m_firstTab = getTabCount() - 1;
        if (isTabHidden(m_firstTab)) {
            // move to the next shown tab, or back to the previous one
            while (m_firstTab < getTabCount() - 1 && isTabHidden(++m_firstTab));
            while (isTabHidden(m_firstTab))
                m_firstTab--;
        }

        m_layoutInvalid = false;
        invalidate(m_tabAreaRect);
    }

    protected boolean isShowHScrollbar() {
        return true;
    }

    protected boolean isShowVScrollbar() {
        return true;
    }

    abstract public boolean isTabHidden(int i);

    abstract public boolean isTabSelected(int i);

    /**
     * Rebuilds the layout from the base client rectangle: the scrollbars take the right side and
     * the bottom or top, less one pixel so borders overlap, the tab scrollbar holds two buttons'
     * width at the left, and the tabs fill the rest of their row.
     */
    public void layoutView() {
        super.getClientRect(m_clientRect);
        int x = m_clientRect.left;
        int y = m_clientRect.top;
        int width = m_clientRect.width;
        int height = m_clientRect.height;
        int boundsLeft = x;
        int boundsRight = boundsLeft + width;
        int boundsTop = y;
        int boundsBottom = boundsTop + height;
        // Scrollbars show only while the adapter is active.
        m_showVScroll = m_adapter.active && isShowVScrollbar();
        m_showHScroll = m_adapter.active && isShowHScrollbar();

        int shScroll = m_hScrollbar.getPreferredSize().height;
        int scHeight = shScroll;
        int vsWidth = m_vScrollbar.getPreferredSize().width;
        m_showTabsMode = getShowTabs();
        // taken before a view of no size returns, or checkLayout would see them change on every update
        if (width <= 0 || height <= 0)
            return;
        // Mode 2 moves the client top below a scrollbar-high tab row, and mode 1 or a shown
        // horizontal scrollbar raises the client bottom by the same amount.
        if (m_showTabsMode == 2)
            boundsTop += scHeight - 1;
        if (m_showHScroll || m_showTabsMode == 1)
            boundsBottom -= scHeight - 1;
        if (m_showVScroll)
            boundsRight -= vsWidth - 1;
        m_clientRect.setBounds(boundsLeft, boundsTop, boundsRight - boundsLeft, boundsBottom - boundsTop);

        // When the tabs share the bottom row with the horizontal scrollbar,
        // the tab ratio decides where the tabs end and the scrollbar starts.
        int tabEndX = 0;
        if (m_showTabsMode != 0) {
            tabEndX = x + width;
        }
        int hScrollLeft = x;
        int tabGap = 0;
        if (m_showTabsMode == 1) {
            boolean bHorizontal = m_showHScroll;
            // In mode 1 with a horizontal scrollbar the split is m_tabRatio thousandths of
            // boundsRight, rounded: boundsRight 801 and ratio 500 give 401, less 4 is 397, and the
            // scrollbar starts at 402. Without that scrollbar the clamp below ends the tabs at
            // boundsRight - 5.
            tabEndX = bHorizontal ? (boundsRight * m_tabRatio + 500) / 1000
                    : boundsRight;
            tabEndX -= 4;
            if (tabEndX > boundsRight - 5)
                tabEndX = boundsRight - 5;
            if (tabEndX < 0)
                tabEndX = 0;
            tabGap = 5;
            hScrollLeft = tabEndX + 5;
        }

        // leave room for two scroll buttons before the first tab
        int tabStart = x + 2 * shScroll;
        // On a narrow view the scroll buttons give up width, so the tab row never gets a negative
        // width.
        if (tabStart > tabEndX)
            tabStart = tabEndX;
        int tabTop = boundsBottom;
        int tabBottom = y + height;
        int scrollTop = tabTop;
        int scrollBottom = tabBottom + 1;
        if (m_showTabsMode == 2) {
            // tabs along the top edge
            tabTop = y;
            scrollTop = y - 1;
            tabBottom = boundsTop;
            scrollBottom = boundsTop;
        }
        m_tabStartX = tabStart;
        // Widths and heights add one, so each bar reaches one pixel past its computed edge.
        if (m_showHScroll)
            m_hScrollbar.setBounds(hScrollLeft, boundsBottom, boundsRight + 1 - hScrollLeft,
                    y + height + 1 - boundsBottom);
        m_hScrollbar.setVisible(m_showHScroll);
        if (m_showVScroll)
            m_vScrollbar.setBounds(boundsRight, boundsTop, x + width + 1 - boundsRight,
                    boundsBottom + 1 - boundsTop);
        m_vScrollbar.setVisible(m_showVScroll);
        m_tabScrollbar.setBounds(x, scrollTop,
                tabStart - x + 1, scrollBottom - scrollTop);
        // Remember where the tab scrollbar sits so paint can clear that
        // area while the adapter is inactive.
        if (m_adapter.active == false) {
            m_tabScrollbar.getBounds(m_scrollbarBounds);
        }
        // The mode 1 gap after the tabs counts as tab room for measuring and painting.
        m_tabEndX = tabEndX + tabGap;
        if (m_tabAreaRect.left == tabStart
                && m_tabAreaRect.top == tabTop
                && m_tabAreaRect.top + m_tabAreaRect.height == tabBottom
                && m_tabAreaRect.left + m_tabAreaRect.width != tabEndX) {
            // only the right end moved: repaint between the old and new end
            int shareLeft = m_tabAreaRect.left + m_tabAreaRect.width;
            int shareRight = tabEndX;
            if (shareLeft > shareRight) {
                shareRight = shareLeft;
                shareLeft = tabEndX;
            }
            m_tabAreaRect.width = tabEndX - tabStart;
            // The band spans the old and new ends plus the 5-pixel gap: an old end of 300 and a
            // new end of 350 repaint x 300 to 355, while a shrink to 250 swaps them and repaints
            // 250 to 305.
            invalidate(shareLeft, tabTop, shareRight + 5 - shareLeft,
                    tabBottom - tabTop, true);
            clampFirstTab();
            return;
        }
        // An unchanged tab row skips clampFirstTab, so the stored tab edges stay in use.
        if (m_tabAreaRect.left == tabStart
                && m_tabAreaRect.top == tabTop
                && m_tabAreaRect.top + m_tabAreaRect.height == tabBottom
                && m_tabAreaRect.left + m_tabAreaRect.width == tabEndX)
            return;
        // Otherwise both the old and the new tab rows are repainted and the tabs are re-measured.
        invalidate(m_tabAreaRect);
        m_tabAreaRect.setBounds(tabStart, tabTop, tabEndX
                - tabStart, tabBottom - tabTop);
        invalidate(tabStart, tabTop, tabEndX + 4, tabBottom,
                true);
        clampFirstTab();
        return;
    }

    /**
     * Fits the font and re-measures only when clampFirstTab asked for it, then fills the strip,
     * clips to it and draws the tabs. The corner between the scrollbars and, while the adapter is
     * inactive, the tab scrollbar's place are filled before the dirty-rectangle test.
     */
    public void paint(Canvas canvas, int r0, int r1, int r2, int r3) {
        super.paint(canvas, r0, r1, r2, r3);
        // Bold is set before measuring, so the stored widths fit the bold text of the current tab.
        m_font.bold = true;
        if (!m_layoutInvalid) {
            // shrink the font until the text fits the tab height
            m_font.size = 200;
            do {
                canvas.setFont(m_font);
                // Each step takes 20 off the size, from 200 down to no less than 140, and a row
                // with no height keeps 200.
                if (m_tabAreaRect.height <= 0 || m_font.size <= 140)
                    break;
                int textHeight = canvas.getLineHeight() + 1;
                if (textHeight <= m_tabAreaRect.height)
                    break;
                m_font.size -= 20;
            } while (true);
            layoutTabs(canvas);
        }
         else
            canvas.setFont(m_font);
        if (m_tabAreaRect.height <= 0)
            return;
        int tabRight = m_tabAreaRect.left + m_tabAreaRect.width;
        int tabBottom = m_tabAreaRect.top + m_tabAreaRect.height;
        boolean tabbedDialog = m_showTabsMode == 1;

        int penTab = tabbedDialog ? 1 : 0;
        canvas.setPenStyle(2);
        // the strip and the corner are filled in the light grey of the palette
        canvas.setBrushColor(2);
        super.getClientRect(m_tabClientRect);
        // When the full client area reaches past the inner one both to the right and below, the
        // bottom-right square outside both is filled.
        if (m_tabClientRect.left + m_tabClientRect.width > m_clientRect.left
                + m_clientRect.width
                && m_tabClientRect.top + m_tabClientRect.height > m_clientRect.top
                + m_clientRect.height) {
            int stuffTop = m_clientRect.top + m_clientRect.height;
            int stuffWidth = m_tabClientRect.left + m_tabClientRect.width
                    - (m_clientRect.left + m_clientRect.width);
            int stuffHeight = m_tabClientRect.top + m_tabClientRect.height
                    - (m_clientRect.top + m_clientRect.height);

            canvas.fillRect(m_clientRect.left + m_clientRect.width, stuffTop, stuffWidth, stuffHeight);
        }

        // Right and bottom are edges, so the region reaches m_tabEndX with the gap included; the
        // paint rectangle is turned into edges for the test.
        m_clipRegion.setBounds(m_tabAreaRect.left, m_tabAreaRect.top, m_tabEndX, tabBottom);
        // Done before the dirty-rectangle test, so the blank is filled on every paint while the
        // adapter is inactive.
        if (m_adapter.active == false) {
            canvas.fillRect(m_scrollbarBounds.left, m_scrollbarBounds.top, m_scrollbarBounds.width, m_scrollbarBounds.height);
        }
        if (m_clipRegion.intersects(r0, r1, r0 + r2, r1 + r3) == false)
            return;
        int limit = tabRight - m_tabStartX;
        if (limit <= 0)
            return;
        int tabX = m_tabStartX;
        int tabY = m_tabAreaRect.top;
        int tabHeight = m_tabAreaRect.height;
        int tab = m_visibleTabCount - 1;
        // In mode 1 a line is drawn along the top and the tabs start one pixel lower.
        if (penTab != 0) {
            canvas.fillRect(tabX, tabY++, m_tabEndX - tabX, 1, 67);
            tabHeight--;
            canvas.setPenStyle(2);
        }
        canvas.fillRect(tabX, tabY, limit, tabHeight);

        // The gap between the tab row's end and m_tabEndX gets a box.
        if (tabRight < m_tabEndX)
            canvas.drawBox(tabRight, tabY, m_tabEndX - tabRight, tabHeight, true);
        // Tabs are clipped at the tab row's right end, so none draws into the gap.
        m_clipRegion.right = tabRight;
        if (tabRight <= m_clipRegion.left || m_visibleTabCount == 0)
            return;

        int top = m_tabAreaRect.top;
        int bottom = m_tabAreaRect.top + m_tabAreaRect.height - 1;
        int yTemp;
        // In mode 1 the wide side of each tab lies on the strip's top row; otherwise the rows
        // swap, so the wide side lies at the bottom.
        if (penTab == 0) {
            yTemp = top;
            top = bottom;
            bottom = yTemp + 1;
        }
        boolean repeat = false;
        // Slot of the current tab if it is among the visible tabs, else -1, which skips the second
        // pass.
        int selectedTab = -1;
        canvas.pushClipBounds(m_clipRegion);

        int selTab = getCurrentTab();
        // The first pass draws the other tabs from right to left, the
        // second pass draws the current tab over them.
        while (true) {
            int iTab = m_firstTab + tab;
            boolean selected = iTab == selTab;
            if (selected)
                selectedTab = tab;
            // Zero-width tabs are never drawn, and the current tab waits for the repeat pass.
            if ((!selected || repeat)
                    && m_tabRightEdges[tab] > (tab != 0 ? m_tabRightEdges[tab - 1]
                    : m_tabStartX)) {
                boolean bTabSel = isTabSelected(iTab);
                if (bTabSel)
                    canvas.setPenStyle(1);
                else
                    canvas.setPenStyle(2);
                int leftEdge = tab != 0 ? m_tabRightEdges[tab - 1] : m_tabStartX;
                int rightEdge = m_tabRightEdges[tab];

                // Each tab is a trapezoid: its wide side runs from its left edge to 5 pixels past
                // its right edge, overlapping the next tab, and its narrow side runs from 8 pixels
                // in to 3 short of the right edge; selectionBox closes the outline at the start
                // point.
                this.leftEdge.set(leftEdge, top);
                this.leftTextEdge.set(leftEdge + 8, bottom);
                this.rightEdge.set(rightEdge - 3, bottom);
                rightTextEdge.set(rightEdge - 3 + 8, top);
                selectionBox.copyFrom(this.leftEdge);
                canvas.clearFill();
                canvas.drawPolygon(tabFonts, 5, false);
                canvas.setLineColor(3);
                canvas.moveTo(this.leftEdge);
                canvas.lineTo(leftTextEdge);
                canvas.lineTo(this.rightEdge.x - 1, this.rightEdge.y);
                // In mode 1 the current tab's outline is left open along the wide side, while
                // other tabs are closed.
                if (!selected && penTab != 0) {
                    canvas.lineTo(rightTextEdge.x - 1, rightTextEdge.y);
                    canvas.moveTo(this.rightEdge);
                } else
                    canvas.lineTo(this.rightEdge);
                canvas.lineTo(rightTextEdge);
                if (!selected)
                    canvas.lineTo(selectionBox);
                else {

                    canvas.lineTo(rightTextEdge.x - 1, rightTextEdge.y);
                    if (penTab == 0)
                        canvas.lineTo(selectionBox);
                }
                // Text colour and pen follow the subclass's selected flag, and boldness follows
                // the current tab; the font is reset only when boldness changes.
                canvas.setTextColor(bTabSel ? 0 : 3);
                getTabText(iTab, m_tabTextRect);
                if (m_font.bold != selected) {
                    m_font.bold = selected;
                    canvas.setFont(m_font);
                }
                // Text is clipped to the tab's span, from its left edge to the end of its wide
                // side.
                m_clipRegion.setBounds(this.leftEdge.x, tabY, this.rightTextEdge.x, (tabY + tabHeight) - 1);

                canvas.drawText(m_tabTextRect, m_clipRegion, 194);
                // Reached only on the repeat pass, so drawing the current tab ends the loop.
                if (selected)
                    break;
            }
            if (tab-- != 0)
                continue;
            // After slot 0 the loop either stops or runs once more, starting at the current tab's
            // slot.
            if (repeat || selectedTab < 0)
                break;
            tab = selectedTab;
            repeat = true;
        }
        canvas.restore();
    }

    /**
     * Handles unit increment, unit decrement and track, and ignores the other change types.
     * Increment and decrement move to the nearest shown tab in that direction and do nothing if
     * there is none.
     */
    public void scrollbarChanged(RangeControl bar, int changeType) {
        switch (changeType) {
            case 0: // unit increment
                int next = m_firstTab + 1;
                int tabCount = getTabCount();
                for (; next < tabCount && isTabHidden(next); next++);
                if (next < tabCount) {
                    setFirstVisibleTab(next);
                    return;
                }
                break;

            case 1: // unit decrement
                int prev = m_firstTab - 1;
                for (; prev >= 0 && isTabHidden(prev); prev--);
                if (prev >= 0) {
                    setFirstVisibleTab(prev);
                    return;
                }
                break;

            case 4: // track
                // A drag searches toward its direction for a shown tab and, past the end, back the
                // other way, then puts the bar on the chosen tab. With seven tabs, first tab 2 and
                // a drag to 5 while tabs 5 and 6 are hidden, it lands on 4 and resets the bar to
                // 4.
                int tabChange = bar.getValue();
                if (tabChange < m_firstTab) {
                    for (; tabChange >= 0 && isTabHidden(tabChange); tabChange--);
                    if (tabChange < 0) {
                        do
                            tabChange++;
                        while (isTabHidden(tabChange));
                    }
                    setFirstVisibleTab(tabChange);
                } else if (tabChange > m_firstTab) {
                    int tCount = getTabCount();
                    for (; tabChange < tCount && isTabHidden(tabChange); tabChange++);
                    if (tabChange >= tCount) {
                        do
                            tabChange--;
                        while (isTabHidden(tabChange));
                    }
                    setFirstVisibleTab(tabChange);
                }
                if (tabChange != bar.getValue())
                    bar.setValues(tabChange, 1, 0, getTabCount());
                break;
        }
        return;
    }

    /**
     * The index is not used here; the first visible tab is re-clamped, and the strip is
     * re-measured and repainted.
     */
    public void setCurrentTab(int i) {
        clampFirstTab();
    }

    /**
     * Out-of-range or unchanged values are ignored; clampFirstTab moves a hidden tab off.
     */
    public void setFirstVisibleTab(int tab) {
        if (tab >= 0 && tab < getTabCount() && tab != m_firstTab) {
            m_firstTab = tab;
            clampFirstTab();
        }
    }

    /**
     * The ratio takes effect at the next layoutView; this call only re-measures and repaints the
     * tabs.
     */
    public void setTabRatio(int i) {
        m_tabRatio = i;
        clampFirstTab();
    }

    abstract public void setTabSelected(int i, boolean flag);

    abstract public void setTabText(int i, String s) throws F1Exception;

    /**
     * The current tab always ends up selected, and any other tab flips, so a selected non-current
     * tab becomes unselected.
     */
    public void toggleTabSelected(int tab) {
        setTabSelected(tab, tab == getCurrentTab()
                || !isTabSelected(tab));
        invalidate(m_tabAreaRect);
    }
    // outline points of the tab being drawn
    Point2[] tabFonts;
    Point2 leftEdge;
    Point2 leftTextEdge;
    Point2 rightEdge;
    Point2 rightTextEdge;
    Point2 selectionBox;

}
