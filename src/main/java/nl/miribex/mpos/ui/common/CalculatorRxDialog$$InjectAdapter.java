package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} to inject members of the {@link CalculatorRxDialog} class.
 */
public final class CalculatorRxDialog$$InjectAdapter extends Binding<CalculatorRxDialog>
  {
  private Binding<Session> session;

  /**
   * Constructor of this {@link Binding}.
   */
  public CalculatorRxDialog$$InjectAdapter()
    {
    // The key is members-only, with no provides key and no singleton, because CalculatorRxDialog
    // is created with new and only has its fields injected.
    super(null, "members/nl.miribex.mpos.ui.common.CalculatorRxDialog", false, CalculatorRxDialog.class);
    }

  /**
   * Associate this {@link Binding} with a {@link Linker} so dependency is linked.
   * <p>
   * This is called before any call to {@link #getDependencies}.
   *
   * @param linker The linker to resolve dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
    {
    // Session is looked up by its class name, and CalculatorRxDialog is named as the requester.
    session = (Binding<Session>)linker.requestBinding("com.zalteto.epos.services.data.Session", CalculatorRxDialog.class, getClass().getClassLoader());
    }


  /**
   * Get dependencies of {@link #injectMembers(CalculatorRxDialog)} method.
   *
   * @param getBindings Collection to contribute {link Binding Bindings}.
   * @param injectMembersBindings Collection to contribute {link Binding Bindings} for injectMembers dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
    // Session is listed only as a member-injection dependency, because no constructor injection
    // exists.
    injectMembersBindings.add(session);
    }

  /**
   * Inject dependencies in {@code object}.
   *
   * @param object Object to inject dependencies in.
   */
  @Override
  public void injectMembers(CalculatorRxDialog object)
    {
    // This runs from the inject() call in show(), before the parser reads session.formatter().
    object.session = session.get();
    }
  }
