/*
 * Stand-in for the material range bar library (com.appyvet.materialrangebar, not served):
 * turns a pin's tick value into the text shown on the pin.
 */
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
