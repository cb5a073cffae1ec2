/*
 * Sets fixed-width column breaks on a ruler placed over a read-only monospaced view of the raw
 * text. initFromSource runs a preview query in bleed mode to collect that text, then puts the
 * handler's positions on the ruler. Ruler value changes redraw the break marks in the view.
 * applyChanges stores the ruler's positions in the effective query's handler. next copies them to
 * the preview handler and attaches the document book to the result book.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.BasicRulerUI;
import com.f1j.swing.tools.ColumnRuler;
import com.f1j.swing.tools.RulerScrollPane;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Mapper;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JTextArea;
import javax.swing.UIManager;

class PositionalTextPanel extends DataSourceDialogBase implements PropertyChangeListener {

	private ColumnRuler ruler;
	private RulerScrollPane textArea;

	/**
	 * Made in loadBleedText and left null when a refresh was pending; next reads it only when none
	 * is pending.
	 */
	private DataQuery previewQuery;

	public PositionalTextPanel(DataQueryWizard wizard) {
		super(wizard, 539);
	}

	protected boolean applyChanges() throws Throwable {
		// With no ruler values, the handler gets the single position 0.
		if (ruler.getValues() != null) {
			PositionalText handler = (PositionalText) super.sourceState.getEffectiveQuery().getDataHandler();
			handler.setDataPositions(ruler.getValues());
		} else {
			PositionalText handler = (PositionalText) super.sourceState.getEffectiveQuery().getDataHandler();
			int[] tempZero = new int[1];
			tempZero[0] = 0;
			handler.setDataPositions(tempZero);
		}
		return true;
	}

	protected void createControls() {
		super.createControls();
		textArea = createTextArea(454);
		JTextArea text = textArea.getTextComponent();
		super.context.getBook2().getBook().getGroup().getUILocale();
		// A monospaced font gives every character the same width, which updateCharWidth passes to
		// the ruler as its tick width so marks line up with characters.
		text.setFont(new Font("Monospaced", Font.PLAIN, 14));
		textArea.getTextComponent().setLineWrap(false);
		textArea.getTextComponent().setEditable(false);
		textArea.getTextComponent().setEnabled(false);
		// 22 and 32 are Swing's always-shown vertical and horizontal scroll bar policies.
		textArea.setVerticalScrollBarPolicy(22);
		textArea.setHorizontalScrollBarPolicy(32);
		
		UIManager.put(Mapper.m_strMap[57], Mapper.m_strMap[58]);

		ruler = new ColumnRuler();
		ruler.setTickWidth(textArea.updateCharWidth());		
		ruler.addPropertyChangeListener(this);
		textArea.setColumnRuler(ruler);
		BasicRulerUI ui = (BasicRulerUI) UIManager.getUI(ruler);
		ui.setScrollText(textArea);
				
		// A new book becomes the current source's document book, which loadBleedText fills and
		// next attaches to the result book.
		JBook book = super.context.createBook();
		super.context.getCurrentSource().setDocumentBook(book);
	}

	protected void initFromSource(WizardModel source) throws Throwable
	{
		super.sourceState = (DataLinkController)source;
		showWaitCursor();
		try
		{
			loadBleedText(super.sourceState);
			// The caret goes to the start, so the view opens at the top of the text.
			textArea.getTextComponent().setCaretPosition(0);
			PositionalText positional = (PositionalText)super.sourceState.getEffectiveQuery().getDataHandler();
			
			ruler.setValues(positional.getDataPositions());
		}
		catch(FileNotFoundException e)
		{
			showError(e);
		}
		catch(IOException e)
		{
			showError(e);
		}
		finally
		{
			hideWaitCursor();
		}
	}

	public boolean previous() throws Throwable {
		if(!cleanUp())
			return false;
		super.sourceState.setNavigation(true, true, true, true);
		super.sourceState.setPosition(1);
		return true;
	}

	public boolean next() throws Throwable {
		if(!applyChanges())
			return false;
		showWaitCursor();
		try
		{
			// Wizard types 7 and 3 get navigation with the third flag off.
			if(super.context.getWizardType() != 7 && super.context.getWizardType() != 3)
				super.sourceState.setNavigation(true, true, true, true);
			else
				super.sourceState.setNavigation(true, true, false, true);
			if(!super.sourceState.isRefreshPending())
			{
				PositionalText previewHandler = (PositionalText)previewQuery.getDataHandler();
				previewHandler.setDataPositions(((PositionalText)super.sourceState.getEffectiveQuery()
						.getDataHandler()).getDataPositions());
			}
			super.sourceState.getResultBook().attach(super.sourceState.getDocumentBook());
			super.context.configureBook(super.sourceState.getResultBook());
		}
		finally
		{
			hideWaitCursor();
		}
		super.sourceState.setPosition(4);
		return true;
	}
	
	public void propertyChange(PropertyChangeEvent pce) {
	    if(pce.getPropertyName() == "value")
	    	textArea.getEditor().setColumnPositions(ruler.getValues());
	}

	/**
	 * With the single position 0 set and bleed mode on, refreshing the document book collects the
	 * raw text. Bleed mode is turned off after the text is copied into the view.
	 */
	private void loadBleedText(DataLinkController controller) throws Throwable {
		if(super.sourceState.isRefreshPending())
			return;
		previewQuery = createQuery(super.sourceState, super.sourceState.getDocumentBook(), 4);
		int[] tempZero = new int[1];
		tempZero[0] = 0;
		((PositionalText)previewQuery.getDataHandler()).setDataPositions(tempZero);
		new BaseFormat();
		// bleed mode collects the raw text shown under the ruler
		((PositionalText)previewQuery.getDataHandler()).setBleedMode(true);
		super.sourceState.getDocumentBook().getDataSourceCollection().refresh();
		textArea.setText(((PositionalText)previewQuery.getDataHandler()).getBleedText().toString());
		((PositionalText)previewQuery.getDataHandler()).setBleedMode(false);
	}

	protected boolean cleanUp() throws Throwable {
		// Re-initializes the result book, not the document book.
		super.sourceState.getResultBook().initWorkbook();
		return true;
	}

}
