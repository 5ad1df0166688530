/*
 * Lets the user pick a price level from a list passed in through the fragment arguments, and
 * reports the pick through an injected DialogResult. newInstance stores the list, and
 * onCreateDialog reads it back and binds it to a row adapter. When some level is active and no
 * clear entry with id -1 exists yet, onCreateDialog first appends one, and the adapter draws it
 * without a radio icon or number. Injection happens in onActivityCreated only when the target
 * fragment exposes an object graph. Both the item click and cancel paths use mCallback after that.
 */
package nl.miribex.mpos.ui.common;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.PriceLevel;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

public class SelectPriceLevelDialog extends DialogFragment {

    /**
     * Result key under which the chosen PriceLevel is added to the arguments bundle that is handed
     * to onDialogResult.
     */
    public static final String TAG_SELECTED_PRICELEVEL = "selPricelevel";

    private static final String TAG_PRICELEVELS = "pricelevels";

    private ListView mListView;
    private LayoutInflater mInfater;
    @Inject DialogResult mCallback;

    /**
     * When extra is given it becomes the argument bundle itself, so any keys the caller put in it
     * come back in every result bundle.
     */
    public static SelectPriceLevelDialog newInstance(List<PriceLevel> items, Bundle extra) {
        SelectPriceLevelDialog dlg = new SelectPriceLevelDialog();

        Bundle args;
        if (extra != null)
            args = extra;
        else
            args = new Bundle();

        // The cast needs the list's runtime class to implement Serializable, or a
        // ClassCastException is thrown here.
        args.putSerializable(TAG_PRICELEVELS, (Serializable)items);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_item, null);
        mListView = customView.findViewById(R.id.items_list);
        TextView emptyView = customView.findViewById(R.id.empty_view);

        TextView titleView = customView.findViewById(R.id.dialog_title_text);
        titleView.setText(R.string.dialog_select_pricelevel_title);

        builder.setView(customView);

        // Null when the arguments hold no list under this key; that case, like an empty list,
        // falls to the empty-view branch.
        List<PriceLevel> priceLevels = (List<PriceLevel>)getArguments().getSerializable(TAG_PRICELEVELS);
        if (priceLevels != null && priceLevels.size() > 0) {
            boolean hasClearOption = false;
            boolean hasActiveItem = false;
            // One pass finds whether any level is currently active and whether a clear entry with
            // id -1 is already present, so a second call with the same arguments does not add it
            // twice.
            for(PriceLevel pl : priceLevels) {
                if (pl.isActive())
                    hasActiveItem = true;
                if (pl.getId() == -1)
                    hasClearOption = true;
            }

            if (hasActiveItem && !hasClearOption) {
                // The clear entry uses id -1 and number -1 and is inactive, so it passes the click
                // guard and the adapter renders it by name only. The list must support add; an
                // unmodifiable list throws here.
                priceLevels.add(new PriceLevel.Builder().id(-1).name(getString(R.string.dialog_clear_pricelevel)).number(-1).active(false).build());
            }

            mListView.setAdapter(new Adapter(getActivity(), R.layout.dialog_pricelevel, priceLevels));
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.dialog_select_pricelevel_empty);
        }

        // Set in the empty case too, where the list has no adapter and so no rows to click.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PriceLevel priceLevel = (PriceLevel)mListView.getAdapter().getItem(position);
                // Clicking the level that is already active does nothing and leaves the dialog
                // open.
                if (priceLevel.isActive())
                    return;

                // The selection goes into the original arguments bundle, so the result carries any
                // extra keys from newInstance next to TAG_SELECTED_PRICELEVEL.
                Bundle data = getArguments();
                data.putSerializable(TAG_SELECTED_PRICELEVEL, priceLevel);

                // The fragment tag lets a receiver that serves several dialogs tell which one
                // answered.
                mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, data);

                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a DialogFragment the dialog is created before onCreateView, so getDialog is usable
        // here.
        getDialog().setCanceledOnTouchOutside(true);
        // Kept for Adapter.getView, which inflates rows with it; it stays null until onCreateView
        // has run.
        mInfater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a HasObjectGraph target, mCallback stays null.
        Fragment target = getTargetFragment();
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph)target).getObjectGraph().inject(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel reports BUTTON_NEGATIVE with the arguments and adds no selected level to them.
        mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_NEGATIVE, getArguments());
    }

    /**
     * Caches a row's three child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView priceLevelNumber;
        public TextView priceLevelName;
        public ImageView priceLevelActive;
    }

    /**
     * Raw ArrayAdapter over the PriceLevel list that overrides getView to build each row itself.
     */
    private class Adapter extends ArrayAdapter {

        @SuppressWarnings("unchecked")
        public Adapter(Context context, int resource, List items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;
            // A null convertView means there is no row to recycle: inflate one and attach a new
            // ViewHolder; otherwise reuse the holder stored in its tag.
            if ( view == null ) {
                view = mInfater.inflate(R.layout.dialog_pricelevel, parent, false);

                holder = new ViewHolder();
                holder.priceLevelActive = (ImageView)view.findViewById(R.id.pricelevel_active);
                holder.priceLevelNumber = (TextView)view.findViewById(R.id.pricelevel_number);
                holder.priceLevelName = (TextView)view.findViewById(R.id.pricelevel_name);

                view.setTag(holder);

            } else {
                holder = (ViewHolder)view.getTag();
            }

            PriceLevel priceLevel = (PriceLevel)getItem(position);

            // Ids above -1 are real levels, drawn with a radio icon for the active state and with
            // their number; the clear entry with id -1 takes the else branch.
            if (priceLevel.getId() > -1) {
                if (priceLevel.isActive())
                    holder.priceLevelActive.setBackgroundResource(R.drawable.ic_radio_selected);
                else
                    holder.priceLevelActive.setBackgroundResource(R.drawable.ic_radio_unselected);

                // Appending "" turns the int into text; setText with a bare int would treat it as
                // a string resource id.
                holder.priceLevelNumber.setText(priceLevel.getNumber() + "");
                holder.priceLevelName.setText(priceLevel.getName());
            } else {
                // Resource 0 removes the icon and the number is blanked, so a recycled row does
                // not keep the previous level's icon or number.
                holder.priceLevelActive.setBackgroundResource(0);
                holder.priceLevelNumber.setText(""); //-- dummy
                holder.priceLevelName.setText(priceLevel.getName());
            }

            return view;
        }
    }
}
