package nl.miribex.mpos.controller;

import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses a RxJava observable timer that counts down once per second and emits a
 * "WDT reset" event when the countdown reaches zero.
 */
public class WatchdogTimer {
    private final AtomicInteger countdownInterval = new AtomicInteger();
    private Disposable timer;
    private final PublishRelay<String> eventsRelay = PublishRelay.create();

    /**
     * Restarts the watchdog timer, new time interval is in seconds.
     */
    public void restart(int seconds) {
        countdownInterval.set(seconds);
        // Only one interval subscription runs at a time; a restart while it is running only resets
        // the countdown, so the next tick may arrive in under a second.
        if (timer == null || timer.isDisposed()) {
            timer = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribe(timerValue -> {
                        int value = countdownInterval.decrementAndGet();
                        // Fires once when the count hits exactly zero; it then goes negative and
                        // stays silent until restart. restart(0) or a negative value never fires.
                        if (value == 0) {
                            eventsRelay.accept("WDT reset");
                        }
                    });
        }
    }

    /**
     * Stops the watchdog timer.
     */
    public void stop() {
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }

    public Observable<String> events() {
        // Ticks run on the interval's scheduler, so listeners are moved to the main thread.
        return eventsRelay.observeOn(
                AndroidSchedulers.mainThread());
    }
}
