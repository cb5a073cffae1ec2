/*
 * Implements CHOOSE as a branching token. An index taken from the stack selects one of the choice
 * tokens, and evaluation continues there. When the kind is array mode, every cell of the index
 * array is checked, and the distinct indexes are recorded as bits in the value's text buffer
 * before evaluation starts at the lowest chosen branch. Bad indexes produce error 3, and the
 * operator then jumps to the inherited target. replaceNext keeps both the successor and the choice
 * list pointing at live tokens when the token chain is edited.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Grid;

/**
 * 
 * Token: Choose Op <N=count params> <i=successor t> <i = first param> <i = dest of branch on result out of range> <@...>
 *
 */
public class ChooseOperator extends CopyToken
{
   /**
    * Branch entry tokens. Index 1 in the formula maps to choices[0].
    */
   public Token[] choices;
   short kind;
   
   public Token copy ( SheetCopier cp )
   {
      ChooseOperator p = new ChooseOperator ();
      p.target = super.target;
      int count = this.choices.length;
      p.choices = new Token[count];
      // Copies only the array; the copy points at the same choice tokens as this one.
      for ( int t = 0; t < count; ++t )
         p.choices[t] = this.choices[t];
      p.kind = this.kind;
      return p;
   }

   public void apply ( CalcContext ctxt ) throws InterruptedException
   {
      CalcValue av, v;
      check:
      if ( this.kind != CopyToken.noRef )
      {
         av = ctxt.stackTop;
         av.useArrayA ();
         Grid values = av.arrayValue;
         CellValue[] rowData;
         CellValue cell;
         int i;
         BaseFormat cmds = av.text;
         if ( cmds == null )
            cmds = av.text = new FormatBuffer ();
         // Bits 1 through choices.length are used, so the buffer is cleared to one more bit than
         // the choice count.
         cmds.clearBits ( this.choices.length + 1 );
         for ( int row = values.getRowCount (); row-- > 0; )
         {
            rowData = values.getRow ( row );
            for ( int col = values.getColumnCount (); col-- > 0; )
            {
               cell = rowData[col];
               // A non-numeric cell becomes the stack value and is checked as a logical value.
               // Leaving the block then falls through to the scalar path below, which pops that
               // value.
               if ( !cell.toNumber ( ctxt.engine.group ) )
               {
                  av.assign ( cell );
                  av.checkLogicalValue ( ctxt );
                  break check;
               }
               i = (int)cell.number;
               // Indexes are 1-based. Zero, negative, or larger-than-count values set error 3 and
               // also fall through to the scalar path.
               if ( i <= 0 || i > this.choices.length )
               {
                  av.setError ( (short)3 );
                  break check;
               }
               cmds.setBit ( i, true );
            }
         }
         // Pushes one cleared slot for each choice before the first one used. For example, with
         // indexes {2,3} this pushes one slot for choice 1 and then stops at bit 2, so evaluation
         // starts at choices[1].
         for ( i = 1; !cmds.isBitSet ( i ); ++i )
         {
            ctxt.stackTop = ctxt.stackTop.link;
            ctxt.stackTop.clear ();
         }
         av.helper = this;
         ctxt.currentOp = this.choices[i - 1];
         return;
      }
      v = ctxt.popTop ();
      if ( v.checkInteger ( ctxt ) )
      {
         int ix = (int)v.number;
         // Example: with 3 choices, index 2 jumps to choices[1], while 0 or 4 gets error 3.
         if ( ix > 0 && ix <= this.choices.length )
         {
            ctxt.currentOp = this.choices[ix - 1];
            return;
         }
         v.setError ( (short)3 );
      }
      ctxt.currentOp = super.target;
      // Steps back up one link to the slot popTop just released, so that value, typically now an
      // error, is what the target sees.
      ctxt.stackTop = ctxt.stackTop.link;
   }
   
   public void replaceNext ( Token exist, Token repl )
   {
      super.replaceNext ( exist, repl );
      if ( this.choices != null )
      {
         int t = this.choices.length;
         while ( t-- > 0 )
            if ( this.choices[t] == exist )
               this.choices[t] = repl;
      }
   }

   public void writeBinary ( RecordWriter writer )
   {
      writer.writeByteShort ( (short)this.type );
      writer.writeByte ( 4 );
      int count = this.choices.length;
      writer.writeShort ( count );
      for ( int t = 0; t < count; ++t )
         writer.addToken ( this.choices[t], (t + 1) * 2 );
      writer.addToken ( super.target, (count + 1) * 2 );
   }
}
