package nl.miribex.mpos.ui.wizard.model;

/**
 * One choice of a choice page: its key and the value chosen; the lists show the value (through
 * toString: an option's or a product's title, a cash action's title), as the keys are ids.
 */
public class ChoicePageItem<T> {

  private final String mKey;
  private T mValue;

  public ChoicePageItem(String key, T value) {
    mKey = key;
    mValue = value;
  }

  public String getKey() {
    return mKey;
  }

  public T getValue() {
    return mValue;
  }

  public void setValue(T value) {
    mValue = value;
  }

  @Override
  public String toString() {
    return String.valueOf(mValue);
  }
}
