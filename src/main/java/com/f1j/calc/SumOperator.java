/*
 * Sums its arguments directly off the calculation stack as a specialised SUM. The argument slots
 * are walked upward via link, starting from the deepest one. Numbers, single cells, ranges, area
 * lists, multi-sheet ranges and arrays are each added according to their type. The first error
 * code seen is kept in the context's scratchShort, which ends the walk. The result, either the
 * total or that error, is written into the first argument's slot, and any unvisited arguments are
 * unwound. sumRange scans sheet rows directly and skips missing rows and cells.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellRow;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;
import com.zenvarix.util.ObjArray;

/**
 * 
 * Token: SUM REF <N=count params> <i=type>
 *
 */
public class SumOperator extends ExternalRefToken
{
   public SumOperator ( int cp, int param )
   {
      // Class bits are fixed at 66.
      super ( BaseFunction.lookup ( 4 ), cp, (short)66, param );
   }

   public Token copy ( SheetCopier cp )
   {
      return new SumOperator ( super.argCount, super.classBits );
   }

   public void apply ( CalcContext ctxt )
   {
      double sum;
      ctxt.currentOp = this.next;
      ctxt.scratchShort = 0;
      sum = 0;

      int argCount = super.argCount;
      // Points at the first argument. For example, with stackTop.tag 10 and 3 arguments, the slots
      // are 8, 9 and 10, and the result ends up in slot 8.
      CalcValue v = ctxt.cellStack[ctxt.stackTop.tag - argCount + 1];
      SheetImpl sheet;
      boolean lotus = ctxt.currentSheet.lotusEvaluation;
      out:
      for ( ctxt.stackTop = v; argCount > 0; v = v.link, --argCount )
      {
         switch ( v.type )
         {
            case 1:
               sum += v.number;
               break;
            case 5:
            {
               sheet = v.sheet;
               // A reference without a sheet fails with error 4.
               if ( sheet == null )
               {
                  ctxt.scratchShort = 4;
                  break out;
               }
               CellValue cell = sheet.getCell ( v.row1, v.col1 );
               if ( cell != null ) 
               {
                  if ( cell.type == 1 )
                     sum += cell.number;
                  else if ( cell.type == 4 )
                  {
                     ctxt.scratchShort = cell.shortValue ();
                     break out;
                  }
                  else if ( lotus && cell.type == 3 )
                     sum += cell.number;
               }
               break;
            }
            case 6:
            {
               sheet = v.sheet;
               if ( sheet == null )
               {
                  ctxt.scratchShort = 4;
                  break out;
               }
               sum += this.sumRange ( ctxt, sheet, v.row1, v.col1, v.row2, v.col2 );
               // sumRange keeps summing past an error cell, so the error is acted on only once the
               // whole range is done.
               if ( ctxt.scratchShort != 0 )
                  break out;
               break;
            }
            case 7:
            {
               RangeList rl = v.areas;
               Bounds r;
               // Every area is summed before scratchShort is checked, so an error in an early area
               // does not skip later areas.
               for ( int area = 0; area < rl.size (); ++area )
               {
                  r = rl.get ( area );
                  sum += this.sumRange ( ctxt, rl.sheet, r.firstRow, r.firstCol, r.lastRow, r.lastCol );
               }
               if ( ctxt.scratchShort != 0 )
                  break out;
               break;
            }
            case 8:
            {
               int idx;
               // The sheet index range is inclusive, with the same cell block summed on each sheet
               // from sheetIndex1 to sheetIndex2.
               for ( idx = v.sheetIndex1; idx <= v.sheetIndex2; ++idx )
                  sum += this.sumRange ( ctxt, v.book.sheets[idx], v.row1, v.col1, 
                                         v.row2, v.col2 );
               if ( ctxt.scratchShort != 0 )
                  break out;
               break;
            }
            case 9:
            case 10:
            {
               CellValue[] rowData;
               CellValue cell;
               // Type 9 carries its grid in arrayValueB and type 10 in arrayValue. In arrays only
               // numbers add, errors stop the sum, and other cells are ignored.
               Grid values = v.type == 9 ? v.arrayValueB : v.arrayValue;
               int rows = values.getRowCount ();
               int cols = values.getColumnCount ();
               for ( int row = 0; row < rows; ++row )
               {
                  rowData = values.getRow ( row );
                  for ( int col = 0; col < cols; ++col )
                  {
                     cell = rowData[col];
                     if ( cell.type == 1 )
                     {
                        sum += cell.number;
                     }
                     else if ( cell.type == 4 )
                     {
                        ctxt.scratchShort = cell.shortValue ();
                        break out;
                     }
                  }
               }
               break;
            }
            default:
               if ( !v.resolveNumber ( ctxt ) )
               {
                  // Values that cannot be resolved as a number fail with their own code when they
                  // are errors, and with error 3 otherwise.
                  ctxt.scratchShort = v.type == 4 ? v.shortValue () : (short)3;
                  break out;
               }
               sum += v.number;
         }
      }

      // argCount stays above zero only after an early break, and it still counts the argument
      // being processed. The error goes into the first slot, and that many values are unwound.
      if ( argCount > 0 )
      {
         ctxt.stackTop.setError ( ctxt.scratchShort );
         ctxt.unwindValues ( argCount );
      }
      else
      {
         CellValue cv = ctxt.stackTop;
         cv.type = (short)1;
         cv.number = sum;
      }
   }

   private final double sumRange ( CalcContext ctxt, SheetImpl sheet, int r1, int c1, int r2, int c2 )
   {
      double sum = 0.0;
      // Rows past the sheet's last row are never visited. For example, r2 = 1000 on a sheet with
      // 50 rows is clamped to 49.
      if ( r2 > ((ObjArray) sheet).count - 1 )
         r2 = ((ObjArray) sheet).count - 1;
      CellRow[] rows = sheet.rows;
      // Multi-column ranges scan each existing row from the lesser of its last cell and c2 down to
      // c1. When c2 is at most c1, only column c1 is read.
      if ( c2 > c1 )
      {
         while ( r1 <= r2 )
         {
            CellRow row = rows[r1++];
            if ( row == null )
               continue;
            int col = row.count - 1;
            if ( col > c2 )
               col = c2;
            Cell[] cols = row.cells;
            for ( ; col >= c1; --col )
            {
               CellValue cell = cols[col];
               if ( cell == null )
                  continue;
               if ( cell.type == 1 )
                  sum += cell.number;
               else if ( cell.type == 4 && ctxt.scratchShort == 0 )
                  ctxt.scratchShort = cell.shortValue ();
               else
               {
                  if ( ctxt.currentSheet.lotusEvaluation )
                     if ( cell.type == 3 )
                        sum += cell.number;
               }
            }
         }
      }
      else
         while ( r1 <= r2 )
         {
            CellRow row = rows[r1++];
            CellValue cell;
            // The bounds check skips rows shorter than column c1.
            if ( row != null && c1 <= ( row.count - 1 ) && ( cell = row.cells[c1] ) != null )
            {
               if ( cell.type == 1 )
                  sum += cell.number;
               else if ( cell.type == 4 && ctxt.scratchShort == 0 )
                  ctxt.scratchShort = cell.shortValue ();
               else
               {
                  if ( ctxt.currentSheet.lotusEvaluation )
                     if ( cell.type == 3 )
                        sum += cell.number;
                  continue;
               }
            }
         }

      return sum;
   }

   public void writeBinary ( RecordWriter writer )
   {
      // Writes the type byte, the argument count, and a fixed short of 4.
      writer.writeByteRaw ( (short)this.type );
      writer.writeByte ( super.argCount );
      writer.writeShort ( 4 );
   }
}
