package nl.miribex.mpos.ui.area;

import com.zalteto.epos.services.data.AreaItem;

/**
 * An order dragged on the table map from one area and dropped on another; sent as the tag of
 * action_area_item_dropped.
 */
public class AreaDragDropInfo {
    public final AreaItem dragStart;
    public final AreaItem dragEnd;

    public AreaDragDropInfo(AreaItem dragStart, AreaItem dragEnd) {
        this.dragStart = dragStart;
        this.dragEnd = dragEnd;
    }
}
