/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * stroke widths from an attribute. The stand-in draws every stroke at its style's width.
 */
package org.beldelin.drawshape.style.table;

public class StrokeRamp {
}
