/*
 * Dagger binding that only injects the bus and settings into an existing FiscalCodesRxDialog,
 * which is built by its own constructor.
 */
package nl.miribex.mpos.ui.common;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

public final class FiscalCodesRxDialog$$InjectAdapter extends Binding<FiscalCodesRxDialog> {
  private Binding<Bus> eventBus;
  private Binding<Settings> settings;

  public FiscalCodesRxDialog$$InjectAdapter() {
    // Null provide key: this binding offers members injection only, with no get() to create
    // instances.
    super(null, "members/nl.miribex.mpos.ui.common.FiscalCodesRxDialog", false, FiscalCodesRxDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FiscalCodesRxDialog.class, getClass().getClassLoader());
    settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", FiscalCodesRxDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field injections, so getBindings stays empty.
    injectMembersBindings.add(eventBus);
    injectMembersBindings.add(settings);
  }

  @Override
  public void injectMembers(FiscalCodesRxDialog object) {
    // attach() must have run before this, or the bindings are null.
    object.eventBus = eventBus.get();
    object.settings = settings.get();
  }
}
