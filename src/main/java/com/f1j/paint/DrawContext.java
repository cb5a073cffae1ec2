package com.f1j.paint;

public interface DrawContext {
}
