/*
 * Dialog-styled activity that shows the Bluetooth card reader's state and offers a reconnect
 * button. Injection supplies the bus and the action factory. While resumed, the activity is
 * registered on the bus, and each BTReaderStateEvent sets the state text and enables or disables
 * reconnect. The reconnect button asks the action factory for BTMagReaderFeature and calls
 * reconnect on it.
 */
package nl.miribex.mpos.ui.winsale;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.BTMagReaderFeature;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.eventbus.BTReaderStateEvent;
import nl.miribex.mpos.utils.SystemUtils;

/**
 * Opened from the ongoing "BT card reader not connected" notification. Shows the state of the
 * Bluetooth card reader (the feature produces its current state on register) and offers a
 * reconnect.
 */
public class CardReaderStateActivity extends AppCompatActivity {

    @Inject Bus mEventBus;
    @Inject ActionFactory mActionFactory;

    private TextView mStateText;
    private Button mReconnectButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the session's locale before any resource is read, so the
        // strings below come in that language.
        super.attachBaseContext(SystemUtils.updateLocale(newBase, SessionHelper.INSTANCE.getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window and the views inflated
        // afterwards use it.
        setTheme(((POSApp) getApplication()).getAppTheme().getDialogLikeThemeId());
        super.onCreate(savedInstanceState);
        // Fills mEventBus and mActionFactory, which are null until this runs.
        Injector.inject(this);
        setContentView(R.layout.activity_card_reader_state);

        mStateText = findViewById(R.id.reader_state_text);
        mReconnectButton = findViewById(R.id.reader_reconnect_button);
        mReconnectButton.setOnClickListener(v -> {
            BTMagReaderFeature feat = mActionFactory.getFeature(BTMagReaderFeature.class);
            // getFeature can return null, in which case the tap does nothing.
            if (feat != null) {
                feat.reconnect();
            }
        });
        findViewById(R.id.reader_close_button).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on each resume brings in the state produced on register, so a change
        // missed while paused still shows.
        mEventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Subscribe
    public void onBTReaderStateEvent(BTReaderStateEvent ev) {
        // States 1 and 5 have fixed texts. States 3 and 4 show the event's message when it has
        // one; otherwise they fall through to the default reader-unavailable text, which every
        // other state also gets.
        switch (ev.getState()) {
            case 1:
                mStateText.setText(R.string.hc_dialog_bluetooth_unavailable);
                break;
            case 5:
                mStateText.setText(R.string.hc_reader_connected);
                break;
            case 3:
            case 4:
                if (ev.getMessage() != null) {
                    mStateText.setText(ev.getMessage());
                    break;
                }
            default:
                mStateText.setText(R.string.hc_dialog_reader_unavailable);
                break;
        }
        // A reconnect needs Bluetooth on, and is pointless while connected.
        mReconnectButton.setEnabled(ev.isBluetoothEnabled() && !ev.isReaderConnected());
    }
}
