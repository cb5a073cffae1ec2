/*
 * Groups shared short constants: scroll change types 0 to 9, cursor icons, context-menu kinds and
 * paper sizes taken from PageSetup. The groups reuse small values, so 0 is at once a unit
 * increment, the plain scroll icon and no context menu; a value means nothing without knowing
 * which group it came from.
 */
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
	/**
	 * TabStripView.scrollbarChanged tests the literals 0, 1 and 4, which match unit increment,
	 * unit decrement and track, and ignores the block, wheel and variable steps.
	 */
	short eScrollUnitDecrement = 1;
	short eScrollBlockIncrement = 2;
	short eScrollBlockDecrement = 3;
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
	 * These icon values overlap the scroll change types, so the two must not be mixed up.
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
	short kPaper10x14 = PageSetup.paperSize16;
	/**
	 * Each paper name aliases a PageSetup constant, so its value follows PageSetup; the names are
	 * not in PageSetup order, for example kPaperLetter is paperSize1 and kPaperA3 is paperSize8.
	 */
	short kPaper11x17 = PageSetup.paperSize17;
	short kPaperA3 = PageSetup.paperSize8;
	short kPaperA4 = PageSetup.paperSize9;
	short kPaperA4Small = PageSetup.paperSize10;
	short kPaperA5 = PageSetup.paperSize11;
	short kPaperB4 = PageSetup.paperSize12;
	short kPaperB5 = PageSetup.paperSize13;
	short kPaperCSheet = PageSetup.paperSize24;
	short kPaperDSheet = PageSetup.paperSize25;
	short kPaperEnv9 = PageSetup.paperSize19;
	short kPaperEnv10 = PageSetup.paperSize20;
	short kPaperEnv11 = PageSetup.paperSize21;
	short kPaperEnv12 = PageSetup.paperSize22;
	short kPaperEnv14 = PageSetup.paperSize23;
	short kPaperEnvC5 = PageSetup.paperSize28 ;
	short kPaperEnvC3 = PageSetup.paperSize29;
	short kPaperEnvC4 = PageSetup.paperSize30;
	short kPaperEnvC6 = PageSetup.paperSize31;
	short kPaperEnvC65 = PageSetup.paperSize32;
	short kPaperEnvB4 = PageSetup.paperSize33;
	short kPaperEnvB5 = PageSetup.paperSize34 ;
	short kPaperEnvB6 = PageSetup.paperSize35;
	short kPaperEnvDL = PageSetup.paperSize27;
	short kPaperEnvItaly = PageSetup.paperSize36;
	short kPaperESheet = PageSetup.paperSize26;
	short kPaperEnvMonarch = PageSetup.paperSize37;
	short kPaperEnvPersonal = PageSetup.paperSize38;
	short kPaperExecutive = PageSetup.paperSize7;
	short kPaperFanfoldLglGerman = PageSetup.paperSize41;
	short kPaperFanfoldStdGerman = PageSetup.paperSize40;
	short kPaperFanfoldUS = PageSetup.paperSize39;
	short kPaperFolio = PageSetup.paperSize14;
	short kPaperLedger = PageSetup.paperSize4;
	short kPaperLegal = PageSetup.paperSize5;
	short kPaperLetter = PageSetup.paperSize1;
	short kPaperNote = PageSetup.paperSize18;
	short kPaperLetterSmall = PageSetup.paperSize2;
	short kPaperQuarto = PageSetup.paperSize15;
	short kPaperStatement = PageSetup.paperSize6;
	short kPaperTabloid = PageSetup.paperSize3;

}
