package nl.miribex.mpos.ui.wizard.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of pages that is itself a node of the page tree: the root of a wizard model.
 */
public class PageList extends ArrayList<Page> implements PageTreeNode {

  public PageList(Page... pages) {
    Collections.addAll(this, pages);
  }

  @Override
  public Page findByKey(String key) {
    for (Page childPage : this) {
      Page found = childPage.findByKey(key);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Override
  public void flattenCurrentPageSequence(ArrayList<Page> dest) {
    for (Page childPage : this) {
      childPage.flattenCurrentPageSequence(dest);
    }
  }
}
