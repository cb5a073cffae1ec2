/*
 * Implements short-circuit AND/OR-style branching over a truth value. A true value lets evaluation
 * continue to the next token, while false jumps to the inherited target. In array mode every cell
 * of the value's array is inspected, and the presence of true and false cells is recorded on the
 * stack value. A value that cannot be read as boolean skips the branch structure: the code locates
 * the token just before the target and takes its jump target instead. ignoreLast changes whether a
 * false result leaves a cleared slot on the stack and which token writeBinary records.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

/**
 * 
 * Token: LOGICAL OPERATOR <N=num type> <i=addof expr to jump to on false or trailing zero>
 *
 */
public class LogicalOperator extends CopyToken
{
   boolean ignoreLast;
   
   public Token copy ( SheetCopier cp )
   {
      CopyToken copy;
      copy = new LogicalOperator ();
      copy.target = super.target;
      copy.offset = this.offset;
      ((LogicalOperator) copy).ignoreLast = this.ignoreLast;
      return copy;
   }

   public void apply ( CalcContext ctxt ) throws InterruptedException
   {
      CalcValue av, v;
      boolean have_false, have_true;

      check:
      if ( this.offset != CopyToken.noRef )
      {
         have_true = false;
         have_false = false;
         av = ctxt.stackTop;
         CellValue[] rowData;
         CellValue cell;
         av.useArrayB ();
         Grid array = av.arrayValueB;
         for ( int row = array.getRowCount (); row-- > 0; )
         {
            rowData = array.getRow ( row );
            for ( int col = array.getColumnCount (); col-- > 0; )
            {
               cell = rowData[col];
               if ( cell.type == 3 || 
                    cell.toNumber ( ctxt.engine.group ) )
               {
                  if ( cell.number != 0.0 )
                     have_true = true;
                  else
                     have_false = true;
               }
               else
               {
                  // A non-logical cell becomes the result. Moving the stack top to its peer and
                  // leaving the block sends control to the skip path at the end.
                  av.assign ( cell );
                  av.checkLogicalValue ( ctxt );
                  ctxt.stackTop = ctxt.stackTop.peer;
                  break check;
               }
            }
         }
         av.setFlags ( have_true, have_false );      
         if ( have_true )
         {
            ctxt.currentOp = this.next;
            return;
         }
         else
         {
            ctxt.currentOp = super.target;
            // Without ignoreLast, a cleared slot is pushed for the false branch to fill.
            if ( !ignoreLast )
            {
               ctxt.stackTop = ctxt.stackTop.link;
               ctxt.stackTop.clear ();
            }
            return;
         }
      }
      else
      {
         v = ctxt.popTop ();
         if ( v.type == 3 || v.checkBoolean ( ctxt, false ) )
         {
            if ( v.number != 0.0 )
            {
               ctxt.currentOp = this.next;
               return;
            }
            // With ignoreLast, a false scalar value is pushed back to stay as the result.
            if ( ignoreLast )
            {
               ctxt.stackTop = ctxt.stackTop.link;
            }
            ctxt.currentOp = super.target;
            return;
         }
      }
      // Non-boolean input: the slot is pushed back, and the walk finds the last token before
      // target. If that token is a CopyToken, its own jump target is used, which skips whatever
      // the false branch would run.
      ctxt.stackTop = ctxt.stackTop.link;
      Token t = this.next;
      while ( t.next != super.target )
         t = t.next;
      ctxt.currentOp = t instanceof CopyToken ? ((CopyToken)t).target : super.target;
      return;
   }

   public void writeBinary ( RecordWriter writer )
   {
      writer.writeByteShort ( (short)this.type );
      writer.writeByte ( 2 );
      Token t = super.target;
      // With ignoreLast, the recorded jump goes to the last token before the target, the same
      // token the skip path searches for.
      if ( this.ignoreLast )
      {
         t = this.next;
         while ( t.next != super.target )
            t = t.next;
      }
      writer.addToken ( t, 0 );
   }
}
