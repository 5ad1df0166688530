/*
 * Dagger binding that can both build a WebShopDeliveryTimeDialog and inject an existing one.
 * attach requests the ActionFactory and event bus bindings by key, and getDependencies lists both
 * as members-injection dependencies. get constructs the fragment with its no-argument constructor
 * and fills both fields through injectMembers. Both fields stay unresolved until attach has linked
 * the bindings.
 */
package nl.miribex.mpos.ui.common;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;

public final class WebShopDeliveryTimeDialog$$InjectAdapter extends Binding<WebShopDeliveryTimeDialog> {
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  public WebShopDeliveryTimeDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.common.WebShopDeliveryTimeDialog", "members/nl.miribex.mpos.ui.common.WebShopDeliveryTimeDialog", false, WebShopDeliveryTimeDialog.class);
  }
  @Override public void attach(Linker linker) {
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", WebShopDeliveryTimeDialog.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", WebShopDeliveryTimeDialog.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mEventBus);
  }
  @Override public WebShopDeliveryTimeDialog get() {
    WebShopDeliveryTimeDialog result = new WebShopDeliveryTimeDialog();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(WebShopDeliveryTimeDialog object) {
    object.mActionFactory = mActionFactory.get();
    object.mEventBus = mEventBus.get();
  }
}
