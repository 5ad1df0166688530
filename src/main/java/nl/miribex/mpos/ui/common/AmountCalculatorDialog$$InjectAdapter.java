package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for injectable members.
 */
public final class AmountCalculatorDialog$$InjectAdapter extends Binding<AmountCalculatorDialog> {
  private Binding<Session> session;

  public AmountCalculatorDialog$$InjectAdapter() {
    // The false flag means a new dialog is built on each get(), not shared.
    super("nl.miribex.mpos.ui.common.AmountCalculatorDialog", "members/nl.miribex.mpos.ui.common.AmountCalculatorDialog", false, AmountCalculatorDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The graph must bind Session, or linking fails.
    session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", AmountCalculatorDialog.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect and return the transitive dependencies
   * of the injectable fields and methods.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(session);
  }

  @Override
  public AmountCalculatorDialog get() {
    // Builds the dialog with its no-arg constructor, then fills its injected fields.
    AmountCalculatorDialog result = new AmountCalculatorDialog();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject the injectable fields and methods.
   */
  @Override
  public void injectMembers(AmountCalculatorDialog object) {
    // The only injected field. It must stay non-private so this class can assign it.
    object.session = session.get();
  }

}
