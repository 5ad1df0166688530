/*
 * Stand-in for the framework's hidden com.android.internal.util.Predicate: ACRA 4.9.2 (as served)
 * implements it, and Android 9 and later (android-all 35 here) no longer have it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
