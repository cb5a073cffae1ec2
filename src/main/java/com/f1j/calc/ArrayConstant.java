/*
 * Represents a constant array inside a compiled formula. When applied, the token pushes its Grid
 * of cell values onto the calculation stack. It can also render the grid back as brace-delimited
 * formula text and write it out as binary records. In binary form, the main writer receives only
 * the type byte and padding, while the grid contents go to a secondary writer chained off it.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Grid;

/** 
 * 
 * Token: Array Constant <N=num type>
 *
 */
public class ArrayConstant extends Token
{
   /**
    * Tokens made through copy() share this grid; only the constructor's dupe flag gives a token
    * its own Grid.
    */
   public Grid values;
   
   public ArrayConstant ( Grid values, boolean dupe, short nts, int ss)
   {
      super ( nts, ss );
      this.values = values;
      // With dupe false, the caller's grid is kept by reference, so later changes to it show
      // through this token.
      if ( dupe )
      {
         this.values = new Grid ();
         this.values.copyFrom ( values );
      }
   }
   
   public Token copy ( SheetCopier cp )
   {
      return new ArrayConstant ( this.values, false, (short)super.type, super.classBits );
   }

   public boolean matches ( Token t )
   {
      if ( !super.matches ( t ) )
         return ( false );
      ArrayConstant c = (ArrayConstant) t;
      return this.values.sameAs ( c.values );
   }

   public void apply ( CalcContext ctxt )
   {
      CalcValue v;
      ctxt.currentOp = this.next;
      // Pushes by advancing stackTop one link and reusing that slot. Type 9 tells readers such as
      // SumOperator to take the grid from arrayValueB.
      v = ctxt.stackTop = ctxt.stackTop.link;
      v.arrayValueB = this.values;
      v.type = 9;
   }

   public void addToHash ( Expression exp )
   {
      super.addToHash ( exp );
      // Only the grid's shape feeds the hash. For example, a 2-row by 3-column array adds 5 after
      // the running hash is multiplied by 43, so equal-shaped arrays collide and are separated
      // only by matches().
      int x = this.values.getColumnCount () + this.values.getRowCount ();
      exp.hash = exp.hash * 43 + x;
   }

   public void emit ( FormulaTextBuilder builder )
   {
      BaseFormat buf = builder.outputs[ ++builder.row];
      final int dataSize = 1;
      final char L_BRACE = '{';
      final char R_BRACE = '}';
      int row = 0;
      int col = 0;
      CellValue cell;

      buf.length = dataSize;
      if ( dataSize > buf.chars.length )
         buf.chars = new char[dataSize];

      buf.chars[0] = L_BRACE;
      // Walks the grid row by row. A column separator follows each cell except the last in a row,
      // and a row separator follows each row except the last, so a 2x2 grid of 1,2,3,4 renders as
      // {1 c 2 r 3 c 4}, where c and r are the builder's separators.
      while ( true )
      {
         cell = this.values.getCell ( row, col );
         // Type 2 cells get double quotes around their formatted text.
         boolean quote = ( cell.type == 2 );

         if ( quote )
         {
            buf.ensureCapacity ( dataSize );
            buf.chars[buf.length++] = '\"';
         }

         cell.formatTo ( buf, builder.engine.group, builder.locale );

         if ( quote )
         {
            buf.ensureCapacity ( dataSize );
            buf.chars[buf.length++] = '\"';
         }

         ++col;
         if ( col < this.values.getColumnCount () )
         {
            char arrayColSeparator = builder.arrayColSeparator;
            buf.ensureCapacity ( dataSize );
            buf.chars[buf.length++] = arrayColSeparator;
         }
         else
         {
            ++row;
            if ( row < this.values.getRowCount () )
            {
               char arrayRowSeparator = builder.arrayRowSeparator;
               buf.ensureCapacity ( dataSize );
               buf.chars[buf.length++] = arrayRowSeparator;
               col = 0;
            }
            else
               break;
         }
      }

      buf.ensureCapacity ( dataSize );
      buf.chars[buf.length++] = R_BRACE;
   }

   public void writeBinary ( RecordWriter writer )
   {
      short type = (short)super.type;
      // Type 32 is written as 96, and any other type byte goes out unchanged.
      writer.writeByteRaw ( type == 32 ? 96 : (int)type );
      writer.writePadding ( 7 );
      // The chained writer is created on first need with a 128-byte buffer and takes the main
      // writer's unicode mode, so later array constants append to the same chained writer.
      if ( writer.chained == null )
      {
         writer.chained = new RecordWriter ( new byte[128] );
         writer.chained.unicodeMode = writer.unicodeMode;
      }
      writer.chained.writeArray ( this.values );
   }
}
