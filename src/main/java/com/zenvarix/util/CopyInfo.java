/*
 * Holds no state; an instance is passed to clone methods such as FormatOptions.clone.
 */
package com.zenvarix.util;

public class CopyInfo {
}
