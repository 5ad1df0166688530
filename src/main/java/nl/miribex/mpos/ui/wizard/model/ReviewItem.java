package nl.miribex.mpos.ui.wizard.model;

/**
 * One row of a wizard's review: a page's title, its value as shown, and the key of the page.
 */
public class ReviewItem {

  private final String mTitle;
  private final String mDisplayValue;
  private final String mPageKey;

  public ReviewItem(String title, String displayValue, String pageKey) {
    mTitle = title;
    mDisplayValue = displayValue;
    mPageKey = pageKey;
  }
}
