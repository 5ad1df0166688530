/*
 * Dialog fragment for viewing and changing the web-shop delivery time offset. Once the activity is
 * created, it is injected from the target fragment's object graph and runs an OrderAction with an
 * offset of 0. The list of offset steps and the current-time label are filled only from
 * DeliveryTimeOffsetEvents received on the Otto bus, and the bus subscription lasts only from
 * onResume to onPause. Each row has minus and plus buttons that run the same action with the
 * negated or the plain step.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.DeliveryTimeOffset;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.eventbus.DeliveryTimeOffsetEvent;

public class WebShopDeliveryTimeDialog extends DialogFragment implements View.OnClickListener {

    private TextView currentNumberView;
    private Adapter mAdapter;
    /**
     * Starts empty and is replaced by the time options of each event.
     */
    private List<Integer> mData = new ArrayList<>();

    @Inject ActionFactory mActionFactory;
    @Inject Bus mEventBus;

    public static WebShopDeliveryTimeDialog newInstance()
    {
        final WebShopDeliveryTimeDialog dlg = new WebShopDeliveryTimeDialog();
        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_delivery_time_offset, null);

        ((TextView) customView.findViewById(R.id.dialog_title_text)).setText(R.string.menu_change_webshop_delivery_time);

        final ListView listView = (ListView) customView.findViewById(R.id.lvTimeModifications);
        // The adapter wraps the list held at creation; events later clear and refill the adapter
        // instead of swapping its list.
        mAdapter = new Adapter(getActivity(), R.layout.dialog_delivery_time_offset_mod, mData);
        listView.setAdapter(mAdapter);
        currentNumberView = (TextView) customView.findViewById(R.id.tvCurrentTimeText);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(customView)
                .setPositiveButton(R.string.common_confirm_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK only dismisses; offset changes are sent as soon as a row
                                // button is pressed.
                                WebShopDeliveryTimeDialog.this.dismiss();
                            }
                        });

        return builder.create();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // getDialog is available here because a shown dialog fragment builds its dialog in
        // onCreateDialog before onCreateView.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injection needs the target fragment to supply an object graph, and it happens before the
        // first use of mActionFactory just below.
        final Fragment target = getTargetFragment();
        if(target instanceof HasObjectGraph)
            ((HasObjectGraph) target).getObjectGraph().inject(this);

        mActionFactory.get(OrderAction.class)
                .deliveryTimeOffset(0)
                .execAsync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because registration lasts only while the fragment is resumed, events posted while it is
        // paused never reach this dialog.
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Subscribe
    public void onDeliveryTimeOffsetEvent(final DeliveryTimeOffsetEvent event) {
        final DeliveryTimeOffset data = event.getData();

        mData = data.getTimeOptions();
        //noinspection unchecked
        mAdapter.clear();
        mAdapter.addAll(mData);
        mAdapter.notifyDataSetChanged();
        String currentTime = getActivity().getResources().getString(R.string.dialog_current_delivery_time);
        // The "(ct)" placeholder in the string resource is replaced by the event's current time.
        currentTime = currentTime.replace("(ct)", data.getCurrentTime() + "");
        currentNumberView.setText(currentTime);
    }

    @Override
    public void onClick(final View v) {
        // The tag is the signed step set in getView, for example -5 for the minus button on a 5
        // row.
        mActionFactory.get(OrderAction.class)
                .deliveryTimeOffset((Integer) v.getTag())
                .execAsync();
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView timeModification;
        View minModification;
        View plusModification;
    }

    private class Adapter extends ArrayAdapter {

        public Adapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Click listeners are attached only when a row is inflated; recycled rows keep them,
            // and only their tags change.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(WebShopDeliveryTimeDialog.this.getActivity())
                        .inflate(R.layout.dialog_delivery_time_offset_mod, parent, false);

                holder = new ViewHolder();
                holder.timeModification = (TextView) convertView.findViewById(R.id.tvTimeModification);
                holder.minModification = convertView.findViewById(R.id.btDeliveryTimeMin);
                holder.minModification.setOnClickListener(WebShopDeliveryTimeDialog.this);
                holder.plusModification = convertView.findViewById(R.id.btDeliveryTimePlus);
                holder.plusModification.setOnClickListener(WebShopDeliveryTimeDialog.this);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // For a step of 10, the label shows "10", the minus button carries -10 and the plus
            // button carries 10.
            final int timeModification = (Integer) getItem(position);
            holder.timeModification.setText("" + timeModification);
            holder.minModification.setTag(-timeModification);
            holder.plusModification.setTag(timeModification);

            return convertView;
        }
    }
}
