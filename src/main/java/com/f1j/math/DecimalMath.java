package com.f1j.math;

public class DecimalMath {
}
