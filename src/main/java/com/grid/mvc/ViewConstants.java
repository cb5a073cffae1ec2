package com.grid.mvc;

import com.f1j.paint.PageSetup;

/**
 * An interface with constants.
 */
public interface ViewConstants {

	/*
	** Scroll operation constants
	*/
	short eScrollUnitIncrement = 0;
	short eScrollUnitDecrement = 1;
	short eScrollBlockIncrement = 2;
	short eScrollBlockDecrement = 3;
	/**
	 * TabStripView.scrollbarChanged acts only on this kind and the two unit kinds, 0 and 1.
	 */
	short eScrollTrack = 4;
	short eScrollAdjustmentValueChanged = 5;
	short eScrollWheelIncrement = 6;
	short eScrollWheelDecrement = 7;
	short eScrollVariableIncrement = 8;
	short eScrollVariableDecrement = 9;

	/*
	 * Icons for cursors
	 */
	short eScrollIcon = 0;
	/**
	 * Cursor icons and context menus number from 0 apart from the scroll kinds, so only the
	 * parameter a value is passed to tells which set it belongs to.
	 */
	short eHScrollIcon = 1;
	short eVScrollIcon = 2;


	/*
	 * Context Menus
	 */
	short eContextNone = 0;
	short eContextTab = 1;

	/*
	 * Paper sizes
	 */
	short kPaper10x14 = PageSetup.PAPER_10X14;
	/**
	 * The paper sizes are the PageSetup values themselves, so either name can be passed wherever
	 * PageSetup expects a paper size.
	 */
	short kPaper11x17 = PageSetup.PAPER_11X17;
	short kPaperA3 = PageSetup.PAPER_A3;
	short kPaperA4 = PageSetup.PAPER_A4;
	short kPaperA4Small = PageSetup.PAPER_A4_SMALL;
	short kPaperA5 = PageSetup.PAPER_A5;
	short kPaperB4 = PageSetup.PAPER_B4;
	short kPaperB5 = PageSetup.PAPER_B5;
	short kPaperCSheet = PageSetup.PAPER_C_SHEET;
	short kPaperDSheet = PageSetup.PAPER_D_SHEET;
	short kPaperEnv9 = PageSetup.PAPER_ENV9;
	short kPaperEnv10 = PageSetup.PAPER_ENV10;
	short kPaperEnv11 = PageSetup.PAPER_ENV11;
	short kPaperEnv12 = PageSetup.PAPER_ENV12;
	short kPaperEnv14 = PageSetup.PAPER_ENV14;
	short kPaperEnvC5 = PageSetup.PAPER_ENV_C5 ;
	short kPaperEnvC3 = PageSetup.PAPER_ENV_C3;
	short kPaperEnvC4 = PageSetup.PAPER_ENV_C4;
	short kPaperEnvC6 = PageSetup.PAPER_ENV_C6;
	short kPaperEnvC65 = PageSetup.PAPER_ENV_C65;
	short kPaperEnvB4 = PageSetup.PAPER_ENV_B4;
	short kPaperEnvB5 = PageSetup.PAPER_ENV_B5 ;
	short kPaperEnvB6 = PageSetup.PAPER_ENV_B6;
	short kPaperEnvDL = PageSetup.PAPER_ENV_DL;
	short kPaperEnvItaly = PageSetup.PAPER_ENV_ITALY;
	short kPaperESheet = PageSetup.PAPER_E_SHEET;
	short kPaperEnvMonarch = PageSetup.PAPER_ENV_MONARCH;
	short kPaperEnvPersonal = PageSetup.PAPER_ENV_PERSONAL;
	short kPaperExecutive = PageSetup.PAPER_EXECUTIVE;
	short kPaperFanfoldLglGerman = PageSetup.PAPER_FANFOLD_LGL_GERMAN;
	short kPaperFanfoldStdGerman = PageSetup.PAPER_FANFOLD_STD_GERMAN;
	short kPaperFanfoldUS = PageSetup.PAPER_FANFOLD_US;
	short kPaperFolio = PageSetup.PAPER_FOLIO;
	short kPaperLedger = PageSetup.PAPER_LEDGER;
	short kPaperLegal = PageSetup.PAPER_LEGAL;
	short kPaperLetter = PageSetup.PAPER_LETTER;
	short kPaperNote = PageSetup.PAPER_NOTE;
	short kPaperLetterSmall = PageSetup.PAPER_LETTER_SMALL;
	short kPaperQuarto = PageSetup.PAPER_QUARTO;
	short kPaperStatement = PageSetup.PAPER_STATEMENT;
	short kPaperTabloid = PageSetup.PAPER_TABLOID;

}
