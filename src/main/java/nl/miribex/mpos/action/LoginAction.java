/*
 * Builds login-related Tasks. Each is an anonymous Task bound to the injected TaskDispatcher and a
 * readable name, and its execute calls the LoginService taken from the services factory. Most
 * tasks report their outcome by posting an ActionEvent tagged with the task's tag, with results in
 * its extras, as well as returning them. login, logout and reset also update or clear the session
 * info held by the services factory. logout and the APK download post their events from
 * postExecute rather than from execute.
 */
package nl.miribex.mpos.action;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.LoginService;
import com.zalteto.epos.services.base.SourceTask;
import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.UIOptions;
import com.zalteto.epos.services.data.VersionAndResellerInfo;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.SessionReceivedEvent;
import nl.miribex.mpos.ui.Notification;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("StaticFieldLeak")
public class LoginAction extends BaseAction {

	/**
	 * Bundle keys for the extras of the version-check event and the printable-reports event.
	 */
	public static final String TAG_CURRENT_VERSION = "CurrentVersion";

	public static final String TAG_HAS_NEW_VERSION = "HasNewVersion";

	public static final String TAG_OFFERED_VERSION = "OfferedVersion";

	public static final String TAG_PRINTABLE_REPORTS = "PrintableReports";




	/**
	 * Bit flag for reset; options are or-ed together and tested with a bitwise and.
	 */
	public static final int RESET_SERVER_AUTODETECTION = 0x1;

	/**
	 * Source-only marker for the int options of reset; nothing checks it at run time, so any int
	 * is accepted.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ResetOptions {
	}




	public Task<String> checkNewAppVersion(final String currentVersion) {
		return new Task<String>(taskDispatcher(), "Check the new version") {
			@Override
			protected String execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);

				// check new APK and get resellers data 
				VersionAndResellerInfo resellerInfo = loginService.isNewAppVersionAvailable(currentVersion);
				String offeredVersion = resellerInfo.getVersionNumber();
				String logoName = resellerInfo.getLogoName();

				Settings settings = getSettings();
				settings.setString(Settings.Meta.RESELLER_ABOUT_BOX_TEXT, resellerInfo.getAboutText());
				settings.setString(Settings.Meta.RESELLER_SUPPORT_MAIL, resellerInfo.getSupportEmail());

				// if no logo specified, then leave it empty..
				if (StringUtils.isNotEmpty(logoName)) {
					// Downloads the logo only when no local file by that name exists, so later
					// checks skip the download; the name is stored in both cases.
					if (!SystemUtils.isFileExists(getContext(), logoName)) {
						AreaService areaService = servicesFactory.get(AreaService.class);
						areaService.downloadResource(logoName, 0);
					}

					settings.setString(Settings.Meta.RESELLER_LOGO, logoName);
				} else {
					// Clearing the setting means an earlier logo name does not remain when the
					// server names no logo.
					settings.setString(Settings.Meta.RESELLER_LOGO, "");
				}

				// notify data
				long current = SystemUtils.toVersionNumber(currentVersion);
				long offered = SystemUtils.toVersionNumber(offeredVersion);

				Bundle extras = new Bundle();
				// True only when the offered number is strictly higher, so an equal or older
				// offered version reports no update.
				extras.putBoolean(TAG_HAS_NEW_VERSION, offered > current);
				extras.putString(TAG_CURRENT_VERSION, currentVersion);
				extras.putString(TAG_OFFERED_VERSION, offeredVersion);
				postEvent(new ActionEvent(getTag(), extras));

				return offeredVersion;
			}
		};
	}

	public Task<Void> checkPermissionByCode(final Session.Permission permission, final String managerCode) {
		return new Task<Void>(taskDispatcher(), "Check permission by code") {
			@Override
			protected Void execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				Boolean result = loginService.checkPermissionByCode(permission, managerCode);

				// The Boolean answer travels only in the event extras, under
				// CheckPermissionByCodeResponseResult, together with the code that was checked;
				// the task itself returns null.
				postEvent(new ActionEvent(getTag()).putExtra("CheckPermissionByCodeResponseResult", result)
						.putExtra("ManagerCode", managerCode));
				return null;
			}
		};
	}

	public Task<Void> disablePrintReport(final boolean isDisablePrintTicket) {
		return new Task<Void>(taskDispatcher(), "Disable print report") {
			@Override
			protected Void execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				loginService.disablePrintReport(isDisablePrintTicket);

				postEvent(new ActionEvent(getTag(), getExtras()));
				return null;
			}
		};
	}

	public Task<Void> downloadNewAppVersion() {
		return new Task<Void>(taskDispatcher(), "Download new application version") {
			@Override
			protected Void execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				loginService.downloadNewVersion(new SourceTask<Void>() {
					@Override
					public Void execute(Source source) throws Exception {
						File file = SystemUtils.getApkFile();

						BufferedSink buffer = Okio.buffer(Okio.sink(file));
						// The completed flag marks a full write. If writeAll throws, the sink is
						// still closed and the partial APK is deleted, so no truncated file is
						// left behind.
						boolean completed = false;
						try {
							buffer.writeAll(source);
							completed = true;
						} finally {
							buffer.close();
							if (!completed) {
								file.delete();
							}
						}

						return null;
					}
				});

				return null;
			}

			@Override
			protected void postExecute(Void results) {
				postEvent(new ActionEvent(getTag()));
			}
		};
	}

	public Task<Void> endCurrentShift() {
		return new Task<Void>(taskDispatcher(), "End current shift") {
			@Override
			protected Void execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				// Posts no event, unlike most tasks here.
				loginService.endCurrentShift();
				return null;
			}
		};
	}

	public Task<List<Drawer>> getDrawers(final String pinCode, final boolean autoLogon) {
		return new Task<List<Drawer>>(taskDispatcher(), "Get drawers") {
			@Override
			protected List<Drawer> execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				List<Drawer> drawerList = loginService.getDrawersList(pinCode, autoLogon);
				return drawerList;
			}
		};
	}

	public Task<List<PrintableReport>> getPrintableReports() {
		return new Task<List<PrintableReport>>(taskDispatcher(), "Printable reports") {
			@Override
			protected List<PrintableReport> execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				List<PrintableReport> results = loginService.printableReports();

				// ensureExtras returns the task's own extras when present, so the report list is
				// added into that same Bundle; otherwise a fresh Bundle is used.
				Bundle extras = ensureExtras(getExtras());
				// The cast requires the returned List implementation to be Serializable, otherwise
				// it throws a ClassCastException.
				extras.putSerializable(TAG_PRINTABLE_REPORTS, (Serializable)results);

				postEvent(new ActionEvent(getTag(), extras));
				return results;
			}
		};
	}

	public Task<UIOptions> getUIOptions() {
		return new Task<UIOptions>(taskDispatcher(), "Get UI options") {
			@Override
			protected UIOptions execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				// The bare UIOptions object is posted, so subscribers receive it by its type, not
				// through an ActionEvent.
				UIOptions options = loginService.getUIOptions();

				// post the retrieved object as event
				postEvent(options);
				return options;
			}
		};
	}

	public Task<Session> login(final String pin, final UUID drawerId, final boolean isTransferSession,
			final boolean autoLogon) {
		return new Task<Session>(taskDispatcher(), "Login") {
			@Override
			protected Session execute() throws Exception {
				PackageManager manager = getContext().getPackageManager();
				// The checked NameNotFoundException from getPackageInfo propagates out of execute.
				PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
				// Version code and name are joined with no separator; for example, code 42 and
				// name 1.3 give v421.3.
				String appVersion = "v" + info.versionCode + info.versionName;

				LoginService loginService = servicesFactory.get(LoginService.class);
				Session session = loginService.login(appVersion, pin, drawerId, isTransferSession, autoLogon);

				// Update the session info of the services factory
				updateSessionInfo(session);

				// post the retrieved object as event
				postEvent(new SessionReceivedEvent(session));

				// post the login event too when the session is usable
				if (session.status() == Session.Status.LOGIN_SUCCESS
						|| session.status() == Session.Status.SESSION_ACTIVE
						|| session.status() == Session.Status.PAYMENT_ACTIVE) {
					// Uses the fixed UserLogin tag instead of getTag(), and is skipped for every
					// other status, so only these three statuses count as a usable login.
					postEvent(new ActionEvent("UserLogin"));
				}

				return session;
			}
		};
	}

	public Task<Void> logout(final boolean logoutOnServer, final boolean gotoLoginScreen, final String msg) {
		return new Task<Void>(taskDispatcher(), "Logout") {
			@Override
			protected Void execute() throws Exception {
				if (logoutOnServer) {
					LoginService loginService = servicesFactory.get(LoginService.class);
					loginService.logout();
				}

				// Cleared whether or not the server was told. If the server logout throws, this
				// line is not reached and the session info stays.
				updateSessionInfo(null);
				return null;
			}

			@Override
			protected void postExecute(Void results) {
				// post the logout event
				postEvent(new ActionEvent("UserLogout", getExtras()));

				if (gotoLoginScreen) {
					UiUtils.showLoginScreen(getContext(), msg);
				}

				// dismiss all notifications
				for (Notification nt : Notification.values()) {
					UiUtils.dismissNotification(getContext(), nt);
				}
			}
		};
	}

	public Task<Void> printReport(final UUID ID, final String managerCode) {
		return new Task<Void>(taskDispatcher(), "Print report") {
			@Override
			protected Void execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				loginService.printReport(ID, managerCode);

				postEvent(new ActionEvent(getTag()));
				return null;
			}
		};
	}

	public Task<String> registerPOSTerminal(final String device) {
		return new Task<String>(taskDispatcher(), "Register POS terminal") {
			@Override
			protected String execute() throws Exception {
				LoginService loginService = servicesFactory.get(LoginService.class);
				String responseText = loginService.registerPOSTerminal(device);

				// The server's response text goes both into the event extras under ResponseText
				// and into the task result.
				postEvent(new ActionEvent(getTag()).putExtra("ResponseText", responseText));
				return responseText;
			}
		};
	}

	public Task<Void> reset(final @ResetOptions int options) {
		return new Task<Void>(taskDispatcher(), "Reset") {
			@Override
			protected Void execute() throws Exception {
				// Only the RESET_SERVER_AUTODETECTION bit is tested; with options 0 or any other
				// bits the task does nothing.
				if ((options & RESET_SERVER_AUTODETECTION) != 0) {
					updateSessionInfo(null);
				}

				return null;
			}
		};
	}

}
