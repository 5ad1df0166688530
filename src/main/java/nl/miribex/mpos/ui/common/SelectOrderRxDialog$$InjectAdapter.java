/*
 * Gives the dependency-injection framework the two injectable members of SelectOrderRxDialog.
 * attach looks up the ServicesFactory and Settings bindings by key through the Linker.
 * getDependencies reports both as members-injection dependencies, and injectMembers copies their
 * current values into the dialog's fields. attach must run before injectMembers, because both
 * binding fields are null until then.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.ServicesFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

/**
 * A {@link Binding} implementation for {@link nl.miribex.mpos.ui.common.SelectOrderRxDialog}, which
 * represents the injectable members of that class.
 */
public final class SelectOrderRxDialog$$InjectAdapter
  extends Binding<SelectOrderRxDialog>
{
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Settings> settings;

  public SelectOrderRxDialog$$InjectAdapter()
  {
    // A null provide key with the "members/" key and a false singleton flag make this binding
    // inject fields into an existing dialog rather than construct one.
    super(null, "members/nl.miribex.mpos.ui.common.SelectOrderRxDialog", false, SelectOrderRxDialog.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    servicesFactory = (Binding<ServicesFactory>)linker.requestBinding("com.zalteto.epos.services.ServicesFactory", SelectOrderRxDialog.class, getClass().getClassLoader());
    settings = (Binding<Settings>)linker.requestBinding("nl.miribex.mpos.data.Settings", SelectOrderRxDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(servicesFactory);
    injectMembersBindings.add(settings);
  }

  @Override
  public void injectMembers(SelectOrderRxDialog object)
  {
    object.servicesFactory = servicesFactory.get();
    object.settings = settings.get();
  }
}
