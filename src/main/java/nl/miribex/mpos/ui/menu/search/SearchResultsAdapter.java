/*
 * Backs a ListView of SearchResultItems. Each row is inflated once and bound through a
 * SearchResultsViewHolder kept in the row's tag. setData replaces the whole list and notifies
 * observers, and a null list counts as empty.
 */
package nl.miribex.mpos.ui.menu.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalteto.epos.services.data.SearchResultItem;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.menu.MenuResources;

class SearchResultsAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final MenuResources mMenuResources;
    private List<SearchResultItem> mData;

    /**
     * Builds its own MenuResources from the settings. The other constructor uses one passed in by
     * the caller.
     */
    SearchResultsAdapter(Context context, Settings settings) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuResources = new MenuResources(context, settings, false);

    }

    SearchResultsAdapter(Context context, MenuResources menuResources) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuResources = menuResources;

    }

    @Override
    public int getCount() {
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public SearchResultItem getItem(int position) {
        // Returns null when the list is empty or null. Otherwise the position goes straight to
        // List.get.
        return getCount() > 0 ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int positon, View convertView, ViewGroup parent) {
        SearchResultItem itemData = mData.get(positon);
        SearchResultsViewHolder holder;

        // Recycled rows already carry their holder in the tag, so view lookups happen only when a
        // row is first inflated.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_search_list_view, parent, false);

            holder = new SearchResultsViewHolder(convertView);
            convertView.setTag(holder);
        }
        else  {
            holder = (SearchResultsViewHolder) convertView.getTag();
        }

        holder.update(mMenuResources, itemData);

        return convertView;
    }

    public void setData(List<SearchResultItem> data) {
        mData = data;
        notifyDataSetChanged();
    }
}
