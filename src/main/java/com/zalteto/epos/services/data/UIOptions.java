package com.zalteto.epos.services.data;

import android.util.SparseArray;

/**
 * A null map means no toolbar was configured at all. hasMenuToolbar() depends on this, so the map
 * is only created when the first item is added.
 */
public class UIOptions {

    private final SparseArray<ToolbarOptions> menuToolbarItems;

    private UIOptions(Builder builder) {
        menuToolbarItems = builder.menuToolbarItems;
    }

    /**
     * Gets details of Menu Toolbar Item
     *
     * @param optionId id of Option
     * @return ToolbarOptions object or null
     */
    public ToolbarOptions getMenuToolbarItem(int optionId) {
        return menuToolbarItems != null ? menuToolbarItems.get(optionId) : null;
    }

    public boolean hasMenuToolbar() {
        return menuToolbarItems != null;
    }

    public static class Builder {

        private SparseArray<ToolbarOptions> menuToolbarItems;

        /**
         * Counts every add call across the builder, recording insertion order separately from
         * position.
         */
        private int menuItemsOrder = 0;

        public Builder() {
        }

        /**
         * Add Option Id for Menu Toolbar
         *
         * @param id       of Option
         * @param position of Menu Item on Toolbar
         * @return Builder object
         */
        public Builder addMenuToolbarItem(int id, int position) {
            if (menuToolbarItems == null)
                menuToolbarItems = new SparseArray<>();

            // A repeated id replaces its entry but still takes the next order. Adding 5, 7, then 5
            // gives id 5 order 2 and id 7 order 1.
            menuToolbarItems.put(id, new ToolbarOptions(id, menuItemsOrder, position));
            menuItemsOrder++;

            return this;
        }

        /**
         * The SparseArray is handed over, not copied. Items added after build() also appear in the
         * built options.
         */
        public UIOptions build() {
            return new UIOptions(this);
        }
    }

    public static class ToolbarOptions {

        public final int id;
        public final int order;
        public final int position;

        private ToolbarOptions(int id, int order, int position) {
            this.id = id;
            this.order = order;
            this.position = position;
        }
    }
}
