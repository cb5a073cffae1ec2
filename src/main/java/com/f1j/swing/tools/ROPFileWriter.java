/*
 * Writes a line-based parameter file in which each int sits on its own line and each string is its
 * length on one line followed by its escaped text in quotes. startROPFile writes two empty strings
 * and a version, each writeParam appends one parameter block, and endROPFile ends the last line
 * and closes the writer, so calls run in that order.
 */
package com.f1j.swing.tools;

import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class ROPFileWriter extends BufferedWriter
{
  public ROPFileWriter(Writer out) {
    super( out);
  }

  public void endROPFile()
    throws IOException {
    newLine();
    close();
  }

  public void startROPFile( int ver)
    throws IOException
  {
    writeString( "");
    writeString( "");

    writeInt( ver);
  }

  protected void writeTrailer(boolean bolForAll)
    throws IOException
  {
    writeInt( bolForAll ? 1 : 0);
    writeInt( 0);
    writeInt( 0);

    writeString( "");
    writeString( "");
    writeString( "");
  }

  protected void writeInt( int i)
    throws IOException
  {
    write( Integer.toString( i));
    newLine();
  }

  public void writeParam(String strName, String strValue, short sType, Group group) throws IOException {
    writeParam( strName, strValue, sType, group, false);
  }

  public void writeParam(String strName, String strValue, short sType, Group group, boolean bolForAll)
    throws IOException
  {
    BasicLocaleInfo li = group.getBasicLocaleInfo();
    writeInt( 1);
    writeInt( 1);
    writeString( strName);
    writeString( strName);

    // The value is written twice in the same format, each pass taking its own parser from the
    // group and releasing it at the end.
    for (int i = 0; i < 2; i++) {
        int iTmp = 0;
        double dTmp = 0l;
        FormatParser fp = group.getStringParser( strValue);

        writeInt( 1);
        writeInt( sType);
        writeInt( 3);

        switch( sType) {
            case 2:
                // The integer is kept only if the parser consumed the whole text, so "12" writes
                // 12 but "12a" writes 0.
                if (fp.readInt() && fp.pos >= fp.length)
                  iTmp = fp.number;
                write( Integer.toString( iTmp));
                newLine();
                break;

            case 3:
              {
                CharSymbol csTmp1 = li.m_ctThousandsSeparator;
                CharSymbol csTmp2 = li.m_ctDecimalSeparator;
                // Parses with the group's locale separators; a partial parse writes 0.0.
                if (fp.readNumber( csTmp1.weight, csTmp2.weight) && fp.pos >= fp.length)
                  dTmp = fp.value;
                write( Double.toString( dTmp));
                newLine();
              }  break;

            case 4:
                DateTime dt = new DateTime();
                if (dt.stringToDateTime( group, fp, null) && dt.dateTimeToNumber()) {
                    dTmp = dt.m_nNumber;
                } else { // the book keeps a date parameter as its serial number
                    group.release( fp);
                    // A fresh parser makes the number parse start from the beginning of the text.
                    fp = group.getStringParser( strValue);
                    if (fp.readNumber( li.m_ctThousandsSeparator.weight, li.m_ctDecimalSeparator.weight) && fp.pos >= fp.length)
                      dTmp = fp.value;
                }
                write( Double.toString( dTmp));
                newLine();
                break;
            default:
                writeString( strValue);
                break;
        }
        group.release( fp);
        fp = null;
    }

    writeTrailer( bolForAll);
  }

  /**
   * The length counts unescaped characters, so "a b" writes 3 and then "a\x20b" in quotes. Nothing
   * follows the closing quote, so the next value starts on the same line.
   */
  public void writeString( String str)
    throws IOException {
    int iLen = str.length();
    write( Integer.toString( iLen));

    StringBuffer strBuf = new StringBuffer();

    for( int i=0; i < iLen; i++)
    {
        final char ch = str.charAt( i);
        switch( ch)
        {
            case ' ' : strBuf.append( "\\x20"); break;
            case '"' : strBuf.append( "\\\""); break;
            case '\\': strBuf.append( "\\\\"); break;
            default:   strBuf.append( ch);
        }
    }
    newLine();
    write( "\"");
    write( strBuf.toString());
    write( "\"");
  }
}
