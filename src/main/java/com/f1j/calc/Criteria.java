/*
 * Holds one condition used by the database functions and tests sheet cells against it. A condition
 * is either a formula target (opType 6) or a literal value with an optional leading comparison
 * operator (opTypes 0 to 5, where 4 means equality). Text values get a preparsed StringComparator
 * slot in the owning Database. matchesCell evaluates a formula target at the cell's position. A
 * numeric or text result from that formula temporarily turns this object into a literal condition,
 * and the finally block restores the saved state afterwards.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.StringComparator;

final class Criteria extends Obj
{
   Database database;
   boolean arrayMode;
   short opType;
   short compareFlags;
   /**
    * The literal being compared, parsed from the criterion text, or assigned directly when the
    * input is a number, boolean, or error.
    */
   CriteriaValue value;
   CellValue result;
   FormatParser buffer;
   boolean preparsed;
   /**
    * Slot in database.comparators holding this criterion's preparsed text, or -1 when none is
    * assigned.
    */
   int comparatorIndex;
   Expression target;
   /**
    * The saved fields below hold the formula-target state while matchesCell runs it as a literal;
    * savedTarget being non-null signals a restore is due.
    */
   Expression savedTarget;
   short savedOpType;
   int savedComparatorIndex;
   Database savedBd;
   Group group;
   /**
    * Index in this table becomes opType. The two-character operators come first so that "<=" is
    * not taken as "<" followed by "=".
    */
   static final short[][] opGroups = {
      { '<', '=' }, { '>', '=' }, { '<', '>' }, { '<' }, { '=' }, { '>' }
   };
   
   Criteria ( Database bd, Group grp )
   {
      this.database = bd;
      this.group = grp;
      this.opType = -1;
      this.value = new CriteriaValue ( this );
      this.result = new CellValue ();
      this.buffer = new FormatParser ( grp );
      this.target = null;
      this.savedTarget = null;
      this.savedOpType = 0;
      this.comparatorIndex = -1;
      this.savedBd = null;
   }

   public void clear ()
   {
      this.opType = (short)-1;
      this.value.clear ();
      this.buffer.clear ();
      this.target = null;
   }
   
   void setTarget ( boolean arrayMode, Formula target, short compareFlags )
   {
      this.arrayMode = arrayMode;
      // Type 6 marks a formula criterion, which matchesCell evaluates per cell instead of
      // comparing a literal.
      this.opType = 6;
      this.target = (Expression) target;
      this.compareFlags = compareFlags;
   }
   
   void setExpression ( boolean arrayMode, SheetImpl sheet,
                                CellValue expression, short compareFlags )
   {
      boolean found = false;
      this.arrayMode = arrayMode;
      // Equality is the default when no leading operator is found.
      this.opType = 4;
      this.compareFlags = compareFlags;
      this.target = null;
      if ( expression.type == 1 )
      {
         this.value.type = 1;
         this.value.number = expression.number;
         return;
      }
      else if ( expression.type == 3 )
      {
         this.value.type = 3;
         // Booleans are normalised to 0 or 1, so any nonzero input number becomes 1.
         this.value.number = expression.number == 0.0 ? 0 : 1;
         return;
      }
      if ( expression.type == 4 )
      {
         this.value.setError ( (short)expression.number );
         return;
      }
      this.buffer.load ( expression.text );
      // The first group that matches fixes opType. For example, ">=5" gives opType 1, leaving "5"
      // in the buffer for parsing.
      for( short i = 0; i < 6; i++ )
      {
         if ( this.buffer.matchSequence ( opGroups[i] ) )
         {
            this.opType = i;
            found = true;
            break;
         }
      }
      // This parses as (lotus and no operator) or a failed parse. In Lotus mode, text without an
      // operator skips value.parse entirely and is always compared as text.
      if ( sheet.lotusEvaluation && !found ||
           !this.value.parse ( sheet.m_book.getGroup (), buffer, null ) )
      {
         // Compute preparsed copy for comparator.
         // If comparators array doesn't exist or is shorter than we think it
         //   should be, create a new array with desired length.
         Database db = this.database;
         // The array grows to savedIndex + 1, copying earlier entries, and a comparator is placed
         // at savedIndex only when growing. An existing entry at that index is reused.
         if ( ( db.comparators == null ) || ( db.comparators.length <= db.savedIndex ) )
         {
            StringComparator [] newArr = new StringComparator[db.savedIndex + 1];
            if ( ( db.comparators != null ) && ( db.savedIndex >= 0 ) )
               System.arraycopy ( db.comparators, 0, newArr, 0, db.savedIndex );
            newArr[db.savedIndex] = Locale.s_localeInfoFactory.getStringComparator (
               null,
               this.group.getFormatLocale (),
               this.group.getUILocale ());
            db.comparators = newArr;
         }

         // Each text criterion claims the next slot, and savedIndex moves past it.
         this.comparatorIndex = db.savedIndex++;
         // Only the text after any matched operator is preparsed.
         char[] chs = new char[buffer.length - buffer.pos];
         if ( ( buffer.length - buffer.pos ) > 0 )
            System.arraycopy ( buffer.chars, buffer.pos, chs, 0, ( buffer.length - buffer.pos ) );
         this.preparsed = this.database.comparators[this.comparatorIndex].preparse ( chs, 0, chs.length,
                                                                                    true );
         this.value.setTextFromParser ( buffer );
      }
   }

   boolean matchesCell ( short x, short y, SheetImpl sheet )
   {
      boolean lotus = sheet.lotusEvaluation;
      savedTarget = null;
      try
      {
         if ( this.opType == 6 )
         {
            RecalcManager mgr = (RecalcManager)sheet.m_book.relatedBooks;
            CalcValue v;
            if ( mgr.calculating )
            {
               CalcContext ctxt = mgr.context;
               try
               {
                  // During a recalculation, the running context evaluates the target, and its
                  // result is popped off the context's stack. Outside a recalculation, the calc
                  // engine evaluates it directly.
                  ctxt.evaluateFormula ( this.target, sheet, x, y );
               }
               catch( InterruptedException ie )
               {
                  // Interruption is ignored here
               }
               v = ctxt.popTop ();
            }
            else
            {
               v = (CalcValue)sheet.m_book.getCalcEngine ().evaluate ( this.target, sheet, x, y, true );
            }
            // In array mode the result is read as a truth value. Lotus mode also passes everything
            // when compareFlags is -1, and otherwise needs a nonzero number or boolean. The other
            // mode accepts any nonzero non-text, non-error value.
            if ( arrayMode )
            {
               if ( lotus )
                  return compareFlags == -1 || (v.type == 3 || v.type == 1) && v.number != 0.0;
               else
                  return ( v.type != 2 && v.type != 4 && v.number != 0.0 );
            }
            else
            {
               if ( v.type == 3 )
                  return ( v.type == 3 || v.checkBoolean((CalcContext) null, false) ) && v.number != 0.0;
               else if ( v.type == 1 || v.type == 2 )
               {
                  value.assign(v);
                  savedTarget = target;
                  savedOpType = opType;
                  savedComparatorIndex = comparatorIndex;
                  comparatorIndex = -1;
                  if ( database.context != null )
                  {
                     savedBd = database.context.database;
                     database.context.database = null;
                  }
                  setExpression ( arrayMode, sheet, value, compareFlags );
               }
               else
                  return false;
            }
         }
         
         if ( this.opType == 7 )
            return ( false );

         // Reads the cell at row x and column compareFlags. Absent or type 0 cells never match.
         CellValue cell = sheet.getCell ( x, compareFlags );
         if ( cell == null || cell.type == 0 )
         {
            return false;
         }
         if ( lotus )
         {
            // Lotus mode lets numbers and booleans compare with each other, while text matches
            // only text and errors only errors. Outside Lotus mode, the types must be identical.
            switch ( cell.type )
            {
               case 1:
               case 3:
                  if ( value.type != 1 && value.type != 3 )
                    return false;
                  break;
               case 2:
                  if ( value.type != 2 )
                     return false;
                  break;
               case 4:
                  if ( value.type != 4 )
                     return false;
                  break;
            }
         }
         else
         {
            if ( cell.type != value.type )
               return false;
         }
         int result = this.value.compare ( cell, this.group );
         boolean match;
         // Operators read as cell-op-value. For example, opType 3 ('<') matches when compare is
         // positive, and opType 0 ('<=') matches when it is zero or positive. The default branch
         // serves opType 5 ('>').
         switch ( this.opType )
         {
            case 0:
               match = result >= 0;
               break;
            case 1:
               match = result <= 0;
               break;
            case 2:
               match =  result != 0;
               break;
            case 3:
               match = result > 0;
               break;
            case 4:
            case 6:
               match = result == 0;
               break;
            default:
               match = result < 0;
               break;
         }
         return ( match );
      }
      finally
      {
         // Restores the formula-target state if a numeric or text result swapped it out, even when
         // the comparison threw.
         if ( savedTarget != null )
         {
            target = savedTarget;
            opType = savedOpType;
            savedTarget = null;
            this.comparatorIndex = savedComparatorIndex;
            if ( database.context != null )
               database.context.database = savedBd;
         }
      }
   }
}
