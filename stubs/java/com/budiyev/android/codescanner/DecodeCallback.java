/*
 * Stand-in for the code-scanner library (com.budiyev.android.codescanner), which drives the device
 * camera: only the members the app calls. Not served by Maven Central.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
