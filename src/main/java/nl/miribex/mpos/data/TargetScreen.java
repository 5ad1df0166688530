/*
 * Maps a screen label string to one of two target screens, and falls back to the order screen when
 * no label matches.
 */
package nl.miribex.mpos.data;

import org.apache.commons.lang3.StringUtils;

public enum TargetScreen {
    ORDER_SCREEN("Order"),
    FACILITY_SCREEN("Facility");

    private final String value;

    private TargetScreen(String value) {
        this.value = value;
    }

    public static TargetScreen from(String value) {

        for (TargetScreen screen : TargetScreen.values()) {
            if (StringUtils.equals(screen.value, value)) {
                return screen;
            }
        }

        // Unmatched or null input lands here, because StringUtils.equals is null-safe; for example
        // from("Table") and from(null) both give ORDER_SCREEN.
        return TargetScreen.ORDER_SCREEN;
    }
}
