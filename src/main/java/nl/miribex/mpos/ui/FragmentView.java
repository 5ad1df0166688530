/*
 * Manages the shared app chrome (toolbars, tabs, dialogs, snackbars, popups) for one fragment's
 * screen, on top of the activity-wide MainView. The constructor wipes whatever the previous screen
 * left in the app toolbar, order info bar and tab layout, so each screen starts blank. The
 * fragment then calls the set*Toolbar, setTabLayout and setViewPager methods during setup; these
 * keep the found views in fields so onDestroyView can undo them later. Every bound menu or
 * ActionAwareLayout is registered with the one ActionController, and action mode swaps the primary
 * menu and rebinds it. Most other methods forward to MainView or show dialogs targeted at the
 * owning fragment.
 */
package nl.miribex.mpos.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalteto.epos.services.data.UIOptions;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.common.CalculatorDialog;
import nl.miribex.mpos.ui.common.CalculatorRxDialog;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.ConfirmRxDialog;
import nl.miribex.mpos.ui.common.MessageDialog;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.toolbar.ActionAwareLayout;
import nl.miribex.mpos.ui.common.toolbar.ActionController;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

/** Common view logic shared by the app's fragments: toolbars, tabs, dialogs and messages. */
public class FragmentView {

    private final MainView mMainView;
    private final Fragment mFragment;

    /**
     * Holds the bindings for every menu and ActionAwareLayout set up here; startActionMode and
     * cancelActionMode call unbindAll, so after either only the primary toolbar menu stays bound.
     */
    private final ActionController mActionController = new ActionController();

    // the following fields are stored to release
    private TabLayout mTabLayout;
    /**
     * True between startActionMode and cancelActionMode; onDestroyView reads it to put the
     * hamburger icon back if the screen closes while action mode is still on.
     */
    private boolean mActionModeStarted;
    /**
     * Menu resource that cancelActionMode inflates again; only the menu-resource overload of
     * setPrimaryToolbar sets it, so it stays 0 if only the list overload was used.
     */
    private int mPrimaryMenuResId;
    private ViewGroup mPrimaryToolbar;
    private Toolbar mSecondaryToolbar;
    private ViewGroup mOrderInfoToolbar;
    /**
     * Non-null only while the popup is showing; the dismiss listener clears it, which stops
     * showOrderInfoPopupWindow from opening a second popup on top.
     */
    private PopupWindow mOrderInfoPopupWindow;

    /**
     * The fragment must already be attached, because getActivity() is dereferenced here without a
     * null check.
     */
    public FragmentView(final Fragment owner, MainView view) {
        super();

        mFragment = owner;
        mMainView = view;

        // ensure toolbar cleanup on next init
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
        ViewGroup orderInfoToolbar = (ViewGroup) getActivity().findViewById(R.id.app_order_info_toolbar);
        if (orderInfoToolbar instanceof ActionAwareLayout) {
            ((ActionAwareLayout) orderInfoToolbar).clearActions();
        }
        // Screens start with the calculator drawer disabled and must call enableCalcDrawer(true)
        // themselves to turn it on.
        enableCalcDrawer(false);

        // ensure tablayout cleanup on next init
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.app_tab_layout);
        if (tabLayout != null) {
            tabLayout.removeAllTabs();
            // Detaches the tab layout from the previous screen's pager, so its adapter no longer
            // drives these tabs.
            tabLayout.setupWithViewPager(null);
            tabLayout.setVisibility(View.GONE);
        }
    }

    public void showToolbarBackButtons(boolean show) {
        mMainView.showBackButtons(show);
    }

    public void onBindView(final FragmentPresenter presenter) {
    }

    /**
     * Undoes the setup calls in reverse. The navigation icon is restored only for the app toolbar
     * in action mode, because other toolbars get their icon set to null in cancelActionMode.
     */
    public void onDestroyView() {
        // reset icon to hamburger icon
        if (mPrimaryToolbar instanceof Toolbar) {
            if (mActionModeStarted && mPrimaryToolbar.getId() == R.id.app_toolbar)
                // we do not use the up action
                ((Toolbar) mPrimaryToolbar).setNavigationIcon(R.drawable.ic_hamburger_white);
        }

        // With a null pager this hides the tabs, removes mTabChangeListener and clears the tab
        // list.
        setViewPager(null);
        removeCustomToolbar(mPrimaryToolbar);
        removeCustomToolbar(mSecondaryToolbar);
        removeCustomToolbar(mOrderInfoToolbar);
    }

    public OnClickHandler getActionClickHandler() {
        return mMainView.getActionClickHandler();
    }

    public Activity getActivity() {
        return mFragment.getActivity();
    }

    public ActionController getActionController() {
        return mActionController;
    }

    public int getDisplayOrientation() {
        return mMainView.getDisplayOrientation();
    }

    public Fragment getScreenFragment() {
        return mFragment;
    }

    public String getString(final int resId) {
        return mFragment.getString(resId);
    }

    /**
     * Stores both the view and the menu id even when the view is not a Toolbar; in that case
     * nothing is inflated or bound and the possibly null view is returned.
     */
    protected ViewGroup setPrimaryToolbar(final int toolbarId, final int menuResId) {
        mPrimaryToolbar = (ViewGroup) getActivity().findViewById(toolbarId);
        mPrimaryMenuResId = menuResId;

        if (mPrimaryToolbar instanceof Toolbar) {
            Toolbar toolbar = (Toolbar)mPrimaryToolbar;
            // Clearing first keeps items from being duplicated when the same toolbar is set up
            // again by a later screen.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(menuResId);
            toolbar.setOnMenuItemClickListener(getActionClickHandler());
            if (toolbarId != R.id.app_toolbar) {
                // toolbars other than the app toolbar report their navigation click as the up action
                toolbar.setNavigationOnClickListener(v -> {
                    // The shared click handler dispatches by view id, so the navigation button's
                    // id is overwritten to make the click reach it as R.id.action_toolbar_up.
                    v.setId(R.id.action_toolbar_up);
                    getActionClickHandler().onClick(v);
                });
            }
            mActionController.bindMenu(toolbar.getMenu());
        }
        return mPrimaryToolbar;
    }

    /**
     * Unlike the menu-resource overload, this one leaves mPrimaryMenuResId unchanged and only
     * binds when the view is an ActionAwareLayout.
     */
    protected void setPrimaryToolbar(final int toolbarId, List<ToolbarItem> toolbarItems, final UIOptions uiOptions) {
        mPrimaryToolbar = (ViewGroup) getActivity().findViewById(toolbarId);

        if (mPrimaryToolbar instanceof ActionAwareLayout) {
            ActionAwareLayout layout = (ActionAwareLayout)mPrimaryToolbar;
            layout.setOnClickHandler(getActionClickHandler());
            layout.setMenu(toolbarItems, uiOptions);
            mActionController.bindLayout(layout);
        }
    }

    /**
     * A missing view is skipped, but the cast throws ClassCastException if the id names a view
     * that is not a Toolbar.
     */
    protected void setSecondaryToolbar(final int toolbarId, final int menuResId) {
        mSecondaryToolbar = (Toolbar) getActivity().findViewById(toolbarId);

        if (mSecondaryToolbar != null) {
            mSecondaryToolbar.getMenu().clear();
            mSecondaryToolbar.inflateMenu(menuResId);
            mSecondaryToolbar.setOnMenuItemClickListener(getActionClickHandler());
            mActionController.bindMenu(mSecondaryToolbar.getMenu());
        }
    }

    /**
     * The layout is only recorded, made visible and bound when it is an ActionAwareLayout;
     * otherwise mOrderInfoToolbar keeps its earlier value.
     */
    protected void setOrderInfoToolbar(final int toolbarId,
                                       final List<ToolbarItem> toolbarItems,
                                       final UIOptions uiOptions) {
        final ViewGroup layout = (ViewGroup) getActivity().findViewById(toolbarId);

        if (layout instanceof ActionAwareLayout) {
            mOrderInfoToolbar = layout;
            mOrderInfoToolbar.setVisibility(View.VISIBLE);

            ActionAwareLayout l = (ActionAwareLayout)layout;
            l.setMenu(toolbarItems, uiOptions);
            l.setOnClickHandler(getActionClickHandler());
            mActionController.bindLayout(l);
        }
    }

    /**
     * The holder view tracks its one custom layout as a tag under R.id.custom_toolbar; any layout
     * already there is unbound and removed before the new one is added.
     */
    protected void setCustomToolbar(final int toolbarId, ActionAwareLayout actionAwareLayout) {
        final ViewGroup toolbarParent = (ViewGroup) getActivity().findViewById(toolbarId);

        if (toolbarParent != null) {
            removeCustomToolbar(toolbarParent);

            // add it to the tagged viewgroup holder
            Object tag = toolbarParent.getTag(R.id.custom_toolbar);
            if (tag instanceof View && tag instanceof ActionAwareLayout) {
                // remove existing view, currently no use case for this
                View tv = (View)tag;
                ActionAwareLayout tagView = (ActionAwareLayout)tv;
                mActionController.unbindLayout(tagView);
                toolbarParent.removeView(tv);
                toolbarParent.setTag(R.id.custom_toolbar, null);
            }

            // ActionAwareLayout is an interface, so only an implementation that is also a View can
            // be attached; anything else is neither added nor bound.
            if (actionAwareLayout instanceof View) {
                View v = (View)actionAwareLayout;
                toolbarParent.addView(v);
                toolbarParent.setTag(R.id.custom_toolbar, actionAwareLayout);

                mActionController.bindLayout(actionAwareLayout);
                actionAwareLayout.setOnClickHandler(getActionClickHandler());
            }
        }
    }

    /**
     * The tag is an Object, so both instanceof checks are needed before it can be unbound and
     * removed; a tag of any other type is left as it is.
     */
    private void removeCustomToolbar(final ViewGroup toolbarParent) {
        if (toolbarParent == null)
            return;

        Object tag = toolbarParent.getTag(R.id.custom_toolbar);
        if (tag instanceof View && tag instanceof ActionAwareLayout) {
            View tv = (View)tag;
            ActionAwareLayout tagView = (ActionAwareLayout)tv;
            mActionController.unbindLayout(tagView);
            toolbarParent.removeView(tv);
            toolbarParent.setTag(R.id.custom_toolbar, null);
        }
    }

    /**
     * Toolbar item views only exist after layout, so the work waits for the next layout of the
     * decor view and then removes its own listener, which makes it run once. Each id is looked up
     * first in the primary toolbar's menu and then in the secondary one, and the view found under
     * that item id gets the long-click handler. An id whose view is not there on that pass never
     * gets one.
     */
    protected void enableLongClicksForToolbarItems(final int... menuItemId) {
        getActivity().getWindow().getDecorView().addOnLayoutChangeListener(
            new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    for (int m : menuItemId) {
                        MenuItem item;
                        View antv = null;
                        if (mPrimaryToolbar instanceof Toolbar && (item=((Toolbar)mPrimaryToolbar).getMenu().findItem(m)) != null &&
                                (antv=v.getRootView().findViewById(item.getItemId())) != null) {
                            antv.setOnLongClickListener(getActionClickHandler());
                            // The first match wins, so an id that is in both menus is only wired
                            // through the primary toolbar.
                            continue;
                        }
                        if (mSecondaryToolbar != null && (item=mSecondaryToolbar.getMenu().findItem(m)) != null &&
                                (antv=v.getRootView().findViewById(item.getItemId())) != null) {
                            antv.setOnLongClickListener(getActionClickHandler());
                        }
                    }
                    v.removeOnLayoutChangeListener(this);
                }
            }
        );
    }

    /**
     * When a tab loses selection the indicator is set to 2 px, and a zero-length animation started
     * 400 ms later drops it to 0, so the indicator disappears after the switch.
     */
    private final TabLayout.OnTabSelectedListener mTabChangeListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Skips fragments that are no longer added, so a late tab callback does not animate a
            // layout that belongs to another screen.
            if (mFragment.isAdded()) {
                // remove animation
                mTabLayout.setSelectedTabIndicatorHeight(2);
                ObjectAnimator anim = ObjectAnimator.ofInt(mTabLayout,
                    "selectedTabIndicatorHeight", 2, 0);
                anim.setDuration(0);
                anim.setStartDelay(400);
                anim.start();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Must run before setViewPager; while mTabLayout is null, setViewPager and
     * setTabLayoutVisibility do nothing.
     */
    protected void setTabLayout(final int layoutId) {
        mTabLayout = (TabLayout) getActivity().findViewById(layoutId);
    }

    protected void setTabLayoutVisibility(final boolean visible) {
        if (mTabLayout != null)
            mTabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitle(final int titleId) {
        mMainView.setTitle(titleId);
    }

    public void setTitle(final String title) {
        mMainView.setTitle(title);
    }

    public void setSubtitle(final String subTitle) {
        mMainView.setSubtitle(subTitle);
    }

    /**
     * A null pager reverses what a non-null pager set up: visibility, the unselect listener, the
     * tabs and the pager link.
     */
    public void setViewPager(final ViewPager pager) {
        if (mTabLayout != null) {
            if (pager != null) {
                mTabLayout.setVisibility(View.VISIBLE);
                mTabLayout.addOnTabSelectedListener(mTabChangeListener);
                mTabLayout.setupWithViewPager(pager);
            } else {
                mTabLayout.setVisibility(View.GONE);
                mTabLayout.removeOnTabSelectedListener(mTabChangeListener);
                mTabLayout.removeAllTabs();
                mTabLayout.setupWithViewPager(null);
            }
        }
    }

    /**
     * Does nothing until setOrderInfoToolbar has found an ActionAwareLayout.
     */
    public void showOrderInfoToolbar(boolean show) {
        if (mOrderInfoToolbar != null)
            mOrderInfoToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showCardSwipeDialog(String amount, int dialogMessageResId, int cancelActionResId) {
        mMainView.showCardSwipeDialog(amount, dialogMessageResId, cancelActionResId);
    }

    /**
     * Setting the target fragment with request code 0 lets the dialog report back to this
     * fragment; filter becomes the fragment tag and extra is passed through unchanged.
     */
    public void showConfirmDialog(final String filter, final int titleResId,
                                  final int questionResId, final Bundle extra) {
        DialogFragment dlg = ConfirmDialog.newInstance(
                mFragment.getString(titleResId), mFragment.getString(questionResId), extra);
        dlg.setTargetFragment(mFragment, 0);
        dlg.show(mFragment.getFragmentManager(), filter);
    }

    /**
     * Same flow as showConfirmDialog, but with explicit No and Yes button labels.
     */
    public void showConfirmYesNoDialog(final String filter, final int titleResId, final int questionResId, final Bundle extra) {
        final String titleStr    = getString(titleResId);
        final String confirmMsg  = getString(questionResId);
        final String negativeStr = getString(R.string.common_confirm_no);
        final String positiveStr = getString(R.string.common_confirm_yes);
        DialogFragment dlg = ConfirmDialog.newInstance(titleStr, confirmMsg, negativeStr, positiveStr, extra);
        dlg.setTargetFragment(mFragment, 0);
        dlg.show(mFragment.getFragmentManager(), filter);
    }

    /**
     * The Rx variants build the dialog on the activity instead of the fragment manager and return
     * the user's choice as a Maybe.
     */
    public Maybe<RxDialogChoice> showConfirmRxYesNoDialog(int titleResId, int questionResId) {
        return new ConfirmRxDialog(getActivity(), questionResId)
            .title(titleResId)
            .positiveButton(R.string.common_confirm_yes)
            .negativeButton(R.string.common_confirm_no)
            .show();
    }

    public Maybe<RxDialogChoice> showConfirmRxYesNoDialog(int titleResId, String questionStr) {
        return new ConfirmRxDialog(getActivity(), questionStr)
                .title(titleResId)
                .positiveButton(R.string.common_confirm_yes)
                .negativeButton(R.string.common_confirm_no)
                .show();
    }

    public Maybe<RxDialogChoice> showConfirmRxYesNoDialog(String titleStr, String questionStr) {
        return new ConfirmRxDialog(getActivity(), questionStr)
                .title(titleStr)
                .positiveButton(R.string.common_confirm_yes)
                .negativeButton(R.string.common_confirm_no)
                .show();
    }

    /**
     * Entry is limited to 0 through 99999999 whole units, i.e. at most eight digits, and is masked
     * by setSecureInput.
     */
    public void showPincodeDialog(final String filter, final Bundle extra) {
        DialogFragment dlg = new CalculatorDialog.Builder()
                .setMinValue(Money.ZERO)
                .setMaxValue(MoneyFactory.fromUnits(99999999L, 0))
                .setSecureInput()
                .setTitle(getString(R.string.common_manager_pin_title))
                .setMessage(getString(R.string.common_manager_pin))
                .setExtra(extra)
                .buildDialog();
        showDialog(dlg, filter);
    }

    /**
     * Same limits and masking as showPincodeDialog, but the result comes back as a Maybe instead
     * of through the target fragment.
     */
    public Maybe<CalculatorRxDialog.RetValue> showPincodeRxDialog() {
        return new CalculatorRxDialog(getActivity(), true)
                .minValue(Money.ZERO)
                .maxValue(MoneyFactory.fromUnits(99999999, 0))
                .secureInput(true)
                .title(getString(R.string.common_manager_pin_title))
                .message(getString(R.string.common_manager_pin))
                .show();
    }

    /**
     * Helper for subclasses: any dialog shown this way reports back to the owning fragment with
     * request code 0.
     */
    protected void showDialog(DialogFragment dlg, final String tag) {
        dlg.setTargetFragment(mFragment, 0);
        dlg.show(mFragment.getFragmentManager(), tag);
    }

    public void showMessage(final int messageResId) {
        mMainView.showMessage(messageResId);
    }

    public void showMessage(final String message) {
        mMainView.showMessage(message);
    }

    /**
     * No target fragment is set, and every call uses the fixed tag "MessageDialog".
     */
    public void showMessageDialog(final String message) {
        DialogFragment dlg = MessageDialog.newInstance(message);
        dlg.show(mFragment.getFragmentManager(), "MessageDialog");
    }

    /**
     * Shows at most one popup at a time, anchored to the order info toolbar. measure(0, 0) gives
     * both dimensions as UNSPECIFIED, so popupHeight is the text's natural height. By default the
     * popup drops below the toolbar and overlaps it by a quarter of its height. It flips above the
     * toolbar when its bottom would reach the screen edge: for a toolbar at y=1700 with height
     * 120, a popup of 100 and a screen 1920 high, wantedY is 1920 ≥ 1920, so yOffset becomes -220
     * and the popup's top lands at 1600.
     */
    public void showOrderInfoPopupWindow(final String messageHtml) {
        if (mOrderInfoToolbar != null && mOrderInfoPopupWindow == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            TextView popupText = (TextView)inflater.inflate(R.layout.view_title_popup, (ViewGroup)mMainView.getContentView(), false);
            popupText.setText(messageHtml);
            popupText.measure(0, 0);
            int popupHeight = popupText.getMeasuredHeight();
            mOrderInfoPopupWindow = new PopupWindow(
                    popupText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mOrderInfoPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // A focusable popup takes input focus, so a back press or an outside touch dismisses
            // it.
            mOrderInfoPopupWindow.setFocusable(true);
            mOrderInfoPopupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mOrderInfoPopupWindow = null;
                    }
                });

            // horizontal offset: 8dp when the toolbar starts near the left edge, 240dp otherwise

            // Get the location of the anchor (which will be our toolbar)
            final int[] loc = new int[2];
            mOrderInfoToolbar.getLocationOnScreen(loc); // takes in a int[] and stores the coordinates

            // The horizontal offset is 8 dp when the toolbar starts within 50 px of the left edge
            // and 240 dp otherwise; the 50 compares raw pixels, while 8 and 240 are converted from
            // dp.
            int xOffset = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, loc[0] <= 50 ? 8 : 240);
            int wantedY = loc[1] + mOrderInfoToolbar.getHeight() + popupHeight;
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int yOffset = - mOrderInfoToolbar.getHeight() / 4;
            if ( wantedY >= metrics.heightPixels) {
                // place on top of toolbar
                yOffset = - (mOrderInfoToolbar.getHeight() + popupHeight);
                mOrderInfoPopupWindow.showAsDropDown(mOrderInfoToolbar, xOffset, yOffset);
            } else {
                // place onbottom of toolbar
                mOrderInfoPopupWindow.showAsDropDown(mOrderInfoToolbar, xOffset, yOffset);
            }
        }
    }

    public void showProgressBar(boolean visible) {
        mMainView.showProgressBar(visible);
    }

    public void showSnackbarMessage(final int messageResId) {
        mMainView.showSnackbar(messageResId, null);
    }

    public void showSnackbarMessage(String message) {
        mMainView.showSnackbar(message, null);
    }

    /**
     * The format is applied with the default locale, so number formatting in args follows the
     * device language.
     */
    public void showSnackbarMessage(int formatResId, Object ... args) {
        String message = String.format(getString(formatResId), args);
        mMainView.showSnackbar(message, null);
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is dismissed.
     */
    public void showSnackbarMessage(String message, String actionText, View.OnClickListener l) {
        mMainView.showSnackbar(message, null, actionText, l, Snackbar.LENGTH_INDEFINITE);
    }

    public void updateMessagesBadge(Workspace workspace) {
        mMainView.updateMessagesCountBadges(workspace);
    }

    public void updateTicketPrintingCheckBox(boolean isDisablePrintTicket) {
        mMainView.updateTicketPrintingCheckBox(isDisablePrintTicket);
    }

    public boolean isActionModeStarted() {
        return mActionModeStarted;
    }

    /**
     * Does nothing unless the primary toolbar is a Toolbar and action mode is off. It replaces the
     * menu, shows the up icon and leaves only the action menu bound, so other toolbars' actions
     * stay unbound until cancelActionMode.
     */
    public void startActionMode(int menuId) {
        if (mPrimaryToolbar instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) mPrimaryToolbar;
            if (!mActionModeStarted) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(menuId);
                toolbar.setNavigationIcon(R.drawable.ic_up_white);

                mActionController.unbindAll();
                mActionController.bindMenu(toolbar.getMenu());
                mActionModeStarted = true;
            }
        }
    }

    /**
     * Reverses startActionMode: the app toolbar gets the hamburger icon back, other toolbars lose
     * their icon, and mPrimaryMenuResId is inflated again. Only this menu is rebound, not the
     * secondary, order info or custom layouts.
     */
    public void cancelActionMode() {
        if (mPrimaryToolbar instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) mPrimaryToolbar;
            if (mActionModeStarted) {
                toolbar.getMenu().clear();
                if (toolbar.getId() == R.id.app_toolbar)
                    toolbar.setNavigationIcon(R.drawable.ic_hamburger_white);
                else
                    toolbar.setNavigationIcon(null);

                toolbar.inflateMenu(mPrimaryMenuResId);
                mActionController.unbindAll();
                mActionController.bindMenu(toolbar.getMenu());
                mActionModeStarted = false;
            }
        }
    }

    protected void enableCalcDrawer(boolean enable) {
        mMainView.enableCalcDrawer(enable);
    }

    public boolean isCalcDrawerLocked() {
        return mMainView.isCalcDrawerLocked();
    }

    public void openCalcDrawer() {
        mMainView.openCalcDrawer();
    }

}
