/*
 * Stand-in for the code-scanner library (com.budiyev.android.codescanner), which drives the device
 * camera: it opens the camera (android.hardware.Camera), decodes each preview frame with zxing and
 * hands the first code found to the decode callback. Only the members the app calls.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private DecodeCallback decodeCallback;
    Camera camera;

    public CodeScanner(Context context, CodeScannerView view) {
        // the stand-in shows no preview in the view
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void startPreview() {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
        }
        camera.setPreviewCallback((data, cam) -> decode(data));
        camera.startPreview();
    }

    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void decode(byte[] frame) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            DecodeCallback callback = decodeCallback;
            if (callback != null) {
                camera.stopPreview();
                callback.onDecoded(result);
            }
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        }
    }
}
