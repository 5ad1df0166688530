/*
 * Severity and kind levels an ErrorInfo carries, from INFO through POPUP_MSG.
 */
package com.zalteto.epos.services.data;

public enum ErrorStatus {
    INFO, WARNING, ERROR, CRITICAL, DENY, POPUP_MSG
}
