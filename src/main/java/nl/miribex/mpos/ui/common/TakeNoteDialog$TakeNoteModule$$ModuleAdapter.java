/*
 * Dagger module adapter for TakeNoteDialog.TakeNoteModule. It declares the dialog's members key as
 * the only injection entry point, with no static injections and no included modules. newModule
 * creates the module instance.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.ModuleAdapter;

public final class TakeNoteDialog$TakeNoteModule$$ModuleAdapter extends ModuleAdapter<TakeNoteDialog.TakeNoteModule> {
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.common.TakeNoteDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public TakeNoteDialog$TakeNoteModule$$ModuleAdapter() {
    super(TakeNoteDialog.TakeNoteModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override
  public TakeNoteDialog.TakeNoteModule newModule() {
    return new TakeNoteDialog.TakeNoteModule();
  }
}
