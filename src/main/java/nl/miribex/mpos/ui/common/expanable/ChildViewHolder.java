package nl.miribex.mpos.ui.common.expanable;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ViewHolder used to display child items in a {@link RecyclerView}
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

	/**
	 * @param itemView The itemView for this ViewHolder
	 */
	public ChildViewHolder(View itemView) {
		// Adds no state beyond the base ViewHolder; binding is left to callers.
		super(itemView);
	}
}
