/*
 * Defines the fixed toolbar and inline menu layouts used by the point-of-sale screens, plus two
 * helpers that prune entries by resource id. Each menu is a static list of ToolbarItem values,
 * built through ToolbarItem.Builder once when the class is loaded and shared from then on. The
 * lists come from Arrays.asList or Collections.singletonList, so none can grow or shrink. The
 * removal helpers delete through a ListIterator, so they need a resizable copy, such as a new
 * ArrayList made from a constant. Several ids appear in more than one list with different
 * settings, so removal is always per list.
 */
package nl.miribex.mpos.ui.common.toolbar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import nl.miribex.mpos.R;

import org.apache.commons.lang3.ArrayUtils;

/**
 * All members are static, so the class holds no instance state; the only state is the menu lists
 * themselves.
 */
public class ToolbarMenu {

    /**
     * Six order-line actions, all with the same inline text and background colors. Arrays.asList
     * keeps this entry order and allows set() on a position, but add or remove on the list throws
     * UnsupportedOperationException, so prune a copy instead.
     */
    public final static List<ToolbarItem> ORDER_LIST_ZONE1_MENU = Arrays.asList(
            new ToolbarItem.Builder(R.id.action_add_note)
                    .titleId(R.string.menu_dialog_action_note)
                    .iconId(R.drawable.ic_messages_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build(),
            new ToolbarItem.Builder(R.id.action_change_course)
                    .titleId(R.string.menu_dialog_action_changing_course)
                    .iconId(R.drawable.ic_changecourse_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build(),
            new ToolbarItem.Builder(R.id.action_extra_option)
                    .titleId(R.string.menu_dialog_action_extra_options)
                    .iconId(R.drawable.ic_extra_options_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build(),
            new ToolbarItem.Builder(R.id.action_mix_items)
                    .titleId(R.string.menu_dialog_action_mix_items)
                    .iconId(R.drawable.ic_mix_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build(),
            new ToolbarItem.Builder(R.id.action_modify_french_menu)
                    .titleId(R.string.menu_dialog_action_modify_menu)
                    .iconId(R.drawable.ic_note_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build(),
            new ToolbarItem.Builder(R.id.action_split_french_menu)
                    .titleId(R.string.menu_dialog_action_split_menu)
                    .iconId(R.drawable.ic_split_move_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build()
    );

    /**
     * Five quantity and price actions; only the last one, remove, swaps the shared background for
     * the red inline color. That remove entry has the same id and settings as the single entry of
     * ORDER_LIST_DELETE_MENU. Calling removeItem on a copy with R.id.action_remove therefore
     * leaves the four entries from one-more to discount.
     */
    public final static List<ToolbarItem> ORDER_LIST_ZONE2_MENU = Arrays.asList(
            new ToolbarItem.Builder(R.id.action_one_more)
                .titleId(R.string.menu_dialog_action_one_more)
                .iconId(R.drawable.ic_plus_green)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_bg_color)
                .build(),
            new ToolbarItem.Builder(R.id.action_one_less)
                .titleId(R.string.menu_dialog_action_one_less)
                .iconId(R.drawable.ic_minus_red)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_bg_color)
                .build(),
            new ToolbarItem.Builder(R.id.action_change_number)
                .titleId(R.string.menu_dialog_action_change_number)
                .iconId(R.drawable.ic_plusminus_dark)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_bg_color)
                .build(),
            new ToolbarItem.Builder(R.id.action_discount)
                .titleId(R.string.menu_dialog_action_discount)
                .iconId(R.drawable.ic_discount_dark)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_bg_color)
                .build(),
            new ToolbarItem.Builder(R.id.action_remove)
                .titleId(R.string.menu_dialog_action_remove)
                .iconId(R.drawable.ic_remove_white)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_red_color)
                .build()
    );

    /**
     * Collections.singletonList is fully immutable, so unlike the Arrays.asList menus not even
     * set() is allowed; removeItem on it directly throws rather than emptying it.
     */
    public final static List<ToolbarItem> ORDER_LIST_DELETE_MENU = Collections.singletonList(
            new ToolbarItem.Builder(R.id.action_remove)
                    .titleId(R.string.menu_dialog_action_remove)
                    .iconId(R.drawable.ic_remove_white)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_red_color)
                    .build()
    );

    /**
     * Holds one print entry under its own id, action_print_payment_receipt, distinct from
     * action_print_order used in MENU_FUNCTIONS and PAYSPLIT_FUNCTIONS.
     */
    public final static List<ToolbarItem> ORDER_LIST_PAYMENT_PRINT_MENU = Collections.singletonList(
            new ToolbarItem.Builder(R.id.action_print_payment_receipt)
                    .titleId(R.string.menu_dialog_action_print_payment_receipt)
                    .iconId(R.drawable.ic_print_dark)
                    .textColor(R.color.inline_menu_text_color)
                    .backgroundColor(R.color.inline_menu_bg_color)
                    .build()
    );

    /**
     * The first entry shares the id menu_collect_recycling_containers with an entry in
     * MENU_FUNCTIONS, but here it takes the inline colors and the change-number title string. The
     * second entry copies the red styling and remove title of the other remove entries under its
     * own id.
     */
    public final static List<ToolbarItem> ORDER_LIST_RECYCLING = Arrays.asList(
            new ToolbarItem.Builder(R.id.menu_collect_recycling_containers)
                .titleId(R.string.menu_dialog_action_change_number)
                .iconId(R.drawable.ic_recycling_dark)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_bg_color)
                .build(),
            new ToolbarItem.Builder(R.id.action_remove_recycling_deposits)
                .titleId(R.string.menu_dialog_action_remove)
                .iconId(R.drawable.ic_remove_white)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_red_color)
                .build()
    );

    /**
     * Reuses the modify-menu title and note icon of the zone 1 list under a separate id, so a
     * handler can only tell the two apart by id, not by title or icon.
     */
    public final static List<ToolbarItem> ORDER_LIST_PROMOTION_MENU = Collections.singletonList(
            new ToolbarItem.Builder(R.id.action_promotion_actions)
                .titleId(R.string.menu_dialog_action_modify_menu)
                .iconId(R.drawable.ic_note_dark)
                .textColor(R.color.inline_menu_text_color)
                .backgroundColor(R.color.inline_menu_bg_color)
                .build()
    );

    /**
     * Five icon-only entries with no titles, and every one is built with visible(false), so each
     * stays hidden until something switches it on. The guest-number entry is the widest at 56 dp;
     * the rest are 48 dp. Text size is set only on the first two. The two price-level entries
     * share the same appFunctionId value, and they are the only entries here that set one.
     */
    public final static List<ToolbarItem> ORDER_INFO_MENU = Arrays.asList(
            new ToolbarItem.Builder(R.id.action_guest_number_info)
                    .iconId(R.drawable.ic_customer_number_white)
                    .textSize(18)
                    .widthDP(56)
                    .borderlessSelection(true)
                    .visible(false)
                    .style(4)
                    .build(),
            new ToolbarItem.Builder(R.id.action_price_level)
                    .appFunctionId(12)
                    .iconId(R.drawable.ic_badge_white)
                    .textSize(16)
                    .widthDP(48)
                    .borderlessSelection(true)
                    .visible(false)
                    .style(3)
                    .build(),
            new ToolbarItem.Builder(R.id.action_price_level_unset)
                    .appFunctionId(12)
                    .iconId(R.drawable.ic_change_pricelevel_white)
                    .widthDP(48)
                    .borderlessSelection(true)
                    .visible(false)
                    .style(3)
                    .build(),
            new ToolbarItem.Builder(R.id.action_order_info)
                    .iconId(R.drawable.ic_chat_bullet_white)
                    .widthDP(48)
                    .borderlessSelection(true)
                    .visible(false)
                    .style(1)
                    .build(),
            new ToolbarItem.Builder(R.id.action_update_fiscal_code)
                    .iconId(R.drawable.ic_barcode_scan_white)
                    .widthDP(48)
                    .borderlessSelection(true)
                    .visible(false)
                    .style(1)
                    .build()

    );


    /**
     * The general function menu. Apart from the first entry and the scan entry, iconId here points
     * at a theme attribute (R.attr), while alternateIconId names a drawable resource, so code
     * reading these items must handle both kinds. The first entry carries only an ellipsis title
     * and no icon. The scan entry passes the same platform camera drawable to both icon setters.
     * The webshop delivery, delivery and take-away time entries share one icon pair and differ
     * only in id and title.
     */
    public final static List<ToolbarItem> MENU_FUNCTIONS = Arrays.asList(

            new ToolbarItem.Builder(R.id.menu_functions_overflow_item)
                    .titleId(R.string.text_ellipsis)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_parked_list)
                    .titleId(R.string.menu_parked_orders_list)
                    .iconId(R.attr.ic_toolbar_parked)
                    .alternateIconId(R.drawable.ic_parked_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_park_order)
                    .titleId(R.string.menu_park_order)
                    .iconId(R.attr.ic_toolbar_park)
                    .alternateIconId(R.drawable.ic_park_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_menu_discount)
                    .titleId(R.string.menu_menu_discount)
                    .iconId(R.attr.ic_toolbar_discount)
                    .alternateIconId(R.drawable.ic_discount_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_open_cash_drawer)
                    .titleId(R.string.tender_open_drawer)
                    .iconId(R.attr.ic_toolbar_drawer_open)
                    .alternateIconId(R.drawable.ic_drawer_open_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_menu_order_view)
                    .titleId(R.string.menu_menu_order_split_move)
                    .iconId(R.attr.ic_toolbar_paysplit)
                    .alternateIconId(R.drawable.ic_split_move_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_menu_description)
                    .titleId(R.string.order_menu_description)
                    .iconId(R.attr.ic_action_note)
                    .alternateIconId(R.drawable.ic_note_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_link_customer)
                    .titleId(R.string.menu_customers_list)
                    .iconId(R.attr.ic_customers)
                    .alternateIconId(R.drawable.ic_customers_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_scan_code)
                    .titleId(R.string.menu_scan_code)
                    .iconId(android.R.drawable.ic_menu_camera)
                    .alternateIconId(android.R.drawable.ic_menu_camera)
                    .build(),

            new ToolbarItem.Builder(R.id.action_print_order)
                    .titleId(R.string.menu_menu_print)
                    .iconId(R.attr.ic_print)
                    .alternateIconId(R.drawable.ic_print_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_number_of_guests)
                    .titleId(R.string.menu_number_of_guests)
                    .iconId(R.attr.ic_customer_number)
                    .alternateIconId(R.drawable.ic_customer_number_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_set_service_level)
                    .titleId(R.string.menu_select_service_level)
                    .iconId(R.attr.ic_change_course)
                    .alternateIconId(R.drawable.ic_changecourse_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_remove_service_levels)
                    .titleId(R.string.menu_remove_service_levels)
                    .iconId(R.attr.ic_remove_course)
                    .alternateIconId(R.drawable.ic_remove_course_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_webshop_delivery_time)
                    .titleId(R.string.menu_change_webshop_delivery_time_short)
                    .iconId(R.attr.ic_delivery_time)
                    .alternateIconId(R.drawable.ic_delivery_time_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_set_delivery_time)
                    .titleId(R.string.menu_change_delivery_time_short)
                    .iconId(R.attr.ic_delivery_time)
                    .alternateIconId(R.drawable.ic_delivery_time_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_set_take_away_time)
                    .titleId(R.string.menu_change_take_away_time_short)
                    .iconId(R.attr.ic_delivery_time)
                    .alternateIconId(R.drawable.ic_delivery_time_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_set_price_level)
                    .titleId(R.string.menu_price_level)
                    .iconId(R.attr.ic_change_pricelevel)
                    .alternateIconId(R.drawable.ic_change_pricelevel_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_divide_amount)
                    .titleId(R.string.menu_divide_amount)
                    .iconId(R.attr.ic_divide_amount)
                    .alternateIconId(R.drawable.ic_divide_amount_light)
                    .build(),

            new ToolbarItem.Builder(R.id.appbar_take_away_id)
                    .titleId(R.string.menu_pager_number)
                    .iconId(R.attr.ic_pager)
                    .alternateIconId(R.drawable.ic_pager_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_cash_actions)
                    .titleId(R.string.menu_cash_actions)
                    .iconId(R.attr.ic_cash_actions)
                    .alternateIconId(R.drawable.ic_cash_actions_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_select_table)
                    .titleId(R.string.menu_select_table)
                    .iconId(R.attr.ic_open_table)
                    .alternateIconId(R.drawable.ic_table_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_mix_items)
                    .titleId(R.string.menu_dialog_action_mix_items)
                    .iconId(R.attr.ic_mix_items)
                    .alternateIconId(R.drawable.ic_mix_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_check_balance)
                    .titleId(R.string.menu_check_balance)
                    .iconId(R.attr.ic_checkbalance)
                    .alternateIconId(R.drawable.ic_checkbalance_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_show_QR_code)
                    .titleId(R.string.menu_show_qr_code)
                    .iconId(R.attr.ic_qr_payment)
                    .alternateIconId(R.drawable.ic_qr_payment_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_collect_recycling_containers)
                    .titleId(R.string.menu_collect_recycling_containers)
                    .iconId(R.attr.ic_recycling)
                    .alternateIconId(R.drawable.ic_recycling_light)
                    .build(),

            new ToolbarItem.Builder(R.id.menu_set_fiscal_code)
                    .titleId(R.string.menu_set_fiscal_code)
                    .iconId(R.attr.ic_barcode_scan)
                    .alternateIconId(R.drawable.ic_barcode_scan_light)
                    .build()

    );
    /**
     * Keypad keys for search, all 50 dp high. In this list, the three keys with titles use style 2
     * and the two keys with icons use style 1, each icon key with its own colored background.
     */
    public final static List<ToolbarItem> MENU_SEARCH_FUNCTIONS = Arrays.asList(
            new ToolbarItem.Builder(R.id.calc_key_arrow_up)
                    .titleId(R.string.t9_primary_text_key_up_arrow)
                    .textSize(26)
                    .heightDP(50)
                    .style(2)
                    .build(),
            new ToolbarItem.Builder(R.id.calc_key_arrow_down)
                    .titleId(R.string.t9_primary_text_key_down_arrow)
                    .textSize(26)
                    .heightDP(50)
                    .style(2)
                    .build(),
            new ToolbarItem.Builder(R.id.calc_key_clear)
                    .titleId(R.string.calc_key_clear)
                    .textSize(24)
                    .heightDP(50)
                    .style(2)
                    .build(),
            new ToolbarItem.Builder(R.id.calc_key_enter)
                    .iconId(R.drawable.ic_key_return_white)
                    .backgroundColor(R.color.inline_menu_blue_color)
                    .heightDP(50)
                    .style(1)
                    .build(),
            new ToolbarItem.Builder(R.id.calc_key_multiply)
                    .iconId(R.drawable.ic_key_multiply_white)
                    .backgroundColor(R.color.inline_menu_green_color)
                    .heightDP(50)
                    .style(1)
                    .build()
    );

    /**
     * The clear key reuses the id calc_key_clear from MENU_SEARCH_FUNCTIONS but with a different
     * title resource and a dark function background. The same id can therefore look different
     * depending on which list supplies it. As in the search keys, title keys use style 2 and the
     * icon key uses style 1.
     */
    public final static List<ToolbarItem> MENU_EAN_SEARCH_FUNCTIONS = Arrays.asList(
            new ToolbarItem.Builder(R.id.calc_key_clear)
                    .titleId(R.string.calc_text_c)
                    .textSize(24)
                    .heightDP(50)
                    .backgroundColor(R.color.calc_function_background_color_dark)
                    .style(2)
                    .build(),
            new ToolbarItem.Builder(R.id.calc_key_back)
                    .iconId(R.drawable.ic_backspace_white)
                    .heightDP(50)
                    .backgroundColor(R.color.calc_function_background_color_dark)
                    .style(1)
                    .build(),
            new ToolbarItem.Builder(R.id.calc_key_sign)
                    .titleId(R.string.calc_text_sign)
                    .textSize(24)
                    .heightDP(50)
                    .backgroundColor(R.color.calc_function_background_color_dark)
                    .style(2)
                    .build()
    );


    /**
     * Unlike the inline menus, these entries set backgroundDrawable from a theme attribute instead
     * of backgroundColor, and none has an alternate icon. The print entry shares the id
     * action_print_order with MENU_FUNCTIONS but is titled from order_menu_print.
     */
    public final static List<ToolbarItem> PAYSPLIT_FUNCTIONS = Arrays.asList(

            new ToolbarItem.Builder(R.id.action_paysplit_move)
                    .titleId(R.string.order_menu_move)
                    .iconId(R.attr.ic_move)
                    .backgroundDrawable(R.attr.background_key_white)
                    .build(),
            new ToolbarItem.Builder(R.id.action_paysplit_split)
                    .titleId(R.string.order_menu_split)
                    .iconId(R.attr.ic_toolbar_paysplit)
                    .backgroundDrawable(R.attr.background_key_white)
                    .build(),
            new ToolbarItem.Builder(R.id.action_paysplit_merge)
                    .titleId(R.string.order_menu_merge)
                    .iconId(R.attr.ic_merge)
                    .backgroundDrawable(R.attr.background_key_white)
                    .build(),
            new ToolbarItem.Builder(R.id.action_print_order)
                    .titleId(R.string.order_menu_print)
                    .iconId(R.attr.ic_print)
                    .backgroundDrawable(R.attr.background_key_white)
                    .build()

    );

    /**
     * Deletes every entry whose id equals itemId, not only the first, by comparing the int ids
     * with ==. An id with no match leaves the list unchanged. items must support removal: passing
     * one of the constants above directly throws UnsupportedOperationException, so pass something
     * like new ArrayList<>(MENU_FUNCTIONS). The ToolbarItem objects left in the copy are still the
     * shared instances.
     */
    public static void removeItem(List<ToolbarItem> items, int itemId) {
        // Removal goes through the iterator because removing via items.remove inside a for-each
        // loop over the same list would throw ConcurrentModificationException on the next step.
        ListIterator<ToolbarItem> iter = items.listIterator();
        while (iter.hasNext()) {
            // next() is called exactly once per pass, so each entry is tested once; a second call
            // in the same pass would skip an entry or run past the end.
            if (iter.next().id == itemId) {
                iter.remove();
            }
        }
    }

    /**
     * Same walk as removeItem, but an entry is deleted when its id is any of itemIds.
     * ArrayUtils.contains scans the id array for each entry, so the cost grows with list size
     * times id count. With no ids passed, the varargs array is empty and nothing is removed.
     * Example: on a copy of PAYSPLIT_FUNCTIONS, passing action_paysplit_merge and
     * action_print_order leaves the move and split entries in their original order.
     */
    public static void removeItems(List<ToolbarItem> items, int... itemIds) {
        ListIterator<ToolbarItem> iter = items.listIterator();
        while (iter.hasNext()) {
            // next() is read once here and its id is looked up, so iter.remove() that follows
            // deletes exactly the entry just tested.
            if (ArrayUtils.contains(itemIds, iter.next().id)) {
                iter.remove();
            }
        }
    }

}
