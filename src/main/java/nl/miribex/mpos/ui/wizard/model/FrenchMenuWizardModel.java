/*
 * Wizard model that acts as the French menu callbacks for its pages, relaying each extra-note or
 * extra-option request to every listener in mListeners, in list order.
 */
package nl.miribex.mpos.ui.wizard.model;

public abstract class FrenchMenuWizardModel extends AbstractWizardModel<FrenchMenuModelCallbacks> implements FrenchMenuModelCallbacks {
  @Override
  public void onExtraNoteRequested(FrenchMenuPage page) {
    for (int i = 0; i < mListeners.size() ; i++) {
      mListeners.get(i).onExtraNoteRequested(page);
    }
  }

  @Override
  public void onExtraOptionsRequested(FrenchMenuPage page, @SelectExtraOptions int selector) {
    for (int i = 0; i < mListeners.size() ; i++) {
      mListeners.get(i).onExtraOptionsRequested(page, selector);
    }
  }
}
