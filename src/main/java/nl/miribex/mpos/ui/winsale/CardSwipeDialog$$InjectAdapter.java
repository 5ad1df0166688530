/*
 * Dagger binding for CardSwipeDialog that sets only mEventBus and mActionFactory. No supertype
 * binding is requested, so no inherited fields are injected. The dialog calls Injector.inject in
 * onActivityCreated, and that call reaches injectMembers to fill these two fields before onResume
 * registers on the bus.
 */
package nl.miribex.mpos.ui.winsale;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;

public final class CardSwipeDialog$$InjectAdapter extends Binding<CardSwipeDialog> {

  private Binding<Bus> mEventBus;
  private Binding<ActionFactory> mActionFactory;


  public CardSwipeDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.winsale.CardSwipeDialog", "members/nl.miribex.mpos.ui.winsale.CardSwipeDialog", false, CardSwipeDialog.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CardSwipeDialog.class, getClass().getClassLoader());
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", CardSwipeDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mActionFactory);
  }

  @Override
  public CardSwipeDialog get() {
    // get builds a dialog with no arguments bundle. A dialog built this way alone has none of the
    // arguments that newInstance sets.
    CardSwipeDialog result = new CardSwipeDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardSwipeDialog object) {
    // The fields are assigned directly, so they must stay visible within the package.
    object.mEventBus = mEventBus.get();
    object.mActionFactory = mActionFactory.get();
  }

}
