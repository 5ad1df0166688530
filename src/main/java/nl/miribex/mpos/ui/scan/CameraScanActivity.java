/*
 * Shows a camera preview and returns the first decoded code whose text is not null to the caller,
 * as a RESULT_OK intent extra under TAG_EXTRA_SCAN_CODE, and then finishes. onCreate injects the
 * Bus from the application graph and then either starts the scanner right away or asks for the
 * CAMERA permission. When the user grants it, onRequestPermissionsResult starts the scanner.
 * onPause frees the scanner's camera resources, and tapping the preview starts it again.
 */
package nl.miribex.mpos.ui.scan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.Result;
import com.squareup.otto.Bus;

import dagger.ObjectGraph;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.utils.SystemUtils;

public class CameraScanActivity extends AppCompatActivity implements HasObjectGraph {
    public static final String TAG_CALLER_ACTIVITY = "Caller";

    /**
     * Request code that callers can pass when starting this activity for a result; the returned
     * intent carries the decoded text.
     */
    public static final int SCAN_CODE_REQUEST = 1001;
    public static final String TAG_EXTRA_SCAN_CODE = "CAMERA_SCAN_CODE";

    /**
     * Request code for the camera permission; onRequestPermissionsResult reacts only to this
     * value.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 101;

    @Inject
    Bus eventBus;

    private ObjectGraph mActivityGraph;

    private View mLayout;
    /**
     * Stays null until the permission is granted and initCodeScanner runs, which is why onPause
     * checks it.
     */
    private CodeScanner mCodeScanner;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the session locale before any resources load, so strings and
        // layouts follow that language.
        super.attachBaseContext(SystemUtils.updateLocale(newBase, SessionHelper.INSTANCE.getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_scan);

        mActivityGraph = Injector.getApplicationGraph();
        mActivityGraph.inject(this);

        // This has to be set before showCameraPreview, because every permission snackbar is
        // anchored to mLayout.
        mLayout = findViewById(R.id.main_layout);
        showCameraPreview();
    }

    @Override
    protected void onPause() {
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] permissions,
                                           @NonNull int[] results) {
        if (reqCode == PERMISSION_REQUEST_CAMERA) {
            // Request for camera permission.
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start the code scanner.
                initCodeScanner();
            } else {
                // Permission request was denied.
                Snackbar.make(mLayout, R.string.camera_permission_denied, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mActivityGraph;
    }

    private void initCodeScanner() {
        final CodeScannerView scannerView = (CodeScannerView) findViewById(R.id.scanner_view);

        mCodeScanner = new CodeScanner(this, scannerView);
        // The decode callback moves to the UI thread before sendResult calls setResult and finish.
        mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> sendResult(result)));
        // A tap restarts the preview, for example after onPause has released the camera.
        scannerView.setOnClickListener(view -> mCodeScanner.startPreview());
        mCodeScanner.startPreview();
    }

    private void requestCameraPermission() {
        // If the user has already refused once, the request is sent only after they tap OK on a
        // snackbar that stays up. Otherwise a short notice is shown and the request is sent at
        // once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CAMERA)) {
            Snackbar.make(mLayout, R.string.camera_access_required,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(
                            getString(R.string.common_confirm_ok),
                            view -> ActivityCompat.requestPermissions(CameraScanActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CAMERA))
                    .show();
        } else {
            Snackbar.make(mLayout, R.string.camera_unavailable, Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    private void sendResult(final Result result) {
        // A result with null text is ignored and the activity stays open.
        if (result.getText() != null) {
            final Intent intent = new Intent();
            intent.putExtra(TAG_EXTRA_SCAN_CODE, result.getText());
            CameraScanActivity.this.setResult(RESULT_OK, intent);
            CameraScanActivity.this.finish();
        }
    }

    private void showCameraPreview() {
        // Check if the Camera permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCodeScanner();
        } else {
            requestCameraPermission();
        }
    }
}
