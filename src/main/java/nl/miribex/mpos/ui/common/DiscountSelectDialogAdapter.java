/*
 * Shows a list of Discount objects as rows of a list or dialog, each row being one TextView that
 * holds the discount's valueText(). The list is kept by reference, so each call reads whatever the
 * caller's list holds at that moment.
 */
package nl.miribex.mpos.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalteto.epos.services.data.Discount;

import java.util.List;

import nl.miribex.mpos.R;

public class DiscountSelectDialogAdapter extends BaseAdapter {

    private final List<Discount> mData;
    private final LayoutInflater inflater;

    public DiscountSelectDialogAdapter(Context context, List<Discount> data) {
        mData = data;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list shows up empty.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView tvDiscountName;
        Discount discount = mData.get(position);

        // Reuses the recycled row when one is passed in. The inflated layout's root must itself be
        // a TextView, because both branches cast the view to TextView.
        if (convertView == null) {
            tvDiscountName = (TextView) inflater.inflate(R.layout.item_dialog_discount_type, parent, false);
        } else {
            tvDiscountName = (TextView) convertView;
        }

        tvDiscountName.setText(discount.valueText());

        return tvDiscountName;
    }
}
