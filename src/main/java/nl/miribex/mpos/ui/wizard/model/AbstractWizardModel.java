package nl.miribex.mpos.ui.wizard.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the page tree of a wizard. Subclasses build the tree in onNewRootPageList, which runs once
 * from the constructor. The model is the callbacks object of its pages and hands page changes on
 * to every registered listener, in registration order.
 */
public abstract class AbstractWizardModel<T extends ModelCallbacks> implements ModelCallbacks {

  protected List<T> mListeners = new ArrayList<>();

  private PageList mRootPageList;

  public AbstractWizardModel() {
    mRootPageList = onNewRootPageList();
  }

  protected abstract PageList onNewRootPageList();

  @Override
  public void onPageDataChanged(Page page) {
    for (int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onPageDataChanged(page);
    }
  }

  @Override
  public void onPageTreeChanged() {
    for (int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onPageTreeChanged();
    }
  }

  public Page findByKey(String key) {
    return mRootPageList.findByKey(key);
  }

  public void registerListener(T listener) {
    mListeners.add(listener);
  }

  public void unregisterListener(T listener) {
    mListeners.remove(listener);
  }

  /**
   * The pages as the wizard shows them, in order.
   */
  public List<Page> getCurrentPageSequence() {
    ArrayList<Page> flattened = new ArrayList<>();
    mRootPageList.flattenCurrentPageSequence(flattened);
    return flattened;
  }

  /**
   * Each page's data bundle under its key.
   */
  public Bundle save() {
    Bundle bundle = new Bundle();
    for (Page page : getCurrentPageSequence()) {
      bundle.putBundle(page.getKey(), page.getData());
    }
    return bundle;
  }
}
