/*
 * Told when one page's data changes or when the page tree changes.
 */
package nl.miribex.mpos.ui.wizard.model;

public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
