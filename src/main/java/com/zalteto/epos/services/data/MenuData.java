/*
 * An immutable snapshot of a menu tree with the timestamp of its last update, built through
 * Builder.
 */
package com.zalteto.epos.services.data;

import com.zalteto.epos.services.data.tree.TreeNode;

public class MenuData
{
	public final long lastUpdateTimestamp;
	public final TreeNode<MenuItem> menu;

	@SuppressWarnings("unused")
	private MenuData(Builder builder)
	{
		this.lastUpdateTimestamp=builder.lastUpdateTimestamp;
		this.menu=builder.menu;
	}

	public static class Builder
	{
		/**
		 * Stays 0 when never set, and menu likewise stays null; build() checks neither.
		 */
		private long lastUpdateTimestamp;
		private TreeNode<MenuItem> menu;

		public MenuData build()
		{
			return(new MenuData(this));
		}

		public Builder lastUpdateTimestamp(long value)
		{
			lastUpdateTimestamp=value;
			return(this);
		}

		public Builder menu(TreeNode<MenuItem> menu)
		{
			this.menu=menu;
			return(this);
		}
	}
}
