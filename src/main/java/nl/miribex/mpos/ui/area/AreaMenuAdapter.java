/*
 * Builds the action list for one area: section headers and tappable action rows, picked from the
 * AreaMenuAction values once, in the constructor, and then left unchanged. getView renders rows of
 * type 1 as header TextViews and all other rows as AreaMenuItemView. Two of the titles are filled
 * in from the area's data.
 */
package nl.miribex.mpos.ui.area;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalteto.epos.services.data.AreaItem;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;

public class AreaMenuAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final AreaItem mAreaItem;
    /**
     * Fixed after construction, so a position always names the same action, and getItemId can just
     * return the position.
     */
    private final List<AreaMenuAction> mData = new ArrayList<>();

    public AreaMenuAdapter(Context ctx, AreaItem item, Bundle args) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        mAreaItem = item;
        // With open orders, every enum value is listed in declaration order, and the "NoReprint"
        // key removes only REPRINT_ORDER; args must be non-null in both branches because
        // containsKey is called on it.
        if (mAreaItem.ordersCount() > 0) {
            for (AreaMenuAction action : AreaMenuAction.values())
                if (action != AreaMenuAction.REPRINT_ORDER || !args.containsKey("NoReprint"))
                    mData.add(action);
        } else {
            // Without open orders, only these five entries are listed, in this order, or four when
            // "NoReprint" is present.
            mData.add(AreaMenuAction.ORDERS_SECTION);
            mData.add(AreaMenuAction.NEW_ORDER);
            if (!args.containsKey("NoReprint")) mData.add(AreaMenuAction.REPRINT_ORDER);
            mData.add(AreaMenuAction.SEARCH_SECTION);
            mData.add(AreaMenuAction.SEARCH_ORDERS);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ListView recycles convertView per view type, which is why getView can cast convertView to
     * the class that matches the row's type.
     */
    @Override
    public int getItemViewType(int position) {
        AreaMenuAction action = mData.get(position);

        return action.type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns; getView and isEnabled only tell 0 and 1
        // apart.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        AreaMenuAction action = mData.get(position);
        // Only type-0 rows can be tapped, so header rows stay unselectable.
        return action.type == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AreaMenuAction action = mData.get(position);
        if (action.type != 1) {
            AreaMenuItemView item;
            if (convertView == null) item = new AreaMenuItemView(mContext);
            else item = (AreaMenuItemView) convertView;

            String title = mContext.getString(action.titleId);
            // For these two actions the title resource is used as a format pattern: OPEN_ORDER
            // gets the area's order count and SET_SERVICED gets the area title.
            switch (action) {
                case OPEN_ORDER: title = String.format(title, mAreaItem.ordersCount()); break;
                case SET_SERVICED: title = String.format(title, mAreaItem.title()); break;
            }


            // The action's id becomes the view id, and this adapter never shows the divider.
            item.setData(action.id, action.iconId, title, false);
            return item;
        } else {
            TextView item;
            if (convertView == null) {
                item = (TextView) mInflater.inflate(R.layout.item_area_menu_header, parent, false);
            } else {
                item = (TextView) convertView;
            }

            item.setText(action.titleId);
            return item;
        }
    }
}
