/*
 * Declares no constants or methods, so implementing it adds only the type itself.
 */
package com.zenvarix.util;

public interface ParseConstants {
}
