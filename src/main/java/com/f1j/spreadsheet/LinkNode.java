/*
 * Singly linked node mapping a Change key to a Formula value.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

class LinkNode extends Obj
{
    Change key;
    Formula value;
    LinkNode next;
}
