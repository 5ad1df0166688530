/*
 * Offers shared RxJava helpers: transformers that run the upstream work on the I/O scheduler and
 * deliver results on the Android main thread, and a function that picks one of two
 * Observable-producing branches per item.
 */
package com.zalteto.epos.services.utils;

import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {
    /**
     * One raw-typed instance is shared by every caller; the generic getters below only cast it to
     * the requested element type.
     */
    private static final ObservableTransformer observableSchedulersTransformer =
            observable -> observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

    private static final MaybeTransformer maybeSchedulersTransformer =
            observable -> observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    public static <T> MaybeTransformer<T, T> applyMaybeSchedulers() {
        return (MaybeTransformer<T, T>) maybeSchedulersTransformer;
    }

    @SuppressWarnings("unchecked")
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return (ObservableTransformer<T, T>) observableSchedulersTransformer;
    }

    /**
     * Builds a function, for example for flatMap, that evaluates the predicate on each item. It
     * then applies only the chosen branch: ifTrue when the predicate gives true, otherwise
     * ifFalse. Exceptions from the predicate or the branch propagate to the stream.
     */
    public static <T, R> Function<? super T, ? extends Observable<? extends R>> ternary(
            Function<T, Boolean> predicate,
            Function<? super T, ? extends Observable<? extends R>> ifTrue,
            Function<? super T, ? extends Observable<? extends R>> ifFalse) {
        return arg -> predicate.apply(arg) ? (Observable<? extends R>) ifTrue.apply(arg)
                : (Observable<? extends R>) ifFalse.apply(arg);
    }
}
