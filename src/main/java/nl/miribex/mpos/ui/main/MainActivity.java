/*
 * Hosts the main screen. It applies the session locale and the theme, builds an activity object
 * graph on top of the application graph, injects the view, presenter, settings and event bus, and
 * forwards lifecycle and user events to the presenter. It also gathers scan input from three
 * sources and posts each one on the bus: NFC tags through foreground dispatch, character sequences
 * typed by keyboard-style scanners, and a camera scan code carried as an intent extra. NFC intents
 * that arrive in onNewIntent are held and posted in onPostResume, and the camera extra is also
 * read there.
 */
package nl.miribex.mpos.ui.main;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.Injector;
import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.R;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.utils.SystemUtils;

public class MainActivity extends AppCompatActivity
        implements HasObjectGraph,
        DialogResult<Bundle>,
        NavigationItemLongPressInterceptor.OnNavigationItemLongClickListener {

	public static final String TAG_STARTUP_ORDER = "StartupOrder";
	public static final String TAG_STARTUP_CODE = "StartupCode";

	public static final int STARTUP_NORMAL_FLOW = 1;
	public static final int STARTUP_ACTIVE_ORDER = 2;
	public static final int STARTUP_ACTIVE_PAYMENT = 3;

	@Inject
	Settings mSettings;

	@Inject
	MainView mView;

	@Inject
	MainPresenter mPresenter;

	@Inject
	Bus mEventBus;

	/**
	 * Set in onCreate and cleared in onDestroy, so getObjectGraph returns null after destruction.
	 */
	private ObjectGraph mActivityGraph;
	private PendingIntent nfcPendingIntent;
	private IntentFilter[] nfcIntentFilterArray;
	private String[][] nfcTechListsArray;
	/**
	 * Holds at most one pending NFC intent; a newer tag intent replaces an older one that has not
	 * been posted yet.
	 */
	private Intent nfcLastIntent;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale is applied to the base context before super.attachBaseContext, so resources
		// resolve in the session's language.
		Locale languageTag = SessionHelper.INSTANCE.getLocale();
		newBase = SystemUtils.updateLocale(newBase, languageTag);
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		POSApp app = ((POSApp) getApplication());
		int themeId = app.getAppTheme().getActivityThemeId();
		// The theme is set before super.onCreate and setContentView, so the inflated layout uses
		// it.
		setTheme(themeId);

		if(savedInstanceState != null && !SessionHelper.INSTANCE.hasSession()) {
			// Without a session, don't restore the saved fragments
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);
		ObjectGraph appGraph = (Injector.getApplicationGraph());
		// plus() adds the activity-scoped bindings to the application graph; inject must finish
		// before mSettings is read on the next line.
		mActivityGraph = appGraph.plus(new MainActivityModule(this));
		mActivityGraph.inject(this);
		setRequestedOrientation(mSettings.getScreenOrientation());

		// inject the action click handler to the view
		mView.setActionClickListener(mPresenter);
		// The presenter receives both the restored state and the extras of the launching intent,
		// after the view already has its action listener.
		mPresenter.onCreate(savedInstanceState, getIntent().getExtras());

		// FLAG_ACTIVITY_SINGLE_TOP makes NFC dispatch reuse this running instance through
		// onNewIntent instead of starting a new activity.
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			// The wildcard type matches NDEF messages of any MIME type.
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException ignored) { }
		nfcIntentFilterArray = new IntentFilter[]{ndef};

		// Each inner array is one tech list, and a tag matches if it supports every tech in any
		// one list; with one tech per list, a tag supporting any of these six techs is dispatched
		// here.
		nfcTechListsArray = new String[][]{
				new String[]{NfcA.class.getName()},
				new String[]{NfcB.class.getName()},
				new String[]{NfcF.class.getName()},
				new String[]{NfcV.class.getName()},
				new String[]{IsoDep.class.getName()},
				new String[]{Ndef.class.getName()},};
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPresenter.onResume();

		// Enable foreground dispatch for nfc scan events
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// getDefaultAdapter returns null on devices without NFC, so dispatch is simply skipped
		// there.
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilterArray, nfcTechListsArray);
		}

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// process NFC intent
		handleNFCIntent();
		// See if we have a camera scan code
		handleScanIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPresenter.onPause();

		// Clear the intent so we don't handle it again
		getIntent().removeExtra("WorkspaceState");

		// Disable foreground dispatch for nfc scan events
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mPresenter.onSaveState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityGraph = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When request 1001 succeeds, its extras are merged into this activity's intent; if they
		// carry CAMERA_SCAN_CODE, handleScanIntent posts it during the next onPostResume.
		if ((requestCode == 1001) && (resultCode == RESULT_OK)) {
			if (data.getExtras() != null) {
				// leave a simple bundle with extras
				getIntent().putExtras(data.getExtras());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer. Otherwise it is routed as action_system_back to the
		// action handler, and super is not called, so the activity does not finish by default.
		if (mView.isNavDrawerOpen())
			mView.closeNavDrawer();
		else {
			mView.getActionClickHandler().onClick(R.id.action_system_back);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Handle NFC
		if (null != intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)) {
			mPresenter.setNFCIntentScanned();
			nfcLastIntent = intent;
		}
	}

	// Buffer for key-down sequences from keyboard-style scanners
	private long lastKeyDownTimestamp = 0;
    private static final int KEYDOWN_SEQUENCE_MAX_SIZE = 64;
    /**
     * Milliseconds allowed between two keys before a partial sequence is thrown away.
     */
    private static final long KEYDOWN_SEQUENCE_TIMEOUT = 2000;
    private final StringBuilder keyDownBuffer = new StringBuilder();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys with no character, such as arrows, give 0 and are passed to super unbuffered.
		char unicodeChar = (char) event.getUnicodeChar();
		if (unicodeChar != 0) {
			long keyDownTimestamp = System.currentTimeMillis();
			// For example, "1" at t=0 followed by "2" at t=2500 ms exceeds the 2000 ms gap, so the
			// buffer is emptied before "2" is added.
			if (keyDownTimestamp > lastKeyDownTimestamp + KEYDOWN_SEQUENCE_TIMEOUT) {
				// reset when timeout is exceeded
				keyDownBuffer.setLength(0);
			}
			lastKeyDownTimestamp = keyDownTimestamp;

			int len = keyDownBuffer.length();
			// With len 64, delete(0, 1) drops the oldest character, leaving 63 before the append,
			// so the buffer never holds more than the last 64 characters.
			if (len >= KEYDOWN_SEQUENCE_MAX_SIZE) {
				// remove the oldest entries
				keyDownBuffer.delete(0, len - KEYDOWN_SEQUENCE_MAX_SIZE + 1);
			}
			if (unicodeChar == Config.KEYDOWN_SEQUENCE_TERMINATOR) {
				// Enter ends the sequence
				String keyDownSequence = keyDownBuffer.toString();
				// reset the buffer
				keyDownBuffer.setLength(0);
				// A terminator with nothing buffered posts no event.
				if (keyDownSequence.length() > 0) {
					// dispatch message on our bus
					mEventBus.post(new BarcodeScanEvent(0, "KEYDOWN", keyDownSequence));
				}
			} else {
				// add the key to the buffer
				keyDownBuffer.append(unicodeChar);
			}
			// Character keys are always consumed here, whether buffered or ending a sequence.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onUserInteraction() {
		mPresenter.onUserInteraction();
	}

	@Override
	public ObjectGraph getObjectGraph() {
		return mActivityGraph;
	}

	@Module(injects = MainActivity.class, complete = false, library = true)
	public static class MainActivityModule {

		private final MainActivity mActivity;

		MainActivityModule(MainActivity activity) {
			mActivity = activity;
		}

		@Provides
		@Singleton
		MainView provideMainView(Session session, Settings settings) {
			return new MainView(mActivity, session, settings);
		}

		@Provides
		DialogResult provideDialogResult(MainPresenter mainPresenter) {
			return mainPresenter;
		}

		@Provides
		ChildDialogResult provideChildDialogResult(MainPresenter mainPresenter) {
			return mainPresenter;
		}

		@Provides
		NavigationController provideNavigationController(MainPresenter mainPresenter) {
			return mainPresenter;
		}
	}

	@Override
	public void onDialogResult(String dialogTag, int resultCode, Bundle data) {
	}

	@Override
	public void onNavigationItemLongClick(NavigationItemLongPressInterceptor.SelectedItem itemHandle, View view) {
		NavigationView nav = ((NavigationView) findViewById(R.id.navigation_view));
		if (nav != null) {
			int id = itemHandle.getItemId(nav);
			// 2 = long press
			mView.sendUIEvent(id, 2);
		}
	}

	/**
	 * True between an onNewIntent that carries a tag and the next onPostResume.
	 */
	public boolean hasNFCIntent() {
		// Return that we got an intent from NFC
		return nfcLastIntent != null;
	}

	/**
	 * The intent is posted and then cleared, so each tag is posted once even across repeated
	 * resumes.
	 */
	private void handleNFCIntent() {
		// skip null intents
		if (nfcLastIntent == null) return;

		// Dispatch the NFCScanEvent on the bus
		mEventBus.post(new NFCScanEvent(nfcLastIntent));
		// set the last intent to null
		nfcLastIntent = null;
	}

	/**
	 * The code is posted with the same "KEYDOWN" source as keyboard sequences, then removed so a
	 * later resume does not post it again.
	 */
	private void handleScanIntent() {
		// See if we have an intent coming from a camera
		String code = getIntent().getStringExtra("CAMERA_SCAN_CODE");
		if (code != null) {
			// dispatch message on our bus
			mEventBus.post(new BarcodeScanEvent(0, "KEYDOWN", code));
			// remove it
			getIntent().removeExtra("CAMERA_SCAN_CODE");
		}
	}

}
