package nl.miribex.mpos.ui.common.expanable;

import java.util.List;

/**
 * A group of an expandable list: a title and the child items shown when it is expanded.
 */
public class ExpandableGroup<T> {

	private final String title;
	private final List<T> items;

	public ExpandableGroup(String title, List<T> items) {
		this.title = title;
		this.items = items;
	}
}
