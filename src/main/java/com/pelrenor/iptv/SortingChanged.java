/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.pelrenor.iptv;

public class SortingChanged {
}
