/*
 * Shows a QR code image in a dialog and polls the payment service every five seconds. Once the
 * order is paid or closed, it swaps in a freshly downloaded QR image and shows a success message.
 * show() returns a Maybe that injects dependencies from the owner activity, builds and shows the
 * dialog and starts polling. Dismissing the dialog stops polling, cancels pending requests and
 * emits the last order status seen. The Handler message with what 1 is the polling timer shared by
 * startPoll, poll and stopPoll.
 */
package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.utils.RxUtils;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.SystemUtils;

public class QRDialog {

    private final Activity ownerActivity;
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    protected final CompositeDisposable composite = new CompositeDisposable();
    private File imageFile;
    private ImageView imageView;

    /**
     * Each delivered message runs one poll, on the looper of the thread that constructed this
     * object.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            poll();
            return false;
        }
    });

    private TextView successText;

    /**
     * Emitted on dismiss; it stays "CONFIRMED" until a poll reports another status.
     */
    private String currentOrderStatus = "CONFIRMED";

    public QRDialog(final Activity ownerActivity, File imageFile) {
        this.ownerActivity = ownerActivity;
        builder = new AlertDialog.Builder(ownerActivity);
        this.imageFile = imageFile;
    }

    public Maybe<String> show() {

        return Maybe.<String>create(emitter -> {
            // Check owner activity
            final Activity ownerActivity = this.ownerActivity;
            // Throwing inside Maybe.create makes the returned Maybe fail with this error instead
            // of throwing at the caller.
            if (!(ownerActivity instanceof HasObjectGraph)) {
                throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
            }
            ((HasObjectGraph)ownerActivity).getObjectGraph().inject(this);


            final View v = LayoutInflater.from(builder.getContext())
                    .inflate(R.layout.dialog_show_qr_code, null);

            TextView title = ((TextView) v.findViewById(R.id.dialog_title_text));
            title.setText(R.string.dialog_qr_code_title);

            successText = ((TextView) v.findViewById(R.id.success_message));

            imageView = ((ImageView) v.findViewById(R.id.qr_view));

            setImage();

            builder.setView(v);

            builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> dialog.dismiss());

            dialog = builder.create();
            // Every dismissal, whether by OK or by disposal, ends polling, drops in-flight
            // requests and succeeds with the latest status.
            dialog.setOnDismissListener(dialog -> {
                stopPoll();
                composite.clear();
                emitter.onSuccess(currentOrderStatus);
            });
            dialog.show();

            startPoll();

        }).doOnDispose(() -> {
            // Disposing the subscription dismisses the dialog, which in turn runs the dismiss
            // listener above.
            if (dialog != null) {
                dialog.dismiss();
            }
        });
    }

    private void setImage() {
        final Resources res = ownerActivity.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        if (imageFile != null) {
            try {
                Bitmap bitmap = SystemUtils.readBitmapFromFile(ownerActivity, imageFile.getName());
                // Lowering the bitmap density makes it draw larger. On a 480 dpi screen the
                // density becomes 120, so the image is scaled up about four times. A read failure
                // is only logged, and the previous image stays.
                bitmap.setDensity(metrics.densityDpi / 4);
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startPoll() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 5000);
    }

    private void stopPoll() {
        mHandler.removeMessages(1);
    }

    @Inject
    ServicesFactory servicesFactory;

    /**
     * Schedules the next poll before querying, so polling continues after failed or non-final
     * responses until stopPoll removes the pending message. Only a PAID or CLOSED status passes
     * the filter and triggers the QR download, and the downloaded file replaces imageFile. The
     * subscription is added to composite so that a dismiss cancels it.
     */
    private void poll() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 5000);

        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(PaymentService.class).map(paymentService -> paymentService.getOrderStatus())
                        .compose(RxUtils.applyMaybeSchedulers())
                        .doOnSuccess((status) -> {currentOrderStatus = status;})
                        .filter((status) -> (currentOrderStatus.equals("PAID") || currentOrderStatus.equals("CLOSED")))
                        .flatMap((status) -> servicesFactory.obtain(PaymentService.class).map(paymentService -> paymentService.downloadQRCode())
                                .compose(RxUtils.applyMaybeSchedulers())
                        )
                , composite,
                (payment) -> {
                    stopPoll();

                    imageFile = payment;
                    setImage();

                    successText.setVisibility(View.VISIBLE);

                }
                , (throwable) -> {
                    throwable.printStackTrace();
                }
        );

    }

}
