package nl.miribex.mpos.ui.wizard.model;

/**
 * A text page for entering a number.
 */
public class NumberPage extends TextPage {

  /**
   * Storage, review and completion rules are those of TextPage.
   */
  public NumberPage(ModelCallbacks callbacks, String title) {
    super(callbacks, title);
  }

}
