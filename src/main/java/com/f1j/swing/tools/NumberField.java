/*
 * A text field whose document refuses, with a beep, any insertion holding a character that cannot
 * belong to a number under the current settings, and which parses and formats values through a
 * locale group. Integer mode and the min/max range drive both that filter and the column width.
 * parseValue reads the text back, accepting only one in-range number surrounded by blanks, and
 * setValue writes a number using the locale's decimal separator. Both hold the group's lock for
 * their whole duration.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.WeightTable;

import java.awt.Toolkit;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 *  NumberField is a text field that only allows numerics 
 *  to be input.
 *
 */
public class NumberField extends NotifyingTextField 
{
	public Group group;
	public WeightTable	weightTable;
	public CharSymbol	decimalSeparator;

	double	minValue = Double.NEGATIVE_INFINITY;
	double	maxValue = Double.POSITIVE_INFINITY;
	boolean	integerMode = false;

  public NumberField(Group group) 
  {
    this(group, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
  }

  public NumberField(Group _Group, double min, double max) 
  {
    this(_Group, false, min, max);
  }
  
  public NumberField(Group _Group, boolean isInteger, double min, double max) 
  {
    super();
		group = _Group;
    weightTable = WeightTable.forLocale(group, group == null ? 0 : group.getUILocale());
		decimalSeparator = group.getBasicLocaleInfo().m_ctDecimalSeparator;
    setHorizontalAlignment(SwingConstants.RIGHT);
    setIntegerMode(isInteger);
    setRange(min, max);
    setHorizontalAlignment(SwingConstants.RIGHT);
  }
    
  
  /**
   * Creates a new <code>PlainDocument</code> for the <code>JTextField</code>
   * that rejects non-numeric input with a beep.
   *
   * @return the new <code>Document</code>
   */
  protected Document createDefaultModel() 
  {
    // JTextField's constructor calls this before the NumberField fields are assigned, so the
    // document reads weightTable, minValue and decimalSeparator only when text is inserted, not
    // when it is built.
    return new PlainDocument() 
    {
      public void insertString(int offset, String  str, AttributeSet attr) throws BadLocationException 
      {
	    	boolean invalidCharDetected = false;
	    	for (int i=0; i<str.length(); i++)
	    	{
	    		char c = str.charAt(i);
	    		short wgt = weightTable.getParseWeight(c);
	      	// A character passes if its parse weight is a digit, a minus sign while negatives are
	      	// allowed (minValue below zero), or the decimal separator, e or E outside integer
	      	// mode; one failing character rejects the whole string, so pasting "12a" inserts
	      	// nothing.
	      	if ((wgt < '0' || wgt > '9')
						&& (wgt != '-'	|| minValue >= 0) 
						&& ((wgt != decimalSeparator.weight && wgt != 'e' && wgt != 'E') || isIntegerMode()))
				{
					invalidCharDetected = true;
					break;
	    		}
	    	}
				
				if (invalidCharDetected)
					Toolkit.getDefaultToolkit().beep();
	    	else super.insertString(offset, str, attr);
			}
    };
  }

  /**
   * Returns the numerical value of the text in the field.
   *
   * @return the number, if the text holds a number within the range
   *         and nothing else apart from surrounding blanks.
   * @throws NumberParseException If the text is not such a number.
   */
  public double parseValue() throws NumberParseException 
  {
		group.getLock();
		try {
			FormatParser parser = new FormatParser(group, new BaseFormat(getText()));

			// skip leading blanks
			while (parser.pos < parser.length) {
				char c = parser.chars[parser.pos];
				// Blanks are space, tab, carriage return, newline and the ideographic space.
				if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\u3000')
					break;
				parser.pos++;
			}
	
			if (parser.readNumber((short)'0', decimalSeparator.weight) && parser.value >= minValue && parser.value <= maxValue) {
				// skip trailing blanks; nothing else may follow the number
				while (parser.pos < parser.length) {
					char c = parser.chars[parser.pos];
					if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\u3000')
						break;
					parser.pos++;
				}
				// Text such as "12 x" fails here, because the trailing scan stops at x before
				// reaching the end.
				if (parser.pos >= parser.length) return parser.value;
			}
			Resources.getResources(group, group == null ? 0 : group.getUILocale());
	    	throw new NumberParseException(this, 33);
		}
		finally { group.releaseLock(); }
  }

  int computeColumnCount() 
  {
    String m;
    String x;
    if (integerMode) 
    {
      int im = (int)(minValue);
			int ix = (int)(maxValue);
      m = String.valueOf(im);
      x = String.valueOf(ix);
    } 
    else 
    {
      m = String.valueOf(minValue);
      x = String.valueOf(maxValue);
    }
    // With the default infinite range in integer mode the casts give the int extremes,
    // "-2147483648" has 11 characters and the cap yields 9; a range of 0 to 255 yields 3, and 0.0
    // to 100.0 outside integer mode yields 5.
    int c = Math.max(m.length(), x.length());
    if (c > 9)
      c = 9;
    return c;
  }
    
  public boolean isIntegerMode() 
  {
      return integerMode;
  }
      
  public void setValue(double value) 
  {
		group.getLock();
		try {
			BaseFormat buffer = new BaseFormat();
			group.append(value, buffer, decimalSeparator);
    	// setText goes through the document, so registered text listeners are notified unless
    	// suppression is active.
    	setText(buffer.toString());
		}
		finally { group.releaseLock(); }
  }
  
  public void setIntegerMode(boolean b) 
  {
    integerMode = b;
    setColumns(computeColumnCount());
  }
  
  public void setRange(double min, double max) 
  {
    minValue = min;
    maxValue = max;
    setColumns(computeColumnCount());
  }
}
