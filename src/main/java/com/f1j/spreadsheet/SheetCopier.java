package com.f1j.spreadsheet;

/**
 * TODO
 */
public class SheetCopier extends com.zenvarix.util.CopyInfo {
}
