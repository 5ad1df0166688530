/*
 * Pairs a menu tree with its capacity data in one immutable holder; neither field is checked for
 * null.
 */
package com.zalteto.epos.services.data;

import com.zalteto.epos.services.data.tree.TreeNode;

public class MenuCapacity
{
	public final TreeNode<MenuItem>menu;
	public final CapacityData capacity;

	public MenuCapacity(TreeNode<MenuItem> menu, CapacityData capacity)
	{
		this.menu=menu;
		this.capacity=capacity;
	}
}
