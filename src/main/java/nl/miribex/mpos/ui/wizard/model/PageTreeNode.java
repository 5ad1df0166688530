package nl.miribex.mpos.ui.wizard.model;

import java.util.ArrayList;

/**
 * A node in the tree of pages displayed by the wizard.
 */
public interface PageTreeNode {
    /**
     * Returns the page with the given full key, or null.
     */
    Page findByKey(String key);

    /**
     * Appends the pages of the current sequence, in order, to dest.
     */
    void flattenCurrentPageSequence(ArrayList<Page> dest);


}
