package nl.miribex.mpos.ui.wizard.model;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * A page in a wizard. Its data is kept in a bundle.
 */
public abstract class Page implements PageTreeNode {
  /**
   * Single key under which every subclass stores its value.
   */
  public static final String SIMPLE_DATA_KEY = "_";

  protected Bundle mData = new Bundle();

  protected String mPageId;

  protected String mTitleText;

  protected ModelCallbacks mCallbacks;

  protected boolean mRequired = false;

  /**
   * The key of the parent of this page in the page tree.
   */
  protected String mParentKey;

  /**
   * The title text defaults to the page id.
   */
  protected Page(ModelCallbacks callbacks, String pageId) {
    mCallbacks = callbacks;
    mPageId = pageId;
    mTitleText = pageId;
  }

  protected Page(ModelCallbacks callbacks, String pageId, String titleText) {
    mCallbacks = callbacks;
    mPageId = pageId;
    mTitleText = titleText;
  }

  public abstract View createView(Context context);


  @Override
  public Page findByKey(String key) {
    // Compares with the full key, so the parent prefix must be included.
    return getKey().equals(key) ? this : null;
  }

  @Override
  public void flattenCurrentPageSequence(ArrayList<Page> dest) {
    // A single page adds only itself.
    dest.add(this);
  }

  public abstract void getReviewItems(ArrayList<ReviewItem> dest);

  public Bundle getData() {
    return mData;
  }

  public String getKey() {
    // For example, parent "menu" and id "starter" give "menu:starter".
    return mParentKey != null ? mParentKey + ":" + mPageId : mPageId;
  }

  public String getPageId() { return mPageId; }

  public String getTitleText() {
    return mTitleText;
  }

  public void setTitleText(String value) {
    mTitleText = value;
  }

  /**
   * Tells whether the page holds a value.
   *
   * @return has a value (choice)
   */
  public boolean hasValue() {
    // True as soon as the key exists, even when the stored value is null or empty.
    return mData.containsKey(SIMPLE_DATA_KEY);
  }

  /**
   * @return the message to deliver to the user, empty when there is none
   */
  public String getValidationMessage(Context context) {
    return "";
  }

  public boolean hasCompleted() {
    // The base page never counts as completed.
    return false;
  }

  public boolean isRequired() {
    return mRequired;
  }

  public boolean isValid() {
    return true;
  }

  public void notifyDataChanged() {
    // Requires non-null callbacks.
    mCallbacks.onPageDataChanged(this);
  }

  /**
   * The given bundle becomes the page's storage itself, not a copy into the old one.
   */
  public void resetData(Bundle data) {
    mData = data;
    notifyDataChanged();
  }

  /* package */ void setParentKey(String parentKey) {
    mParentKey = parentKey;
  }

  public Page setRequired(boolean required) {
    mRequired = required;
    return this;
  }
}
