/*
 * Callback that receives the root node of an updated menu item tree.
 */
package nl.miribex.mpos.ui.menu;

import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.tree.TreeNode;

public interface MenuUpdateListener {
	void onMenuTreeUpdated(TreeNode<MenuItem> rootNode);
}
