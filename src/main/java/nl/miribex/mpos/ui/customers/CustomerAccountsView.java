/*
 * Builds the customer accounts screen of a workspace. The constructor inflates a page that holds a
 * grid RecyclerView, puts it into a three-page ViewPager, and attaches a tab layout chosen by
 * orientation. updateUI hands a list to the inner Adapter. Tapping a row sends its CustomerAccount
 * to the action click handler, and scrolling to the end of the grid emits an Event on the relay
 * returned by getEvents. showSearch and hideSearch swap a SearchToolbar in and out and toggle the
 * search actions, while the show methods return Maybe results from selection and calculator
 * dialogs.
 */
package nl.miribex.mpos.ui.customers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zalteto.epos.services.data.CustomerAccount;
import com.zalteto.epos.services.data.Session;
import com.jakewharton.rxrelay2.PublishRelay;

import info.javaperformance.money.Money;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.area.grid.AreaOptions;
import nl.miribex.mpos.ui.common.CalculatorRxDialog;
import nl.miribex.mpos.ui.common.GenericSelectRxDialog;
import nl.miribex.mpos.ui.common.GridSpacingItemDecoration;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.menu.search.SearchToolbar;
import nl.miribex.mpos.utils.UiUtils;

@SuppressWarnings("WeakerAccess,FieldCanBeLocal")
public class CustomerAccountsView extends WorkspaceView {

  private final WorkspaceFragment ownerFragment;

  /**
   * PublishRelay never terminates and keeps no history, so a subscriber to getEvents only sees
   * events emitted after it subscribes.
   */
  private final PublishRelay<Event> uiEventsRelay = PublishRelay.create();

  private final Adapter accountAdapter;

  private final View emptyView;

  private final View searchBar;

  private final View customersPage;

  /**
   * Non-null only between showSearch and hideSearch; each showSearch call builds a new toolbar.
   */
  private  SearchToolbar searchToolbar;


  public CustomerAccountsView(WorkspaceFragment owner, MainView mainView) {
    super(owner, mainView);

    setTitle(R.string.customer_accounts_title);

    setPrimaryToolbar(R.id.app_toolbar, R.menu.customer_accounts_screen_top);
    // Every permission value except NO enables the add-customer action, so partial values count as
    // allowed.
    getActionController().setEnabled(R.id.action_add_customer,
        owner.getWorkspace().session().permission(Session.Permission.CUSTOMER_ACCOUNTS_ADD) != Session.PermissionValue.NO);

    // Tabs are attached only outside POS mode and only when the workspace lacks the
    // SHOW_BACK_BUTTON flag.
    boolean enableTabLayout = !owner.getWorkspace().session().isPosMode()
        && !owner.getWorkspace().has(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON);

    ownerFragment = owner;
    View root = owner.getView();

    // Inflated with no parent because ViewPagerAdapter adds this view to the pager container
    // itself when page 2 is instantiated.
    customersPage = LayoutInflater.from(getActivity()).inflate(R.layout.view_customers_page, null);
    final RecyclerView rv = customersPage.findViewById(R.id.active_customer_accounts_list);
    rv.setHasFixedSize(true);
    AreaOptions options =  new AreaOptions(ownerFragment.getContext(), owner.getWorkspace().settings());
    rv.setLayoutManager(new GridLayoutManager(ownerFragment.getContext(), options.columnsCount));
    final int space = UiUtils.getPixels(1, 4.0F);
    rv.addItemDecoration(new GridSpacingItemDecoration(options.columnsCount, space, false));
    accountAdapter = new Adapter();
    rv.setAdapter(accountAdapter);
    rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // This fires when the last adapter item is on screen. For example, with 12 items, 6
        // visible children and the first visible at 6, 6+6 >= 12 holds. It can emit on every
        // scroll callback while the end stays visible. The >= 0 check skips the -1 returned when
        // no item is visible.
        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount &&
            firstVisibleItemPosition >= 0) {
          uiEventsRelay.accept(new Event<>(R.id.action_scroll_end, 1, null));
        }
      }
    });
    ViewPager mViewPager = root.findViewById(R.id.facility_view_pager);
    ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter();
    mViewPager.setAdapter(mPagerAdapter);
    // Opens on page 2, the only page with real content; pages 0 and 1 are blank placeholders.
    mViewPager.setCurrentItem(2);

    // Report the selected page to the action handler
    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // The selected position is boxed as an Integer payload for the handler.
        getActionClickHandler().onClick(R.id.action_area_page_selected, OnActionClickListener.SHORT_TAP, Integer.valueOf(position));
      }
    });
    emptyView = customersPage.findViewById(R.id.empty_customer_accounts_view);
    searchBar = root.findViewById(R.id.search_bar);
    final int orientation = UiUtils.getOrientation(getActivity());
    // Square uses the same app_tab_layout as landscape; any other orientation value attaches no
    // tab layout.
    switch (orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        if (enableTabLayout) {
          setTabLayout(R.id.area_tab_layout);
        }
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
      case Configuration.ORIENTATION_SQUARE:
        if (enableTabLayout)
          setTabLayout(R.id.app_tab_layout);
        break;
    }
    setViewPager(mViewPager);
  }

  public void onSaveState(Bundle outState) {
  }

  void onRestoreState(Bundle savedInstanceState, Settings settings) {
  }

  private class AccountHolder extends RecyclerView.ViewHolder {

    private final TextView name;

    private final TextView balance;

    AccountHolder(View view) {
      super(view);
      name = view.findViewById(R.id.customer_name);
      balance = view.findViewById(R.id.current_balance);
    }

    void setData(CustomerAccount account) {
      // Tags the row view with its account, so code holding only the view can reach the bound
      // account.
      itemView.setTag(account);
      name.setText(account.name());
      balance.setText(account.balance());
    }

    void setOnClick(View.OnClickListener listener) {
      itemView.setOnClickListener(listener);
    }
  }

  private class Adapter extends RecyclerView.Adapter<AccountHolder> {

    /**
     * Null until setData is first called; getItemCount treats null as an empty list.
     */
    private List<CustomerAccount> accounts;

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_customer_account_view, parent, false);
      return new AccountHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
      holder.setData(accounts.get(position));
      // The listener is re-set on every bind, so a recycled holder reports the item for its latest
      // position. The second argument passed is -1.
      holder.setOnClick(v -> {
        CustomerAccount item = accounts.get(position);
        getActionClickHandler().onActionClick(R.id.action_account_item_selected, -1, OnActionClickListener.SHORT_TAP, item);
      });
    }

    @Override
    public int getItemCount() {
      return accounts != null ? accounts.size() : 0;
    }

    public void setData(List<CustomerAccount> items) {
      this.accounts = items;
      // Stores the caller's list reference and rebinds every row.
      notifyDataSetChanged();
    }
  }

  @SuppressWarnings("unused")
  public void updateUI(List<CustomerAccount> items, boolean isBackButton) {
    accountAdapter.setData(items);

    // Back button.
    if (isBackButton) {
      // Only the true case is handled; passing false leaves the go-back action as it was.
      SparseBooleanArray batch = new SparseBooleanArray();
      batch.put(R.id.action_go_back, true);
      getActionController().setEnabled(batch);
    }
    // A null list leaves the empty view unchanged, while an empty list shows it and a non-empty
    // list hides it.
    if (items != null) {
      emptyView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
      ((TextView) emptyView).setText(getString(R.string.customer_accounts_empty));
    }
  }

  public Observable<Event> getEvents() {
    return uiEventsRelay;
  }

  public Maybe<GenericDialogChoice<String>> showCustomerOptionsDialog(String title, List<GenericDialogChoice<String>> optionChoices) {
    // Offers only a cancel button besides the choices; the Maybe carries the picked
    // GenericDialogChoice.
    return new GenericSelectRxDialog<GenericDialogChoice<String>>(getActivity(), optionChoices)
            .title(title)
            .negativeButton(R.string.common_confirm_cancel)
            .show();
  }

  public Maybe<CalculatorRxDialog.RetValue> showDepositAmountDialog(String title, String message) {
    // Amount input limited to two fraction digits with zero as the minimum, so a deposit cannot be
    // negative.
    return new CalculatorRxDialog(getActivity(), false)
            .title(title)
            .message(message)
            .fractionDigits(2)
            .minValue(Money.ZERO)
            .showSign(false)
            .show();
  }

  public Maybe<CalculatorRxDialog.RetValue> showWithdrawAmountDialog(String title, String message, Money balance) {
    // Same as the deposit dialog, but capped at the given balance so a withdrawal cannot exceed
    // it.
    return new CalculatorRxDialog(getActivity(), false)
            .title(title)
            .message(message)
            .fractionDigits(2)
            .minValue(Money.ZERO)
            .maxValue(balance)
            .showSign(false)
            .show();
  }

  public void showSearch() {
    searchToolbar = new SearchToolbar(new ContextThemeWrapper(getActivity(), R.style.FuturePos_Dark));
    searchToolbar.setHint(R.string.customer_account_search_customer_account);

    // In portrait and landscape the search toolbar goes into the separate search bar, which is
    // made visible. In square it replaces the main app toolbar and the search bar stays hidden,
    // mirroring hideSearch.
    switch (getDisplayOrientation()) {
      case Configuration.ORIENTATION_PORTRAIT:
      case Configuration.ORIENTATION_LANDSCAPE:
        setCustomToolbar(R.id.search_bar, searchToolbar);
        searchBar.setVisibility(View.VISIBLE);
        break;
      case Configuration.ORIENTATION_SQUARE:
        setCustomToolbar(R.id.app_toolbar, searchToolbar);
        break;
    }
    // Tabs are hidden while searching; hideSearch shows them again.
    setTabLayoutVisibility(false);

      // Update action items.
      SparseBooleanArray batch = new SparseBooleanArray();
      batch.put(R.id.action_show_search, false);
      batch.put(R.id.action_hide_search, true);
      getActionController().setEnabled(batch);
  }

  public void hideSearch() {
    searchToolbar = null;
    // Must use the same orientation mapping as showSearch so the toolbar is cleared from the slot
    // it was put in.
    switch (getDisplayOrientation()) {
      case Configuration.ORIENTATION_PORTRAIT:
      case Configuration.ORIENTATION_LANDSCAPE:
        setCustomToolbar(R.id.search_bar, null);
        searchBar.setVisibility(View.GONE);
        break;
      case Configuration.ORIENTATION_SQUARE:
        setCustomToolbar(R.id.app_toolbar, null);
        break;
    }
    setTabLayoutVisibility(true);

    // Update action items.
    SparseBooleanArray batch = new SparseBooleanArray();
    batch.put(R.id.action_show_search, true);
    batch.put(R.id.action_hide_search, false);
    getActionController().setEnabled(batch);

    // Hide the on-screen keyboard.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The owner fragment's view supplies the window token; this relies on that view still being
    // attached.
    imm.hideSoftInputFromWindow(ownerFragment.getView().getWindowToken(), 0);
  }


  // Three pages; only the customer accounts page (position 2) has content.
  public class ViewPagerAdapter extends PagerAdapter {

    /**
     * Tracks the views currently instantiated by position; destroyItem removes entries, so getView
     * returns null for pages not on screen.
     */
    private final SparseArray<View> mPages;

    public ViewPagerAdapter() {
      mPages = new SparseArray<>(3);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
      mPages.delete(position);
    }

    @Override
    public int getCount() {
      // Fixed at three pages, matching the three titles in getPageTitle; any other position gets
      // an empty title.
      return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case 0: return getString(R.string.facilities_page_all);
        case 1: return getString(R.string.facilities_page_open);
        case 2: return getString(R.string.start_menu_customer_accounts);
        default: return "";
      }
    }

    public View getView(int position) {
      return mPages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View v;
      switch (position) {
        case 2:
          v = customersPage;
          break;
        default:
          // Positions 0 and 1 get a fresh empty View on each instantiation.
          v = new View(getActivity());
          break;
      }

      container.addView(v);
      mPages.put(position, v);
      return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // The page object returned by instantiateItem is the view itself, so identity comparison is
      // enough.
      return (view == (View)object);
    }
  }
}
