package nl.miribex.mpos.ui.common.expanable.listeners;

/**
 * Listener which is triggered with an expand or collapse event occurs.
 *
 * Contains the flat start position and the number of items affected.
 */
public interface ExpandCollapseListener {

	/**
	 * Called when an {@link ExpandableGroup} is expanded.
	 *
	 * @param positionStart position of expanded {@link ExpandableGroup}.
	 * @param itemCount number of items expanded.
	 */
	void onGroupExpanded(int positionStart, int itemCount);

	/**
	 * Called when an {@link ExpandableGroup} is collapsed.
	 *
	 * @param positionStart position of collapsed {@link ExpandableGroup}.
	 * @param itemCount number of items collapsed.
	 */
	void onGroupCollapsed(int positionStart, int itemCount);
}
