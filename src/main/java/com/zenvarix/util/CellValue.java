package com.zenvarix.util;

public class CellValue extends CellInfo {
}
