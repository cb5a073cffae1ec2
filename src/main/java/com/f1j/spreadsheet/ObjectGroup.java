package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.CellValue;

import java.util.Vector;

/** A group of drawing objects.  Radio buttons in the group act as one set
	and may be linked to a cell.
*/
public class ObjectGroup extends GRObjectBase
{
/**
 * Children in insertion order; each child's nextObject points to the one added after it, so order
 * matters for serialization and for the index-based radio lookups.
 */
private Vector children = new Vector ();
Insets2 bounds = new Insets2 (), tempBounds = new Insets2 ();
private GRObject hitObject;
/**
 * Read from the stream but not otherwise used here; writeHeader writes the id of nextObject
 * instead.
 */
private int nextNonGroupId = -1;

// =============================================================

	public ObjectGroup(SheetImpl g1)
	{
	super ( g1);
	}
// =============================================================
/** add an object
*/
	public void addObject ( GRObject fb1)
	{
	// a new radio button is deselected if the group has any selected button
	if ( fb1.getType() == 12)		// radio button
		{
		try 
			{
			RadioButtonObject rbo1 = (RadioButtonObject)fb1;
			// A group keeps at most one selected radio button, so a selected newcomer is cleared
			// when one is already selected.
			if (getCheckedIndex() >= 0)
				{
				rbo1.setSelected ( false);
				}
			}
		catch (	F1Exception	nxc)
			{	}
		}

	// The child is moved out of the sheet's top-level object list below, so it is owned only by
	// this group from here on.
	children.addElement (fb1);
	fb1.setFormulaSet ( this);

	if ( sheet.grObjects.containsObject ( fb1) != null)
		sheet.grObjects.unlink ( fb1);
	// The group's own position follows its children, and any enclosing group must be resized after
	// this one.
	updateBounds ();
	if ( getFormulaSet () != null) getFormulaSet ().updateBounds ();
		
	// Chains the previous last child to the new one; the first child added has no predecessor to
	// link.
	if (children.size()	>= 2)
		getObject ( children.size ()-2).nextObject = fb1;
	}
// =============================================================
	public boolean canDoCellUpdate ()
		{
		// Only groups holding at least one radio button (type 12) write back to a linked cell.
		for (	int i = 0;
					i < children.size ();
					i++)
			{
			if (getObject ( i).getType() == 12)
				return true;
			}
		return false;
		}

// =============================================================
boolean moveTo (	Controller gr1,
									Insets2 rb1,
									int xObj,
									int yObj)
	{
	// The first child whose rectangle contains the point wins; it is remembered so later drag and
	// release events go to the same child.
	for (int i = 0;
				i < children.size ();
				i++)
		{
		GRObject fb1 = getObject ( i);
		getRectFromPos ( gr1.view.getPainter(63), fb1.getPos (), tempBounds);

		if (	( xObj >= tempBounds.left)
			&&	( xObj <= tempBounds.right)
			&&	( yObj >= tempBounds.top)
			&&	( yObj <= tempBounds.bottom))
			{
			hitObject = fb1;
			return fb1.moveTo ( gr1, tempBounds, xObj, yObj);
			}
		}
	return false;
	}
// =============================================================
	boolean dragBy (	Controller gr1,
											int r1,
											int c1)
		{
		// No child was hit on press, so drag and release are ignored.
		if ( hitObject == null) return false;
		return hitObject.dragBy ( gr1, r1, c1);
		}
// =============================================================
	boolean clickAt (	Controller gr1,
											int r1,
											int c1)
		{
		if ( hitObject == null) return false;
		return hitObject.clickAt ( gr1, r1, c1);
		}
// =============================================================
	GRObject createCopy (	SheetImpl g1,
													CopyInfo	ai1)
			throws F1Exception
		{
		ObjectGroup bg1 = new ObjectGroup ( g1);
		bg1.copyFieldsFrom ( this, ai1);
		return bg1;
		}
// =============================================================
		void copyFieldsFrom ( GRObject fb1,
							CopyInfo	ai1)						throws F1Exception
	{
	super.copyFieldsFrom ( fb1, ai1);
	ObjectGroup bg1 = (ObjectGroup) fb1;

	// Children are deep-copied into the target sheet and re-parented to the new group, not shared
	// with the source; they take the place of the ones this group held.
	children.removeAllElements ();
	for (	int i = 0;
				i < bg1.children.size ();
				i++)
		{
		fb1 = bg1.getObject ( i);
		GRObject fb2 = fb1.createCopy ( sheet, ai1);
		children.addElement ( fb2);
		fb2.setFormulaSet ( this);
		}
	}
// =============================================================
	void computeBounds ( Painter		ei1,
												ObjectHandle		fe1,
												int scaleX,
												int scaleY,
												Insets2		bu1
												)
	{
	ei1.computeObjectBounds ( m_pos, bounds);			// group's bounds
	boolean mustLayout = false;
	int	i;

	// if any child lies outside of the group,
	//	the children are rescaled into the group's bounds
	for (	i = 0;
			( i < children.size ())
		&&	!mustLayout;
			i++)
		{
		ei1.computeObjectBounds ( getObject ( i).m_pos, tempBounds);
		if (	( tempBounds.left < bounds.left))
			mustLayout = true;
		else
		if (	( tempBounds.right > bounds.right))
			mustLayout = true;
		else
		if (	( tempBounds.top < bounds.top))
			mustLayout = true;
		else
		if (	( tempBounds.bottom > bounds.bottom))
			mustLayout = true;
		}

	if (	mustLayout)
		{
		// Computed only when needed; getObject(0) is safe here because mustLayout can be true only
		// if there is at least one child.
		Insets2 bg1 = new Insets2 ();		// children's combined bounds
		ei1.computeObjectBounds ( getObject ( 0).m_pos, bg1);

		for (	i = 1;
				i < children.size ();
				i++)
			{
			ei1.computeObjectBounds ( getObject ( i).m_pos, tempBounds);
			if (	( tempBounds.left < bg1.left))
				bg1.left = tempBounds.left;
			if (	( tempBounds.right > bg1.right))
				bg1.right = tempBounds.right;
			if (	( tempBounds.top < bg1.top))
				bg1.top = tempBounds.top;
			if (	( tempBounds.bottom > bg1.bottom))
				bg1.bottom = tempBounds.bottom;
			}

		// If all children share one left edge (cxS == 0) or one top edge (cyS == 0), the double
		// division gives infinity or NaN before the int cast.
		int cxU = bounds.right-bounds.left,		// group width, height
			cyU = bounds.bottom-bounds.top,
			cxS = bg1.right-bg1.left,		// children's width, height
			cyS = bg1.bottom-bg1.top;

		for (	i = 0;
					i < children.size ();
					i++)
			{
			GRObject fa1 = getObject ( i);
			ei1.computeObjectBounds ( fa1.m_pos, tempBounds);

			// map the child's bounds into the group's bounds
			tempBounds.left = (int)(bounds.left + ((double)((tempBounds.left-bg1.left)*cxU))/cxS + 0.5);
			tempBounds.top = (int)(bounds.top + ((double)((tempBounds.top-bg1.top)*cyU))/cyS + 0.5);
			tempBounds.right = (int)(bounds.left + ((double)((tempBounds.right-bg1.left)*cxU))/cxS + 0.5);
			tempBounds.bottom = (int)(bounds.top + ((double)((tempBounds.bottom-bg1.top)*cyU))/cyS + 0.5);
			ei1.setCellRectFrom ( fa1.m_pos, tempBounds);

			// On screen, each handle of the child is moved to the new rectangle; when printing,
			// the loop below places children instead.
			if (	!ei1.printing)
				{
				ObjectHandle fe2 = fa1.links;
				while ( fe2 != null)
					{
					fe2.setBounds (tempBounds.left, tempBounds.top, tempBounds.right, tempBounds.bottom);
					fe2 = fe2.nextLink;
					}
				}
			}
		}
	
	if ( ei1.printing)
		{
		getRectFromPos ( ei1, getPos (), bounds);
		for (	i = 0;
					i < children.size ();
					i++)
			{
			GRObject fb1 = getObject ( i);
			getRectFromPos ( ei1, fb1.getPos (), tempBounds);
			
			// Child rectangle made relative to the group's origin.
			tempBounds.offset ( -bounds.left, -bounds.top);
			// The graphics origin and bu1 are shifted for the child and shifted back afterwards,
			// so they end unchanged for the next child.
			ei1.cellPainter.translate ( -tempBounds.left, -tempBounds.top);
			bu1.offset ( -tempBounds.left, -tempBounds.top);
			fb1.computeBounds ( ei1, fe1, tempBounds.right - tempBounds.left,
														tempBounds.bottom - tempBounds.top,
														bu1);
			ei1.cellPainter.translate ( tempBounds.left, tempBounds.top);
			bu1.offset ( tempBounds.left, tempBounds.top);
			}
		}
	}
// =============================================================
private int readLinkedNumber ()
	{
	CellValue cv1 = sheet.getCell ( cellRow, cellCol);
	if (	( cv1 != null)
		&&	( cv1.type != 0))
		return (int)sheet.getNumberValue ( cellRow, cellCol, false);
	// Sentinel when the linked cell is missing or empty; negative, so it never equals a button
	// index of 0 or more, but -1 from getCheckedIndex still differs from it.
	return -79;
	}
// =============================================================
private String readLinkedText ()
	{
	try
		{
		CellValue cv1 = sheet.getCell ( cellRow, cellCol);
		if (	( cv1 != null)
			&&	( cv1.type != 0))
			return sheet.getFormattedValue ( cellRow, cellCol, false);
		// Empty cells and any read failure both read as empty text.
		return "";
		}
	catch (Throwable	t1)
		{
		return "";
		}
	}
// =============================================================
// the first child's format, merged with the formats of the others
protected void writeFormat ( ObjectWriter cw1)
	{
	// An empty group leaves cw1 unchanged.
	if (	( children.size ()) > 0)
		{
		( getObject ( 0)).writeFormat ( cw1);
		for (	int i = 1;
					i < children.size ();
					i++)
			cw1.merge ( ( getObject ( i)).getObjectFormat ());
		}
	}

// =============================================================
public Formula getFormula ( int indexFormula)
	{
	if ( children != null)
		{
		// Formula indexes run across children in order. Example: counts 2 and 3, index 3 reaches
		// child 1 with fCount 5 and maps to 3 - (5 - 3) = 1.
		int fCount = 0;
		for (	int childIndex = 0;
						childIndex < children.size ();
						childIndex++)
			{
			int fSub = ( getObject ( childIndex)).getFormulaCount ();
			fCount += fSub;
			if ( fCount > indexFormula)
				return ( getObject ( childIndex)).getFormula ( indexFormula - (fCount-fSub));
			}
		// Index at or beyond the total count of formulas.
		return null;
		}
	else return null;
	}
// =============================================================
public FormulaContainer getFormulaContainer ( int indexFormula)
	{
	if ( children != null)
		{
		int fCount = 0;
		for (	int childIndex = 0;
						childIndex < children.size ();
						childIndex++)
			{
			int fSub = ( getObject ( childIndex)).getFormulaCount ();
			fCount += fSub;
			if ( fCount > indexFormula)
				return ( getObject ( childIndex)).getFormulaContainer ( indexFormula - (fCount-fSub));
			}
		return null;
		}
	else return null;
	}
// =============================================================
public int getFormulaCount ()
	{
	int		fCount = 0;
	if ( children != null)
		{
		for ( int childIndex = 0;
						childIndex < children.size ();
						childIndex++)
			{
			fCount += ( getObject ( childIndex)).getFormulaCount ();
			}
		}
	return fCount;
	}
// =============================================================
	public int		getNextNonGroupObjectID ()
		{
		return nextNonGroupId;
		}
// =============================================================
public int getNumObjects ()
		{
		return children.size ();
		}
// =============================================================
	ObjectHandle createHandle ( Painter		ei1,
																		int		scaleX,
																		int		scaleY,
																		int		r1,
																		int		c1
																		)
		{
		return new GroupedObjectView ( ei1, this, scaleX, scaleY, r1, c1);
		}
// =============================================================
public GRObject getObject ( int index)
	{
	return (GRObject)children.elementAt ( index);
	}
// =============================================================
// index of the selected radio button, counting radio buttons from the last one; -1 if none
private int getCheckedIndex ()
	{
	try
		{
		int	count = -1;
		// Counted from the last child back, so index 0 is the last radio button in the vector;
		// setValue and applyLinkedValue use the same direction.
		for (	int i = children.size ()-1;
					i >= 0;
					i--)
			{
			if (getObject ( i).getType() == 12)
				{
				count++;
				if (((RadioButtonObject)getObject ( i)).isSelected())
					return count;
				}
			}
		return -1;
		}
	catch (Throwable t)
		{
		}
	return -1;
	}
// =============================================================
private String getCheckedText ()
	{
	try
		{
		// Scanned from the first child, so if several buttons are selected the earliest one's text
		// is returned.
		for (	int i = 0;
					i < children.size ();
					i++)
			{
			if (	( getObject ( i).getType() == 12)
				&&	((RadioButtonObject)getObject ( i)).isSelected())
				return ((RadioButtonObject)getObject ( i)).getText ();
			}
		return "";
		}
	catch (Throwable t)
		{	}
	return "";
	}
// *************************************************************
/**
	Returns the text of the selected button in the group.
*/
	public String getText () 					throws F1Exception
		{
		return getCheckedText ();
		}
// *************************************************************
	public short getType ()
		{
		return 0;
		}
// *************************************************************
/**
	Returns the index of the selected radio button in the group.
	Index numbers begin at 0 and the selected button may be changed with the setValue method.
*/
	public int getValue () 					throws F1Exception
		{
		return getCheckedIndex ();
		}


// =============================================================
	boolean hitTestWithHandle ( Controller	gr1,
								int width,
								int height,
								int xClick,
								int yClick,
								boolean mouseDown,
								MouseAction	ma1)
		{
		// Set before any test so the hit type is fixed even when nothing is hit.
		hitType = 8;

		if (	mouseDown
			&&	findHandleAt ( gr1, width, height, xClick, yClick, ma1))
			{
			return true;
			}
		// Clicks outside the group's width and height never reach the children.
		if (	( xClick < 0) || (xClick >= width)
			|| ( yClick < 0) || (yClick >= height))
			return false;

		// mouse is over the group, but not one of the handles
		//	See if it is over one of our objects
		Painter		eo1 = gr1.view.getPainter(63);

		getRectFromPos ( eo1, getPos (), bounds);
		for (int i = 0;
					i < children.size ();
					i++)
			{
			GRObject	fb1 = getObject ( i);
			getRectFromPos ( eo1, fb1.getPos (), tempBounds);
			// Child rectangles are made relative to the group, matching the group-relative xClick
			// and yClick. A member is never selected itself and shows no handles, so only its
			// body is tested.
			tempBounds.offset ( -bounds.left, -bounds.top);
			if (	(xClick >= tempBounds.left) && (xClick <= tempBounds.right)
				&& (yClick >= tempBounds.top) && (yClick <= tempBounds.bottom)
				&&	fb1.hitTestWithHandle ( gr1, tempBounds.right-tempBounds.left, tempBounds.bottom-tempBounds.top,
													xClick - tempBounds.left,		// relative click pt
													yClick - tempBounds.top,
													false, ma1))
				return true;
			}
		return false;
		}
// =============================================================
static void setPosFromRect ( Painter eo1, GRObjectPos fo1, int x1, int y1, int x2, int y2)
	{
	ObjectAnchor pr1 = new ObjectAnchor ();
	eo1.setCellPosition ( pr1, x1, y1, x2, y2);
	fo1.set ( pr1.toObjectPos ());
	}
// =============================================================
static void getRectFromPos ( Painter eo1, GRObjectPos fo1, Insets2 bu1)
	{
	ObjectAnchor pr1 = new ObjectAnchor ();
	pr1.setFromRect ( fo1.getX1(), fo1.getY1 (), fo1.getX2 (), fo1.getY2 ());
	eo1.computeObjectBounds ( pr1, bu1);
	}
// =============================================================
	int readProperties ( SheetRecordReader c1)							throws Exception
		{
		int result = super.readProperties ( c1);
		// Record layout: 4 skipped bytes, then the short id of the next object outside the group.
		c1.skip ( 4);
		nextNonGroupId = c1.readShort ();	// next not-in-group id

		// Link fields are read only in text format and only when at least 26 bytes remain: 16
		// skipped plus link type, row, column and formula.
		if (	isTextFormat ( c1)
			&&	(c1.bufferLimit - c1.recordPos >= 26))
			{
			c1.skip ( 16);
			cellType = (short)c1.readUShort ();	// link type
			super.cellRow = c1.readInt ();
			super.cellCol = c1.readInt ();
			readFields ( c1, false);		// formula
			}
		else
			cellType = 0;
		// Position is reset here; it is rebuilt from the children through updateBounds as they are
		// added.
		setPos ( 0, 0, 0, 0);
		return result;
		}
// =============================================================
// Selects the radio button that matches the linked cell's value:
//	by text for link type 2, else by index.
	void prepareUpdate ()				throws F1Exception
		{
		super.prepareUpdate ();

		if ( cellType == 0) return;
		CellValue cv1 = sheet.getCell ( cellRow, cellCol);
		if (	( cv1 == null)
			||	( cv1.type == 0))
			return;
		// Link type 2 matches by button text; the first button with equal text is selected. Any
		// other non-zero type selects by index counted from the last radio button.
		if ( cellType == 2)
			{
			String t = readLinkedText ();
			for (	int i = 0;
						i < children.size ();
						i++)
				{
				if ( ( getObject ( i)).getType() == 12)
					{
					RadioButtonObject rbo = (RadioButtonObject)getObject ( i);
					
					if ( t.equals ( rbo.getText ()))
						{
						rbo.setSelected ( true);
						break;
						}
					}
				}
			}
		else
			{
			// The missing-cell sentinel is negative, so v never reaches 0 and nothing is selected;
			// the empty case has already returned above.
			int v = readLinkedNumber ();
			for (	int i = children.size ()-1;
						i >= 0;
						i--)
				{
				if ((getObject ( i)).getType() == 12)
					{
					if ( v == 0)
						{
						( (RadioButtonObject)getObject ( i)).setSelected (true);
						break;
						}
					v--;
					}
				}
			}
		}
// =============================================================
/**
	Compute our position and size from the contained sub-objects
*/
	void updateBounds ()
	{
	try
		{
		// An empty group gets a zero position.
		if (	children.isEmpty ())
			{
			setPos ( 0.0, 0.0, 0.0, 0.0);
			return;
			}
	
		int	i;
		GRObjectPos		fo1 = new GRObjectPos ( 0.0, 0.0, 0.0, 0.0);
		for (	i = 0;
					i < children.size ();
					i++)
			{
			GRObjectPos fo2 = getObject ( i).getPos ();
			// Children with empty positions are skipped so they do not stretch the union to the
			// origin.
			if ( !fo2.isEmpty ())
				{
				if ( fo1.isEmpty ())
					fo1.set ( fo2);
				else
					fo1.union ( fo2);
				}
	
			}
		setPos ( fo1.getX1 (), fo1.getY1 (), fo1.getX2 (), fo1.getY2 ());
		}
	catch (F1Exception fx)
		{	}
	}
// =============================================================
	/**
		Detaches the contained objects from this group and hands them to the sheet.
		When removeGroup is set, the group itself is removed from the sheet.
	*/
	public void removeAllObjects ( MergeList al1, boolean removeGroup)
					throws F1Exception
		{
		// Walked backwards, each child is unlinked from the group and the chain, then handed back
		// to the sheet and optional merge list.
		for (	int i = children.size ()-1;
					i >= 0;
					i--)
			{
			GRObject fb1 = getObject ( i);
			fb1.setFormulaSet ( null);
			fb1.prevObject = null;
			fb1.nextObject = null;
			sheet.grObjects.append ( fb1);
			if ( al1 != null)
				al1.addObject ( fb1);
			}
		// Without removeGroup the children vector keeps its entries even though they now belong to
		// the sheet.
		if ( removeGroup)
			{
			children.removeAllElements ();
			sheet.removeGRObject ( this);
			sheet.repaintSheet ();
			}
		}
// =============================================================
	void onDetach ()
		{
		int i;

		for (	i = 0;
					i < children.size ();
					i++)
			(getObject ( i)).onDetach ();
		}

// =============================================================
	protected void loadFormat ( ObjectWriter cw1)
	{
	int i;

	for (	i = 0;
				i < children.size ();
				i++)
		(getObject ( i)).loadFormat ( cw1);
	}
// *************************************************************
/**
	Changes the selected radio button to the one whose text matches the specified text.
	An empty text deselects all radio buttons.

	@exception com.zenvarix.util.F1Exception if the text does not match any radio button in the group.
	@param text the text of the selected button in the group.
*/
	public void setText ( String text)				throws F1Exception
		{
		// No change when the text is already the selected one; an empty text also returns here
		// when nothing is selected.
		if (	text.equals ( getCheckedText ()))
			return;

		if ( text.length () < 1)
			{
			for (	int i = 0;
						i < children.size ();
						i++)
				{
				if (getObject ( i).getType() == 12)
					((RadioButtonObject)getObject ( i)).setSelected ( false);
				}
			return;
			}

		for (	int i = 0;
					i < children.size ();
					i++)
			{
			if (	( getObject ( i).getType() == 12)
				&&	text.equals ( ((RadioButtonObject)getObject ( i)).getText ()))
				{
				((RadioButtonObject)getObject ( i)).setSelected ( true);
				return;
				}
			}
		// No radio button has this text; the current selection is left unchanged.
		throw new F1Exception ( (short) 2);
		}
// *************************************************************
/**
	Selects a radio button by index.  Buttons are numbered starting at 
	0.  Setting the selection to -1 results
	in no button getting selected.
*/
	public void setValue ( int index) 				throws F1Exception
		{
		// Same index direction as getCheckedIndex: 0 is the last radio button in the vector.
		if ( getCheckedIndex() == index)
			return;
	
		if ( index < 0)
			{
			for (	int i = 0;
						i < children.size ();
						i++)
				{
				if (getObject ( i).getType() == 12)
					((RadioButtonObject)getObject ( i)).setSelected ( false);
				}
			return;
			}

		for (	int i = children.size ()-1;
					i >= 0;
					i--)
			{
			if (getObject ( i).getType() == 12)
				{
				if ( index == 0)
					{
					((RadioButtonObject)getObject ( i)).setSelected ( true);
					return;
					}
				index--;
				}
			}
		// Index past the number of radio buttons.
		throw new F1Exception ( (short) 2);
		}
// *************************************************************
public void updateLinkedCell ()
	{
	// Groups without radio buttons never touch the linked cell.
	if (!canDoCellUpdate ())
		return;

	acquireLock ();
	try 
		 {
		 switch ( cellType)
		 	{
		 	case 1:		// linked to the index
		 		{
		 		int radioIndex = getCheckedIndex ();
		 		// Cell is written only when its value differs, which avoids a write for each
		 		// setSelected call that changes nothing.
		 		if ( readLinkedNumber () != radioIndex)
		 			sheet.setNumber ( cellRow, cellCol, radioIndex);
		 		break;
		 		}
		 	case 2:		// linked to the text
		 		{
		 		String text = getCheckedText ();
		 		if ( ! readLinkedText ().equals ( text)) 
		 			sheet.setText ( cellRow, cellCol, text);
		 		break;
		 		}
		 	default:
		 		break;
		 	}
		 } 
	catch (Throwable t1)
	 	{	}
	finally 
		{
		releaseLock ();
		}
	}
// =============================================================
	boolean shouldInvertOnDrag ( Controller gr1)
		{
		if ( dragging)
			return false;
		return gr1.getSSView ().getAdapter ().isInvertOnDrag ();
		}
// =============================================================
protected boolean writeHeader ( BiffWriter	c1)
		throws Exception
	{
	boolean	textMode = isTextMode ( c1);
	if ( !textMode)
		{
		if ( !super.writeHeader ( c1)) return false;
		c1.writeZeros ( 4);
		// Writes 0 when there is no next object, otherwise that object's id.
		c1.writeShort (	(short)(nextObject == null ? 0 :	// next not-in-group id
						nextObject.objectId));
		c1.writeZeros ( 16);
		if ( isTextFormat ( c1))
			{
			c1.writeShort ( cellType);
			c1.writeInt ( super.cellRow);
			c1.writeInt ( super.cellCol);
			writeFields ( c1, false);
			}
		c1.flushRecord ();
		}

	for (	int i = 0;
				i < children.size ();
				i++)
		{
		if ( !( getObject ( i)).writeObj ( c1))
			return false;
		}
	// In text mode no group record is written and the call reports false after writing the
	// children.
	if ( textMode) return false;
	return true;
	}
// =============================================================
	}
