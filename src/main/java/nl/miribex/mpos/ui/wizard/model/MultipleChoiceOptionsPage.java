/*
 * Multiple-choice page of ExtraOptionsItem entries whose selection count is the sum of item
 * quantities, so the min and max constraints limit total quantity.
 */
package nl.miribex.mpos.ui.wizard.model;

import android.content.Context;
import android.view.View;

import com.zalteto.epos.services.data.ExtraOptionsItem;

import java.util.ArrayList;

import nl.miribex.mpos.ui.wizard.ui.MultipleChoiceOptionView;

public class MultipleChoiceOptionsPage extends MultipleChoicePage<ExtraOptionsItem> {

  public MultipleChoiceOptionsPage(ModelCallbacks callbacks, String title, String titleText) {
    super(callbacks, title, titleText);
  }

  @Override
  public View createView(Context context) {
    return new MultipleChoiceOptionView(context, this);
  }

  // Counts the total quantity of the selected options
  @Override
  protected int getValuesCount() {
    ArrayList<ExtraOptionsItem> list = getValues();
    if (list == null) {
      return 0;
    }
    // Example: items with quantities 2 and 1 count as 3, so a maximum of 2 rejects them.
    int sum = 0;
    for (ExtraOptionsItem item : list) {
      sum += item.quantity();
    }
    return sum;
  }
}
