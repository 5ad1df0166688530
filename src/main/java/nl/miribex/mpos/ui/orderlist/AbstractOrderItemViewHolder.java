package nl.miribex.mpos.ui.orderlist;

import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.utils.OnClickHandler;

/**
 * Base for all holders in the order list. Subclasses render one item type and may override the
 * selection and menu hooks.
 */
abstract class AbstractOrderItemViewHolder extends RecyclerView.ViewHolder {

    /** Attach to a call to super() to identify the kind of OrderItem this holder takes care off */
    @IntDef({TYPE_ORDER_ITEM, TYPE_FRENCH_ITEM, TYPE_PROMOTIONS_ITEM, TYPE_TEXT_ITEM, TYPE_MENU_BAR_ITEM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemType {}

    // ViewHolder will handle a normal OrderItem view
    static final int TYPE_ORDER_ITEM = 1;

    // ViewHolder will handle a SetMenu OrderItem view
    static final int TYPE_FRENCH_ITEM = 2;

    // ViewHolder will handle a promotions OrderItem view
    static final int TYPE_PROMOTIONS_ITEM = 3;

    // ViewHolder will handle a text OrderItem view (not to be confused with lines text, this is for OrderItems who actually have no qty, price or name and are just for display of some text)
    static final int TYPE_TEXT_ITEM = 4;

    // ViewHolder will handle a menu-bar view
    static final int TYPE_MENU_BAR_ITEM = 5;


    protected final OrderListOptions options;
    protected OnClickHandler onClickHandler;

    AbstractOrderItemViewHolder(View itemView, OrderListOptions options) {
        super(itemView);
        this.options = options;
        // The item view starts disabled and stays so unless a subclass enables it.
        itemView.setEnabled(false);
    }

    public void setOnClickHandler(OnClickHandler onClickHandler) {
        this.onClickHandler = onClickHandler;
    }

    /**
     * Called on every bind; implementations must overwrite all state left over from the previous
     * item.
     */
    public abstract void setData(OrderItem item, Money qtySelected, boolean markAsModeChanged);

    /**
     * Does nothing by default, for holders whose rows cannot be selected.
     */
    public void setSelectable(boolean isSelectable) {
    }

    /**
     * If ViewHolder's itemView provides means to display a menu, define the code here.
     * @param menuItems Menu to display.
     */
    public void setMenu(List<ToolbarItem> menuItems) {
    }

    /**
     * Resolves the string through the item view's resources, so no context needs to be kept.
     */
    protected String getString(@StringRes int resId) {
        return itemView.getResources().getString(resId);
    }
}
