package nl.miribex.mpos.ui.common.expanable.listeners;

import nl.miribex.mpos.ui.common.expanable.ExpandableGroup;

/**
 * Listener which is triggered with an expand or collapse event occurs.
 *
 * Contains the {@link ExpandableGroup} which was expanded or collapsed.
 */
public interface GroupExpandCollapseListener {

	/**
	 * Called when an {@link ExpandableGroup} is expanded.
	 *
	 * @param group the {@link ExpandableGroup} that was expanded.
	 */
	void onGroupExpanded(ExpandableGroup group);

	/**
	 * Called when an {@link ExpandableGroup} is collapsed.
	 *
	 * @param group the {@link ExpandableGroup} that was collapsed.
	 */
	void onGroupCollapsed(ExpandableGroup group);
}
