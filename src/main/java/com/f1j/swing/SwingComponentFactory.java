/*
 * Builds the Swing controls a view asks for and supplies modal text editing, message boxes and the
 * printing of controls. createChart loads its class reflectively and returns null if that fails,
 * and createPanel gives each new panel its own factory instance. editText and messageBox block on
 * a modal dialog. messageBox also restores the group lock, the childActive flag and focus
 * afterwards. The print methods delegate to static print methods of the com.f1j.awt controls.
 */
package com.f1j.swing;

import com.grid.mvc.Adapter;
import com.grid.mvc.Controller2;
import com.grid.mvc.Model;
import com.grid.mvc.View;
import com.f1j.paint.Canvas;
import com.f1j.stdgui.Resources;
import com.f1j.ui.LabelControl;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.ViewHost;
import com.f1j.ui.WizardHost;
import com.f1j.ui.TextControl;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ToggleControl;
import com.f1j.ui.ImageControl;
import com.f1j.ui.MultiSelectControl;
import com.f1j.ui.RangeControl;
import com.f1j.ui.UiMarkerInterface;
import com.f1j.ui.UiExtensionInterface;
import com.zenvarix.util.Group;
import com.zenvarix.util.Mapper;

import java.awt.Toolkit;

import javax.swing.JOptionPane;

public class SwingComponentFactory extends SwingAdapter 
{

/**
 * Controls are built on this adapter's view, reached through the com.grid.mvc.Adapter cast.
 */
public LabelControl createButton()
{
	return new Button( ((Adapter) this).view );
}

public WizardHost createChart( Model lInputModel )
{
	// The chart class and its two constructor parameter types are named by Mapper entries and
	// loaded at run time; the model and this adapter's controller are passed in, and any failure
	// yields null.
	try
	{
		return (WizardHost) 
			Class.forName( Mapper.m_strMap[ 29 ]).getConstructor( 
			new Class[] {Class.forName( Mapper.m_strMap[ 30 ]), 
						  Class.forName( Mapper.m_strMap[ 31 ])}).newInstance( new Object[] { lInputModel, getController()});
	}
	catch( Throwable exp)
	{
	}
	
	return null;
}

public ToggleControl createCheckBox()
{        
	return new CheckBox( ((Adapter) this).view );               
}

public UiExtensionInterface createDropDown() 
{
	return new DropDown( ((Adapter) this).view );
}

public ImageControl createImage()
{
	return new Image( ((Adapter) this).view );
}

public TextAreaView createLightWeightComponent()
{
	return new Component( ((Adapter) this).view );
}

public MultiSelectControl createListBox()
{         
	return new ListBox( ((Adapter) this).view );
}

public MultiFontTextArea createMultiFontTextArea( int arg_maxLen )
{
	return new MultiFontTextArea( this, new MFTextArea( this, arg_maxLen ), getPalette());
}

public ViewHost createPanel( View anInputView, Controller2 aController )
{
	// Each panel gets a factory of its own, initialised with the given view and controller before
	// the panel is returned.
	Panel  lOutPanel = new Panel( new SwingComponentFactory());
	lOutPanel.adapter.init( anInputView, aController );
	return lOutPanel;
}

public UiMarkerInterface createRadioButton()
{
	return new RadioButton( ((Adapter) this).view );
}

public RangeControl createScrollbar( boolean  arg_orientation )
{
	return new Scrollbar( ((Adapter) this).view, arg_orientation );
}

/**
 * Unlike the other controls, the text area is built without a view.
 */
public TextControl createTextArea()
{
	return new TextArea();
}

public String editText( String anInputText, String aDialogBoxTitle, int aDialogType, int aWindowHeight, int aReserved,
					  int aHelpId )
{
    String lOutText = null;
    try
    {
    	// The dialog gets 60 percent of the window height with integer division, e.g. 500 gives
    	// 300 and 99 gives 59.
    	int lDialogHeight = aWindowHeight * 60 / 100;
        TextInputDialog lDialog =
        	new TextInputDialog( this.container,
                                 this,
                                 Resources.getResources( getGroup()),
                                 anInputText,
                                 aDialogBoxTitle,
                                 aDialogType,
                                 lDialogHeight,
                                 aReserved,
                                 aHelpId);

        // Blocks until the dialog closes; a canceled dialog or any failure leaves the result null.
        doModal( lDialog );
        if( !lDialog.wasCanceled())
        {
        	lOutText = lDialog.getInputText();
        }
    }
    catch( Throwable exp)
    {
    }
    
    return lOutText;
}

public int messageBox( String arg_message, String arg_messageBoxTitle, short arg_messageBoxType )
{
    // The lock is held for the whole call; the inner finally restores the group lock, the
    // childActive flag and focus before the outer finally releases the lock.
    getLock();

    try
    {
        boolean hadFocus = isFocus();
        Group childGroup = getGroup();
        // The group lock is unwound while the dialog is shown and rewound in finally with the
        // value returned here.
        int syncInt = childGroup.unwindLock();

        boolean saveChildActive = childActive;

        try
        {
            // The high byte selects the icon of the dialog
            int messageType = -1;

            // E.g. style 0x0203 has high byte 0x200, giving ERROR_MESSAGE, and low byte 3, giving
            // OK and Cancel; an unlisted high byte leaves -1.
            switch (arg_messageBoxType & 0xFF00)
            {
            case 0x100:
                messageType = JOptionPane.INFORMATION_MESSAGE;
                break;

            case 0x200:
                messageType = JOptionPane.ERROR_MESSAGE;
                break;

            case 0x300:
                messageType = JOptionPane.QUESTION_MESSAGE;
                break;

            case 0x400:
                messageType = JOptionPane.WARNING_MESSAGE;
                break;
            }

            // The low byte selects the buttons
            int lButton_type = (short)(arg_messageBoxType & 0xFF);

            // With no recognised icon, a plain OK box shows the information icon and any other
            // button set shows the question icon.
            if (messageType == -1)
            {
                messageType = (lButton_type != 1) ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
            }

            childIsActive();

            // Results use 1 for OK, 2 for Cancel, 4 for Yes and 8 for No; any other low byte
            // throws IllegalArgumentException, and both finally blocks still run.
            switch (lButton_type)
            {
            case 1: // OK
                Toolkit.getDefaultToolkit().beep();
                OptionPane.showConfirmDialog(container, arg_message, arg_messageBoxTitle, JOptionPane.DEFAULT_OPTION, messageType);
                return 1;

            case 3: // OK / Cancel
                Toolkit.getDefaultToolkit().beep();

                if (OptionPane.showConfirmDialog(container, arg_message, arg_messageBoxTitle, JOptionPane.OK_CANCEL_OPTION,
                                                 messageType) == JOptionPane.OK_OPTION)
                {
                    return 1;
                }
                else
                {
                    return 2;
                }

            case 12: // Yes / No
                Toolkit.getDefaultToolkit().beep();

                if (OptionPane.showConfirmDialog(container, arg_message, arg_messageBoxTitle, JOptionPane.YES_NO_OPTION,
                                                 messageType) == JOptionPane.YES_OPTION)
                {
                    return 4;
                }
                else
                {
                    return 8;
                }

            case 14: // Yes / No / Cancel
                Toolkit.getDefaultToolkit().beep();

                switch (OptionPane.showConfirmDialog(container, arg_message, arg_messageBoxTitle, JOptionPane.YES_NO_CANCEL_OPTION, messageType))
                {
                case JOptionPane.YES_OPTION:
                    return 4;

                case JOptionPane.NO_OPTION:
                    return 8;
                }

                // Cancel, closing the dialog, or any other result maps to 2.
                return 2;

            default:
                throw new IllegalArgumentException("Invalid Message Box Style: " + lButton_type);
            }
        }

        finally
        {
            childGroup.rewindLock(syncInt);
            childActive = saveChildActive;

            if (hadFocus)
            {
                requestFocus();
            }
            else
            {
                popAll();
            }
        }
    }
    finally
    {
        releaseLock();
    }
}

public void printButton( Canvas aCanvas, int aNumber1, int aNumber2, String aString )
{
    // Each print method forwards its arguments unchanged to the static print of the matching
    // com.f1j.awt control.
    com.f1j.awt.Button.print( aCanvas, aNumber1, aNumber2, aString );
}

public void printCheckBox( Canvas aCanvas, int aNumber1, int aNumber2, String aString, int aCheckType )
{
    com.f1j.awt.CheckBox.print( aCanvas, aNumber1, aNumber2, aString, aCheckType );
}

public void printDropDown( Canvas aCanvas, int aNumber1, int aNumber2, String aString )
{
    com.f1j.awt.DropDown.print( aCanvas, aNumber1, aNumber2, aString );
}

public void printListBox( Canvas aCanvas, int aNumber1, int aNumber2, int[] vSelect, String[] vItems )
{
    com.f1j.awt.ListBox.print( aCanvas, aNumber1, aNumber2, vSelect, vItems );
}

public void printRadioButton( Canvas aCanvas, int aNumber1, int aNumber2, String aString, boolean isChecked )
{
    com.f1j.awt.RadioButton.print( aCanvas, aNumber1, aNumber2, aString, isChecked );
}
};
