/*
 * Stores free text under SIMPLE_DATA_KEY, counts it complete once non-empty, and reports it as a
 * review item titled by the page id.
 */
package nl.miribex.mpos.ui.wizard.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import nl.miribex.mpos.ui.wizard.ui.TextPageView;

/**
 * A page representing a piece of text.
 */
public class TextPage extends Page {
  public TextPage(ModelCallbacks callbacks, String title) {
    super(callbacks, title);
  }

  public TextPage(ModelCallbacks callbacks, String title, String titleText) {
    super(callbacks, title, titleText);
  }

  @Override
  public View createView(Context context) {
    return new TextPageView(context, this);
  }

  @Override
  public void getReviewItems(ArrayList<ReviewItem> dest) {
    // A missing value yields a null review value.
    dest.add(new ReviewItem(getPageId(), mData.getString(Page.SIMPLE_DATA_KEY), getKey()));
  }

  public String getValue() {
    return mData.getString(SIMPLE_DATA_KEY);
  }

  @Override
  public boolean hasCompleted() {
    // TextUtils.isEmpty rejects null and "", but whitespace-only text counts as complete.
    return ! TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
  }

  /**
   * Writes without firing a data-changed callback.
   */
  public TextPage setValue(String value) {
    mData.putString(SIMPLE_DATA_KEY, value);
    return this;
  }
}
