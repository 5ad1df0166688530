package nl.miribex.mpos.ui.common.expanable.listeners;

/**
 * Click callback keyed by flat list position, not by group object.
 */
public interface OnGroupClickListener {
	/**
	 * Called when an {@link ExpandableGroup} is clicked.
	 *
	 * @return true if the click action has been handled.
	 */
	boolean onGroupClick(int flatPos);
}
