/*
 * Wraps an AreaItem with per-row display state: enabled, selected, and a marker shown as an
 * asterisk. Identity, name and order count are read straight through to the wrapped item.
 */
package nl.miribex.mpos.ui.selectarea;

import com.zalteto.epos.services.data.AreaItem;

import java.util.UUID;

public class SelectableAreaItem {
    private final AreaItem item;
    private boolean enabled;
    private boolean selected;
    private boolean hasMarker;

    public SelectableAreaItem(AreaItem item) {
        this.item = item;
        // Rows start enabled, unselected and unmarked; the presenter changes these only for the
        // preselected facility.
        this.enabled = true;
    }

    public AreaItem facilityItem() {
        return item;
    }

    public boolean hasType(AreaItem.Type typeToCheck) {
        return item.hasType(typeToCheck);
    }

    public UUID id() {
        return item.id();
    }

    public String name() {
        return item.title();
    }

    public int ordersCount() {
        return item.ordersCount();
    }

    /**
     * Returns "*" for the marked row and an empty string otherwise, so callers can always
     * concatenate it.
     */
    String getMarker() {
        return hasMarker ? "*" : "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setMarker(boolean marker) {
        this.hasMarker = marker;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


}
