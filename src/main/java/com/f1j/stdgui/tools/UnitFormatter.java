/*
 * Reads a length typed as a number with an optional unit suffix, converts it between centimetres,
 * inches and twips, and writes it back in the locale's format. The constructor loads the inch and
 * metric tokens for the group's UI locale, plus the decimal separator; parsing and formatting both
 * use them. parseValue leaves its results in the parsedValue and unitType fields, and
 * parseAndStore converts them into convertedValue. convertString chains parseAndStore with
 * formatValue, so these fields only describe the latest parse.
 */
package com.f1j.stdgui.tools;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedText;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.WeightTable;

public class UnitFormatter {
    
    //
    // data
    //
    public Group                                            group;
    
    public WeightTable                                      weightTable;
    
    /**
     * Result of the last successful parseAndStore, in that call's target unit. A failed parse
     * leaves it unchanged.
     */
    public double                                           convertedValue;
    
    private LocalizedText                                   inchTokens;
    
    private LocalizedText                                   metricTokens;
    
    private CharSymbol                                      decimalSeparator;
    
    /**
     * Unit found by the last parse: 2 for a double quote or the inch token, 1 for the metric
     * token, otherwise the caller's default.
     */
    private short                                           unitType;

    /**
     * Written as soon as the number is read, so it changes even when trailing text later makes the
     * parse fail.
     */
    private double                                          parsedValue;

    //
    // usual public methods (alphabetical)
    //
    public          UnitFormatter
                            (Group                                          sprdSheetGroup) {
        
        this.group = sprdSheetGroup;
        
        weightTable = WeightTable.forLocale (
                group, group == null ? 0 : group.getUILocale());
        
        RscBase                 rscBase = Resources.getResources
                                    (group, group == null ? 0 : group.getUILocale());
        
        // Weighted string 0 holds the inch tokens and 1 the metric tokens. parseValue matches
        // both, and formatValue appends the metric one.
        inchTokens = rscBase.getWeightedString
                                    (weightTable, 0);
        
        metricTokens = rscBase.getWeightedString
                                    (weightTable, 1);
        
        decimalSeparator = group.getBasicLocaleInfo().m_ctDecimalSeparator;
        
    }

    // Parse a single number, optionally followed by a unit.
    private boolean                                         parseValue
                            (String                                         token, 
                             short                                          from) {

        boolean                                             wasParsed = false;
        boolean                                             quoteMark = false;
        
        BaseFormat                                          str = new BaseFormat (token);

        // skip leading whitespace
        FormatParser                                        parser = new FormatParser   (weightTable, 
                                                                                        str);
        
        // Each break out of this labelled block leaves wasParsed false, so true is returned only
        // after the whole token has been consumed.
        to_syntax_value: {

            while (true) {
                if (parser.pos >= parser.length) {
                    break;
                }
                char                    eatspaceIsspace = parser.chars
                                                [parser.pos];
                // Skips space, tab, carriage return, line feed and character 12288.
                if (eatspaceIsspace != 32 && eatspaceIsspace != 9
                                && eatspaceIsspace != 13 && eatspaceIsspace != 10
                                && eatspaceIsspace != 12288) {
                    break;
                }
                ++parser.pos;
            }
                        
            // On success the parser has moved past the number and left it in parser.value.
            if (!parser.readNumber ((short)0x0030, decimalSeparator.weight)) {
                break to_syntax_value;
            }
            parsedValue = parser.value;
            
            while (true) {
                if (parser.pos >= parser.length) {
                    break;
                }
                char                    eatspaceIsspace = parser.chars
                                                [parser.pos];
                if (eatspaceIsspace != 32 && eatspaceIsspace != 9
                                && eatspaceIsspace != 13 && eatspaceIsspace != 10
                                && eatspaceIsspace != 12288) {
                    break;
                }
                ++parser.pos;
            }
            
            // A double quote (34) right after the number marks inches, so 3" reads as 3 with unit
            // 2. This test reads the weights array, while the whitespace loops read chars.
            if (parser.weights[parser.pos] == 34) {
                parser.pos++;
                quoteMark = true;
            }
            
            // The quote takes precedence over the tokens, and the inch token is tried before the
            // metric one. Text with neither keeps the caller's unit from.
            if (quoteMark) {
                unitType = 2;
            } else if (parser.matchText (inchTokens.text)) {
                unitType = 2;
            } else if (parser.matchText (metricTokens.text)) {
                unitType = 1;    
            } else
                unitType = from;
            
            while (true) {
                if (parser.pos >= parser.length) {
                    break;
                }
                char                    eatspaceIsspace = parser.chars
                                                [parser.pos];
                if (eatspaceIsspace != 32 && eatspaceIsspace != 9
                                && eatspaceIsspace != 13 && eatspaceIsspace != 10
                                && eatspaceIsspace != 12288) {
                    break;
                }
                ++parser.pos;
            }
            
            // Anything left after the trailing whitespace, such as a second number, rejects the
            // whole token.
            if (parser.pos < parser.length) {
                break to_syntax_value;
            }
            
            wasParsed = true;
            
        } // end to_syntax_value
        
        return (wasParsed);
        
    }

    public String           convertString
                            (String                                         token, 
                             short                                          from, 
                             short                                          to) {
        
        // Parsing into the source unit keeps convertedValue in from units, and the output is built
        // from parsedValue. Only text with no unit, or with the suffix of from itself, is
        // rewritten. With from 2 and to 1, the text 1 is converted to 2.54 and formatted with a
        // space and the metric token. Text carrying the metric suffix is returned as typed, and so
        // is text that fails to parse.
        if (parseAndStore (token, from, from)) {
            if (unitType == from && unitType != to)
                return (formatValue (parsedValue, to, from));
        }
        
        return (token);
    }

    // unit codes: 1 centimetres, 2 inches, 3 twips
    public double           convertUnits
                            (double                                         value, 
                             short                                          from, 
                             short                                          to) {
        
        // Only pairs among codes 1, 2 and 3 are converted; any other pair returns the value
        // unchanged. Conversions to twips add 0.5 without truncating, so 1 inch yields 1440.5, and
        // a caller casting to int gets the nearest whole twip.
        if (from == to)
            return (value);
        
        switch (to) {
            case 2:
                switch (from) {
                    case 1:
                        return (value / 2.54);
                    case 3:
                        return (value / 1440.0);
                }
                break;
            
            case 1:
                switch (from) {
                    case 3:
                        return (value / 1440.0 * 2.54);
                    case 2:
                        return (value * 2.54);
                }
                break;
            
            case 3:
                switch (from) {
                    case 2:
                        return (value * 1440.0 + 0.5);
                    case 1:
                        return (value / 2.54 * 1440.0 + 0.5);
                }
                break;
        }
        
        return (value);
        
    }

    public String           formatValue
                            (double                                         value, 
                             short                                          to, 
                             short                                          from) {
        
        // The arguments go in as (value, from, to), the reverse of this method's own to and from
        // order.
        double                                              fmtValue = convertUnits 
                                                                    (value, from, to);
        BaseFormat                                          decStr = new BaseFormat ();
        
        // The number is written with the locale's decimal separator, followed by a suffix chosen
        // by the target unit: a space and the metric token for 1, a double quote for 2, and
        // nothing for other codes such as twips.
        group.append (fmtValue, 4, decStr, decimalSeparator);
        switch (to) {
            case 1:
                // Room for one character is ensured before writing straight into chars and
                // advancing length.
                decStr.ensureCapacity (1);
                decStr.chars[decStr.length++] = ' ';
                decStr.append (metricTokens);
                break;
                
            case 2:
                decStr.ensureCapacity (1);
                decStr.chars[decStr.length++] = '"';
                break;
        }
        
        return (decStr.toString());
        
    }

    /**
     * Reports the group's metric flag using the codes convertUnits uses: 1 for centimetres, 2 for
     * inches.
     */
    public short           getUnitSystem() {
        
        if (group.m_bMetric)
            return (1);
        else
            return (2);
        
        }

    /**
     * The to argument only chooses the unit of convertedValue. The source unit comes from the
     * parsed text, falling back to from.
     */
    public boolean          parseAndStore
                            (String                                         value, 
                             short                                          from, 
                             short                                          to) {
            
        boolean                                             wasParsed = parseValue 
                                                                    (value, from);
        
        if (wasParsed)
            convertedValue = convertUnits
                                    (parsedValue, unitType, to);
        
        return (wasParsed);
    }

    public void           setUnitSystem
                            (short                                          unitSystem) {
        
        // Changes the metric flag on the Group object, so every holder of that group sees the
        // change through getUnitSystem. Codes other than 1 and 2 are ignored.
        switch (unitSystem) {
            case 1:
                group.m_bMetric = true;
                break;
                
            case 2:
                group.m_bMetric = false;
                break;
            
        }
        
    }

}
