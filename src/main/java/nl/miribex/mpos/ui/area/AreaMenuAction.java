package nl.miribex.mpos.ui.area;

import nl.miribex.mpos.R;

/**
 * Entries of an area's action menu (long press on a table). The declaration order is the menu
 * order when the area has orders. type 0 is an action row, type 1 a section header; id becomes the
 * row's view id; titleId is a string (OPEN_ORDER's takes the orders count, SET_SERVICED's the area
 * title); iconId is a theme attribute holding the icon, or 0 (none of them has one).
 */
public enum AreaMenuAction {
    ORDERS_SECTION(1, R.id.area_action_orders_section, R.string.area_action_orders_section, 0),
    NEW_ORDER(0, R.id.area_action_new_order, R.string.area_action_new_order, 0),
    OPEN_ORDER(0, R.id.area_action_open_order, R.string.area_action_open_order, 0),
    MOVE_ORDER(0, R.id.area_action_move_order, R.string.area_action_move_order, 0),
    MERGE_ORDERS(0, R.id.area_action_merge_orders, R.string.area_action_merge_orders, 0),
    PAY_ORDER(0, R.id.area_action_pay_order, R.string.area_action_pay_order, 0),
    SET_SERVICED(0, R.id.area_action_set_serviced, R.string.area_action_set_serviced, 0),
    SELECT_SERVICE_LEVEL(0, R.id.area_action_select_service_level, R.string.area_action_select_service_level, 0),
    REPRINT_ORDER(0, R.id.area_action_reprint_order, R.string.area_action_reprint_order, 0),
    SEARCH_SECTION(1, R.id.area_action_search_section, R.string.area_action_search_section, 0),
    SEARCH_ORDERS(0, R.id.area_action_search_orders, R.string.area_action_search_orders, 0);

    public final int type;
    public final int id;
    public final int titleId;
    public final int iconId;

    AreaMenuAction(int type, int id, int titleId, int iconId) {
        this.type = type;
        this.id = id;
        this.titleId = titleId;
        this.iconId = iconId;
    }
}
