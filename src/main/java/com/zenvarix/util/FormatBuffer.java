package com.zenvarix.util;

public class FormatBuffer extends BaseFormat {
}
