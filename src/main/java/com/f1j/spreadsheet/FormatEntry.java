package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * One cell's entry in a FormatBlock. Nothing reads its contents yet.
 */
class FormatEntry extends Obj {
}
