package nl.miribex.mpos;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application's event bus. Events are posted from background threads too (tasks, loaders),
 * while the subscribers touch views, so every event is delivered on the main thread: at once when
 * posted there, else through a main-looper Handler.
 */
public class BusProvider extends Bus {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BusProvider() {
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BusProvider.super.post(event);
                }
            });
        }
    }
}
