/*
 * Keeps the selection as an ArrayList under SIMPLE_DATA_KEY and judges it against min and max from
 * setConstraints; a non-positive bound is not checked. Validation, its message and completion all
 * take the count from getValuesCount, which subclasses can override to count something other than
 * list entries.
 */
package nl.miribex.mpos.ui.wizard.model;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.wizard.ui.MultipleChoiceView;

/**
 * A page offering several choices, of which a number between a minimum and a
 * maximum may be selected. It is shown by a <code>MultipleChoiceView</code>.
 */
public class MultipleChoicePage<T extends Serializable> extends SingleChoicePage<T> {

  /**
   * Both bounds start at 0, so until setConstraints is called every selection is valid and none is
   * complete.
   */
  private int min;
  private int max;

  public MultipleChoicePage(ModelCallbacks callbacks, String title, String titleText) {
    super(callbacks, title, titleText);
  }

  @Override
  public View createView(Context context) {
    return new MultipleChoiceView<>(context, this);
  }

  @Override
  public void getReviewItems(ArrayList<ReviewItem> dest) {
  }

  public int getMinExtraOptions() {
    return min;
  }

  public int getMaxExtraOptions() {
    return max;
  }

  @Override
  public String getValidationMessage(Context context) {
    int size = getValuesCount();
    // Example: with min 2 and one selection, the too-few message is formatted with 2.
    if (min > 0 && (size < min)) {
      return String.format(Locale.US, context.getString(R.string.msg_too_few_options), min);
    }
    if (max > 0 && (size > max)) {
      return String.format(Locale.US, context.getString(R.string.msg_too_much_options), max);
    }
    return "";
  }

  @Override
  public boolean hasCompleted() {
    int size = getValuesCount();
    if (size == 0) {
      return false;
    }
    // With max 0 the page never completes; with max 3 it completes only at exactly 3; a negative
    // max completes at any non-zero count.
    if (max == 0) {
      return false;
    }
    if (max > 0) {
      return size == max;
    } else {
      return true;
    }
  }

  @Override
  public boolean hasValue() {
    // Unlike Page.hasValue, an empty list counts as no value.
    ArrayList<T> list = getValues();
    return list != null && list.size() > 0;
  }

  @Override
  public boolean isValid() {
    int size = getValuesCount();
    if (min > 0 && (size < min)) {
      return false;
    }
    if (max > 0 && (size > max)) {
      return false;
    }
    return true;
  }

  protected int getValuesCount() {
    ArrayList<T> set = getValues();
    return set == null ? 0 : set.size();
  }

  public void addValue(T value) {
    ArrayList<T> selection = getValues();
    if (selection == null) {
      selection = new ArrayList<>();
      selection.add(value);
      setValues(selection);
    } else {
      // Removing first keeps a single copy of an equal element and moves it to the end.
      selection.remove(value);
      selection.add(value);
    }
  }

  public ArrayList<T> getValues() {
    // Unchecked cast; the stored object is the list written by setValues.
    return (ArrayList<T>) mData.getSerializable(Page.SIMPLE_DATA_KEY);
  }

  public void removeValue(T value) {
    ArrayList<T> selection = getValues();
    if (selection != null) {
      // Edits the list getValues returned; nothing is stored again and no callback fires.
      selection.remove(value);
    }
  }

  public MultipleChoicePage<T> setConstraints(int min, int max) {
    this.min = min;
    this.max = max;
    return this;
  }

  public void setValues(ArrayList<T> selection) {
    mData.putSerializable(Page.SIMPLE_DATA_KEY, selection);
  }
}
