/*
 * Single-choice page of FrenchMenuItem entries that also offers per-item capacity lookups. It
 * forwards extra-note and extra-option requests to its callbacks, which the constructor requires
 * to be FrenchMenuModelCallbacks, so the casts below hold.
 */
package nl.miribex.mpos.ui.wizard.model;

import android.content.Context;
import android.view.View;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.ProductCapacity;

import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.ui.wizard.ui.FrenchMenuChoiceView;

import org.apache.commons.lang3.ObjectUtils;

public class FrenchMenuPage extends SingleChoicePage<FrenchMenuItem> {

  private CapacityData capacityData;
  private FrenchMenuChoiceView view;

  public FrenchMenuPage(FrenchMenuModelCallbacks callbacks, String title, String titleText, CapacityData capacityData) {
    super(callbacks, title, titleText);
    this.capacityData = capacityData;
  }

  @Override
  public View createView(Context context) {
    // The view is created once and reused, so setValue can refresh that same view later.
    if (view == null) {
      view = new FrenchMenuChoiceView(context, this);
    }
    return view;
  }

  @Override
  public void setValue(FrenchMenuItem value) {
    super.setValue(value);
    // Besides storing the value, swaps it into the choice with the same id so the list shows the
    // updated item; value must be non-null because its id is read.
    List<ChoicePageItem<FrenchMenuItem>> choices = getChoices();
    for (int i = 0; i < choices.size(); i++) {
      FrenchMenuItem menuItem = choices.get(i).getValue();
      // ObjectUtils.equals also treats two null ids as equal.
      if (ObjectUtils.equals(value.id(), menuItem.id())) {
        choices.get(i).setValue(value);
      }
    }
    if (view != null) {
      view.refresh();
    }
    notifyDataChanged();
  }

  public ProductCapacity getCapacityOf(UUID itemId) {
    // Delegates to the CapacityData given at construction.
    return capacityData.get(itemId);
  }

  public void notifyExtraNoteRequested() {
    ((FrenchMenuModelCallbacks)mCallbacks).onExtraNoteRequested(this);
  }

  public void notifyExtraOptionsRequested(@FrenchMenuModelCallbacks.SelectExtraOptions int selector) {
    ((FrenchMenuModelCallbacks)mCallbacks).onExtraOptionsRequested(this, selector);
  }
}
