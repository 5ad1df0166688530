/*
 * Describes MenuExtraOptionsModule to Dagger: it may inject MenuExtraOptionsDialog members and has
 * no static injections or includes. It is marked incomplete, so ActionFactory, Bus and
 * ChildDialogResult must come from the graph it is added to.
 */
package nl.miribex.mpos.ui.common.wizard;

import dagger.internal.ModuleAdapter;

/**
 * Dagger module adapter for {@link MenuExtraOptionsDialog.MenuExtraOptionsModule}.
 */
public final class MenuExtraOptionsDialog$MenuExtraOptionsModule$$ModuleAdapter extends ModuleAdapter<MenuExtraOptionsDialog.MenuExtraOptionsModule> {
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.common.wizard.MenuExtraOptionsDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public MenuExtraOptionsDialog$MenuExtraOptionsModule$$ModuleAdapter() {
    super(MenuExtraOptionsDialog.MenuExtraOptionsModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES /*includes*/,
        false /*complete*/,
        false /*library*/);
  }

  @Override
  public MenuExtraOptionsDialog.MenuExtraOptionsModule newModule() {
    // Returns a new, stateless module each time it is called.
    return new MenuExtraOptionsDialog.MenuExtraOptionsModule();
  }
}
