/*
 * Drives a Bluetooth magnetic card reader through states from feature off, Bluetooth off or on,
 * and connecting and setup, to connected, and turns swipes into CardSwipeEvent posts. start turns
 * Bluetooth on if needed and queues a connect to the address kept in settings. After that,
 * Bluetooth broadcasts, reader callbacks and delayed handler messages move the state. Every change
 * goes through updateState, which updates the notification and posts a BTReaderStateEvent. A
 * connection runs a two-step setup before counting as connected, and lost or failed connections
 * retry after a delay.
 */
package nl.miribex.mpos.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.OnReceiveListener;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.BTReaderStateEvent;
import nl.miribex.mpos.eventbus.CardSwipeEvent;
import nl.miribex.mpos.ui.Notification;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class BTMagReaderFeature extends Feature {
	public static final int STATE_FEATURE_OFF = 0;
	public static final int STATE_BLUETOOTH_OFF = 1;
	public static final int STATE_BLUETOOTH_ON = 2;
	public static final int STATE_READER_CONNECTING = 3;
	public static final int STATE_READER_SETUP = 4;
	public static final int STATE_READER_CONNECTED = 5;

	/**
	 * RECONNECT and CONNECT_TO close the helper and queue RECONNECT_NOW, which does the actual
	 * connect.
	 */
	private static final int MSG_CONNECT_TO = 1;
	private static final int MSG_RECONNECT = 2;
	private static final int MSG_RECONNECT_NOW = 3;
	private static final int MSG_SWIPE_TIMEOUT = 4;

	/**
	 * Delays in milliseconds: the wait before retrying a failed or lost connection, the pause
	 * after closing before connecting, and how long partial swipe data may wait for the rest.
	 */
	private static final int TIMEOUT_DELAY_BETWEEN_ATTEMPTS = 20000;
	private static final int TIMEOUT_RECONNECT_AFTER_CLOSE = 500;
	private static final int TIMEOUT_SWIPE_DATA_RECEIVE = 1000;

	private int mState = STATE_FEATURE_OFF;
	private String mStateMessage;

	/**
	 * Records whether the adapter was already on at start; stop disables Bluetooth only when this
	 * is false.
	 */
	private boolean mBluetoothWasEnabled;

	private IDTechOpenHelper mIDTechHelper = null;

	/**
	 * Setup step: 0 idle, 1 waiting for the reply to setDefault, 2 waiting for the reply to
	 * setMagneticTrack.
	 */
	private int mSetupSequence = 0;

	/**
	 * Swipe data collected from the chunks received so far.
	 */
	private final StringBuilder mSwipeData = new StringBuilder();

	@Override
	protected void start() {
		mIDTechHelper = new IDTechOpenHelper(getContext());
		mIDTechHelper.setOnReceiveListener(mIDTechHelperListener);

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The receiver is registered before enable() is called, so the STATE_ON broadcast that
		// follows is caught and queues the reconnect.
		getContext().registerReceiver(mBluetoothStateReceiver, filter);

		subscribeToEventBus();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the feature stays in the Bluetooth-off state, shows a toast and a
		// notification, and never tries to connect.
		if (adapter == null) {
			String msg = getString(R.string.msg_bt_not_available);
			UiUtils.showToast(getContext(), msg);
			updateState(STATE_BLUETOOTH_OFF, msg);
			return;
		}

		mBluetoothWasEnabled = adapter.isEnabled();
		if (!mBluetoothWasEnabled) {
			adapter.enable();
		} else {
			updateState(STATE_BLUETOOTH_ON, getString(R.string.hc_reader_reconnect_pending));
			mHandler.obtainMessage(MSG_RECONNECT).sendToTarget();
		}
	}

	@Override
	protected void stop() {
		// Moving to the off state first drops every pending handler message, and the reader
		// callbacks return early in that state, so nothing reconnects while the helper closes.
		updateState(STATE_FEATURE_OFF, "Feature is turned off");
		mSwipeData.setLength(0);

		unsubscribeFromEventBus();

		getContext().unregisterReceiver(mBluetoothStateReceiver);

		mIDTechHelper.close();
		mIDTechHelper = null;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if(!mBluetoothWasEnabled) {
				adapter.disable();
			}
		}
	}

	@Override
	protected boolean isStarted() {
		// Any state other than STATE_FEATURE_OFF counts as started, including Bluetooth off.
		return mState != STATE_FEATURE_OFF;
	}

	/**
	 * Otto calls this producer for each new subscriber, which then receives the current state and
	 * last message at once.
	 */
	@Produce
	public BTReaderStateEvent produceBTMagStateEvent() {
		return new BTReaderStateEvent(mState, mStateMessage);
	}

	/**
	 * Lists the paired devices; the list is empty when there is no Bluetooth adapter.
	 */
	public List<BluetoothDevice> getAvailableDevices() {
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			for (BluetoothDevice bt : pairedDevices) {
				list.add(bt);
			}
		}

		return list;
	}

	public void reconnect() {
		// Dropping all pending messages, including the swipe timeout, leaves this connect request
		// as the only one queued.
		mHandler.removeCallbacksAndMessages(null);
		String deviceAddress = getSettings().getString(Settings.Meta.LOYALTY_BT_DEVICE_ADDR);
		mHandler.obtainMessage(MSG_CONNECT_TO, deviceAddress).sendToTarget();
	}

	public void reconnect(String deviceAddress) {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.obtainMessage(MSG_CONNECT_TO, deviceAddress).sendToTarget();
	}

	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Turning on is ignored; STATE_ON queues a reconnect, while turning off or off
				// moves to the Bluetooth-off state, which drops pending messages.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_TURNING_ON:
						break;

					case BluetoothAdapter.STATE_ON:
						updateState(STATE_BLUETOOTH_ON, getString(R.string.hc_reader_reconnect_pending));
						mHandler.obtainMessage(MSG_RECONNECT).sendToTarget();
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
					case BluetoothAdapter.STATE_OFF:
						updateState(STATE_BLUETOOTH_OFF, getString(R.string.msg_bt_disabled));
						break;
				}
			}
		}
	};

	private final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RECONNECT:
					String deviceAddress = getSettings().getString(Settings.Meta.LOYALTY_BT_DEVICE_ADDR);
					reconnectDelayed(deviceAddress, TIMEOUT_RECONNECT_AFTER_CLOSE);
					break;

				case MSG_RECONNECT_NOW:
					// A connect runs only from the Bluetooth-on state, so a delayed attempt is
					// dropped if it arrives after Bluetooth went off, after the feature stopped,
					// or while another connect is under way.
					if (mState == STATE_BLUETOOTH_ON) {
						updateState(STATE_READER_CONNECTING, getString(R.string.hc_reader_connecting));
						String deviceAddr = (String) msg.obj;
						mIDTechHelper.connect(deviceAddr);
					}
					break;

				case MSG_CONNECT_TO:
					String deviceAddr = (String) msg.obj;
					reconnectDelayed(deviceAddr, TIMEOUT_RECONNECT_AFTER_CLOSE);
					break;

				case MSG_SWIPE_TIMEOUT:
					// Partial swipe data got no further chunk within a second, so it is discarded
					// and a CardSwipeEvent(1) is posted instead.
					mSwipeData.setLength(0);
					BTMagReaderFeature.this.postEvent(new CardSwipeEvent(1));
					break;

			}

			return false;
		}
	});

	private final OnReceiveListener mIDTechHelperListener = new OnReceiveListener() {
		public void onConnecting() {
			// nothing to do
		}

		@Override
		public void onConnected() {
			// Starts setup step 1; onReceivedSuccess then sends the track setting and finally
			// marks the reader connected.
			if (mState == STATE_FEATURE_OFF) return;

			updateState(STATE_READER_SETUP, getString(R.string.hc_reader_setup_started));
			mSetupSequence = 1;
			mIDTechHelper.setDefault();
		}

		@Override
		public void onConnectedError(int funcType, String statusString) {
			if (mState == STATE_FEATURE_OFF || mState == STATE_BLUETOOTH_OFF) return;

			// A failed connect, like a disconnect below, returns to Bluetooth on, clears setup and
			// retries after 20 s through scheduleNextTryToConnect.
			String msg = getString(R.string.hc_reader_connect_failed) + "\n" + statusString;
			updateState(STATE_BLUETOOTH_ON, msg);
			scheduleNextTryToConnect();
			mSetupSequence = 0;
		}

		@Override
		public void onDisconnected() {
			if (mState == STATE_FEATURE_OFF || mState == STATE_BLUETOOTH_OFF) return;

			updateState(STATE_BLUETOOTH_ON, getString(R.string.hc_reader_reconnect_pending));
			scheduleNextTryToConnect();
			mSetupSequence = 0;
		}

		@Override
		public void onReceivedData(int funcType, byte[] data) {
			if (mState == STATE_FEATURE_OFF) return;

			// Only data reports of function type 0x13 go into the swipe buffer; all other reports
			// are ignored.
			if (funcType == 0x13) {
				mSwipeData.append(new String(data, 0, data.length));
				String track = mSwipeData.toString();

				// received piece of data so remove previously scheduled timed out event (if any)
				mHandler.removeMessages(MSG_SWIPE_TIMEOUT);

				// A chunk is complete when a '%' or ';' is followed by at least one character and
				// then a '?'. (?s) lets '.' cross line breaks. For example ";1234?" is parsed now,
				// while ";1234" arms a 1 s timeout. Chunks are collected and tested together, and any
				// later chunk cancels the timeout.
				if (track.matches("(?s).*[%;].+\\?.*")) {
					// good, we've received whole data
					mSwipeData.setLength(0);
					parseCardData(track);
				} else {
					Message m = mHandler.obtainMessage(MSG_SWIPE_TIMEOUT);
					mHandler.sendMessageDelayed(m, TIMEOUT_SWIPE_DATA_RECEIVE);
				}
			}
		}

		@Override
		public void onReceivedFailed(int funcType) {
			if (mState == STATE_FEATURE_OFF || mState == STATE_BLUETOOTH_OFF) return;

			// A failed setup step falls back to Bluetooth on and clears setup, but, unlike a
			// connect error, queues no retry here.
			updateState(STATE_BLUETOOTH_ON, getString(R.string.hc_reader_setup_failed));
			mSetupSequence = 0;
		}

		@Override
		public void onReceivedSuccess(int funcType) {
			if (mState == STATE_FEATURE_OFF) return;

			// Each acknowledged step advances the sequence: after step 1 the track setting is
			// sent, and after step 2 the reader counts as connected. A success while the sequence
			// is 0 changes nothing.
			if (mSetupSequence == 1) {
				mIDTechHelper.setMagneticTrack(0x38);
				mSetupSequence = 2;
			} else if (mSetupSequence == 2) {
				updateState(STATE_READER_CONNECTED, "Reader connected");
				mSetupSequence = 0;
			}
		}
	};

	private void parseCardData(String trackRaw) {
		String t1 = null;
		String t2 = null;

		// Splits on carriage returns. Later segments overwrite earlier ones, giving t1 from the
		// text between '%' and the next '?' and t2 from the text between ';' and the next '?'. For
		// "%B123^X?;456=7?", t1 is "B123^X" and t2 is "456=7"; a track that is not found stays
		// null.
		String[] cards = trackRaw.split("\r");
		if (cards != null) {
			for (String track : cards) {
				int start1 = track.indexOf('%');
				int start2 = track.indexOf(';');
				int end1 = track.indexOf('?', start1);
				int end2 = track.indexOf('?', start2);
				if (start1 != -1 && end1 != -1) t1 = track.substring(start1 + 1, end1);
				if (start2 != -1 && end2 != -1) t2 = track.substring(start2 + 1, end2);
			}

			postEvent(new CardSwipeEvent(t1, t2));
		} else {
			postEvent(new CardSwipeEvent(1));
		}
	}

	private void reconnectDelayed(String deviceAddr, long timeout) {
		mIDTechHelper.close();
		// The helper is closed even when no address is stored; then nothing is queued, and the
		// reader stays disconnected until a reconnect call or until Bluetooth turns on again.
		if (StringUtils.isEmpty(deviceAddr)) {
			return;
		}

		Message m = mHandler.obtainMessage(MSG_RECONNECT_NOW, deviceAddr);
		mHandler.sendMessageDelayed(m, timeout);
	}

	private void scheduleNextTryToConnect() {
		// Retries use the address read from settings at retry time, after the longer 20 s wait.
		String deviceAddress = getSettings().getString(Settings.Meta.LOYALTY_BT_DEVICE_ADDR);
		reconnectDelayed(deviceAddress, TIMEOUT_DELAY_BETWEEN_ATTEMPTS);
	}

	private void updateState(int state, String message) {
		// Repeating the current state does nothing: the stored message stays as it was and no
		// event is posted.
		if (mState == state) return;

		mState = state;
		mStateMessage = message;

		// Both off states drop every pending reconnect and swipe-timeout message. Bluetooth on
		// shows the pending-reconnect text whatever message was passed. The setup state has no
		// case here, so its notification stays as it was.
		switch (mState) {
			case STATE_FEATURE_OFF:
				mHandler.removeCallbacksAndMessages(null);
				UiUtils.dismissNotification(getContext(), Notification.BT_CARD_READER_NOT_CONNECTED);
				break;

			case STATE_BLUETOOTH_OFF:
				mHandler.removeCallbacksAndMessages(null);
				UiUtils.showNotification(getContext(), Notification.BT_CARD_READER_NOT_CONNECTED, message);
				break;

			case STATE_BLUETOOTH_ON:
				String s = getString(R.string.hc_reader_reconnect_pending);
				UiUtils.showNotification(getContext(), Notification.BT_CARD_READER_NOT_CONNECTED, s);
				break;

			case STATE_READER_CONNECTING:
				UiUtils.showNotification(getContext(), Notification.BT_CARD_READER_NOT_CONNECTED, message);
				break;

			case STATE_READER_CONNECTED:
				UiUtils.dismissNotification(getContext(), Notification.BT_CARD_READER_NOT_CONNECTED);
				break;
		}

		// send event regardless to notify the opposite side
		postEvent(new BTReaderStateEvent(state, message));
	}
}
