/*
 * Shows the sub-variants of one chart type as a grid of mutually exclusive toggle buttons and
 * turns the chosen one into an option code for the wizard. The buttons are built only on the first
 * setVisible(true), so selectFromDataSource and anything else that reads the buttons must run
 * after that. A click updates selectedIndex and asks the owning ChartTypeWizardPage to redraw its
 * preview. getChartOptionCode then maps the pair of chartType and selectedIndex to a code.
 */
package com.f1j.swing.chart.wizard;

import com.grid.chart.Constants;
import com.f1j.swing.Dialog;
import com.f1j.swing.ComponentLayout;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.ImageLoader;
import com.f1j.swing.tools.ListenerBinder;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

class ChartTypePanel extends JPanel implements Constants, ActionListener
{
    /**
     * Owning wizard page. It is also cast to DialogPanel for icon resources and to WizardPage for
     * the data source, so it must be both.
     */
    private ChartTypeWizardPage controller;
    /**
     * Null until createButtons runs. Its length is 6 or 4 for types 0 to 10, and 0 for any other
     * type.
     */
    private JToggleButton buttons[];
    /**
     * Chart type 0 to 10. It picks the row of iconIds, the button count and the block of codes in
     * getChartOptionCode.
     */
    private int chartType;
    /**
     * Index of the selected button, or -1 when none is selected.
     */
    private int selectedIndex;
    /**
     * Set once the buttons exist, so later shows don't build them again.
     */
    private boolean built;

    /**
     * One row of icon resource ids per chart type. Each row's length equals the button count
     * createButtons picks for that type, since the row is indexed by button position.
     */
    private static final int iconIds[][] =
    {
        {140,141,142,143,144,145},
        {146,147,148,149,150,151},
        {152,153,154,155,156,157},
        {158,159,160,161,162,163},
        {164,165,166,167,168,169},
        {170,171,172,173},
        {174,175,176,177},
        {178,179,180,181},
        {182,183,184,185,186,187},
        {188,189,190,191},
        {192,193,194,195}
    };



    /**
     * Buttons are not created here, and selectedIndex starts at -1 until a button is picked.
     */
    ChartTypePanel(ChartTypeWizardPage controller, int chartType)
    {
        super();
        this.controller = controller;
        this.chartType = chartType;
        selectedIndex = -1;
    }



    /**
     * Re-reads which button is selected and refreshes the preview only when that changed, so
     * clicking the already-selected button does nothing.
     */
    public void actionPerformed(ActionEvent e)
    {
        int s = getSelectedButtonIndex();

        if (selectedIndex != s)
        {
            selectedIndex = s;
            controller.updatePreview();
        }
    }



    /**
     * Builds one toggle button per variant, loading its icon from the owning dialog's resources,
     * and lays them out three per row.
     */
    private void createButtons()
    {
        // Types outside 0 to 10 keep count 0, which gives an empty button array.
        int count = 0;

        switch (chartType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
                count = 6;
                break;

            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                count = 4;
                break;
        }

        buttons = new JToggleButton [count];

        Insets buttonMargin = new Insets(0, 0, 0, 0);
        // The group makes the buttons exclusive: selecting one clears the rest.
        ButtonGroup group = new ButtonGroup();
        ComponentLayout binder = new ListenerBinder();

        for (int i = 0; i < count; i++)
        {
            ImageIcon icon = ImageLoader.getIcon(((Dialog)((DialogPanel)controller).dialog).resources, iconIds[chartType][i]);
            JToggleButton button = new JToggleButton(icon);

            button.setMargin(buttonMargin);
            buttons[i] = button;
            group.add(button);

            // Grid position is row i / 3 and column i % 3. For example, button 4 goes to row 1,
            // column 1, and button 5 to row 1, column 2.
            int y = i / 3;
            int x = i % 3;

            binder.addToGrid(this, this, button, y, x, 1, 1, y * 10, x * 10, 0, 0,
                buttonMargin, 0, GridBagConstraints.NORTHWEST);
        }
    }



    int getChartType()
    {
        return chartType;
    }



    /**
     * Returns the first selected button's index or -1, and requires the buttons to have been
     * built.
     */
    private int getSelectedButtonIndex()
    {
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].isSelected())
                return i;
        }

        return -1;
    }



    /**
     * Returns the code for the current type and selection. For example, type 2 with button 1 gives
     * 788738.
     */
    int getChartOptionCode()
    {
        // The raw index is returned for chart types outside 0 to 10, and when type 10's inner
        // switch finds no match.
        int option = selectedIndex;

        // An unmatched index falls through to the following chart types' codes.
        switch (chartType)
        {
            case 0:
                switch (selectedIndex)
                {
                    case 0: return 786432;
                    case 1: return 786688;
                    case 2: return 786944;
                    case 3: return 787456;
                    case 4: return 787712;
                    case 5: return 787968;
                }

            case 1:
                switch (selectedIndex)
                {
                    case 0: return 790529;
                    case 1: return 790785;
                    case 2: return 791041;
                    case 3: return 791553;
                    case 4: return 786433;
                    case 5: return 798721;
                }

            case 2:
                switch (selectedIndex)
                {
                    case 0: return 788482;
                    case 1: return 788738;
                    case 2: return 788994;
                    case 3: return 789506;
                    case 4: return 789762;
                    case 5: return 790018;
                }

            case 3:
                switch (selectedIndex)
                {
                    case 0: return 786435;
                    case 1: return 786691;
                    case 2: return 786947;
                    case 3: return 787459;
                    case 4: return 787715;
                    case 5: return 787971;
                }

            case 4:
                switch (selectedIndex)
                {
                    case 0: return 786436;
                    case 1: return 786692;
                    case 2: return 786948;
                    case 3: return 787460;
                    case 4: return 787716;
                    case 5: return 787972;
                }

            case 5:
                switch (selectedIndex)
                {
                    case 0: return 786437;
                    case 1: return 802821;
                    case 2: return 787461;
                    case 3: return 803845;
                }

            case 6:
                switch (selectedIndex)
                {
                    case 0: return 1048582;
                    case 1: return 1081350;
                    case 2: return 1049606;
                    case 3: return 1082374;
                }

            case 7:
                switch (selectedIndex)
                {
                    case 0: return 1048583;
                    case 1: return 1081351;
                    case 2: return 1049607;
                    case 3: return 1082375;
                }

            case 8:
                switch (selectedIndex)
                {
                    case 0: return 851976;
                    case 1: return 983048;
                    case 2: return 786440;
                    case 3: return 917512;
                    case 4: return 991240;
                    case 5: return 925704;
                }

            case 9:
                switch (selectedIndex)
                {
                    case 0: return 786441;
                    case 1: return 917513;
                    case 2: return 787465;
                    case 3: return 918537;
                }

            case 10:
                switch (selectedIndex)
                {
                    case 0: return 2953217;
                    case 1: return 7147521;
                    case 2: return 11341825;
                    case 3: return 15536129;
                }
                break;

            default:
                return option;
        }

        return option;
    }



    /**
     * Selects an initial button. For type 10 the data source's series count picks it, for example
     * 5 series select button 3; every other chart type starts on button 0.
     */
    void selectFromDataSource()
    {
        int s = 0;

        switch (chartType)
        {
            case 10:
            {
                // Assumes the owner is a WizardPage; any other layout value keeps button 0.
                switch (((WizardPage)controller).chartModel.getDataSource().getSeriesCount())
                {
                    case 3:
                        s = 0;
                        break;

                    case 4:
                        s = 1;
                        break;

                    case 5:
                        s = 3;
                        break;
                }
            }
        }

        selectButton(s);
    }



    /**
     * Selects button i and records it in selectedIndex; this method itself never calls
     * updatePreview. An empty button array or an index past the end leaves selectedIndex at -1.
     */
    private void selectButton(int i)
    {
        if (buttons.length > 0 && i < buttons.length)
        {
            buttons[selectedIndex = i].setSelected(true);
        }
        else
            selectedIndex = -1;
    }



    /**
     * Builds the buttons on the first show. super.setVisible is called only when visibility
     * actually changes.
     */
    public void setVisible(boolean show)
    {
        if (show && !built)
        {
            createButtons();
            built = true;
        }

        if (isVisible() != show)
            super.setVisible(show);
    }
}
