package com.zenvarix.util;

public class ObjArray extends Obj {
}
