/*
 * Turns Android connectivity broadcasts into a stream of ConnectivityEvent values. The constructor
 * seeds a BehaviorRelay with a disconnected event and registers a receiver. Each broadcast runs
 * updateNetworkReachability(), which looks for a connected network and emits only when the network
 * type differs from the last emitted one, so subscribers get the latest state first and then the
 * changes.
 */
package nl.miribex.mpos.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Observable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConnectivityController {
    private final ConnectivityManager connectivityManager;
    /**
     * The relay replays its latest event to each new subscriber, and updateNetworkReachability()
     * reads its current value, which is why the constructor seeds it before registering the
     * receiver.
     */
    private final BehaviorRelay<ConnectivityEvent> stateRelay = BehaviorRelay.create();

    @Inject
    public ConnectivityController(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // init the relay with zero state
        stateRelay.accept(new ConnectivityEvent(-1, "Startup"));

        // register and track the data connectivity state changes
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver networkDataStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNetworkReachability();
            }
        };
        context.registerReceiver(networkDataStateReceiver, intentFilter);
    }

    public Observable<ConnectivityEvent> getConnectivityEvents() {
        return stateRelay;
    }

    private void updateNetworkReachability() {
        if (connectivityManager == null)
            return;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // when the active network is null, look for any other connected network
        if (activeNetwork == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            for (Network network : connectivityManager.getAllNetworks())
                if (network != null) {
                    // On API 21+ each non-null network is checked and the first connected one is
                    // taken. If none is connected, activeNetwork keeps the last non-null info but
                    // isConnected stays false, so the else branch runs.
                    activeNetwork = connectivityManager.getNetworkInfo(network);
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        isConnected = true;
                        break;
                    }
                }

        if (isConnected) {

            ConnectivityEvent currentState = stateRelay.getValue();
            int currentType = currentState.type();
            int newType = activeNetwork.getType();

            if (newType != currentType) {

                // A type of -1 means no connection. Between two different connected types a -1
                // event is emitted first, so going from Wi-Fi to mobile yields -1 and then the
                // mobile type, while going from the -1 startup seed to Wi-Fi yields only the Wi-Fi
                // event.
                if (currentType >= 0)
                    stateRelay.accept(new ConnectivityEvent(-1, "Connectivity has changed"));

                stateRelay.accept(new ConnectivityEvent(newType, activeNetwork.getTypeName()));
            }
        } else {
            // Only a previously connected state produces "No data connection", so repeated offline
            // broadcasts emit nothing.
            if (stateRelay.getValue().type() >= 0)
                stateRelay.accept(new ConnectivityEvent(-1, "No data connection"));
        }
    }

    public static class ConnectivityEvent {
        private int type;
        private String details;

        ConnectivityEvent(int type, String details) {
            this.type = type;
            this.details = details;
        }

        public String details() {
            return details;
        }

        /**
         * Derived from type alone, so the -1 startup, change and disconnect events all report
         * false.
         */
        public boolean connected(){
            return type >= 0;
        }

        public int type() {
            return type;
        }
    }
}
