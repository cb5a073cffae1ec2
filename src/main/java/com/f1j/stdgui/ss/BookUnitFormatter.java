/*
 * Converts lengths between five unit codes, handling every pair that involves character widths
 * through the workbook model's twips-to-width conversions and passing the other pairs to the base
 * formatter. Both constructors end in the base class's Group constructor, which loads the locale's
 * unit tokens. Only the BookModel constructor also stores the model, and each character-width case
 * reads it.
 */
package com.f1j.stdgui.ss;

import com.f1j.spreadsheet.BookModel;
import com.f1j.stdgui.tools.UnitFormatter;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;

public class BookUnitFormatter extends UnitFormatter {
    
    /**
     * Model whose twipsToCharWidth and charWidthToTwips work in 1/256 character-width steps: code
     * 0 divides by 256 and code 4 uses the result as it is. It stays null when the formatter is
     * built from a Group alone.
     */
    public BookModel            book;
    
    public          BookUnitFormatter
                            (BookModel                                      book) {
        // The Group comes from the model's book, so the base class picks up that book's locale
        // before the model is stored.
        this (book.getBook().getGroup());   // invoke the constructor
        this.book = book;
    }
    
    public          BookUnitFormatter
                            (Group                                          locGroup) {

        super (locGroup);
        
    }
    
    // unit codes: 0 character widths, 1 centimetres, 2 inches, 3 twips,
    // 4 1/256 character widths
    public double           convertUnits
                            (double                                         value, 
                             short                                          from, 
                             short                                          to) {

        try {
        
            // Equal codes return the value untouched, with no rounding.
            if (from == to)
                return (value);
            
            // Pairs involving code 0 or 4 go through the model in whole twips or whole 1/256
            // widths. For example, 2.54 cm to code 0 gives 2.54 / 2.54 * 1440 + 0.5 = 1440.5,
            // which is truncated to 1440 twips, and the width of those twips is then divided by
            // 256. Adding 0.5 before the int cast rounds non-negative values to the nearest step.
            switch (to) {
                case 0:
                    switch (from) {
                        case 1:
                            return (book.twipsToCharWidth (
                                    (int)(value / 2.54 * 1440 + 0.5)) / 256.0);
                            
                        case 2:
                            return (book.twipsToCharWidth (
                                    (int) (value * 1440 + 0.5)) / 256.0);
                            
                        case 3:
                            // A twips value is truncated here rather than rounded.
                            return (book.twipsToCharWidth ((int) value) / 256.0);
                            
                        case 4:
                            return (value / 256.0);
                    
                    }
                    break;
                    
                case 1:
                    switch (from) {
                        case 0:
                            return (book.charWidthToTwips (
                                    (int) (value * 256 + 0.5)) / 1440.0 * 2.54);
                            
                        case 4:
                            return (book.charWidthToTwips (
                                    (int) (value + 0.5)) / 1440.0 * 2.54);
                            
                    }
                    break;
                
                case 2:
                    switch (from) {
                        case 0:
                            return (book.charWidthToTwips (
                                    (int) (value * 256 + 0.5)) / 1440.0);
                            
                        case 4:
                            return (book.charWidthToTwips (
                                    (int) (value + 0.5)) / 1440.0);
                            
                    }
                    break;
                
                case 3:
                    switch (from) {
                        case 0:
                            return (book.charWidthToTwips (
                                    (int) (value * 256 + 0.5)));
                            
                        case 4:
                            return (book.charWidthToTwips (
                                    (int) (value + 0.5)));
                            
                    }
                    break;
                
                case 4:
                    switch (from) {
                        case 0:
                            return (value * 256);
                            
                        case 1:
                            return (book.twipsToCharWidth (
                                    (int)(value / 2.54 * 1440 + 0.5)));
                            
                        case 2:
                            return (book.twipsToCharWidth (
                                    (int)(value * 1440 + 0.5)));
                            
                        case 3:
                            return (book.twipsToCharWidth ((int) value));
                    
                    }
                    break;
                
            }
        
            // Pairs among centimetres, inches and twips, and any code these switches do not name,
            // fall through to the base conversion.
            return (super.convertUnits (value, from, to));
            
        } catch (F1Exception e) {
            // When the model's conversion throws, the result is 0.0 instead of an exception.
            return (0.0);
        }
        
    }

}
