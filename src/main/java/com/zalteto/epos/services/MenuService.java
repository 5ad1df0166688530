/*
 * Declares menu-side calls: loading menu and French-menu trees, sales channels, item search,
 * raw-token interpretation, stock and shift handling, option trees and product capacity. Every
 * method except clearMenuCache declares ServiceLayerException, so clearing the cache is the one
 * call that callers need not guard.
 */
package com.zalteto.epos.services;

import androidx.annotation.IntDef;

import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.ProcessedToken;
import com.zalteto.epos.services.data.SalesChannel;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.TokenCollection;
import com.zalteto.epos.services.data.tree.TreeNode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.UUID;

public interface MenuService extends RestService {

    int STOCK = 1;
    int TAP = 2;

    int MODE_CACHED = 1;
    int MODE_UPDATE = 2;
    int MODE_RELOAD = 3;

    /**
     * SOURCE retention drops the annotation after compilation, so these int ranges are checked
     * only by lint and the IDE, never at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STOCK, TAP})
    @interface CapacityDataFlags {
    }


    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_CACHED, MODE_UPDATE, MODE_RELOAD})
    @interface CacheMode {
    }

    /**
     * Takes plain booleans rather than a CacheMode value.
     */
    MenuData getMenuTree(UUID menuId, boolean withExtra, boolean forceRetrieve,
                         boolean virtual) throws ServiceLayerException;

    void clearMenuCache(List<UUID> menuIdList);

    List<SalesChannel> getSalesChannels(String menuId) throws ServiceLayerException;

    List<UUID> getUpdateMenuIDsList(UUID menuId) throws ServiceLayerException;

    List<SearchResultItem> findMenuItems(String text, SearchInputMode mode, String orderId)
            throws ServiceLayerException;

    List<TokenCollection> interpretRawToken(String input) throws ServiceLayerException;

    ProcessedToken processInterpretedToken(String orderId, String input) throws ServiceLayerException;

    MenuData getFrenchMenuTree(UUID menuId, UUID subMenuId) throws ServiceLayerException;

    void printStockData(String printerName) throws ServiceLayerException;

    boolean updateSalesChannel(String channelName, SalesChannel.Status status, String userCode)
            throws ServiceLayerException;

    void closeShifts(boolean printReport, boolean abort, List<Long> shiftList, String updateAction)
            throws ServiceLayerException;

    List<ActiveShift> getActiveShifts(String path) throws ServiceLayerException;

    void clearStockItemAmount(UUID menuId, String reason) throws ServiceLayerException;

    void changeStockItemAmount(UUID menuId, int amount, boolean reset, String reason)
            throws ServiceLayerException;

    TreeNode<ExtraOptionsItem> getOptionsTree(UUID menuId) throws ServiceLayerException;

    CapacityData getProductCapacity(int capacity, @CapacityDataFlags int flags) throws ServiceLayerException;
}
