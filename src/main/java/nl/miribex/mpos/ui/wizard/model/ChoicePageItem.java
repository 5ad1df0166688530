package nl.miribex.mpos.ui.wizard.model;

/**
 * One choice of a choice page: the label the lists show (through toString) and the value chosen.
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
    return mKey;
  }
}
