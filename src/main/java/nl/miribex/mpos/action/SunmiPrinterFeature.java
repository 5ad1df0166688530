/*
 * Drives a built-in receipt printer and its two-line customer display through a bound AIDL
 * service, and answers server print requests. start binds the service and registers for printer
 * status broadcasts, and the connection callback fills printerService. Until it is set, print and
 * display calls do nothing but show a toast. A server PRINT event, if the last status broadcast
 * was the normal one, starts a ServerEventAction task; its posted ActionEvent comes back to
 * onActionEvent, which prints the raw bytes and any logos and then reports a status, code and
 * message to the server. Order updates drive the customer display on one device model only.
 */
package nl.miribex.mpos.action;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.RawPrintData;
import com.zalteto.epos.services.data.ServerSideEvent;
import com.squareup.otto.Subscribe;

import info.javaperformance.money.Money;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.miribex.mpos.R;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinterFeature extends Feature {

    private static final String TAG = SunmiPrinterFeature.class.getSimpleName();
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String ACTION_PACKAGE = "woyou.aidlservice.jiuv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final String ACTION_NORMAL = ACTION_PACKAGE+".NORMAL_ACTION";
    private static final String ACTION_OUT_OF_PAPER = ACTION_PACKAGE+".OUT_OF_PAPER_ACTION";
    private static final String ACTION_ERROR = ACTION_PACKAGE+".ERROR_ACTION";
    private static final String ACTION_COVER_OPEN = ACTION_PACKAGE+".COVER_OPEN_ACTION";
    private static final String ACTION_COVER_ERROR = ACTION_PACKAGE+".COVER_ERROR_ACTION";
    private static final String ACTION_KNIFE_ERROR1 = ACTION_PACKAGE+".KNIFE_ERROR_ACTION_1";
    private static final String ACTION_KNIFE_ERROR2 = ACTION_PACKAGE+".KNIFE_ERROR_ACTION_2";
    private static final String ACTION_OVER_HEATING = ACTION_PACKAGE+".OVER_HEATING_ACTION";
    private static final String T1MINI_MODEL = "T1mini-G";
    private static final String ACTION_GET_RAW_DATA_TO_PRINT = "RAWPrintData";

    /**
     * Set only in onServiceConnected and cleared on disconnect or stop. It is the one value
     * isStarted and ensurePrinterService check, because a successful bindService does not mean the
     * service is connected yet.
     */
    private IWoyouService printerService;
    private boolean serviceBound;
    /**
     * Holds the action of the latest status broadcast and starts as the normal action, so printing
     * is allowed before any broadcast arrives. Any other value, null included, blocks new print
     * jobs and selects the error code in sendResults.
     */
    private String lastReceivedStatusAction = ACTION_NORMAL;

    /**
     * Holds the pending timer that switches the display back to the total. It is created only in
     * start, so the display methods depend on start having run first.
     */
    private CompositeDisposable LCDTimer;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IWoyouService.Stub.asInterface(service);
            // Sends the initialisation bytes as soon as the binder arrives. printerService is
            // already set at this point, so sendRawData passes its check.
            sendRawData(SunmiESCUtil.initPrinter());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printerService = null;
        }
    };

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the latest action is kept, so an earlier out-of-paper state is forgotten once a
            // normal broadcast arrives.
            lastReceivedStatusAction = intent.getAction();
        }
    };

    @Override
    protected void start() {
        Intent intent = new Intent();
        // The intent names both the package and the action, so it resolves only to the printer
        // service package.
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction(SERVICE_ACTION);
        getContext().startService(intent);
        serviceBound = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // False means no matching service could be bound. The feature still subscribes and
        // registers below, so later calls only show a toast.
        if (!serviceBound) {
            handleError("The printer service is not available. Do you have a Sunmi device?");
        }
        subscribeToEventBus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NORMAL);
        filter.addAction(ACTION_OUT_OF_PAPER);
        filter.addAction(ACTION_ERROR);
        filter.addAction(ACTION_COVER_OPEN);
        filter.addAction(ACTION_COVER_ERROR);
        filter.addAction(ACTION_KNIFE_ERROR1);
        filter.addAction(ACTION_KNIFE_ERROR2);
        filter.addAction(ACTION_OVER_HEATING);
        // Registers for all eight status actions, which are exactly the ones sendResults maps to
        // return codes.
        getContext().registerReceiver(statusReceiver, filter);

        LCDTimer = new CompositeDisposable();
    }

    @Override
    protected void stop() {
        // The display is reset first, while printerService is still connected; after the unbind
        // below, resetCustomerDisplay would return without writing.
        if (Build.MODEL.equals(T1MINI_MODEL)) resetCustomerDisplay();

        getContext().unregisterReceiver(statusReceiver);
        unsubscribeFromEventBus();
        // Unbinds only when bindService succeeded in start.
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
        }
        printerService = null;
        serviceBound = false;
    }

    @Override
    protected boolean isStarted() {
        // Reports the connection, not the bind, so it stays false between start and
        // onServiceConnected.
        return printerService != null;
    }

    public void initPrinter() {
        if (ensurePrinterService()) {
            try {
                printerService.printerInit(null);
            } catch (RemoteException e) {
                handleError("Failed to init a printer. " + e.getMessage());
            }
        }
    }

    public boolean isBound() {
        return serviceBound;
    }

    @Subscribe
    public void onActionEvent(ActionEvent ev) {
        switch (ev.tag()) {
            case ACTION_GET_RAW_DATA_TO_PRINT:
                // The transaction id comes back from the task extras set in onServerSideEvent,
                // because the posted event carries the task's extras.
                UUID transactionId = ev.extraUUID("transactionId");
                // The status is checked again because it may have changed while the raw data was
                // being fetched. If it is no longer normal, nothing is printed, but a result is
                // still sent.
                if (StringUtils.equals(lastReceivedStatusAction, ACTION_NORMAL)) {
                    RawPrintData data = (RawPrintData) ev.extraSerializable("RAWData");
                    if (data != null) {
                        // Prints in order: top logo, raw data, bottom logo. A null payload prints
                        // nothing, yet still reports OK when the status is normal.
                        if (data.logoOnTop) printLogo(data.logoName);
                        sendRawData(data.rawData);
                        if (data.logoOnBottom) printLogo(data.logoName);
                    }
                }
                // For example, a cover-open broadcast before this point gives status ERROR, which
                // sendResults pairs with the cover-open code and message.
                String status = StringUtils.equals(lastReceivedStatusAction, ACTION_NORMAL) ? "OK" : "ERROR";
                sendResults(transactionId, status);
                break;
            case "FacilityScreenStart":
                // Puts the display back to its default text whenever this screen starts, on that
                // model only.
                if (Build.MODEL.equals(T1MINI_MODEL)) resetCustomerDisplay();
                break;
        }
    }

    @Subscribe
    public void onServerSideEvent(ServerSideEvent ev) {
        switch (ev.action()) {
            case "PRINT":
                UUID transactionId = ev.transactionId();
                // A printer already in an error state cancels the job at once: the server gets
                // CANCEL with the matching error code, and the raw data is never requested.
                if (StringUtils.equals(lastReceivedStatusAction, ACTION_NORMAL)) {
                    // The tag and the transactionId extra route this task's event back to
                    // onActionEvent, which needs both to print and to report.
                    getAction(ServerEventAction.class).getRAWDataToPrint(transactionId)
                            .setTag(ACTION_GET_RAW_DATA_TO_PRINT)
                            .setExtra("transactionId", transactionId)
                            .execAsync();
                } else {
                    sendResults(transactionId, "CANCEL");
                }
                break;
        }
    }

    @Subscribe
    public void onOrderDataUpdatedEvent(OrderDataUpdatedEvent ev) {
        // The customer display is driven only on the model named by T1MINI_MODEL, and only when
        // the order has a total.
        if (!Build.MODEL.equals(T1MINI_MODEL)) return;
        List<OrderItem> items = ev.getOrderData().items();
        Money total = ev.getOrderData().total();
        if (total == null) return;
        switch (ev.getTag()) {
            case "OrderMenuItem":
                if (printerService == null) break;
                try {
                    // Shows the most recently added item, the last one in the list, across the two
                    // display lines.
                    OrderItem displayItem = items.get(items.size() - 1);
                    printerService.sendLCDDoubleString(displayItem.column1(), displayItem.column4(), null);
                    // Clearing first cancels any earlier pending timer, so each rapid addition
                    // restarts the five-second wait before the total reappears.
                    LCDTimer.clear();
                    // After five seconds the display switches back, on the main thread, to the
                    // total captured when this event arrived.
                    LCDTimer.add(Observable.timer(5, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(aLong -> customerDisplaySetTotal(total)));
                } catch (RemoteException e) {
                    handleError("Failed to access LCD screen. " + e.getMessage());
                }
                break;
            default:
                // Any other tag shows the total at once, which also cancels a pending item timer.
                customerDisplaySetTotal(total);
                break;
        }
    }

    /**
     * Returns null when the service is not connected. Otherwise the list has a fixed order: serial
     * number, model, printer version, printed length, an empty entry, then the service package
     * version name and code. A remote failure part-way returns the entries gathered so far, and a
     * missing package leaves five entries.
     */
    public List<String> getPrinterInfo(PrinterCallback printerCallback) {
        if (ensurePrinterService()) {
            List<String> list = new ArrayList<>();
            try {
                list.add(printerService.getPrinterSerialNo());
                list.add(printerService.getPrinterModal());
                list.add(printerService.getPrinterVersion());
                list.add(printerService.getPrintedLength() + "");
                list.add("");
                PackageManager pm = getContext().getPackageManager();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo("woyou.aidlservice.jiuiv5", 0);
                    if (packageInfo != null){
                        String version = packageInfo.versionName;
                        String versionCode = packageInfo.versionCode + "";
                        list.add(version);
                        list.add(versionCode);
                    } else {
                        list.add("");
                        list.add("");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    handleError("The system can't find a package. " + e.getMessage());
                }
            } catch (RemoteException e) {
                handleError("Failed to get a printer info. " + e.getMessage());
            }
            return list;
        }
        return null;
    }

    public void printQr(String data, int modulesize, int errorlevel) {
        if (ensurePrinterService()) {
            try {
                printerService.setAlignment(1, null);
                printerService.printQRCode(data, modulesize, errorlevel, null);
                // Feeds three lines after the code, as printBarCode and printText also do.
                printerService.lineWrap(3, null);
            } catch (RemoteException e) {
                handleError("Failed to print a QR code. " + e.getMessage());
            }
        }
    }

    public void printBarCode(String data, int symbology, int height, int width, int textposition) {
        if (ensurePrinterService()) {
            try {
                printerService.printBarCode(data, symbology, height, width, textposition, null);
                printerService.lineWrap(3, null);
            } catch (RemoteException e) {
                handleError("Failed to print a barcode. " + e.getMessage());
            }
        }
    }

    public void printText(String content, float size, boolean isBold, boolean isUnderLine) {
        if (ensurePrinterService()) {
            try {
                // Bold and underline are set on every call, so styles from an earlier call never
                // carry into this text.
                if (isBold) {
                    printerService.sendRAWData(SunmiESCUtil.boldOn(), null);
                } else {
                    printerService.sendRAWData(SunmiESCUtil.boldOff(), null);
                }
                if (isUnderLine) {
                    printerService.sendRAWData(SunmiESCUtil.underlineWithOneDotWidthOn(), null);
                } else {
                    printerService.sendRAWData(SunmiESCUtil.underlineOff(), null);
                }

                printerService.printTextWithFont(content, null, size, null);
                printerService.lineWrap(3, null);
            } catch (RemoteException e) {
                handleError("Failed to print a text. " + e.getMessage());
            }
        }
    }

    public void printBitmap(Bitmap bitmap, int extraLineFeed) {
        if (ensurePrinterService()) {
            int lightProgress = 1;
            // Values of zero or below become one. For example, 3 passes 3 to nextLine, while 0 or
            // -2 pass 1.
            if (extraLineFeed > 0) lightProgress = extraLineFeed;
            try {
                printerService.setAlignment(1, null);
                printerService.printBitmap(bitmap, null);
                printerService.sendRAWData(SunmiESCUtil.nextLine(lightProgress), null);
            } catch (RemoteException e) {
                handleError("Failed to print a bitmap. " + e.getMessage());
            }
        }
    }

    public void sendRawData(byte[] data) {
        if (ensurePrinterService()) {
            try {
                printerService.sendRAWData(data, null);
            } catch (RemoteException e) {
                handleError("Failed to print a RAW data. " + e.getMessage());
            }
        }
    }

    /**
     * Errors are only shown as a toast and nothing is thrown, so callers just see no output or a
     * partial result.
     */
    private void handleError(String msg) {
        UiUtils.showToast(getContext(), msg);
    }

    /**
     * Every public printer call goes through this check, so a missing connection shows a toast
     * instead of causing a NullPointerException.
     */
    private boolean ensurePrinterService() {
        if (printerService == null) {
            handleError("The printer service is not available. Do you have a Sunmi device?");
            return false;
        }
        return true;
    }

    private void printLogo(String fileName) {
        // The logo is read from the settings cache directory. A missing or undecodable file yields
        // a null bitmap, and the logo is skipped without any message.
        File file = new File(getSettings().getCacheDir(), fileName);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) printBitmap(bitmap, 1);
    }

    private void sendResults(UUID transactionId, String status) {
        int returnCode;
        String returnMessage;
        // defaultString turns a null broadcast action into an empty string, which falls to the
        // unknown case instead of throwing in the string switch.
        switch(StringUtils.defaultString(lastReceivedStatusAction)){
            case ACTION_NORMAL:
                returnCode = ServerSideEvent.CODE_OK;
                returnMessage = getString(R.string.printer_status_ok);
                break;
            case ACTION_OUT_OF_PAPER:
                returnCode = ServerSideEvent.CODE_OUT_OF_PAPER;
                returnMessage = getString(R.string.printer_status_out_of_paper);
                break;
            case ACTION_COVER_OPEN:
            case ACTION_COVER_ERROR:
                returnCode = ServerSideEvent.CODE_COVER_IS_OPEN;
                returnMessage = getString(R.string.printer_status_cover_is_open);
                break;
            case ACTION_KNIFE_ERROR1:
            case ACTION_KNIFE_ERROR2:
                returnCode = ServerSideEvent.CODE_PRINTER_ERROR;
                returnMessage = getString(R.string.printer_status_knife_error);
                break;
            case ACTION_OVER_HEATING:
                returnCode = ServerSideEvent.CODE_PRINTER_ERROR;
                returnMessage = getString(R.string.printer_status_overheating);
                break;
            case ACTION_ERROR:
                returnCode = ServerSideEvent.CODE_PRINTER_ERROR;
                returnMessage = getString(R.string.printer_status_error);
                break;
            default:
                returnCode = ServerSideEvent.CODE_UNKNOWN;
                returnMessage = getString(R.string.printer_status_unknown);
                break;
        }
        // Every outcome, CANCEL included, goes back under the PRINT message tag, with the status
        // chosen by the caller and the code mapped from the latest broadcast.
        getAction(ServerEventAction.class).sendSSEResults(transactionId,"PRINT", status, returnCode, returnMessage).execAsync();
    }

    private void resetCustomerDisplay() {
        try {
            // The timer is cleared before the connection check, so a pending total update cannot
            // later overwrite the default text, even when nothing is sent now.
            LCDTimer.clear();
            if (printerService == null) return;
            printerService.sendLCDDoubleString(getString(R.string.sunmi_t1_default_display), "", null);
        } catch (RemoteException e) {
            handleError("Failed to access LCD screen. " + e.getMessage());
        }
    }

    private void customerDisplaySetTotal(Money total) {
        try {
            LCDTimer.clear();
            if (printerService == null) return;
            // Formats with at least one integer digit and exactly two decimals using the default
            // locale, so 12.5 shows as 12.50 and 0.5 as 0.50; the separator may be a comma.
            DecimalFormat df = new DecimalFormat("#0.00");
            printerService.sendLCDDoubleString(getString(R.string.sunmi_t1_total), df.format(total.toDouble()), null);
        } catch (RemoteException e) {
            handleError("Failed to access LCD screen. " + e.getMessage());
        }
    }

    public interface PrinterCallback {
        String getResult();
        void onReturnString(String result);
    }
}
