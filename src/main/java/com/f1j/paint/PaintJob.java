package com.f1j.paint;

import com.zenvarix.util.Obj;

public abstract class PaintJob extends Obj {
}
