/*
 * Lets the user pick an EFT device for a payment method from a single-choice list grouped by
 * interface type, and reports the pick through an RxJava Maybe. Each subscription to show() first
 * rebuilds the caller's device list in place with prepareData, adding a default row and a header
 * per type. It then shows that list in a RecyclerView whose adapter keeps the checked row in
 * selectedItem. OK emits the method with the chosen row; cancel, back or no selection complete
 * empty.
 */
package nl.miribex.mpos.ui.common;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.PaymentMethod;

import io.reactivex.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

public class SelectEFTDeviceDialog {

    private final AlertDialog.Builder builder;
    private final PaymentMethod         method;
    private final List<EFTDevice>       devices;
    /**
     * Optional device to check when the dialog opens; null means the default row is checked.
     */
    private       UUID  selectedDeviceId;
    /**
     * Index into devices of the checked row, or -1 when none; set by prepareData and by row
     * clicks, read by the OK button.
     */
    private       int   selectedItem     = -1;

    public SelectEFTDeviceDialog(Context context, PaymentMethod method, List<EFTDevice> devices) {
        this.method = method;
        this.builder = new AlertDialog.Builder(context);
        this.devices = devices;
    }

    /**
     * Returns this so it can be chained before show().
     */
    public SelectEFTDeviceDialog setSelectedDeviceId(UUID selectedDeviceId) {
        this.selectedDeviceId = selectedDeviceId;
        return this;
    }

    public Maybe<ReturnData> show() {
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<ReturnData>create(emitter -> {
            // Works on the caller's list itself, so after show() that list holds the extra default
            // and header rows.
            prepareData();

            View root = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_select_items, null);
            ((TextView) root.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_select_eft_device_title);

            RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.items_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(builder.getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(new Adapter());

            builder.setView(root);

            builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, which) -> {
                emitter.onComplete();
            });
            builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
                // Nothing is selected when the preselected device is not in the list
                EFTDevice device = selectedItem >= 0 ? devices.get(selectedItem) : null;
                // The default row is a device built with only a title, so picking it is emitted
                // like any other choice.
                if (device != null) {
                    emitter.onSuccess(new ReturnData(method, device));
                } else {
                    emitter.onComplete();
                }
            });
            builder.setOnCancelListener((dialog) -> {
                emitter.onComplete();
            });

            dialogRef.set(builder.show());
        }).doOnDispose(() -> {
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
        });
    }

    /**
     * Example: devices A1, A2 (type A) and B1 (type B) become default, header A, A1, A2, header B,
     * B1, and with no preselected id selectedItem is 0.
     */
    private void prepareData() {
        // Drop the default and header rows left by an earlier run
        for (ListIterator<EFTDevice> it = devices.listIterator(); it.hasNext(); ) {
            // Both inserted row kinds are built without an id, which is how they are recognised
            // here, so repeated calls don't stack them.
            if (it.next().id == null) {
                it.remove();
            }
        }
        selectedItem = -1;
        // Sort list
        Collections.sort(devices, (o1, o2) -> {
            return o1.interfaceType.compareTo(o2.interfaceType);
        });
        // A header is added whenever a device's interface type differs from the previous one's,
        // which after sorting means once per type.
        UUID currentInterfaceTypeId = null;
        ListIterator<EFTDevice> iterator = devices.listIterator();
        while (iterator.hasNext()) {
            EFTDevice device = iterator.next();
            if (ObjectUtils.notEqual(device.interfaceType, currentInterfaceTypeId)) {
                // Stepping back puts the cursor before the current device so add inserts the
                // header ahead of it; the next call to next() returns that same device again, now
                // matching currentInterfaceTypeId, so it isn't headed twice.
                iterator.previous();
                iterator.add(new EFTDevice.Builder().title(device.interfaceName).interfaceType(device.interfaceType).build());
                currentInterfaceTypeId = device.interfaceType;
            }
        }
        // Added last so it sits at index 0, above every header.
        devices.add(0, new EFTDevice.Builder().title(getString(R.string.dialog_select_eft_default)).build());

        if (selectedDeviceId != null) {
            // Starts at 1 to skip the default row; if no id matches, selectedItem stays -1 and
            // nothing is checked.
            for (int i = 1; i < devices.size(); i++) {
                EFTDevice device = devices.get(i);
                if (ObjectUtils.equals(device.id, selectedDeviceId)) {
                    selectedItem = i;
                    break;
                }
            }
        } else {
            selectedItem = 0;
        }
    }

    private String getString(int resId) {
        return builder.getContext().getString(resId);
    }

    /**
     * Result of a confirmed choice, pairing the dialog's payment method with the chosen row.
     */
    public class ReturnData {
        public final PaymentMethod method;
        public final EFTDevice    device;

        private ReturnData(PaymentMethod method, EFTDevice device) {
            this.method = method;
            this.device = device;
        }
    }

    private static abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

        AbstractViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Does nothing by default, so header rows ignore clicks and can't become the selected
         * item.
         */
        void setOnClickListener(View.OnClickListener l) {
        }

        abstract void setData(EFTDevice device, boolean checked);
    }

    private static class HeaderViewHolder extends AbstractViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        void setData(EFTDevice device, boolean checked) {
            ((TextView) itemView).setText(device.title);
        }
    }

    private static class DeviceViewHolder extends AbstractViewHolder {

        DeviceViewHolder(View itemView) {
            super(itemView);
            // View.setForeground on views other than frame layouts needs API 23, so older devices
            // get no pressed highlight here.
            if (Build.VERSION.SDK_INT >= 23) {
                itemView.setForeground(UiUtils.getDrawable(itemView.getContext(), R.attr.selectableItemBackground));
            }
        }

        void setData(EFTDevice device, boolean checked) {
            ((CheckedTextView) itemView).setText(device.title);
            ((CheckedTextView) itemView).setChecked(checked);
        }

        void setOnClickListener(View.OnClickListener l) {
            itemView.setOnClickListener(l);
        }
    }

    private class Adapter extends RecyclerView.Adapter<AbstractViewHolder> {
        private static final int HEADER_TYPE = 0;
        private static final int DEVICE_TYPE = 1;

        @Override
        public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any type other than HEADER_TYPE gets a single-choice row.
            if (viewType != HEADER_TYPE) {
                View dv = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                return new DeviceViewHolder(dv);
            } else {
                View hv = inflater.inflate(R.layout.item_selection_list_header, parent, false);
                return new HeaderViewHolder(hv);
            }
        }

        @Override
        public void onBindViewHolder(AbstractViewHolder holder, int position) {
            holder.setData(devices.get(position), selectedItem == position);
            holder.setOnClickListener((v) -> {
                // Reads the holder's position at click time rather than the bound one, then
                // redraws all rows so only the new row shows checked.
                selectedItem = holder.getAdapterPosition();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public int getItemViewType(int position) {
            EFTDevice device = devices.get(position);
            // Headers are rows with no id but an interface type; the default row has neither, so
            // it falls through to DEVICE_TYPE.
            if (device.id == null && device.interfaceType != null) {
                return HEADER_TYPE;
            }
            return DEVICE_TYPE;
        }
    }
}
