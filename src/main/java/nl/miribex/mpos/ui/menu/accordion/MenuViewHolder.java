/*
 * Keeps the menu item, stock entry and listener of the row bound by MenuViewAdapter, and forwards
 * short and long taps to OnMenuClickListener with the tapped view's id and a long-click flag.
 * setData must run before any tap, because the listener field starts out null.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;

import nl.miribex.mpos.utils.OnMenuClickListener;

class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private MenuItem menuItem;
    private ProductCapacity productItem;
    private OnMenuClickListener listener;

    MenuViewHolder(View view) {
        super(view);
    }

    void setData(MenuItem menuItem, ProductCapacity productItem, OnMenuClickListener listener) {
        this.menuItem = menuItem;
        this.productItem = productItem;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onMenuItemClick(v.getId(), false, menuItem, productItem);
    }

    @Override
    public boolean onLongClick(View v) {
        listener.onMenuItemClick(v.getId(), true, menuItem, productItem);
        // Returning true consumes the long press, so no short click follows it.
        return true;
    }
}
