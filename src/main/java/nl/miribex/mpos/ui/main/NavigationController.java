/*
 * Declares the navigation operations that the main screen's controller provides: dispatching
 * drawer actions by id and tap, opening specific screens that mostly take a Workspace, restoring a
 * saved workspace state, logging out and creating new workspace builders.
 */
package nl.miribex.mpos.ui.main;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalteto.epos.services.data.ActiveShift;

import java.util.List;

import nl.miribex.mpos.data.Workspace;

public interface NavigationController {
	boolean execNavDrawerAction(int actionId, int tap);
	/**
	 * Same dispatch as above, but also passes a Bundle alongside the action id and tap.
	 */
	boolean execNavDrawerAction(int actionId, int tap, Bundle extra);
	void goToAccountDetails(Bundle extra);
	void goToActiveShiftsScreen(@NonNull Workspace ws, @NonNull List<ActiveShift> data, String title);
	void goToAreaScreen(@NonNull Workspace ws);
	void goToMenuScreen(@NonNull Workspace ws);
	void goToOrderScreen(@NonNull Workspace ws);
	void goToPaySplitScreen(@NonNull Workspace ws);
	void goToPaymentScreen(@NonNull Workspace ws);
	void goToReceiptScreen(@NonNull Workspace ws, String id);
	void goToRootScreen();
	void goToSavedState(@NonNull final Workspace.State state);
	void goToSettingsScreen(boolean startSyncRequest, boolean writePrinterLogo);
	void goToStockEditor(@NonNull Workspace ws);
	void goToWebViewScreen(@NonNull Workspace ws, String url, String options);
	void logout(boolean keepData, String errorMsg);
	void manageCustomerAccounts();
	@NonNull Workspace.Builder newWorkspace();
	void startDelayedLogout(String errorMsg);
}
