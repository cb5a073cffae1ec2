/*
 * Keeps a set of characters as the text of one String and answers membership with indexOf;
 * toString returns that text as it stands.
 */
package com.zenvarix.util;

public class CharSet {

	private String text = "";

	public CharSet() { text = new String(""); }

    public CharSet(char c)	{	char[] cb = {c};
								text = new String(cb);
							}

    public CharSet(String s) { text = s; }

    /**
     * Appends c only when it is absent, so single-char adds keep each character once.
     */
    public void add(char c) 	{	if ( text.indexOf(c) == -1) {
										char[] cb = {c};
										String s_char = new String(cb);
										text = text + s_char;
									}
								}

    public void add(String s) { text = text + s; }

    public boolean contains(char c) { if ( text.indexOf(c) == -1) return false;
								else 	return true;
							}

    public boolean isEmpty() {  if ( text.length() != 0 ) return false;
								else 	return true;
							}

    /**
     * Removes only the first occurrence of c; when c is missing the text is left unchanged.
     */
    public void remove(char c) {	int index = text.indexOf(c);
								int length = text.length();
								if ( index == -1); //do nothing
								else
								if ( length == 1) text ="";
								else if ( index == 0) text = text.substring(1);
								else if ( index == length-1) text = text.substring(0, length-1);
								else text = text.substring(0,index) + text.substring(index+1, length);
    }

    public void clear()	{ text = "";}

    public String toString() { return text; }

}
