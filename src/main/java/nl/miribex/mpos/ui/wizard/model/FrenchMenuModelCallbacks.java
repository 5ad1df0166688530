/*
 * Extends the page-model callbacks with requests for an extra note and for extra options, the
 * latter qualified by a selector.
 */
package nl.miribex.mpos.ui.wizard.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Callbacks for changes within a <code>FrenchMenuPage</code>.
 */
public interface FrenchMenuModelCallbacks extends ModelCallbacks {
  /**
   * Selector values for onExtraOptionsRequested.
   */
  public static final int SPECIFIC_OPTIONS = 1;
  public static final int GLOBAL_OPTIONS   = 2;

  void onExtraNoteRequested(FrenchMenuPage page);

  void onExtraOptionsRequested(FrenchMenuPage page, @SelectExtraOptions int selector);

  @Retention(RetentionPolicy.SOURCE)
  public @interface SelectExtraOptions { };

}
