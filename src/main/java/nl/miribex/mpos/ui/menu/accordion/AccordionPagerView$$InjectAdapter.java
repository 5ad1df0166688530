/*
 * Fills AccordionPagerView's three injected fields from the object graph. attach looks up a
 * binding for each field type by its key through the Linker. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's current value
 * into the matching field, so attach must run before the other two.
 */
package nl.miribex.mpos.ui.menu.accordion;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.FragmentView;
import nl.miribex.mpos.utils.OnClickHandler;

/**
 * A binding for {@link nl.miribex.mpos.ui.menu.accordion.AccordionPagerView
 * AccordionPagerView}'s members.
 */
public final class AccordionPagerView$$InjectAdapter extends Binding<AccordionPagerView> {

  private Binding<Settings> settings;
  private Binding<FragmentView> ownerView;
  private Binding<OnClickHandler> onClickHandler;

  public AccordionPagerView$$InjectAdapter() {
    // With a null provide key, this binding can only inject the members of a view that already
    // exists and cannot construct one itself.
    super(null, "members/nl.miribex.mpos.ui.menu.accordion.AccordionPagerView", false, AccordionPagerView.class);
  }

  /**
   * Used internally by the ObjectGraph engine.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", AccordionPagerView.class, getClass().getClassLoader());
    ownerView = (Binding<FragmentView>) linker.requestBinding("nl.miribex.mpos.ui.FragmentView", AccordionPagerView.class, getClass().getClassLoader());
    onClickHandler = (Binding<OnClickHandler>) linker.requestBinding("nl.miribex.mpos.utils.OnClickHandler", AccordionPagerView.class, getClass().getClassLoader());
  }

  /**
   * Used internally by the ObjectGraph engine.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members-injection set, not the get set, because they are assigned to
    // fields of an already built instance.
    injectMembersBindings.add(settings);
    injectMembersBindings.add(ownerView);
    injectMembersBindings.add(onClickHandler);
  }

  @Override
  public void injectMembers(AccordionPagerView object) {
    object.settings = settings.get();
    object.ownerView = ownerView.get();
    object.onClickHandler = onClickHandler.get();
  }
}
