/*
 * Lists the statuses of one order item. newInstance stores the item name and the status strings in
 * the arguments. onCreateDialog puts the name into the title format string, joins the statuses one
 * per line, and adds an OK button that dismisses the dialog.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import nl.miribex.mpos.R;

/**
 * Show order statuses of an item
 */
public class OrderItemStatusDialog extends DialogFragment
{
	public static OrderItemStatusDialog newInstance(String itemName, List<String> statusList)
	{
		OrderItemStatusDialog f = new OrderItemStatusDialog();

		// The capacity hint of 1 is only a hint; the bundle grows to hold both entries.
		Bundle args = new Bundle(1);
		args.putString("ItemName", itemName);
		args.putSerializable("StatusList", (Serializable) statusList);
		f.setArguments(args);

		return f;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_order_item_status, null);

		TextView tvT = (TextView) root.findViewById(R.id.dialog_title_text);
		// The item name fills the placeholder in the string resource.
		String title = String.format(getString(R.string.search_order_item_status), getArguments().getString("ItemName"));
		tvT.setText(title);

		TextView tvL = (TextView) root.findViewById(R.id.tvStatusList);
		StringBuilder sb = new StringBuilder();
		// A newline goes only between entries. For example, two statuses give "a\nb", and an empty
		// list leaves the text empty.
		for (String s : (List<String>)getArguments().getSerializable("StatusList")) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(s);
		}
		tvL.setText(sb.toString());


		// Create the dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(root);
		builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
			dismiss();
		});

		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setCanceledOnTouchOutside(true);  // Make sure we can close the popup by touching outside
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
