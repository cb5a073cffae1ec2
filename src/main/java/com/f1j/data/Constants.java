package com.f1j.data;

/**
 * Marker interface of the data package's query classes.
 */
public interface Constants {
}
