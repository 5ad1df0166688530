/*
 * Dialog that looks up the balance of a card for one CardBalanceMethod and can print it. A card ID
 * comes from typed entry, a KEYDOWN barcode event or an NFC intent. Each path disables printing,
 * stores the ID in lastScannedCardID and starts an asynchronous getCurrentBalance on
 * PaymentAction. The result comes back as a DataReceivedEvent on the Otto bus, which shows the
 * balance and enables printing, so the print button sends the most recently scanned ID. Bus events
 * arrive only between onResume and onPause, and the fields are injected in onActivityCreated.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalteto.epos.services.data.CardBalanceMethod;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class CheckBalanceDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG_METHOD = "Method";
    private TextView tvScanText;
    private TextView tvBalanceText;
    private TextView tvScanNextMessage;
    private EditText etCardCode;
    private TextView printButton;
    private ImageButton cameraScanButton;
    /**
     * Guards the print button: false until a balance arrives and reset to false at every new
     * lookup, so a click in between does nothing.
     */
    private boolean printingEnabled;
    @Inject
    public ActionFactory mFactory;
    @Inject
    public Bus mEventBus;
    private CardBalanceMethod method;
    /**
     * ID of the latest lookup, kept here for printing because the entry field is cleared after a
     * typed query.
     */
    private String lastScannedCardID;
    @Inject
    Settings mSettings;
    

    /**
     * The method is stored in extra when one is given, otherwise in a new Bundle; extra itself
     * becomes the arguments, so its other keys stay readable through getArguments.
     */
    public static CheckBalanceDialog newInstance(CardBalanceMethod method, Bundle extra) {
        CheckBalanceDialog dlg = new CheckBalanceDialog();
        Bundle args;
        if (extra != null) {
            args = extra;
        } else {
            args = new Bundle();
        }
        args.putSerializable(TAG_METHOD, method);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        method =(CardBalanceMethod)getArguments().getSerializable(TAG_METHOD);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_check_balance, null);
        tvScanText=(TextView)view.findViewById(R.id.tv_scan_text);
        tvBalanceText=(TextView)view.findViewById(R.id.tv_balance_text);
        tvScanNextMessage=(TextView)view.findViewById(R.id.tv_scan_next_message);
        etCardCode=(EditText)view.findViewById(R.id.ed_card_code);
        // A lookup starts on the IME done action or on a key-down newline character; returning
        // true consumes the event, and the field is cleared for the next card.
        etCardCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event.getAction() == KeyEvent.ACTION_DOWN && event.getUnicodeChar() == '\n')) {
                enablePrinting(false);
                lastScannedCardID = UiUtils.toStr(etCardCode);
                mFactory.get(PaymentAction.class).getCurrentBalance(method.id(), lastScannedCardID).execAsync();
                etCardCode.setText("");
                return true;
            }
            return false;
        });

        cameraScanButton = (ImageButton) view.findViewById(R.id.camera_button);
        // The camera button starts no scan itself; it only posts an ActionEvent named
        // CameraScanCode on the bus.
        cameraScanButton.setOnClickListener(l -> mEventBus.post(new ActionEvent("CameraScanCode")));

        String titleText = getString(R.string.dialog_check_balance_title, method.name());
        ((TextView)view.findViewById(R.id.dialog_title_text)).setText(titleText);
        view.findViewById(R.id.bt_close).setOnClickListener(this);
        printButton=(TextView)view.findViewById(R.id.bt_print);
        printButton.setOnClickListener(this);
        // Printing starts disabled, which also gives the button the notification_default_color
        // background.
        enablePrinting(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so scan and balance events are handled only while the
        // dialog is resumed.
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);//call this method to cancel dialog when touch outside
        // Keeps the soft keyboard hidden when the dialog window gains focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fields are injected only when the target fragment exposes an object graph; the Settings
        // read below depends on that injection having run first.
        Fragment target = this.getTargetFragment();
        if(target instanceof HasObjectGraph) {
            ((HasObjectGraph)target).getObjectGraph().inject(this);
        }
        // The camera button is shown only when CAMERA_ENABLED is true; GONE also removes its space
        // from the layout.
        cameraScanButton.setVisibility(mSettings.getBoolean(Settings.Meta.CAMERA_ENABLED)? View.VISIBLE : View.GONE);
    }


    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Only successful scans (status 0) of type KEYDOWN start a lookup, and blank values are
        // dropped; unlike typed entry, the field is not cleared here.
        if(ev.status == 0 && "KEYDOWN".equals(ev.barcodeType)) {
            String code = ev.barcodeValue;
            if(StringUtils.isNotBlank(code)) {
                enablePrinting(false);
                lastScannedCardID = code;
                mFactory.get(PaymentAction.class).getCurrentBalance(method.id(), code).execAsync();
            }
        }
    }


    @Subscribe
    public void onNFCScanEvent(NFCScanEvent event) {
        // A null payload means no card ID was decoded, and then nothing happens.
        String payload = SystemUtils.decodeNfcIntent(event.getNfcIntent());
        if (payload != null) {
            enablePrinting(false);
            lastScannedCardID = payload;
            mFactory.get(PaymentAction.class).getCurrentBalance(method.id(), payload).execAsync();
        }
    }

    @Subscribe
    public void onDataReceivedEvent(DataReceivedEvent<String> event) {
        // The event's string goes unchanged into the format argument of the balance text; the scan
        // prompt is then swapped for the balance and the scan-next message.
        String m = event.getData();
        String balanceText = getString(R.string.dialog_check_balance_balance, m);
        tvScanText.setVisibility(View.GONE);
        tvBalanceText.setText(balanceText);
        tvBalanceText.setVisibility(View.VISIBLE);
        tvScanNextMessage.setVisibility(View.VISIBLE);
        enablePrinting(true);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bt_close:
                dismiss();
                break;
            case R.id.bt_print:
                // A click before a balance arrives is ignored; after printing, lastScannedCardID
                // is kept, so pressing print again prints the same card.
                if(printingEnabled) {
                    mFactory.get(PaymentAction.class).printCurrentBalance(method.id(), lastScannedCardID).execAsync();
                    etCardCode.setText("");
                }
                break;
        }
    }

    /**
     * Enabled uses the theme's selectableItemBackground and disabled a fixed color; the flag, not
     * the button's enabled state, decides whether a click prints.
     */
    private void enablePrinting(boolean enable) {
        printingEnabled=enable;
        if(enable) {
            printButton.setBackground(UiUtils.getDrawable(getContext(), R.attr.selectableItemBackground));
        } else {
            printButton.setBackgroundResource(R.color.notification_default_color);
        }
    }
    
}
