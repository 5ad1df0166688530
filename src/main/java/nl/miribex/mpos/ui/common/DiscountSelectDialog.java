/*
 * Lists discounts for the user to pick one and refuses fixed amounts above a given maximum. The
 * discount list and the maximum travel in the arguments Bundle. A valid pick is added to that same
 * Bundle under TAG_SELECTED_DISCOUNT and handed to the injected DialogResult as BUTTON_POSITIVE,
 * and then the dialog closes. The callback is injected in onActivityCreated only when the target
 * fragment offers an object graph.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteto.epos.services.data.Discount;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

public class DiscountSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG_DISCOUNTS ="SelDiscountList" ;
    public static final String TAG_SELECTED_DISCOUNT = "SelDiscount" ;
    private static final String TAG_MAXVALUE = "MaxValue";

    @Inject
    DialogResult mCallback;

    private Money maxValue;

    public static DiscountSelectDialog newInstance(List<Discount> discounts, Money maxValue, Bundle extra) {
        DiscountSelectDialog dialog = new DiscountSelectDialog();
        Bundle args;
        if (extra != null) {
            args = extra;
        } else {
            args = new Bundle();
        }
        // The cast requires the list object itself to be Serializable, such as an ArrayList;
        // maxValue is stored as given.
        args.putSerializable(TAG_DISCOUNTS, (Serializable) discounts);
        args.putSerializable(TAG_MAXVALUE, maxValue);
        dialog.setArguments(args);
        return dialog;
    }


    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_discount, null);
        ListView mListView = (ListView) root.findViewById(R.id.lvDiscountsList);
        TextView emptyView = (TextView)root.findViewById(R.id.empty_view);
        ((TextView) root.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_select_discount_title);
        mListView.setOnItemClickListener(this);
        List<Discount> discounts = (List<Discount>) getArguments().getSerializable(TAG_DISCOUNTS);
        // A null or empty list shows the empty message and sets no adapter, so there is nothing to
        // click.
        if(discounts!=null && discounts.size()>0) {
            mListView.setAdapter(new DiscountSelectDialogAdapter(getActivity(), discounts));
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.dialog_select_discount_empty);
        }
        maxValue=(Money)getArguments().getSerializable(TAG_MAXVALUE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);
        // Cancel has no listener, so it only closes the dialog and no callback fires.
        builder.setNegativeButton(R.string.common_confirm_cancel, null);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment target = this.getTargetFragment();
        if (target instanceof HasObjectGraph){
            ((HasObjectGraph) target).getObjectGraph().inject(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Discount selectedDiscount =(Discount) adapterView.getAdapter().getItem(position);
        // Only a fixed, non-editable, non-DELETE discount is checked against maxValue;
        // percentages, editable and DELETE entries always pass. For example, a value of 15 with
        // maxValue 10 gives compareTo > 0, so a toast appears and the dialog stays open, while a
        // value of 10 is accepted.
        if(!selectedDiscount.isEditable() && !selectedDiscount.isPercent() && selectedDiscount.type()!= Discount.Type.DELETE && selectedDiscount.value().compareTo(maxValue)>0) {
            Toast.makeText(getContext(), R.string.dialog_select_discount_maximum, Toast.LENGTH_SHORT).show();
        } else {
            // The selection is written into the arguments Bundle itself, so the callback receives
            // the caller's extras plus the chosen discount.
            Bundle data = getArguments();
            data.putSerializable(TAG_SELECTED_DISCOUNT, selectedDiscount);
            mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, data);
            dismiss();
        }
    }

    
}
