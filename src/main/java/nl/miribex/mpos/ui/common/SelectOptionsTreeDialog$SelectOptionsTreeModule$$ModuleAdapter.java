/*
 * Describes SelectOptionsTreeModule to Dagger. It lists the dialog's members key as its only
 * injection target, with no static injections and no included modules, and newModule returns a
 * fresh, empty module instance.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.ModuleAdapter;

/**
 * A manager of modules and provides accessible binding methods of module.
 */
public final class SelectOptionsTreeDialog$SelectOptionsTreeModule$$ModuleAdapter extends ModuleAdapter<nl.miribex.mpos.ui.common.SelectOptionsTreeDialog.SelectOptionsTreeModule> {
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.common.SelectOptionsTreeDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SelectOptionsTreeDialog$SelectOptionsTreeModule$$ModuleAdapter() {
    // The final two false flags match complete = false and library = false in the module's
    // annotation.
    super(nl.miribex.mpos.ui.common.SelectOptionsTreeDialog.SelectOptionsTreeModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  /**
   * Returns a new module instance.
   */
  @Override
  public nl.miribex.mpos.ui.common.SelectOptionsTreeDialog.SelectOptionsTreeModule newModule() {
    return new nl.miribex.mpos.ui.common.SelectOptionsTreeDialog.SelectOptionsTreeModule();
  }
}
