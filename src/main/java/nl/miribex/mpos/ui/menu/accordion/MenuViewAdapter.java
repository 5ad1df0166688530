/*
 * Shows one MenuChooserItemView per child of a menu tree node and pairs each MenuItem with its
 * stock entry, looked up in CapacityData by the item's id. Each bind passes the item, the stock
 * entry and the click listener to MenuViewHolder, which forwards taps. The adapter also keeps one
 * selected position and one enabled flag shared by all rows. setData(CapacityData) compares old
 * and new stock entries for every position and notifies only the rows that differ.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.ui.menu.chooser.MenuChooserItemView;
import nl.miribex.mpos.utils.OnMenuClickListener;

import org.apache.commons.lang3.ObjectUtils;

public class MenuViewAdapter extends RecyclerView.Adapter<MenuViewHolder> {
    private final OnMenuClickListener clickListener;
    private final MenuResources menuResources;
    private TreeNode<MenuItem> menuData;
    private CapacityData productData;
    private boolean allEnabled = true;
    /**
     * NO_POSITION means nothing is selected, and getSelectedTreeNode then returns null.
     */
    private int selectedItem = RecyclerView.NO_POSITION;

    public MenuViewAdapter(MenuResources resources, TreeNode<MenuItem> menuData, @Nullable CapacityData productData, OnMenuClickListener clickListener) {
        this.menuData = menuData;
        this.productData = productData;
        this.menuResources = resources;
        this.clickListener = clickListener;
    }


    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MenuChooserItemView view = new MenuChooserItemView(parent.getContext());
        view.setId(R.id.action_menu_item);
        view.setPresentationCode(menuResources.productPresentationCode());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                menuResources.menuItemMinHeight()));
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder viewHolder, int position) {
        // Positions index the children of menuData directly, which matches the count that
        // getItemCount reports.
        TreeNode<MenuItem> treeNode = menuData.children().get(position);
        MenuItem menuItem = treeNode.getData();
        MenuChooserItemView view = (MenuChooserItemView) viewHolder.itemView;
        // productData is optional: when it is null, every row binds with a null stock entry.
        ProductCapacity productItem = productData != null ? productData.get(menuItem.id()) : null;
        viewHolder.setData(menuItem, productItem, clickListener);
        // The selected look comes from comparing this position with selectedItem, so the two rows
        // that setSelectedItem notifies are redrawn with their new state.
        view.setData(menuResources, menuItem, productItem, position == selectedItem);
        // The holder handles both short and long clicks, using the data stored in it just above.
        view.setOnClickListener(viewHolder);
        view.setOnLongClickListener(viewHolder);
    }

    @Override
    public void onViewAttachedToWindow(MenuViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        // The shared enabled flag is applied when the row view is attached to the window.
        viewHolder.itemView.setEnabled(allEnabled);
    }

    @Override
    public int getItemCount() {
        // A null tree counts as empty and gives zero rows.
        return menuData != null ? menuData.children().size() : 0;
    }

    public int getSelectedItem() { return selectedItem; }

    @Nullable
    public TreeNode<MenuItem> getSelectedTreeNode() {
        if (selectedItem != RecyclerView.NO_POSITION && menuData != null)
            return menuData.children().get(selectedItem);
        return null;
    }

    public void setAllItemsEnabled(boolean value) {
        if (allEnabled != value) {
            allEnabled = value;
            // Every row is notified, but only when the flag actually changes value.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    public void setData(TreeNode<MenuItem> menuData, @Nullable CapacityData productData) {
        this.menuData = menuData;
        this.productData = productData;
        // A full refresh is used because the new tree may have a different number of children.
        notifyDataSetChanged();
    }

    /**
     * Обновить информацию о наличии на складе. Обновляются только те продукты,
     * которые действительно изменились.
     *
     * @param productData информация о наличии на складе
     */
    public void setData(CapacityData productData) {
        // Обновляем только те продукты которые действительно изменились (закончились/появились)
        List<Integer> changedList = null;
        // Rows are compared by item id. For example, if item 7 had a stock entry and now has none,
        // its position is recorded as changed.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            TreeNode<MenuItem> treeNode = menuData.children().get(i);
            MenuItem menuItem = treeNode.getData();
            ProductCapacity oldItem = this.productData != null ? this.productData.get(menuItem.id()) : null;
            ProductCapacity currentItem = productData != null ? productData.get(menuItem.id()) : null;
            // notEqual treats two nulls as equal and null against non-null as a change; otherwise
            // it uses equals.
            if (ObjectUtils.notEqual(oldItem, currentItem)) {
                // The list is only created once a change is found, so nothing is allocated when
                // stock is unchanged.
                if (changedList == null) changedList = new ArrayList<>();
                changedList.add(i);
            }
        }
        // The new data is stored before notifying, so the rebinds read the new stock entries.
        this.productData = productData;
        if (changedList != null) {
            for (int pos : changedList)
                notifyItemChanged(pos);
        }
    }

    public void setSelectedItem(int value) {
        if (selectedItem != value) {
            // The rebinds run on a later layout pass, when selectedItem already holds the new
            // value, so the old row is drawn unselected and the new one selected.
            notifyItemChanged(selectedItem);
            notifyItemChanged(value);
            selectedItem = value;
        }
    }
}
