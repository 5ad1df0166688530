/*
 * Outcomes a dialog can report: one of three buttons, or cancelled.
 */
package nl.miribex.mpos.ui.common;

public enum RxDialogChoice {
        POSITIVE, NEGATIVE, NEUTRAL, CANCELLED
    }
