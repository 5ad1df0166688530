/*
 * Runs the relation search dialog as a Maybe: show() builds the dialog inside Maybe.create on
 * subscription, and the emitter ends either through finish (success, then dismiss) or through the
 * dismiss listener (complete). Each search first runs the subclass's onSearchToken, and only when
 * that completes empty does PaymentService.findRelations run; its list replaces the contents of
 * the shared relations list behind the adapter. The Handler, the CompositeDisposable and the bus
 * registration live as long as the dialog: typing posts a delayed search, and dismissal removes
 * pending searches, disposes running calls and unregisters from the bus.
 */
package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.utils.RxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.disposables.CompositeDisposable;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The relation search of FindRelationRxDialog and FindScanRelationRxDialog: an AlertDialog in a
 * Maybe (like FiscalCodesRxDialog), injected from the owner activity's object graph. Typing (1 s
 * after the last key), Enter or a barcode scan searches with PaymentService.findRelations; a tapped
 * relation, or the only one found after Enter, becomes the result through onRelationPicked. The
 * remove button (when allowed) picks a relation without reservation id. Cancel completes empty.
 */
abstract class RelationSearchRxDialog<T> {
    /**
     * Debounce in milliseconds between the last text change and the automatic search.
     */
    private static final long DELAY_START_SEARCH = 1000L;

    /**
     * These injected fields are null until show() is subscribed, since injection runs inside
     * Maybe.create.
     */
    @Inject
    ServicesFactory servicesFactory;
    @Inject
    Bus eventBus;
    @Inject
    Settings settings;

    protected final Activity ownerActivity;
    protected final UUID salesType;
    /**
     * Set through the subclasses' builder methods before show(); deleteAllowed is read only while
     * the dialog is built, paymentMethod at each search.
     */
    protected boolean deleteAllowed;
    protected PaymentMethod paymentMethod;

    /**
     * Holds the running token call, relation search and pick calls; cleared on each new search and
     * on dismiss, so results of a superseded search never reach the list or the emitter.
     */
    private final CompositeDisposable composite = new CompositeDisposable();
    /**
     * Created when the dialog object is constructed, so that thread needs a Looper; the delayed
     * searches run on it.
     */
    private final Handler handler = new Handler();
    /**
     * Backing list of the adapter; startSearch changes it in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    private final List<Relation> relations = new ArrayList<>();
    private ArrayAdapter<Relation> adapter;
    private EditText editText;
    private ProgressBar progressBar;
    /**
     * Set per subscription; finish and the dismiss listener both end the Maybe through it.
     */
    private MaybeEmitter<T> emitter;
    private AlertDialog dialog;

    RelationSearchRxDialog(Activity ownerActivity, UUID salesType) {
        this.ownerActivity = ownerActivity;
        this.salesType = salesType;
    }

    /**
     * The result for the picked relation.
     */
    protected abstract Maybe<T> onRelationPicked(Relation relation);

    /**
     * Runs first for each search; a result ends the dialog with it, empty goes on to the relation
     * search.
     */
    protected Maybe<T> onSearchToken(String text) {
        // Default: no token handling, so every search goes straight to the relation search.
        return Maybe.empty();
    }

    /**
     * Passed as the last argument of findRelations; subclasses override it to narrow the search.
     */
    protected boolean customerAccountsOnly() {
        return false;
    }

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Only successful scans (status 0) of type KEYDOWN with a value are used, and only while
        // the dialog is shown. setText fires afterTextChanged, which posts a delayed search, so
        // the callbacks are removed after it and the value is searched at once as if Enter was
        // pressed, letting a single match be picked.
        if (ev.status == 0 && "KEYDOWN".equals(ev.barcodeType) && ev.barcodeValue != null) {
            editText.setText(ev.barcodeValue);
            handler.removeCallbacksAndMessages(null);
            startSearch(ev.barcodeValue, true);
        }
    }

    public Maybe<T> show() {
        // Gives doOnDispose the dialog built inside create; it stays null if disposal comes before
        // the dialog exists.
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<T>create(emitter -> {
            // The dependencies come from the owner activity's graph; any other activity type makes
            // the Maybe fail with IllegalStateException.
            if (ownerActivity instanceof HasObjectGraph) {
                ((HasObjectGraph) ownerActivity).getObjectGraph().inject(this);
            } else {
                throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
            }
            this.emitter = emitter;
            AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
            View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_find_relation, null);
            ((TextView) view.findViewById(R.id.dialog_title_text)).setText(R.string.tender_dialog_find_relation_title);
            ListView listView = (ListView) view.findViewById(R.id.lvFoundRelations);
            // The adapter wraps the relations field directly, so the list shows whatever
            // startSearch puts there.
            adapter = new ArrayAdapter<>(builder.getContext(), android.R.layout.simple_list_item_1, relations);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, v, position, id) -> pick(adapter.getItem(position)));
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            editText = (EditText) view.findViewById(R.id.etFindRelation);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    handler.removeCallbacksAndMessages(null);
                    // Each change cancels the pending search and schedules a new one 1 s later, so
                    // only the last change of a burst searches, and it never auto-picks a single
                    // match.
                    handler.postDelayed(() -> startSearch(UiUtils.toStr(editText), false), DELAY_START_SEARCH);
                }
            });
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts the Done action or an Enter key-down; returning true consumes only those
                // events.
                boolean doSearch = actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                if (doSearch) {
                    handler.removeCallbacksAndMessages(null);
                    startSearch(UiUtils.toStr(editText), true);
                }
                return doSearch;
            });
            ImageButton scanButton = (ImageButton) view.findViewById(R.id.camera_button);
            // The camera button keeps its layout visibility unless the setting enables it;
            // pressing it posts an ActionEvent on the bus.
            if (settings.getBoolean(Settings.Meta.CAMERA_ENABLED)) {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setOnClickListener(v -> eventBus.post(new ActionEvent("CameraScanCode")));
            }

            builder.setView(view);
            // The positive button is labelled cancel and has no listener, so it only dismisses,
            // which completes the Maybe empty.
            builder.setPositiveButton(R.string.common_confirm_cancel, null);
            if (deleteAllowed) {
                builder.setNegativeButton(R.string.common_confirm_remove, (d, which) -> pick(new Relation.Builder().build()));
            }
            dialog = builder.create();
            // Bus registration is tied to the visible dialog, so scan events are handled only
            // while it is on screen.
            dialog.setOnShowListener(d -> eventBus.register(this));
            // Runs on every dismissal path: cancel, touch outside, finish and disposal.
            dialog.setOnDismissListener(d -> {
                eventBus.unregister(this);
                handler.removeCallbacksAndMessages(null);
                composite.clear();
                emitter.onComplete();
            });
            // Touching outside dismisses the dialog and so completes the Maybe empty.
            dialog.setCanceledOnTouchOutside(true);
            dialogRef.set(dialog);
            dialog.show();
        }).doOnDispose(() -> {
            // Disposing the subscription closes the dialog, which runs the dismiss listener above.
            AlertDialog dlg = dialogRef.get();
            if (dlg != null) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Success is emitted before dismissing, so the onComplete in the dismiss listener comes after
     * the terminal event and has no effect.
     */
    private void finish(T result) {
        emitter.onSuccess(result);
        dialog.dismiss();
    }

    /**
     * Picks run in the composite, so a new search or a dismissal disposes a pick still in flight.
     */
    private void pick(Relation relation) {
        composite.add(onRelationPicked(relation).subscribe(this::finish, this::fail));
    }

    /**
     * Errors keep the dialog open: the progress bar is hidden and the message, or the exception's
     * class name when it is blank, is shown as a toast; the Maybe itself gets no error from here.
     */
    private void fail(Throwable th) {
        progressBar.setVisibility(View.INVISIBLE);
        UiUtils.showToast(ownerActivity, StringUtils.defaultIfBlank(th.getMessage(), th.getClass().getSimpleName()));
    }

    private void startSearch(String text, boolean enterDetected) {
        // Disposes any earlier search or pick first, so only the latest text's results reach the
        // list.
        composite.clear();
        // Empty text clears the list and hides the progress bar instead of searching, with no
        // toast.
        if (StringUtils.isEmpty(text)) {
            progressBar.setVisibility(View.INVISIBLE);
            relations.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Read at each search; without a payment method the search passes null.
        final UUID paymentMethodId = paymentMethod != null ? paymentMethod.id() : null;
        // Token step first: a value finishes the dialog, an error shows a toast, and only an empty
        // completion starts the relation search, added to the same composite so a later clear
        // stops it too.
        composite.add(onSearchToken(text).subscribe(this::finish, this::fail, () ->
                composite.add(servicesFactory.obtain(PaymentService.class)
                        .map(service -> service.findRelations(salesType, paymentMethodId, text, customerAccountsOnly()))
                        .compose(RxUtils.applyMaybeSchedulers())
                        .subscribe(found -> {
                            progressBar.setVisibility(View.INVISIBLE);
                            relations.clear();
                            relations.addAll(found);
                            adapter.notifyDataSetChanged();
                            // No match shows a toast and leaves the list empty. One match is
                            // picked at once only for an Enter, Done or scan search: typing a full
                            // name lists the single row and waits for a tap, while Enter with the
                            // same text picks it.
                            if (found.isEmpty()) {
                                UiUtils.showToast(ownerActivity, R.string.tender_dialog_find_relation_unknown);
                            } else if (found.size() == 1 && enterDetected) {
                                pick(found.get(0));
                            }
                        }, this::fail))));
    }
}
