/*
 * Shows a dialog that lists order items. Tapping a row expands it to show that item's action
 * toolbars, and the chosen action comes back through a one-shot Maybe. show() builds the view,
 * attaches an Adapter over the given items and returns the first value of resultsSubject.
 * dismissDialog is the single exit: it pushes a result Bundle holding the action id and the
 * selected item, or nothing, and then completes. The Adapter tracks which row is expanded and asks
 * filterToolbar for that row's allowed actions. filterToolbar trims the shared zone menus by the
 * item's type, its status and the session's permissions.
 */
package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.Session;

import io.reactivex.Maybe;
import io.reactivex.subjects.PublishSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.common.toolbar.MenuBarLayout;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.utils.UiUtils;

public class PromotionInlineActionDialog {

    /**
     * Keys of the result Bundle: TAG_ACTION holds the id of the clicked menu view, and TAG_ITEM
     * holds the selected OrderItem as a Serializable.
     */
    public static final String TAG_ACTION = "action";
    public static final String TAG_ITEM = "item";

    /**
     * Emits at most one result Bundle and then completes. As a PublishSubject it only delivers to
     * subscribers attached before the emission, so callers must subscribe to what show() returns
     * before the user picks an action.
     */
    private final PublishSubject<Bundle> resultsSubject = PublishSubject.create();
    private final List<OrderItem> items;
    private final Activity ownerActivity;
    private final AlertDialog.Builder builder;
    private final Session session;
    /**
     * Read once at construction; it decides how many actions fit in one toolbar row for every view
     * holder.
     */
    private final int displayOrientation;
    private AlertDialog dialog;

    public PromotionInlineActionDialog(final Activity ownerActivity, List<OrderItem> items, Session session) {
        this.ownerActivity = ownerActivity;
        builder = new AlertDialog.Builder(ownerActivity);
        this.items = items;
        this.session = session;
        this.displayOrientation = UiUtils.getOrientation(ownerActivity);
    }

    /**
     * Because firstElement() is returned, the Maybe succeeds with the Bundle when an action is
     * picked and completes empty on Cancel or cancellation.
     */
    public Maybe<Bundle> show() {
        final View v = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.dialog_select_promotion_item, null);

        TextView title = ((TextView)v.findViewById(R.id.dialog_title_text));
        title.setText(R.string.dialog_select_promotion_item_title);

        RecyclerView itemListView = (RecyclerView)v.findViewById(R.id.items_list);
        TextView emptyListWarning = (TextView)v.findViewById(R.id.empty_view);
        itemListView.setLayoutManager(new LinearLayoutManager(builder.getContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(builder.getContext(), DividerItemDecoration.VERTICAL);
        itemListView.addItemDecoration(divider);
        itemListView.setAdapter(new Adapter());

        // An empty or null list still gets an adapter, and getItemCount returns 0 for null. Only
        // the warning text is made visible.
        if (items == null || items.size() == 0) {
            emptyListWarning.setVisibility(View.VISIBLE);
            emptyListWarning.setText(R.string.dialog_select_promotion_item_empty);
        }

        builder.setView(v);

        // The Cancel button and the cancel listener below both end in dismissDialog(null), so the
        // Maybe completes without a value.
        builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, which) -> dismissDialog(null));

        dialog = builder.create();
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
            dismissDialog(null);
        });
        dialog.show();

        // set the dialog size
        final Resources res = ownerActivity.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The size is a fraction of the screen: with widthPixels 1080 and a width fraction of 0.8,
        // w = 864 pixels. The window can be null, hence the check before setLayout.
        int w = (int)(metrics.widthPixels * res.getFraction(R.fraction.order_items_dialog_width, 1, 1));
        int h = (int)(metrics.heightPixels * res.getFraction(R.fraction.order_items_dialog_height, 1, 1));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(w, h);
        }

        return resultsSubject.firstElement();
    }

    /**
     * Dismisses the dialog, emits the Bundle only when it is non-null, then completes the subject,
     * so firstElement resolves either way.
     */
    private void dismissDialog(final Bundle results) {
        dialog.dismiss();
        if (results != null) {
            resultsSubject.onNext(results);
        }
        resultsSubject.onComplete();
    }

    /**
     * Works on a fresh copy of zone 1 plus zone 2, so removals never change the shared ToolbarMenu
     * lists. The removals stack up. For a confirmed, non-modifiable FrenchOrderItem the result
     * loses discount, change course, note, extra option, mix, modify menu, change number and one
     * less, and loses remove as well when DELETE_ORDER_POSITION is NO.
     */
    private List<ToolbarItem> filterToolbar(final OrderItem item) {
        final List<ToolbarItem> menu = new ArrayList<>(ToolbarMenu.ORDER_LIST_ZONE1_MENU);
        menu.addAll(ToolbarMenu.ORDER_LIST_ZONE2_MENU);

        // remove the DISCOUNT menu
        ToolbarMenu.removeItems(menu, R.id.action_discount);

        // Remove menu items if French Menu...
        if (item instanceof FrenchOrderItem) {
            ToolbarMenu.removeItems(menu, R.id.action_change_course, R.id.action_add_note, R.id.action_extra_option, R.id.action_mix_items);

            final FrenchOrderItem frenchOrderItem = (FrenchOrderItem)item;
            if (!frenchOrderItem.isModifiable()) {
                // No way we could modify the Menu.
                ToolbarMenu.removeItem(menu, R.id.action_modify_french_menu);
            }
        } else {
            ToolbarMenu.removeItems(menu, R.id.action_modify_french_menu, R.id.action_split_french_menu);
        }

        //
        // take care about the order item status
        //
        if (item.hasStatus(OrderStatus.CONFIRMED)) {
            ToolbarMenu.removeItems(menu, R.id.action_add_note, R.id.action_extra_option,
                    R.id.action_change_course, R.id.action_change_number, R.id.action_one_less);
            if (session.permission(Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.NO) {
                ToolbarMenu.removeItem(menu, R.id.action_remove);
            }
        } else {
            // Course change is offered only for items that have a service level.
            if (item.serviceLevel() == null) {
                ToolbarMenu.removeItem(menu, R.id.action_change_course);
            }
            if (item.hasUnitPrompt()) {
                // Remove 1 and -1 buttons
                ToolbarMenu.removeItems(menu, R.id.action_one_more, R.id.action_one_less);
            }
        }
        return menu;
    }


    /**
     * Binds one row: the item title plus up to two MenuBarLayout toolbars. The second toolbar is
     * used only when the actions overflow maxMenuItems.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final MenuBarLayout menu;
        private final MenuBarLayout menu2;

        private final int maxMenuItems;

        ViewHolder(View itemView, int maxMenuItems) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.title);
            menu = (MenuBarLayout)itemView.findViewById(R.id.menu_bar);
            menu2 = (MenuBarLayout)itemView.findViewById(R.id.menu_bar_second);

            this.maxMenuItems = maxMenuItems;
        }

        /**
         * A null menuItems means the row is collapsed: the title is deactivated and both toolbars
         * are emptied and hidden. With maxMenuItems 4 and 10 actions, the first toolbar gets items
         * 0–3 and the second gets items 4–9, so the second row is not capped.
         */
        void setData(final OrderItem item, final List<ToolbarItem> menuItems) {
            title.setText(item.column1());

            if (menuItems != null) {
                title.setActivated(true);

                if (menuItems.size() > maxMenuItems) {
                    // if there are many menu items - fill two toolbars
                    menu.setMenu(menuItems.subList(0, maxMenuItems));
                    menu.setVisibility(View.VISIBLE);

                    menu2.setMenu(menuItems.subList(maxMenuItems, menuItems.size()));
                    menu2.setVisibility(View.VISIBLE);
                } else {
                    menu.setMenu(menuItems);
                    menu.setVisibility(View.VISIBLE);

                    // The second toolbar is cleared because holders are recycled and may still
                    // carry actions from an earlier binding that overflowed.
                    menu2.clearActions();
                    menu2.setVisibility(View.GONE);
                }
            } else {
                title.setActivated(false);

                menu.clearActions();
                menu.setVisibility(View.GONE);

                menu2.clearActions();
                menu2.setVisibility(View.GONE);
            }
        }

        void setOnOrderItemClickListener(final View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        /**
         * One listener serves both toolbars; the clicked view's id becomes the result action.
         */
        void setOnMenuItemClickListener(final View.OnClickListener listener) {
            menu.setOnClickListener(listener);
            menu2.setOnClickListener(listener);
        }
    }

    /**
     * Keeps at most one expanded row; selectedPosition is -1 when no row is expanded.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private int selectedPosition = -1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promotion_actions, parent, false);
            // Four actions per toolbar in portrait, eight in any other orientation.
            return new ViewHolder(v, displayOrientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 8);
        }

        @Override
        public void onBindViewHolder(final ViewHolder vh, final int position) {
            final OrderItem item = items.get(position);
            // Only the selected row computes its filtered actions; every other row binds with null
            // and shows collapsed.
            vh.setData(item, position == selectedPosition ? filterToolbar(item) : null);
            vh.setOnOrderItemClickListener(v -> onOrderItemClickHandler(position));
            vh.setOnMenuItemClickListener(this::onMenuItemClickHandler);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Tapping the expanded row collapses it. Tapping another row moves the expansion, and both
         * the old and the new rows are refreshed so the old one collapses.
         */
        private void onOrderItemClickHandler(final int position) {
            if (selectedPosition == position) {
                selectedPosition = -1;
                notifyItemChanged(position);
            } else {
                int oldPosition = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(oldPosition);
                notifyItemChanged(selectedPosition);
            }
        }

        private void onMenuItemClickHandler(final View v) {
            final Bundle b = new Bundle();

            b.putInt(TAG_ACTION, v.getId());
            // The cast needs the selected item's runtime class to be Serializable, or it throws
            // ClassCastException. selectedPosition is valid here because toolbars are only shown
            // on the selected row.
            b.putSerializable(TAG_ITEM, (Serializable) items.get(selectedPosition));

            dismissDialog(b);
        }
    }
}
