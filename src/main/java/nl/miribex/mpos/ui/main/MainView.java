/*
 * Builds the main screen's frame around an activity: a navigation drawer whose menu is cut down by
 * session permissions, server type and screen orientation, a second drawer holding a calculator,
 * and a toolbar that switches between a hamburger and a back button. Drawer menu taps, toolbar
 * taps and calculator taps all go into one shared OnClickHandler, whose listener the owner
 * installs with setActionClickListener. It also swaps the fragment in the content frame while
 * keeping a retained model fragment present. It shows the card swipe, pincode, payment method, EFT
 * device and end-shift dialogs, and updates a message count badge from the workspace's server
 * notifications.
 */
package nl.miribex.mpos.ui.main;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;

import java.io.File;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.ActivityView;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.RetainModelFragment;
import nl.miribex.mpos.ui.common.CalculatorDialog;
import nl.miribex.mpos.ui.common.ConfirmRxDialog;
import nl.miribex.mpos.ui.common.GenericSelectRxDialog;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.SelectEFTDeviceDialog;
import nl.miribex.mpos.ui.winsale.CardSwipeDialog;
import nl.miribex.mpos.utils.OnClickHandler;

import org.apache.commons.lang3.StringUtils;

public class MainView extends ActivityView {
	/**
	 * Tag used to find an already shown card swipe dialog so it can be removed before a new one is
	 * added.
	 */
	private static final String DIALOG_CARD_SWIPE = "CardSwipeDialog";
	@NonNull
	private final OnClickHandler mActionClickHandler = new OnClickHandler();
	/**
	 * These lookups run as field initializers, right after super(owner) returns and before the
	 * constructor body, so they rely on getActivity() already being usable at that point.
	 */
	@NonNull
	private final DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
	@NonNull
	private final Toolbar toolbar = getActivity().findViewById(R.id.app_toolbar);
	private final @NonNull CalculatorNavigationView mCalculationDrawer;
	/**
	 * The toggle, badge and message counter are created only when the server is not FuturePOS; for
	 * FuturePOS they stay null.
	 */
	private ActionBarDrawerToggle toggle;
	private BadgeDrawerArrowDrawable topMessagesBadge;
	private TextView tvMessagesCount;
	
	public MainView(AppCompatActivity owner, @NonNull Session session, @NonNull Settings settings) {
		super(owner);
		
		toolbar.setNavigationIcon(R.drawable.ic_hamburger_white);
		
		final NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
		final View header = navigationView.inflateHeaderView(R.layout.activity_app_drawer_header);
		final TextView customerText = header.findViewById(R.id.user_name);
		// The logo is read from a file in the cache directory named by the settings; if the file
		// is absent or cannot be decoded, createFromPath yields null and the layout's default
		// image stays.
		String logoName = settings.getString(Settings.Meta.RESELLER_LOGO);
		if (StringUtils.isNotEmpty(logoName)) {
			final Drawable logo = BitmapDrawable.createFromPath((new File(owner.getCacheDir(), logoName)).getAbsolutePath());
			if (logo != null) {
				final ImageView logImageView = header.findViewById(R.id.company_logo);
				logImageView.setImageDrawable(logo);
			}
		}
		mCalculationDrawer = getActivity().findViewById(R.id.navigation_view2);
		// DrawerLayout starts drawers unlocked, so this locks the calculator drawer closed until a
		// screen enables it.
		enableCalcDrawer(false);
		
		
		customerText.setText(session.fullName());
		Menu menu = navigationView.getMenu();
		if (session.isPosMode()) {
			menu.removeItem(R.id.menu_app_goto_area);
		}
		if (session.permission(Session.Permission.STOCK_EDIT) == Session.PermissionValue.NO) {
			menu.removeItem(R.id.menu_app_stock_editor);
		}
		if (session.permission(Session.Permission.REOPEN_ORDER) == Session.PermissionValue.NO) {
			menu.removeItem(R.id.menu_app_reopen_order);
		}
		if (session.permission(Session.Permission.END_CURRENT_SHIFT) == Session.PermissionValue.NO) {
			menu.removeItem(R.id.menu_end_current_shift);
		}
		if (session.webLinks().size() == 0) {
			menu.removeItem(R.id.menu_app_external_weblinks);
		}
		switch (getDisplayOrientation()) {
			case Configuration.ORIENTATION_LANDSCAPE: // Landscape format
			case Configuration.ORIENTATION_SQUARE:
				if (session.permission(Session.Permission.REPRINT_ORDER) == Session.PermissionValue.NO) {
					menu.removeItem(R.id.menu_app_reprint_order);
					menu.removeItem(R.id.menu_app_reopen_reprint_order);
				} else {
					menu.removeItem(R.id.menu_app_reopen_order);
					menu.removeItem(R.id.menu_app_reprint_order);
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT: // Portrait format
				menu.removeItem(R.id.menu_app_reopen_reprint_order);
				if (session.permission(Session.Permission.REPRINT_ORDER) == Session.PermissionValue.NO) {
					menu.removeItem(R.id.menu_app_reprint_order);
				}
				break;
		}
		// The toggle is attached as a drawer listener and synced so its arrow drawable matches the
		// drawer's current open state; the message counter lives in the action view of the
		// messages menu item.
		if (session.serverId() == Session.ServerId.FuturePOS) {
			menu.removeItem(R.id.menu_app_messages);
		} else {
			toggle = new ActionBarDrawerToggle(
					getActivity(),
					drawerLayout,
					toolbar,
					R.string.navigation_drawer_open,
					R.string.navigation_drawer_close);
			topMessagesBadge = new BadgeDrawerArrowDrawable(toolbar.getContext());
			tvMessagesCount = (MenuItemCompat.getActionView(menu.findItem(R.id.menu_app_messages))).findViewById(R.id.tv_messages_count);
			drawerLayout.addDrawerListener(toggle);
			toggle.syncState();
		}
		if (session.permission(Session.Permission.SHIFT_MANAGEMENT) == Session.PermissionValue.NO) {
			menu.removeItem(R.id.menu_app_shift_management);
		}
		if (session.permission(Session.Permission.UNEXPECTED_PAYMENTS) == Session.PermissionValue.NO) {
			menu.removeItem(R.id.menu_app_unexpected_payments);
		}
		if (!session.isCustomerAccountEnabled()) {
			menu.removeItem(R.id.menu_app_customer_accounts);
		}
		if ((session.permission(Session.Permission.SELF_SERVICE_STATUS) == Session.PermissionValue.NO) || !session.hasSalesChannels()) {
			menu.removeItem(R.id.menu_app_sales_channels);
		}
		// Without reprint permission the disable-print-ticket item is hidden and disabled;
		// otherwise its checkbox is set from the session's current flag.
		if (session.permission(Session.Permission.REPRINT_ORDER) == Session.PermissionValue.NO) {
			MenuItem disableTicketPrintMenuItem = menu.findItem(R.id.menu_app_disable_print_ticket);
			if (disableTicketPrintMenuItem != null) {
				disableTicketPrintMenuItem.setVisible(false);
				disableTicketPrintMenuItem.setEnabled(false);
			}
		} else {
			updateMenuItemCheckBox(menu, session.isDisablePrintTicket());
		}
		
		navigationView.setNavigationItemSelectedListener(
				item -> {
					// The drawer is closed before the action is dispatched; the handler's return
					// value decides whether NavigationView shows the item as selected.
					closeNavDrawer();
					return mActionClickHandler.onMenuItemClick(item);
				}
		);
		// showBackButtons later replaces this listener along with the icon.
		toolbar.setNavigationOnClickListener(v -> mActionClickHandler.onClick(R.id.action_toolbar_home));
		mCalculationDrawer.initCalculator(session);
		mCalculationDrawer.setOnClickHandler(mActionClickHandler);
	}
	
	public void closeNavDrawer() {
		drawerLayout.closeDrawers();
	}
	
	public OnClickHandler getActionClickHandler() {
		return mActionClickHandler;
	}
	
	public Fragment getScreenFragment() {
		return getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
	
	/**
	 * The lock mode changes only when it differs from the request. Disabling locks closed only a
	 * drawer that is currently unlocked, so a locked-open mode set elsewhere is left as it is.
	 */
	public void enableCalcDrawer(boolean enabled) {
		int mode = drawerLayout.getDrawerLockMode(mCalculationDrawer);
		if ((enabled) && (mode != DrawerLayout.LOCK_MODE_UNLOCKED)) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mCalculationDrawer);
		} else if ((!enabled) && (mode == DrawerLayout.LOCK_MODE_UNLOCKED)) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mCalculationDrawer);
		}
	}

    /**
     * Any mode other than unlocked counts as locked, including locked open.
     */
    public boolean isCalcDrawerLocked() {
        return drawerLayout.getDrawerLockMode(mCalculationDrawer) != DrawerLayout.LOCK_MODE_UNLOCKED;
    }

	public boolean isNavDrawerOpen() {
		return drawerLayout.isDrawerOpen(Gravity.START);
	}
	
	public void openCalcDrawer() {
		// Opens in every mode except locked closed, so a locked-open drawer still gets the open
		// call.
		if (drawerLayout.getDrawerLockMode(mCalculationDrawer) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
			drawerLayout.openDrawer(mCalculationDrawer);
		}
	}
	
	public void openNavDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}
	
	public void setActionClickListener(@NonNull OnActionClickListener listener) {
		mActionClickHandler.setOnActionClickListener(listener);
	}
	
	/**
	 * The icon and click target change together: true gives the back arrow sending
	 * action_toolbar_back, and false gives the hamburger sending action_toolbar_home.
	 */
	public void showBackButtons(final boolean enabled) {
		if (toolbar != null) {
			toolbar.setNavigationIcon(enabled ? R.drawable.abc_ic_ab_back_material : R.drawable.ic_hamburger_white);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActionClickHandler.onClick(enabled ? R.id.action_toolbar_back : R.id.action_toolbar_home);
				}
			});
		}
	}
	
	public void showCardSwipeDialog(@NonNull String message, int dialogId, int dismissActionId) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(DIALOG_CARD_SWIPE);
		if (f != null) {
			// The old dialog is removed and pending transactions run at once, so it is gone before
			// a new fragment with the same tag is shown.
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(f);
			transaction.commit();
			fm.executePendingTransactions();
		}
		DialogFragment dlg = CardSwipeDialog.newInstance(null, message, dialogId, dismissActionId);
		dlg.show(fm, DIALOG_CARD_SWIPE);
	}
	
	public Maybe<RxDialogChoice> showConfirmEndCurrentShift() {
		return (new ConfirmRxDialog(getActivity(), R.string.dialog_end_current_shift))
				.title(R.string.start_menu_end_current_shift)
				.negativeButton(R.string.common_confirm_cancel)
				.show();
	}
	
	public void showPincodeDialog(String tag, Bundle extra) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// The manager PIN is entered through the calculator dialog with masked input, and its
		// accepted range runs from zero to 99999999 whole units. The caller's tag and extra bundle
		// go with the dialog.
		DialogFragment dlg = (new CalculatorDialog.Builder())
				.setMinValue(Money.ZERO)
				.setMaxValue(MoneyFactory.fromUnits(99999999, 0))
				.setSecureInput()
				.setTitle(getString(R.string.common_manager_pin_title))
				.setMessage(getString(R.string.common_manager_pin))
				.setExtra(extra)
				.buildDialog();
		dlg.show(fm, tag);
	}
	
	Maybe<SelectEFTDeviceDialog.ReturnData> showSelectEFTDeviceDialog(@NonNull PaymentMethod method, @Nullable List<EFTDevice> devices, @Nullable UUID selectedId) {
		return (new SelectEFTDeviceDialog(getActivity(), method, devices))
				.setSelectedDeviceId(selectedId)
				.show();
	}
	
	Maybe<PaymentMethod> showSelectPaymentMethodDialog(@NonNull List<PaymentMethod> methods) {
		return (new GenericSelectRxDialog<>(getActivity(), methods))
				.title(R.string.dialog_select_payment_method_title)
				.show();
	}
	
	public void updateMessagesCountBadges(@NonNull Workspace ws) {
		List<ServerNotification> notifications = ws.serverNotifications();
		
		// Nothing happens when the workspace has no notification list or the badge was never
		// created, as on FuturePOS. Otherwise the badge is put on the toggle on each call. For
		// example, 3 notifications set both the badge and the drawer counter to "3" and show them.
		if ((notifications != null) && (topMessagesBadge != null)) {
			toggle.setDrawerArrowDrawable(topMessagesBadge);
			int msgCount = notifications.size();
			// With a count of 0 the drawer counter is hidden and the badge disabled; a later count
			// shows them again.
			if (msgCount > 0) {
				topMessagesBadge.setText(String.valueOf(msgCount));
				topMessagesBadge.setEnabled(true);
				if (tvMessagesCount != null) {
					tvMessagesCount.setText(String.valueOf(msgCount));
					tvMessagesCount.setVisibility(View.VISIBLE);
				}
			} else {
				tvMessagesCount.setVisibility(View.GONE);
				topMessagesBadge.setEnabled(false);
			}
		}
	}
	
	public void updateTicketPrintingCheckBox(boolean isDisablePrintTicket) {
		// The navigation view is looked up again here, because the constructor keeps no reference
		// to it.
		final NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
		updateMenuItemCheckBox(navigationView.getMenu(), isDisablePrintTicket);
		showMessage(isDisablePrintTicket ? R.string.msg_printing_disabled : R.string.msg_printing_enabled);
	}
	
	void sendUIEvent(int actionId, int tap) {
		// Forwards a synthetic action into the same handler as real taps, with no extra bundle.
		mActionClickHandler.onClick(actionId, tap, null);
	}
	
	void switchScreenFragment(Fragment fragment) {
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment retainFragment = fm.findFragmentByTag("RetainModel");
		// The progress bar is hidden before the swap. The retained model fragment is added in the
		// same transaction as the replace, only when no fragment with that tag exists, so there is
		// never more than one.
		showProgressBar(false);
		FragmentTransaction ft = fm.beginTransaction();
		if (retainFragment == null) {
			retainFragment = new RetainModelFragment();
			ft.add(retainFragment, "RetainModel");
		}
		ft.replace(R.id.content_frame, fragment);
		// commit() is asynchronous, so the new fragment is not attached yet when this method
		// returns.
		ft.commit();
	}
	
	/**
	 * The checkbox is the menu item's action view; a missing item or action view is ignored.
	 */
	private void updateMenuItemCheckBox(@NonNull Menu menu, boolean isChecked) {
		MenuItem disableTicketPrintMenuItem = menu.findItem(R.id.menu_app_disable_print_ticket);
		if (disableTicketPrintMenuItem != null) {
			CheckBox printCheckBox = (CheckBox) disableTicketPrintMenuItem.getActionView();
			if (printCheckBox != null) {
				printCheckBox.setChecked(isChecked);
			}
		}
	}
	
}
