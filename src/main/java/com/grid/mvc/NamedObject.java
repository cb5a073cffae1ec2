package com.grid.mvc;

/**
 * An object of a model that can be looked up by its name.
 */
public interface NamedObject {
}
