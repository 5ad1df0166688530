/*
 * Dagger binding that fills CalculatorPageView's injected Session field. attach looks up the
 * Session binding through the linker, and getDependencies reports it so the graph links it first.
 * injectMembers copies its current instance into the view. attach must run before injectMembers,
 * because mSession stays null until then.
 */
package nl.miribex.mpos.ui.wizard.ui;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adapter for CalculatorPageView.
 */
public final class CalculatorPageView$$InjectAdapter extends Binding<CalculatorPageView> {
  private Binding<Session> mSession;

  public CalculatorPageView$$InjectAdapter() {
    super(null, "members/nl.miribex.mpos.ui.wizard.ui.CalculatorPageView",
        false, CalculatorPageView.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding(
        "com.zalteto.epos.services.data.Session", CalculatorPageView.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
  }

  @Override
  public void injectMembers(CalculatorPageView object) {
    object.mSession = mSession.get();
  }
}
