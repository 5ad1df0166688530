/*
 * Defines the integer codes for order and register functions and translates a menu or toolbar
 * item's resource ID into one of them. Code that handles a tapped item can then work with this
 * small fixed set of codes instead of many view IDs. Several resource IDs lead to the same code,
 * so the result alone does not tell which item was tapped.
 */
package nl.miribex.mpos;

public class AppFunctions {
    public static final int PARK_ORDER = 2;
    public static final int SET_DISCOUNT = 3;
    public static final int OPEN_CASH_DRAWER = 4;
    public static final int SPLIT_MOVE_ORDER = 5;
    public static final int SET_ORDER_DESCRIPTION = 6;
    public static final int LINK_CUSTOMER = 7;
    public static final int PRINT_ORDER = 8;
    public static final int SET_NUMBER_OF_GUESTS = 9;
    public static final int REMOVE_SERVICE_LEVELS = 10;
    public static final int WEBSHOP_DELIVERY_TIME = 11;
    public static final int SET_PRICE_LEVEL = 12;
    public static final int DIVIDE_AMOUNT = 13;
    public static final int SET_TAKE_AWAY_ID = 14;
    public static final int SELECT_TABLE = 15;
    public static final int CASH_ACTIONS = 16;
    public static final int MIX_ITEMS = 17;
    public static final int CARD_BALANCE = 18;
    public static final int SET_DELIVERY_TIME = 19;
    public static final int SET_TAKE_AWAY_TIME = 20;
    public static final int SCAN_BARCODE = 21;
    public static final int ASK_SERVICE_LEVEL = 30;
    public static final int SHOW_QR_CODE = 31;
    public static final int SHOW_RECYCLING = 32;
    public static final int SET_FISCAL_CODE = 33;

    /**
     * Maps a layout item ID through a single switch. An ID with no case falls to the default and
     * yields 0, which none of the constants above uses, so callers can test for 0 to mean no known
     * function. For example, R.id.menu_scan_code gives 21 and R.id.menu_open_table_drawer gives
     * 15.
     */
    public static int toOptionID(int itemID) { // From layout to options ID
        switch (itemID) {
            case R.id.menu_set_fiscal_code:
                return SET_FISCAL_CODE;

            case R.id.menu_check_balance:
                return CARD_BALANCE;

            case R.id.menu_scan_code:
                return SCAN_BARCODE;

            case R.id.menu_collect_recycling_containers:
                return SHOW_RECYCLING;

            case R.id.menu_number_of_guests:
                return SET_NUMBER_OF_GUESTS;

            case R.id.menu_menu_order_view:
                return SPLIT_MOVE_ORDER;

            case R.id.menu_menu_discount:
                return SET_DISCOUNT;

            // All six print entries, from the menu, order, tender and action bar, share one code,
            // so they end in the same print handling.
            case R.id.menu_menu_print_selection:
            case R.id.menu_order_print:
            case R.id.menu_order_print_selection:
            case R.id.menu_tender_print:
            case R.id.action_print_order:
            case R.id.menu_tender_print_selection:
                return PRINT_ORDER;

            case R.id.menu_open_cash_drawer:
                return OPEN_CASH_DRAWER;

            // Parking an order and opening the parked list both return PARK_ORDER.
            case R.id.menu_park_order:
            case R.id.menu_parked_list:
                return PARK_ORDER;

            case R.id.menu_webshop_delivery_time:
                return WEBSHOP_DELIVERY_TIME;

            case R.id.menu_set_delivery_time:
                return SET_DELIVERY_TIME;

            case R.id.menu_set_take_away_time:
                return SET_TAKE_AWAY_TIME;

            case R.id.menu_remove_service_levels:
                return REMOVE_SERVICE_LEVELS;

            case R.id.menu_set_price_level:
                return SET_PRICE_LEVEL;

            case R.id.menu_divide_amount:
                return DIVIDE_AMOUNT;

            case R.id.appbar_take_away_id:
                return SET_TAKE_AWAY_ID;

            // Selecting a table and opening the table drawer are treated as one function.
            case R.id.menu_select_table:
            case R.id.menu_open_table_drawer: // Same function!
                return SELECT_TABLE;

            case R.id.menu_cash_actions:
                return CASH_ACTIONS;

            case R.id.menu_mix_items:
                return MIX_ITEMS;

            case R.id.menu_link_customer:
                return LINK_CUSTOMER;

            case R.id.menu_menu_description:
                return SET_ORDER_DESCRIPTION;

            case R.id.menu_set_service_level:
                return ASK_SERVICE_LEVEL;

            case R.id.menu_show_QR_code:
                return SHOW_QR_CODE;

            // Any ID without a case here yields 0.
            default:
                return 0;
        }
    }
}
