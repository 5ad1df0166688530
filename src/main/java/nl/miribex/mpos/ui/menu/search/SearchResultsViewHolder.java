/*
 * Caches a result row's two text views and fills them from a SearchResultItem: the code text, and
 * the title with a colour drawable from MenuResources placed to its left.
 */
package nl.miribex.mpos.ui.menu.search;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.zalteto.epos.services.data.SearchResultItem;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.utils.UiUtils;

class SearchResultsViewHolder {
    private final TextView tvSearchCode;
    private final TextView tvSearchItem;

    SearchResultsViewHolder(View view) {
        tvSearchCode = view.findViewById(R.id.tvSearchCode);
        tvSearchItem = view.findViewById(R.id.tvSearchItem);
    }

    public void update(MenuResources menuResources, SearchResultItem item) {

        // The drawable takes the left slot at its intrinsic size, and the other three slots are
        // cleared.
        Drawable d = menuResources.menuItemColorDrawable(item.color(),false);
        tvSearchItem.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvSearchCode.setText(item.searchSymbols());

        tvSearchItem.setText(UiUtils.formatMenuItemTitle(item));
    }
}
