/*
 * Wraps each menu, stock and shift operation of MenuService in a Task built on the shared
 * taskDispatcher(). Each task's execute() does the same steps: it gets the service from
 * servicesFactory, makes one service call, posts an event tagged with getTag() carrying the
 * result, and returns that result. Nothing is sent to the service until execute() runs, so
 * building a Task alone has no effect. If the service call throws, the exception leaves execute()
 * before postEvent, so listeners get no event for a failed call.
 */
package nl.miribex.mpos.action;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.tree.TreeNode;

import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.eventbus.MenuChangedEvent;
import nl.miribex.mpos.eventbus.MenuSearchResultsEvent;
import nl.miribex.mpos.eventbus.MenuTreeReceivedEvent;

@SuppressLint("StaticFieldLeak")
public class MenuAction extends BaseAction  {

    /**
     * Extra key under which getProductCapacityPerItem puts the MenuItem, so the listener can tell
     * which item the capacity belongs to.
     */
    public static final String TAG_MENU_ITEM = "MenuItem";
    /**
     * Extra key shared by two tasks with different value types: getProductCapacity stores a whole
     * CapacityData and getProductCapacityPerItem stores a single ProductCapacity, so a listener
     * must know which task sent the event.
     */
    public static final String TAG_CAPACITY_DATA = "CapacityData";

    public Task<List<UUID>> getUpdateMenuIDsList(final UUID transactionId) {
        return new Task<List<UUID>>(taskDispatcher(), "Get updated menu list ids") {

            @Override
            protected List<UUID> execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                List<UUID> list = service.getUpdateMenuIDsList(transactionId);
                // The returned id list is posted before it is returned, so event listeners and the
                // task's caller see the same list.
                postEvent(new MenuChangedEvent(list));
                return list;
            }
        };
    }

    public Task<TreeNode<ExtraOptionsItem>> getExtraOptionsTree(final UUID menuItemId) {
        return new Task<TreeNode<ExtraOptionsItem>>(taskDispatcher(), "Get extra options tree") {

            @Override
            protected TreeNode<ExtraOptionsItem> execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                TreeNode<ExtraOptionsItem> result = service.getOptionsTree(menuItemId);
                // Unlike getActiveShifts, this passes null extras, so listeners of this
                // DataReceivedEvent should not expect a Bundle.
                postEvent(new DataReceivedEvent<>(getTag(), result, null));
                return result;
            }
        };
    }

    public Task<MenuData> getMenuTree(final UUID menuId, final boolean groupItems, final boolean forceReload, final boolean stockEditorMode) {
        return new Task<MenuData>(taskDispatcher(), "Get menu tree") {

            @Override
            protected MenuData execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                final MenuData menuTree = service.getMenuTree(menuId, groupItems, forceReload, stockEditorMode);

                // A null tree from the service is passed back as null and posts no
                // MenuTreeReceivedEvent, so listeners waiting on the event hear nothing in that
                // case.
                if (menuTree != null) {
                    postEvent(new MenuTreeReceivedEvent(getTag(), menuTree));
                    return menuTree;
                }
                return null;
            }
        };
    }

    public Task<CapacityData> getProductCapacity(final int cacheMode, final int flags) {

        return new Task<CapacityData>(taskDispatcher(), "Get products capacity data") {

            @Override
            protected CapacityData execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                final CapacityData capacityData = service.getProductCapacity(cacheMode, flags);
                // The whole CapacityData goes into the event under TAG_CAPACITY_DATA, and the same
                // object is returned.
                postEvent(new ActionEvent(getTag())
                    .putExtra(TAG_CAPACITY_DATA, capacityData));
                return capacityData;
            }
        };
    }

    public Task<ProductCapacity> getProductCapacityPerItem(final MenuItem menuItem) {

        return new Task<ProductCapacity>(taskDispatcher(), "Get product capacity item") {

            @Override
            protected ProductCapacity execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                // Uses the fixed arguments 1 and 1 rather than values from the caller. It fetches
                // the full CapacityData and keeps only this item's entry.
                final CapacityData capacityData = service.getProductCapacity(1, 1);
                // menuItem must be non-null because id() is called on it. The lookup result is
                // posted and returned as is, with no check.
                final ProductCapacity productCapacity = capacityData.get(menuItem.id());

                // The item and its capacity go into the same event so a listener can match the
                // capacity to the item that was asked about.
                postEvent(new ActionEvent(getTag())
                    .putExtra(TAG_MENU_ITEM, menuItem)
                    .putExtra(TAG_CAPACITY_DATA, productCapacity));
                return productCapacity;
            }
        };
    }

    public Task<Void> closeShifts(final boolean allShifts,
                                  final boolean force,
                                  final List<Long> shiftIds,
                                  final String pinCode) {

        return new Task<Void>(taskDispatcher(), "Close shifts") {

            @Override
            protected Void execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                service.closeShifts(allShifts, force, shiftIds, pinCode);
                // The event has only the tag and no data. It marks that closeShifts returned
                // without an exception.
                postEvent(new ActionEvent(getTag()));
                return null;
            }
        };
    }

    public Task<List<SearchResultItem>> searchMenu(final String query,
                                                   final SearchInputMode mode,
                                                   final String pincode) {

        return new Task<List<SearchResultItem>>(taskDispatcher(), "Search menu") {

            @Override
            protected List<SearchResultItem> execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                List<SearchResultItem> results = service.findMenuItems(query, mode, pincode);
                // The query is posted along with the results, so a listener can match each result
                // list to the search that produced it.
                postEvent(new MenuSearchResultsEvent(query, results));
                return results;
            }
        };
    }

    public Task<Void> printStockData(final String pincode) {

        return new Task<Void>(taskDispatcher(), "print stock data") {

            @Override
            protected Void execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                service.printStockData(pincode);

                // Forwards the task's own extras unchanged, so context the caller attached to the
                // task comes back with the completion event.
                postEvent(new ActionEvent(getTag(), getExtras()));
                return null;
            }
        };
    }

    public Task<Void> changeStockItemAmount(final UUID menuItemId,
                                            final int amount,
                                            final boolean dailyReset,
                                            final String pincode) {
        return new Task<Void>(taskDispatcher(), "Change stock item") {

            @Override
            protected Void execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                // The amount and dailyReset flag go to the service as given. No range check is
                // done here.
                service.changeStockItemAmount(menuItemId, amount, dailyReset, pincode);

                postEvent(new ActionEvent(getTag(), getExtras()));
                return null;
            }
        };
    }

    public Task<List<ActiveShift>> getActiveShifts(final String pinCode) {
        return new Task<List<ActiveShift>>(taskDispatcher(), "Get active shifts") {

            @Override
            protected List<ActiveShift> execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                final List<ActiveShift> shifts = service.getActiveShifts(pinCode);
                // The Bundle goes through ensureExtras before putString is called on it, so the
                // pin code can be stored even when the task had no extras.
                Bundle extras = ensureExtras(getExtras());
                // Puts the pin under the literal key "ShiftPinCode", so listeners receive the pin
                // used for this query along with the shifts.
                extras.putString("ShiftPinCode", pinCode);
                postEvent(new DataReceivedEvent<>(getTag(), shifts, extras));
                return shifts;
            }
        };
    }

    public Task<Void> clearStockItemAmount(final UUID menuItemId, final String pincode) {
        return new Task<Void>(taskDispatcher(), "Clear stock item") {

            @Override
            protected Void execute() throws Exception {
                MenuService service = servicesFactory.get(MenuService.class);
                service.clearStockItemAmount(menuItemId, pincode);

                // Same completion pattern as changeStockItemAmount: the service call, then an
                // ActionEvent with the task's extras, then a null return.
                postEvent(new ActionEvent(getTag(), getExtras()));
                return null;
            }
        };
    }
}
