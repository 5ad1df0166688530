/*
 * Keeps the entered amount as raw text under SIMPLE_DATA_KEY and decides completion by parsing it
 * as Money, optionally requiring a strictly positive amount.
 */
package nl.miribex.mpos.ui.wizard.model;

import android.content.Context;
import android.view.View;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.util.ArrayList;

import nl.miribex.mpos.ui.wizard.ui.CalculatorPageView;

import org.apache.commons.lang3.StringUtils;

/**
 * A page for entering an amount with a calculator.
 */
public class CalculatorPage extends Page {

  /**
   * Set only through setPositiveOnly; once true it cannot be cleared.
   */
  private boolean positiveOnly;

  public CalculatorPage(ModelCallbacks callbacks, String title) {
    super(callbacks, title);
  }

  public CalculatorPage(ModelCallbacks callbacks, String title, String titleText) {
    super(callbacks, title, titleText);
  }

  @Override
  public View createView(Context context) {
    return new CalculatorPageView(context, this );
  }

  /**
   * Adds nothing, so this page never shows in the review list.
   */
  @Override
  public void getReviewItems(ArrayList<ReviewItem> dest) {

  }

  public String getValue() {
    return mData.getString(SIMPLE_DATA_KEY);
  }

  @Override
  public boolean hasValue() {
    // An empty value counts as a value; hasCompleted() checks its content
    return super.hasValue();
  }

  @Override
  public boolean hasCompleted() {
    // Blank or unparsable text counts as incomplete; with positiveOnly set, "0" and "-5" fail
    // while "2.50" passes.
    if (StringUtils.isNotBlank(getValue())) {
      try {
        Money value = MoneyFactory.fromString(getValue());
        return !positiveOnly || value.compareTo(Money.ZERO) > 0;
      } catch (Exception ex) {
        return false;
      }
    } else {
      return false;
    }
  }

  public CalculatorPage setPositiveOnly() {
    positiveOnly = true;
    return this;
  }

  /**
   * Stores the text unparsed and fires no data-changed callback.
   */
  public CalculatorPage setValue(String value) {
    mData.putString(Page.SIMPLE_DATA_KEY, value);
    return this;
  }

}
