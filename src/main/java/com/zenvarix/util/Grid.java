package com.zenvarix.util;

public class Grid extends Obj {
}
