/*
 * Callers count tokens, find where a token starts, read it as text or compare it with a format;
 * each scan asks collator for a parse weight and stops at the weight of the weightTable symbol.
 */
package com.zenvarix.util;

// Holds a list of tokens separated by characters whose parse weight equals the separator's weight.
public class WeightedString extends Obj
{

    public char chars[];
    WeightTable collator;
    public CharSymbol weightTable;

    public WeightedString(WeightTable wt, CharSymbol token)
    {
        collator = wt;
        weightTable = token;
    }

    public void clear()
    {
        chars = null;
    }

    public boolean matchesAt(BaseFormat format, int offset)
        throws F1Exception
    {
        // Maps the token number to a start offset first, then measures the token up to the next
        // separator, as textAt also does.
        offset = indexOfToken(offset);
        int length = tokenLengthAt(offset);
        if(format.length != length)
            return false;
        // The lengths already match, so the characters are compared from the end back to the
        // start.
        while(length-- > 0) 
        {
            boolean f = (length < format.length ? format.chars[length] : '\0') == chars[offset + length];
            if(!f)
                return false;
        }
        return true;
    }

    public String textAt(int offset)
        throws F1Exception
    {
        offset = indexOfToken(offset);
        int length = tokenLengthAt(offset);
        return new String(chars, offset, length);
    }

    public int tokenLengthAt(int offset)
    {
        int i = offset;
        while(i < chars.length && collator.getParseWeight(chars[i]) != weightTable.weight) 
            i++;
        return i - offset;
    }

    public int indexOfToken(int tokenIndex)
        throws F1Exception
    {
        // With chars a,b and a comma separator, token 0 starts at 0 and token 1 at 2; token 2, a
        // trailing empty token such as the one after a, and null chars all throw F1Exception.
        if(chars != null)
        {
            int i = tokenIndex;
            for(int j = 0; j < chars.length; )
            {
                if(i-- == 0)
                    return j;
                while(j < chars.length && collator.getParseWeight(chars[j++]) != weightTable.weight) ;
                if(i == 0 && j < chars.length)
                    return j;
            }
        }
        throw new F1Exception((short)2);
    }

    public int tokenCount()
    {
        int count = 0;
        if(chars != null)
        {
            int i = 0;
            // Each pass consumes one token and its separator, so a,b counts 2 and a, counts 1.
            for(; i < chars.length; count++)
                while(i < chars.length && collator.getParseWeight(chars[i++]) != weightTable.weight) ;

        }
        return count;
    }

    public void setChars(char str[])
    {
        chars = str;
    }

    public void setText(String text)
    {
        // Null text leaves chars null and empty text gives no chars; both count 0 tokens.
        if(text == null)
            clear();
        else
            setChars(text.toCharArray());
    }
}
