/*
 * Builds and drives the menu screen of a workspace. The constructor looks up views in the
 * fragment's root and wires toolbars for the display orientation. After that, one panel at a time
 * is swapped into menuContainer: a category or accordion menu tree, a T9 or EAN search panel, or
 * product search inside the menu tree. That choice is tracked by activePanelId, activeView and
 * activePanelLayoutCode. updateUI is the refresh path: it sets the title, enables toolbar actions
 * from order attributes, permissions and workspace mode, and updates the total, the order list
 * adapter and the numpad. onSaveState and onRestoreState round-trip the active panel, the
 * menu-panel flag and the payment-sheet state through a Bundle.
 */
package nl.miribex.mpos.ui.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemVisitorImpl;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.zalteto.epos.services.data.RoundedAmount;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.UIOptions;
import com.zalteto.epos.services.utils.Formatter;

import info.javaperformance.money.Money;

import io.reactivex.Maybe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.MixItemsActionChecker;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.NumberInputHelper;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.ui.common.QRDialog;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.menu.accordion.AccordionPagerView;
import nl.miribex.mpos.ui.menu.chooser.CategoryPagerView;
import nl.miribex.mpos.ui.menu.search.EANSearchPanel;
import nl.miribex.mpos.ui.menu.search.SearchPanel;
import nl.miribex.mpos.ui.menu.search.SearchToolbar;
import nl.miribex.mpos.ui.menu.search.T9SearchPanel;
import nl.miribex.mpos.ui.orderlist.AnchorPointBehavior;
import nl.miribex.mpos.ui.orderlist.NumpadBehavior;
import nl.miribex.mpos.ui.orderlist.OrderAdapter;
import nl.miribex.mpos.ui.orderlist.OrderListOptions;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on members inherited from WorkspaceView, such as setFlag/getFlag, the action controller,
 * toolbar setters and getDisplayOrientation, all called here unqualified.
 */
public class MenuView extends WorkspaceView {

    /**
     * Holds one panel at a time. showSearchPanel for T9 and EAN, and any rebuild of the menu tree,
     * clear it with removeAllViews before adding the new view. Switching between the menu panel
     * and product search reuses the view already inside.
     */
    private final FrameLayout menuContainer;
    private final View searchBar;
    private final TextView takeAwayText;
    /**
     * Panel ids kept in activePanelId and written to the Bundle. The field starts at 0, which
     * matches none of them, so the first showMenuPanel call always builds a fresh menu view.
     */
    final static int MENU_VIEW = 1;
    final static int T9_SEARCH_VIEW = 2;
    final static int EAN_SEARCH_VIEW = 3;
    final static int PRODUCT_SEARCH_VIEW = 4;

    // inline user input CalcView
    private final NumpadView numpad;
    /**
     * Stays null when the layout has no numpad; getInputValue checks for that case.
     */
    private final NumberInputHelper numberInputHelper;

    /**
     * Its adapter is created lazily by the first updateOrderList call. Every method that casts
     * getAdapter() to OrderAdapter depends on that call having happened.
     */
    private final RecyclerView orderList;
    /**
     * Hidden while product search is active in portrait or landscape, and shown again by
     * showMenuPanel.
     */
    private final View bottomToolbar;

    /**
     * Optional view whose AnchorPointBehavior holds the payment panel state that
     * expandPaymentPanel sets and onSaveState reads.
     */
    private final View bottomSheet;
    private final View totalContainer;
    private final AppCompatImageView totalCheckIcon;
    private final TextView totalText;
    /**
     * expandMenuInSearchMode switches its icon between the collapse and expand drawables.
     */
    private final ImageButton searchExpandCollapseBtn;
    /**
     * Shared by every T9 and EAN search panel created in showSearchPanel.
     */
    private final MenuResources menuResources;
    /**
     * Made visible only while the order carries the QR_ORDERS attribute; its clicks go to the
     * shared action handler.
     */
    private final TextView qrOrdersText;

    /**
     * Zone last passed to showOrderItemInlineMenu; removeOrderItemInlineMenu resets it to 0.
     */
    private int inlineMenuZone;
    /**
     * Holds one of the *_VIEW constants once a panel has been shown; persisted by onSaveState.
     */
    private int activePanelId;
    /**
     * Current panel view. It is null when createMenuTreeComponent received a layout code it does
     * not handle, so the typed calls below guard it with instanceof.
     */
    private View activeView;
    /**
     * Only showMenuPanel assigns this, so during a search it still holds the code of the last menu
     * panel shown.
     */
    private int activePanelLayoutCode;
    /**
     * Non-null only while product search has created a toolbar; showMenuPanel sets it back to
     * null.
     */
    private SearchToolbar searchToolbar;
    /**
     * Set per orientation in the constructor. In square orientation it is the app bar layout
     * instead of the coordinator layout, and for any other orientation value it stays null.
     */
    private View orderContainer;

    /**
     * Both flags start true, so the menu panel and the order list begin expanded; onRestoreState
     * may override the menu flag from a saved Bundle.
     */
    public MenuView(WorkspaceFragment screenFragment, MainView mainView, Settings settings) {
        super(screenFragment, mainView);

        setFlag(FLAG_MENU_PANEL_EXPANDED, true);
        setFlag(FLAG_ORDER_LIST_EXPANDED, true);

        // Every view is looked up in the fragment's view, so that view must already exist when
        // this object is constructed.
        View root = screenFragment.getView();
        takeAwayText = root.findViewById(R.id.appbar_take_away_id);
        qrOrdersText = root.findViewById(R.id.appbar_qr_text);
        orderList = root.findViewById(R.id.menu_order_list);

        totalContainer = root.findViewById(R.id.menu_total_holder);
        totalText = root.findViewById(R.id.menu_total_text);
        totalCheckIcon = root.findViewById(R.id.icon_total_check);

        bottomToolbar = root.findViewById(R.id.menu_bottom_toolbar);
        bottomSheet = root.findViewById(R.id.menu_bottom_sheet);
        numpad = root.findViewById(R.id.menu_payment_calculator);
        menuContainer = root.findViewById(R.id.menu_container);
        searchBar = root.findViewById(R.id.search_bar);

        searchExpandCollapseBtn = root.findViewById(R.id.action_search_bar_collapse_expand);


        // The session's UI options go to the action controller here and are also handed to the
        // toolbar setup calls below.
        UIOptions uiOptions = screenFragment.getWorkspace().session().uiOptions();
        getActionController().setUiOptions(uiOptions);

        menuResources = new MenuResources(getActivity(), settings, false);
        // Portrait and landscape use the same view ids and differ only in the bottom toolbar's
        // menu resource. Square instead uses the bottom menubar with the function menu as primary
        // toolbar and the app toolbar with the tablet top menu as secondary. It also takes the
        // order info toolbar and tab layout from the app bar.
        switch (getDisplayOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT: {
                orderContainer = root.findViewById(R.id.menu_coordinator_layout);
                setPrimaryToolbar(R.id.app_toolbar, R.menu.menu_screen_phone_top);
                setSecondaryToolbar(R.id.menu_bottom_toolbar, R.menu.menu_screen_phone_portrait_bottom);
                setOrderInfoToolbar(R.id.menu_screen_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOptions);
                setTabLayout(R.id.menu_bottom_tab_layout);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                orderContainer = root.findViewById(R.id.menu_coordinator_layout);
                setPrimaryToolbar(R.id.app_toolbar, R.menu.menu_screen_phone_top);
                setSecondaryToolbar(R.id.menu_bottom_toolbar, R.menu.menu_screen_tablet_portrait_bottom);
                setOrderInfoToolbar(R.id.menu_screen_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOptions);
                setTabLayout(R.id.menu_bottom_tab_layout);
                break;
            }
            case Configuration.ORIENTATION_SQUARE: {
                orderContainer = root.findViewById(R.id.appbar_layout);
                setPrimaryToolbar(R.id.menu_bottom_menubar, ToolbarMenu.MENU_FUNCTIONS, uiOptions);
                setSecondaryToolbar(R.id.app_toolbar, R.menu.menu_screen_tablet_top);
                setOrderInfoToolbar(R.id.app_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOptions);
                setTabLayout(R.id.app_tab_layout);
                break;
            }
        }
        // These buttons exist only in some layouts, so each is bound only if found, and all of
        // them route clicks through the one shared action click handler.
        if (searchExpandCollapseBtn != null) searchExpandCollapseBtn.setOnClickListener(getActionClickHandler());
        View searchBtn = root.findViewById(R.id.action_search_bar_show_menu);
        if (searchBtn != null) searchBtn.setOnClickListener(getActionClickHandler());

        View calcClear = root.findViewById(R.id.calc_key_clear);
        if (calcClear != null) calcClear.setOnClickListener(getActionClickHandler());

        // Receives both click and long-click. It is also bound to the action controller, the same
        // controller that updateToolbarMenu later gives a menu_total_button entry.
        View totalBtn = root.findViewById(R.id.menu_total_button);
        if (totalBtn != null) {
            totalBtn.setOnClickListener(getActionClickHandler());
            totalBtn.setOnLongClickListener(getActionClickHandler());
            getActionController().bindView(totalBtn);

            // In workspace modes 2 and 3 the check icon beside the total is made INVISIBLE, which
            // keeps its space in the layout, unlike GONE.
            int mode = screenFragment.getWorkspace().mode();
            if (mode == 2 || mode == 3) {
                View checkIcon = root.findViewById(R.id.icon_total_check);
                if (checkIcon != null) checkIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Numpad input is formatted with the workspace formatter, and a value of zero is shown as
        // empty text, so a cleared display is blank. The numpad's decimal separator is taken from
        // the same formatter, so keys and display agree.
        if (numpad != null) {
            Formatter formatter = screenFragment.getWorkspace().formatter();
            TextView displayView = root.findViewById(R.id.calc_input_value);
            numberInputHelper = new NumberInputHelper(formatter, displayView, 3);
            numberInputHelper.setRepresentZeroAsEmpty(true);
            numpad.setDecimalSeparator(formatter.getDecimalSeparator());
        } else {
            numberInputHelper = null;
        }

        // Runs only when both the bottom sheet and the numpad exist. Peek height is ROW_HEIGHT dp
        // times (collapsed rows + 1); for example, MENU_COLLAPSED_ROWS of 2 gives 56 × 3 = 168 dp,
        // converted to pixels. MENU_BUTTONS_HEIGHT is used as given, without dp conversion, for
        // both the anchor height and the numpad's height. NumpadBehavior gets the same minimum
        // height as the sheet.
        if (bottomSheet != null && numpad != null) {
            // меняем высоту панельки
            int numpadHeight = settings.getInt(Settings.Meta.MENU_BUTTONS_HEIGHT);
            int collapsedRows = settings.getInt(Settings.Meta.MENU_COLLAPSED_ROWS);
            int peekHeight = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, ROW_HEIGHT * (1 + collapsedRows));
            AnchorPointBehavior<View> bottomAnchor = AnchorPointBehavior.from(bottomSheet);
            bottomAnchor.setAnchorHeight(numpadHeight);
            bottomAnchor.setMinHeight(peekHeight);
            NumpadBehavior from = NumpadBehavior.from(numpad);
            from.setDependsViewMinHeight(peekHeight);
            ViewGroup.LayoutParams lp = numpad.getLayoutParams();
            lp.height = numpadHeight;
            numpad.setLayoutParams(lp);
        }

        // take away widget
        float textSize = settings.getFloat(Settings.Meta.ORDER_FONTSIZE1);
        // The take-away and QR labels both use the ORDER_FONTSIZE1 size.
        if (takeAwayText != null) {
            takeAwayText.setTextSize(textSize);
        }
        if (qrOrdersText != null) {
            qrOrdersText.setTextSize(textSize);
            qrOrdersText.setOnClickListener(getActionClickHandler());
        }
    }

    /**
     * A null Bundle means a fresh start configured from settings. An INPUT_MODE of T9 or PRODUCT
     * opens the menu panel first; any other mode opens its search panel directly.
     */
    void onRestoreState(Bundle savedInstanceState, Settings settings) {
        if (savedInstanceState == null) {
            SearchInputMode mode = SearchInputMode.fromString(settings.getString(Settings.Meta.INPUT_MODE));
            if (mode == SearchInputMode.T9 || mode == SearchInputMode.PRODUCT) {
                showMenuPanel(settings.getMenuLayout());
            } else {
                showSearchPanel(mode, settings.getMenuLayout());
            }
            boolean expand = settings.getBoolean(Settings.Meta.EXPAND_PAYMENT_KEYBOARD);

            // Gravity becomes BOTTOM only when EXPAND_PAYMENT_KEYBOARD is set, while the top
            // margin is applied either way. The params are set back on the numpad before
            // expandPaymentPanel changes the sheet state.
            if (numpad != null) {
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) numpad.getLayoutParams();
                if (expand) lp.gravity = Gravity.BOTTOM;
                lp.topMargin = 9999;
                numpad.setLayoutParams(lp);
            }

            expandPaymentPanel(expand);

            // Returning here keeps the fresh-start path apart from the Bundle restore path below.
            return;
        }

        // menu container
        boolean menuPaneExpanded = savedInstanceState.getBoolean(STATE_MENU_CONTAINER_PANEL_EXPANDED);
        setFlag(FLAG_MENU_PANEL_EXPANDED, menuPaneExpanded);

        // Active panel
        int activePanelId = savedInstanceState.getInt(STATE_ACTIVE_PANEL, MENU_VIEW);
        switch (activePanelId) {
            case MENU_VIEW: {
                int menuPanelId = savedInstanceState.getInt(STATE_ACTIVE_PANEL_LAYOUT_CODE);
                showMenuPanel(menuPanelId);
                break;
            }
            // All three search ids are rebuilt from the current INPUT_MODE setting and the
            // settings' menu layout, not from the saved id or layout code. If the settings changed
            // between save and restore, the restored panel follows the settings.
            case T9_SEARCH_VIEW:
            case EAN_SEARCH_VIEW:
            case PRODUCT_SEARCH_VIEW: {
                SearchInputMode mode = SearchInputMode.fromString(settings.getString(Settings.Meta.INPUT_MODE));
                showSearchPanel(mode, settings.getMenuLayout());
                break;
            }
        }

        // Payment panel
        boolean expand = savedInstanceState.getBoolean(STATE_PAYMENT_PANEL_EXPANDED);

        // Missing key gives false; without a bottom sheet the call does nothing.
        expandPaymentPanel(expand);
    }

    /**
     * The payment flag is written only when a bottom sheet exists. It is true only when the sheet
     * is in state 3, the value expandPaymentPanel(true) sets, so any other state, including one
     * mid-drag, saves false.
     */
    public void onSaveState(Bundle outState) {
        outState.putBoolean(STATE_MENU_CONTAINER_PANEL_EXPANDED, getFlag(FLAG_MENU_PANEL_EXPANDED));

        outState.putInt(STATE_ACTIVE_PANEL, activePanelId);
        outState.putInt(STATE_ACTIVE_PANEL_LAYOUT_CODE, activePanelLayoutCode);

        if (bottomSheet != null) {
            AnchorPointBehavior<View> bottomAnchor = AnchorPointBehavior.from(bottomSheet);
            outState.putBoolean(STATE_PAYMENT_PANEL_EXPANDED, bottomAnchor.getState() == 3);
        }
    }



    /**
     * No-op unless a SearchPanel is the active view; selectSearchResults, getSelectedSearchResult
     * and the update methods for search results and user input follow the same guard.
     */
    void clearSearchResults() {
        if (activeView instanceof SearchPanel) {
            ((SearchPanel) activeView).clearSearchResults();
        }
    }

    View getActivePanel() {
        return activeView;
    }

    int getActivePanelId() {
        return activePanelId;
    }

    NumberInputHelper getNumberInputHelper() {
        return numberInputHelper;
    }


    /**
     * Reads and clears in one call: the current numpad value is returned and the helper is
     * emptied, so a second call returns the cleared value. Without a numpad it returns Money.ZERO.
     */
    @Override
    public Money getInputValue() {
        if (numberInputHelper != null) {
            Money value = numberInputHelper.getValue();
            numberInputHelper.clear();
            return value;
        }
        return Money.ZERO;
    }


    /**
     * Assumes the adapter already exists, which happens after the first updateOrderList.
     */
    int getOrderItemInlineMenuPosition() {
        OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
        return adapter.getInlineMenuPosition();
    }

    int getOrderItemInlineMenuZone() {
        return inlineMenuZone;
    }

    SearchResultItem getSelectedSearchResult() {
        if (activeView instanceof SearchPanel) {
            return ((SearchPanel) activeView).getSelectedSearchResult();
        }
        return null;
    }


    /**
     * Reports the menu container flag, not the payment bottom sheet state.
     */
    boolean isBottomPanelExpanded() {
        return getFlag(FLAG_MENU_PANEL_EXPANDED);
    }

    /**
     * True while the order list is hidden so that the menu fills the screen during search;
     * updateOrderSubtitle uses this.
     */
    boolean isMenuExpandedInSearchMode() {
        return !getFlag(FLAG_ORDER_LIST_EXPANDED);
    }

    /**
     * Passing true shows the soft keyboard, hides the order list and total, and leaves only the
     * menu container visible; false does the reverse. It always flips FLAG_ORDER_LIST_EXPANDED,
     * which isMenuExpandedInSearchMode and updateOrderSubtitle read, and it passes the new state
     * to the current search toolbar.
     */
    void expandMenuInSearchMode(boolean value) {
        if (value) {
            showSoftKeyboard(true);
            setFlag(FLAG_ORDER_LIST_EXPANDED, false);
            orderContainer.setVisibility(View.GONE);
            totalContainer.setVisibility(View.GONE);
            menuContainer.setVisibility(View.VISIBLE);

            searchExpandCollapseBtn.setImageResource(R.drawable.ic_collapse_black);
        } else {
            showSoftKeyboard(false);
            setFlag(FLAG_ORDER_LIST_EXPANDED, true);
            orderContainer.setVisibility(View.VISIBLE);
            totalContainer.setVisibility(View.VISIBLE);
            menuContainer.setVisibility(View.GONE);
            searchExpandCollapseBtn.setImageResource(R.drawable.ic_expand_black);
        }

        if (searchToolbar != null) {
            searchToolbar.setActive(value);
        }
    }

    /**
     * Besides visibility and icon, the flag set here is also what createMenuTreeComponent passes
     * to a new CategoryPagerView and what onSaveState stores.
     */
    void expandMenuContainerPanel(boolean value) {
        if (value) {
            menuContainer.setVisibility(View.VISIBLE);
            getActionController().setIcon(R.id.menu_panel_expand, R.drawable.ic_collapse_white);
        } else {
            menuContainer.setVisibility(View.GONE);
            getActionController().setIcon(R.id.menu_panel_expand, R.drawable.ic_expand_white);
        }

        setFlag(FLAG_MENU_PANEL_EXPANDED, value);
    }

    /**
     * Sets state 3 when expanding and 5 otherwise; onSaveState reads back only 3 as expanded. Does
     * nothing when the layout has no bottom sheet.
     */
    void expandPaymentPanel(boolean expand) {
        if (bottomSheet != null) {
            AnchorPointBehavior<View> bottomAnchor = AnchorPointBehavior.from(bottomSheet);
            bottomAnchor.setState(expand ? 3 : 5);
        }
    }

    /**
     * Resets the zone before hiding, so getOrderItemInlineMenuZone reports 0 once no inline menu
     * is shown.
     */
    void removeOrderItemInlineMenu() {
        inlineMenuZone = 0;
        OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
        adapter.hideInlineMenu();
    }
    void refreshOrderItem(int position) {
        orderList.getAdapter().notifyItemChanged(position);
    }

    @Override
    public void scrollOrderListToPosition(int position) {
        orderList.smoothScrollToPosition(position);
    }

    @Override
    public void scrollOrderListToBottom() {
        // Posted to the view's queue, so the scroll runs after the current work, such as the
        // setData call in updateOrderList, and uses the item count at that later time.
        orderList.post(() -> {
            OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
            orderList.scrollToPosition(adapter.getItemCount() - 1);
        });
    }

    void selectSearchResults(int offset, boolean absolute) {
        if (activeView instanceof SearchPanel) {
            ((SearchPanel) activeView).selectSearchResults(offset, absolute);
        }
    }

    /**
     * Scrolls to position + 1 only when the adapter reports that the menu was shown. This matches
     * updateOrderItemSelection, which treats getInlineMenuPosition() minus one as the item's
     * position.
     */
    void showOrderItemInlineMenu(int position, int zone, List<ToolbarItem> menuItems) {
        inlineMenuZone = zone;
        OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
        if (adapter.showInlineMenu(position, menuItems)) {
            orderList.smoothScrollToPosition(position + 1);
        }
    }

    /**
     * Three cases. If the menu is already active, it returns at once, so a different layoutCode is
     * ignored and no toolbar, keyboard or visibility work happens. Coming from product search, the
     * existing menu widget is reused and only leaves search mode. From anything else, the
     * container is cleared and a new tree is built.
     */
    void showMenuPanel(int layoutCode) {
        if (activePanelId == MENU_VIEW) {
            return;
        }
        else if (activePanelId == PRODUCT_SEARCH_VIEW) {
            ((StockMenuWidget) activeView).setSearchMode(false);
        }
        else {
            menuContainer.removeAllViews();
            View view = createMenuTreeComponent(layoutCode);
            if (view != null) {
                menuContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            // May be null when layoutCode is neither 1 nor 3; nothing is added to the container
            // then.
            activeView = view;
        }
        activePanelId = MENU_VIEW;
        activePanelLayoutCode = layoutCode;
        // Dropping the search toolbar reference matches the square branch below, which removes the
        // custom toolbar with null.
        searchToolbar = null;

        showSoftKeyboard(false);
        // Disables the keyboard toggle and the switch back to the menu, and enables search and
        // reload; this is the mirror image of the T9 and EAN batches in showSearchPanel.
        SparseBooleanArray batch = new SparseBooleanArray();
        batch.put(R.id.menu_keyboard_expand, false);
        batch.put(R.id.menu_panel_menu, false);
        batch.put(R.id.menu_panel_search, true);
        batch.put(R.id.menu_menu_reload, true);
        getActionController().setEnabled(batch);

        if (numpad != null) {
            numpad.setMenuScreenMode();
            numpad.setOnClickHandler(getActionClickHandler());
        }
        // Portrait and landscape undo what product search changed: pan input mode, visible order
        // list, total and bottom toolbar, hidden search bar, cleared subtitle, expanded menu
        // container. Square only brings back the tabs and clears the custom toolbar.
        switch (getDisplayOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_LANDSCAPE: {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                setFlag(FLAG_ORDER_LIST_EXPANDED, true);
                orderContainer.setVisibility(View.VISIBLE);
                totalContainer.setVisibility(View.VISIBLE);
                bottomToolbar.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
                setSubtitle(null);
                expandMenuContainerPanel(true);

                break;
            }
            case Configuration.ORIENTATION_SQUARE: {
                setTabLayoutVisibility(true);
                setCustomToolbar(R.id.app_toolbar, null);
                break;
            }
        }
    }

    /**
     * T9 and EAN always create a new panel. PRODUCT reuses the menu widget when the menu is
     * active, and layoutCode is used only to build a widget when it is not. None of these cases
     * changes activePanelLayoutCode.
     */
    void showSearchPanel(SearchInputMode mode, int layoutCode) {
        switch (mode) {
            case T9: {
                menuContainer.removeAllViews();
                T9SearchPanel searchView = new T9SearchPanel(getActivity());
                searchView.setMenuResources(menuResources);
                searchView.setOnClickHandler(getActionClickHandler());
                menuContainer.addView(searchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                activeView = searchView;
                activePanelId = T9_SEARCH_VIEW;

                if (numpad != null) {
                    numpad.setMenuT9ScreenMode();
                    numpad.setOnClickHandler(getActionClickHandler());
                }

                // The keyboard toggle action is enabled only on non-tablet devices. T9 starts with
                // the hide icon and EAN with the show icon; switchSearchKeyboard flips them
                // afterwards.
                boolean phoneHasKeyboard = !UiUtils.isTablet(getActivity());
                SparseBooleanArray batch = new SparseBooleanArray();
                batch.put(R.id.menu_keyboard_expand, phoneHasKeyboard);
                batch.put(R.id.menu_panel_menu, true);
                batch.put(R.id.menu_panel_search, false);
                batch.put(R.id.menu_menu_reload, false);
                getActionController()
                        .setEnabled(batch)
                        .setIcon(R.id.menu_keyboard_expand, R.drawable.ic_keyboard_hide_white);
                break;
            }
            case EAN: {
                menuContainer.removeAllViews();
                // Unlike the T9 panel, which receives the activity, the EAN panel is given this
                // MenuView itself.
                EANSearchPanel searchView = new EANSearchPanel(this);
                searchView.setMenuResources(menuResources);
                searchView.setOnClickHandler(getActionClickHandler());
                menuContainer.addView(searchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activePanelId = EAN_SEARCH_VIEW;
                activeView = searchView;

                if (numpad != null) {
                    numpad.setMenuScreenMode();
                    numpad.setOnClickHandler(getActionClickHandler());
                }

                boolean phoneHasKeyboard = !UiUtils.isTablet(getActivity());
                SparseBooleanArray batch = new SparseBooleanArray();
                batch.put(R.id.menu_keyboard_expand, phoneHasKeyboard);
                batch.put(R.id.menu_panel_menu, true);
                batch.put(R.id.menu_panel_search, false);
                batch.put(R.id.menu_menu_reload, false);
                getActionController()
                        .setEnabled(batch)
                        .setIcon(R.id.menu_keyboard_expand, R.drawable.ic_keyboard_show_white);
                break;
            }
            case PRODUCT: {
                // Coming from the menu, the widget switches into search mode in place and keeps
                // its current data. Otherwise a new menu tree is built and put in search mode
                // before it is added.
                if (activePanelId == MENU_VIEW) {
                    ((StockMenuWidget)activeView).setSearchMode(true);
                }
                else {
                    menuContainer.removeAllViews();
                    View view = createMenuTreeComponent(layoutCode);
                    if (view != null) {
                        ((StockMenuWidget)view).setSearchMode(true);
                        menuContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    }
                    activeView = view;
                }
                activePanelId = PRODUCT_SEARCH_VIEW;

                // Portrait and landscape stop the window from resizing for the keyboard, let the
                // menu cover the order list and replace the bottom toolbar with the search bar
                // holding a new SearchToolbar. Square replaces the tab layout with the toolbar in
                // the app toolbar and does not touch the order-list flag.
                switch (getDisplayOrientation()) {
                    case Configuration.ORIENTATION_PORTRAIT:
                    case Configuration.ORIENTATION_LANDSCAPE: {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        expandMenuInSearchMode(true);
                        bottomToolbar.setVisibility(View.GONE);
                        searchBar.setVisibility(View.VISIBLE);
                        // create action bar
                        searchToolbar = new SearchToolbar(new ContextThemeWrapper(getActivity(), R.style.Base_Black));
                        setCustomToolbar(R.id.search_bar, searchToolbar);
                        break;
                    }
                    case Configuration.ORIENTATION_SQUARE: {
                        // replace tab layout with search toolbar
                        setTabLayoutVisibility(false);
                        searchToolbar = new SearchToolbar(new ContextThemeWrapper(getActivity(), R.style.FuturePos_Dark));
                        setCustomToolbar(R.id.app_toolbar, searchToolbar);
                        break;
                    }
                }

                // Only the menu and search toggles are set here; the keyboard and reload entries
                // keep their previous state.
                SparseBooleanArray batch = new SparseBooleanArray();
                batch.put(R.id.menu_panel_menu, true);
                batch.put(R.id.menu_panel_search, false);

                getActionController().setEnabled(batch);

                if (numpad != null) {
                    numpad.setMenuScreenMode();
                    numpad.setOnClickHandler(getActionClickHandler());
                }
                break;
            }
        }
    }

    /**
     * A null id hides the label; updateOrderList reads this visibility to choose the list's bottom
     * padding.
     */
    @Override
    public void showTakeAwayText(String takeAwayId) {
        takeAwayText.setText(takeAwayId);
        takeAwayText.setVisibility(takeAwayId != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks for a search_keyboard view inside the current panel and does nothing when that panel
     * has none. The icon afterwards shows the action the next tap performs.
     */
    void switchSearchKeyboard() {
        View panel = menuContainer.findViewById(R.id.search_keyboard);
        if (panel != null) {
            boolean visible = panel.getVisibility() == View.VISIBLE;
            if (visible) {
                panel.setVisibility(View.GONE);
                getActionController().setIcon(R.id.menu_keyboard_expand, R.drawable.ic_keyboard_show_white);
            } else {
                panel.setVisibility(View.VISIBLE);
                getActionController().setIcon(R.id.menu_keyboard_expand, R.drawable.ic_keyboard_hide_white);
            }
        }
    }

    /**
     * Forwards only to a StockMenuWidget, so during T9 or EAN search capacity and menu updates are
     * dropped, and hasMenu below returns false.
     */
    void updateCapacity(CapacityData capacityData) {
        if (activeView instanceof StockMenuWidget) {
            ((StockMenuWidget) activeView).setData(capacityData);
        }
    }

    void updateMenu(MenuData menu, CapacityData capacityData, boolean updateLayout) {
        if (activeView instanceof StockMenuWidget) {
            ((StockMenuWidget) activeView).setData(menu, capacityData, updateLayout);
        }
    }

    boolean hasMenu() {
        if (activeView instanceof StockMenuWidget) {
            return ((StockMenuWidget) activeView).hasData();
        }
        return false;
    }

    /**
     * Refreshes the changed row first. A non-null subtotal means a selection is present, so the
     * inline menu opens in zone 1 at this position. Otherwise another selected item is sought: the
     * item under the current inline menu if it is a different one, else a scan backwards then
     * forwards. Example: items 0–5, item 3 deselected, menu at 4 gives position2 = 3, equal to
     * position, so items 2, 1, 0 and then 4, 5 are checked. If none matches, the method returns
     * without changing the inline menu.
     */
    @Override
    public void updateOrderItemSelection(Workspace ws, int position, OrderItem item, Money selectionSubtotal) {
        OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
        adapter.updateItem(position);

        if (selectionSubtotal != null) {
            showInlineSelectionMenu(ws, position, 1);
        }
        else {
            // 1. Закрыли селекшн-но была еще какая-то позиция - показываем
            // 2. Закрыли селекшн-но больше позиций нет вообще - скрываем
            // 3. Заесть позиции - показываем выбранную
            SelectableOrderData order = ws.order();
            if (order.isAnySelected()) {
                int position2 = adapter.getInlineMenuPosition() - 1;

                if (position != position2 && position2 > 0) {
                    showInlineSelectionMenu(ws, position2, 1);
                }
                else {
                    // A plain item counts as selected when the order returns a selection for it. A
                    // promotion item counts when any of its promotions has a selection; the loop
                    // stops at the first hit.
                    OrderItemVisitorImpl<Boolean> visitor = new OrderItemVisitorImpl<Boolean>() {
                        @Override
                        public Boolean acceptOrderItem(OrderItem orderItem) {
                            return order.itemSelection(orderItem) != null;
                        }

                        @Override
                        public Boolean acceptPromotionItem(PromotionsOrderItem item) {
                            boolean rc = false;
                            for (OrderItem orderItem: item.promotions()) {
                                rc = order.itemSelection(orderItem) != null;
                                if (rc) {
                                    break;
                                }
                            }
                            return rc;
                        }
                    };

                    for (int i = position - 1; i >= 0; i--) {
                        OrderItem lookupItem = order.item(i);

                        if (lookupItem.accept(visitor)) {
                            showInlineSelectionMenu(ws, i, 1);
                            return;
                        }
                    }

                    for (int i = position + 1; i < order.size(); i++) {
                        OrderItem lookupItem = order.item(i);
                        if (lookupItem.accept(visitor)) {
                            showInlineSelectionMenu(ws, i, 1);
                            return;
                        }
                    }
                }
            }
            else {
                removeOrderItemInlineMenu();
            }
        }
    }

    /**
     * Null lists are ignored, so the numpad keeps its previous payment methods or roundings.
     */
    void updatePaymentMethods(List<PaymentMethod> paymentMethods) {
        if (numpad != null && paymentMethods != null) {
            numpad.setPaymentMethods(paymentMethods);
        }
    }

    void updateRounding(List<RoundedAmount> roundings) {
        if (numpad != null && roundings != null) {
            numpad.setRounding(roundings);
        }
    }

    /**
     * Payment method keys are disabled while any order item is selected; with no order the numpad
     * is left as it was.
     */
    void updatePaymentMethodsVisibility(Workspace ws) {
        if (ws.order() != null && numpad != null) {
            numpad.setEnablePaymentMethods(!ws.order().isAnySelected());
        }
    }

    void updateSearchResults(List<SearchResultItem> data) {
        View view = activeView;
        if (view instanceof SearchPanel) {
            ((SearchPanel) view).setSearchResults(data);
        }
    }

    void updateSearchUserInput(String input) {
        View view = activeView;
        if (view instanceof SearchPanel) {
            ((SearchPanel) view).setUserInput(input);
        }
    }

    /**
     * The title gets a leading "*" while the order is modified. Toolbar, total, list and numpad
     * are refreshed in turn. The calc drawer is disabled once payment has started or in workspace
     * mode 2. With no order, rounding and the drawer are left untouched.
     */
    @Override
    public void updateUI(Workspace ws) {
        SelectableOrderData order = ws.order();

        String title = (order != null && order.data().attribute(OrderData.HAS_MODIFIED) ? "*" : "") + ws.area().title();
        setTitle(title);

        updateToolbarMenu(ws);
        updateTotal(ws);
        updateOrderList(ws);
        updatePaymentMethods(ws.paymentMethods());
        updatePaymentMethodsVisibility(ws);

        if (order != null) {
            updateRounding(ws.order().data().rounding());

            boolean isPaymentCompleted = order.data().isPaymentStarted() || ws.mode() == 2;
            enableCalcDrawer(!isPaymentCompleted);
        }
    }

    /**
     * Collects enable flags into one batch and applies them in a single setEnabled call; with no
     * order every action is disabled instead.
     */
    void updateToolbarMenu(Workspace ws) {

        SelectableOrderData order = ws.order();

        if (order != null) {
            OrderData data = order.data();
            boolean showClosedOrders = ws.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER);
            boolean hasUnsentItems = data.attribute(OrderData.HAS_NEW_ITEMS);
            boolean hasItems = hasUnsentItems || data.attribute(OrderData.HAS_CONFIRMED_ITEMS);
            boolean isModified = data.attribute(OrderData.HAS_MODIFIED);
            boolean hasDeletedItems = data.attribute(OrderData.HAS_DELETED_ITEMS);
            boolean isPaymentStarted = data.isPaymentStarted();

            SparseBooleanArray batch = new SparseBooleanArray(40);

            // Modes 2 and 3 share most entries and differ only in the table actions, which mode 2
            // turns off. Mode 1 allows commit when there are unsent items or modifications, and
            // never offers parking. Any other mode value adds none of these entries.
            switch (ws.mode()) {
                case 2: {
                    batch.put(R.id.menu_total_button, true);
                    batch.put(R.id.menu_commit_order, false);
                    batch.put(R.id.menu_parked_list, ws.area().ordersCount() > 0 && (!hasItems || showClosedOrders) && !isPaymentStarted);
                    batch.put(R.id.menu_menu_pay, hasItems || hasDeletedItems);
                    batch.put(R.id.menu_park_order, hasItems && !isPaymentStarted);
                    batch.put(R.id.menu_number_of_guests, ws.area().subLocations() > 0 && !isPaymentStarted);
                    batch.put(R.id.action_print_order, true);
                    batch.put(R.id.menu_menu_print_selection, hasItems);

                    batch.put(R.id.menu_select_table, false);
                    batch.put(R.id.menu_open_table_drawer, false);

                    break;
                }
                case 3: {
                    batch.put(R.id.menu_total_button, true);
                    batch.put(R.id.menu_commit_order, false);
                    batch.put(R.id.menu_parked_list, ws.area().ordersCount() > 0 && (!hasItems || showClosedOrders) && !isPaymentStarted);
                    batch.put(R.id.menu_menu_pay, hasItems || hasDeletedItems);
                    batch.put(R.id.menu_park_order, hasItems && !isPaymentStarted);
                    batch.put(R.id.menu_number_of_guests, ws.area().subLocations() > 0 && !isPaymentStarted);
                    batch.put(R.id.action_print_order, true);
                    batch.put(R.id.menu_menu_print_selection, hasItems);

                    // True before payment starts or while closed orders are shown; this value
                    // enables menu_select_table.
                    boolean isTableLocked = !isPaymentStarted || showClosedOrders;
                    batch.put(R.id.menu_select_table, isTableLocked);
                    batch.put(R.id.menu_open_table_drawer, !isPaymentStarted);

                    break;
                }
                case 1: {
                    batch.put(R.id.menu_total_button, true);
                    batch.put(R.id.menu_commit_order, hasUnsentItems || isModified);
                    batch.put(R.id.menu_parked_list, false);
                    batch.put(R.id.menu_park_order, false);
                    batch.put(R.id.menu_number_of_guests, !isPaymentStarted);
                    batch.put(R.id.menu_menu_pay, hasItems || hasDeletedItems);
                    batch.put(R.id.action_print_order, true);
                    batch.put(R.id.menu_menu_print_selection, hasItems);
                    boolean isTableLocked = !isPaymentStarted;
                    batch.put(R.id.menu_select_table, isTableLocked);
                    batch.put(R.id.menu_open_table_drawer, !isPaymentStarted);
                    break;
                }
            }

            // From here on, entries apply in every workspace mode.
            Session session = ws.session();
            // The order info action is enabled only when the relation and description joined
            // together are not blank.
            String webShopDescription = data.relation() + data.description();
            batch.put(R.id.menu_webshop_delivery_time, true);
            batch.put(R.id.menu_set_delivery_time, !isPaymentStarted);
            batch.put(R.id.menu_set_take_away_time, !isPaymentStarted);
            batch.put(R.id.menu_link_customer, !isPaymentStarted || showClosedOrders);
            batch.put(R.id.menu_scan_code, ws.settings().getBoolean(Settings.Meta.CAMERA_ENABLED));

            batch.put(R.id.menu_menu_order_view, hasItems && !isPaymentStarted);
            batch.put(R.id.menu_menu_delete, hasUnsentItems && session.permission(Session.Permission.DELETE_ORDER_POSITION) != Session.PermissionValue.NO);

            // True only when all three discount permissions are NO. The discount action is also
            // hidden for orders carrying the workflow attribute.
            boolean noDiscount = session.permission(Session.Permission.GIVE_FIXED_DISCOUNT) == Session.PermissionValue.NO &&
                    session.permission(Session.Permission.GIVE_FREE_DISCOUNT) == Session.PermissionValue.NO &&
                    session.permission(Session.Permission.GIVE_DAMAGE) == Session.PermissionValue.NO;

            boolean hideDiscountButton = data.attribute(OrderData.HAS_WORKFLOW);
            batch.put(R.id.menu_menu_discount, hasItems && !isPaymentStarted && !noDiscount && !hideDiscountButton);

            batch.put(R.id.menu_set_service_level, hasItems && !isPaymentStarted);
            batch.put(R.id.menu_remove_service_levels, hasUnsentItems);
            batch.put(R.id.menu_menu_description, !isPaymentStarted || showClosedOrders);
            batch.put(R.id.menu_panel_expand, true);
            batch.put(R.id.action_go_back, ws.mode() != 2);
            batch.put(R.id.action_go_to_customer_accounts, ws.mode() == 2 && ws.session().isCustomerAccountEnabled());

            batch.put(R.id.action_order_info, StringUtils.isNotBlank(webShopDescription));
            boolean isPriceLevelGranted = session.permission(Session.Permission.PRICE_LEVEL_SELECTION) != Session.PermissionValue.NO;
            // The two price level actions exclude each other: the value action needs a level above
            // 0, and the unset action needs level 0 with payment not started. Both need the
            // permission.
            batch.put(R.id.action_price_level, isPriceLevelGranted && data.priceLevel() > 0);
            batch.put(R.id.action_price_level_unset, isPriceLevelGranted && data.priceLevel() == 0 && !isPaymentStarted);
            batch.put(R.id.menu_set_price_level, !isPaymentStarted && session.permission(Session.Permission.PRICE_LEVEL_SELECTION) != Session.PermissionValue.NO);
            batch.put(R.id.action_guest_number_info, data.numberOfPersons() > 0);
            batch.put(R.id.menu_divide_amount, hasItems && !showClosedOrders);
            batch.put(R.id.appbar_take_away_id, !isPaymentStarted|| showClosedOrders);
            batch.put(R.id.menu_cash_actions, (!hasItems || showClosedOrders) && session.permission(Session.Permission.CASH_ACTIONS) != Session.PermissionValue.NO);
            batch.put(R.id.menu_set_fiscal_code, !isPaymentStarted);
            batch.put(R.id.action_update_fiscal_code, data.isFiscalCodeRegistered());
            batch.put(R.id.menu_mix_items, MixItemsActionChecker.check(data));

            batch.put(R.id.menu_open_cash_drawer, session.permission(Session.Permission.OPEN_CASH_DRAWER) != Session.PermissionValue.NO && !hasItems && !hasDeletedItems);
            batch.put(R.id.menu_check_balance, true);
            batch.put(R.id.menu_show_QR_code, hasItems);
            batch.put(R.id.menu_collect_recycling_containers, !isPaymentStarted);

            // The guest count is pushed as the value of its info action together with the batch;
            // the price level value is pushed only when the permission allows it.
            getActionController()
                    .setEnabled(batch)
                    .setValue(R.id.action_guest_number_info, data.numberOfPersons())
            ;

            if (isPriceLevelGranted) {
                getActionController().setValue(R.id.action_price_level, data.priceLevel());
            }

            // The order info toolbar is shown only in portrait and landscape.
            if (getDisplayOrientation() == Configuration.ORIENTATION_LANDSCAPE
                    || getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                showOrderInfoToolbar(true);
            }
        }
        else {
            getActionController().disableAll();
        }

    }

    /**
     * Shows the order's amount payable, using the bold check icon while the order is modified.
     * Without an order it shows a formatted zero and the plain icon.
     */
    void updateTotal(Workspace ws) {
        SelectableOrderData order = ws.order();
        if (order != null) {
            String totalAmount = ws.formatter().format(order.data().amountPayable());
            totalText.setText(totalAmount);
            totalCheckIcon.setImageResource(order.data().attribute(OrderData.HAS_MODIFIED) ? R.drawable.ic_accept_fat_blue : R.drawable.ic_accept_blue);
            updateOrderSubtitle(order.size(), totalAmount);
        }
        else {
            totalCheckIcon.setImageResource(R.drawable.ic_accept_blue);
            String totalAmount = ws.formatter().format(Money.ZERO);
            totalText.setText(totalAmount);
            updateOrderSubtitle(0, totalAmount);
        }
    }

    /**
     * A subtitle appears only during product search with the menu covering the order list. It uses
     * subtitle1 with item count and amount when the order has entries, and subtitle2 with the
     * amount alone when it is empty.
     */
    private void updateOrderSubtitle(int totalSize, String totalAmount) {
        if (activePanelId == PRODUCT_SEARCH_VIEW && isMenuExpandedInSearchMode()) {
            if (totalSize > 0) {
                setSubtitle(String.format(getString(R.string.menu_search_subtitle1),  totalSize, totalAmount));
            } else {
                setSubtitle(String.format(getString(R.string.menu_search_subtitle2),  totalAmount));
            }
        } else {
            setSubtitle(null);
        }
    }

    /**
     * Code 3 builds an accordion pager and code 1 a category pager, both given the same
     * fragment_menu_pages id. Any other code returns null.
     */
    private View createMenuTreeComponent(int layoutCode) {
        View view = null;
        switch (layoutCode) {
            case 3: {
                AccordionPagerView accordionView = new AccordionPagerView(getScreenFragment());
                accordionView.setId(R.id.fragment_menu_pages);
                view = accordionView;
                break;
            }
            case 1: {
                CategoryPagerView categoryView = new CategoryPagerView(getScreenFragment(), getFlag(FLAG_MENU_PANEL_EXPANDED));
                categoryView.setId(R.id.fragment_menu_pages);
                view = categoryView;
                break;
            }
        }
        return view;
    }


    /**
     * Showing forces the keyboard through toggleSoftInput; hiding uses menuContainer's window
     * token. Without an input method service nothing happens.
     */
    private void showSoftKeyboard(boolean value) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (value) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                imm.hideSoftInputFromWindow(menuContainer.getWindowToken(), 0);
            }
        }
    }

    /**
     * Works on a copy of ORDER_LIST_ZONE2_MENU, so removals leave the shared list intact. One-less
     * and change-number are always removed. Remove is dropped when deleting is not permitted and
     * the selection holds confirmed items. Discount is dropped for promotion or workflow
     * selections.
     */
    private void showInlineSelectionMenu(Workspace ws, int position, int zone) {
        List<ToolbarItem> menuItems = new ArrayList<>(ToolbarMenu.ORDER_LIST_ZONE2_MENU);
        ToolbarMenu.removeItems(menuItems, R.id.action_one_less, R.id.action_change_number);
        if (ws.session().permission(Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.NO && ws.order().selectionHasConfirmedItems()) {
            ToolbarMenu.removeItems(menuItems, R.id.action_remove);
        }
        if (ws.order().selectionHasPromotionItems() || ws.order().selectionHasWorkflow()) {
            ToolbarMenu.removeItem(menuItems, R.id.action_discount);
        }

        showOrderItemInlineMenu(position, zone, menuItems);
    }

    /**
     * Outside square orientation, bottom padding is added whenever the take-away or QR label is
     * visible and removed otherwise. The first call creates the layout manager, divider, options
     * and adapter, then scrolls to the bottom; later calls only replace the adapter's data.
     */
    private void updateOrderList(Workspace ws) {
        updateTakeAwayId(ws);
        updateQRText(ws);

        if (getDisplayOrientation() != Configuration.ORIENTATION_SQUARE) {
            if (takeAwayText.getVisibility() == View.VISIBLE || qrOrdersText.getVisibility() == View.VISIBLE) {
                orderList.setPadding(0, 0,0, UiUtils.getPixels(48.0F));
            }
            else {
                orderList.setPadding(0, 0,0, 0);
            }
        }

        OrderAdapter orderAdapter = (OrderAdapter) orderList.getAdapter();
        if (orderAdapter == null) {
            Session.ServerId serverId = ws.session().serverId();
            // New items are marked only for one particular server id; single-touch zone is off and
            // the white theme is used.
            OrderListOptions options = new OrderListOptions.Builder(getActivity(), ws.settings())
                    .markNewItem(serverId == Session.ServerId.FuturePOS)
                    .singleTouchZone(false)
                    .useWhiteTheme()
                    .build();

            orderList.setLayoutManager(new LinearLayoutManager(orderList.getContext(), LinearLayoutManager.VERTICAL, false));
            orderList.addItemDecoration(new DividerItemDecoration(orderList.getContext(), DividerItemDecoration.VERTICAL));

            orderAdapter = new OrderAdapter(options, getActionClickHandler());
            orderList.setAdapter(orderAdapter);
            orderAdapter.setData(ws.order());

            scrollOrderListToBottom();
        }
        else {
            orderAdapter.setData(ws.order());
        }
    }

    /**
     * Visibility follows the QR_ORDERS attribute, and is hidden whenever there is no order.
     */
    private void updateQRText(Workspace ws) {
        SelectableOrderData order = ws.order();
        if (order != null && order.data().attribute(OrderData.QR_ORDERS)) {
            qrOrdersText.setVisibility(View.VISIBLE);
        } else {
            qrOrdersText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the dialog's Maybe directly, so the caller decides when it is subscribed and how its
     * result is used.
     */
    public Maybe<String> showPaymentQRCode(File imageFile) {
        QRDialog qrDialog = new QRDialog(getActivity(), imageFile);
        return qrDialog.show();
    }

    /**
     * Height in dp of one collapsed row in the peek-height calculation of the constructor.
     */
    final static private int ROW_HEIGHT = 56;

    /**
     * Bundle keys shared by onSaveState and onRestoreState; renaming one breaks restoring state
     * that was saved before the rename.
     */
    final static private String STATE_MENU_CONTAINER_PANEL_EXPANDED = "MenuPanelExpanded";
    final static private String STATE_PAYMENT_PANEL_EXPANDED = "PaymentPanelExpanded";
    final static private String STATE_ACTIVE_PANEL = "ActivePanel";
    final static private String STATE_ACTIVE_PANEL_LAYOUT_CODE = "ActivePanelLayout";

    /**
     * Distinct bits, so both flags can be kept in the same inherited flag store.
     */
    final static private int FLAG_MENU_PANEL_EXPANDED = 0x0010;
    final static private int FLAG_ORDER_LIST_EXPANDED = 0x0001;
}
