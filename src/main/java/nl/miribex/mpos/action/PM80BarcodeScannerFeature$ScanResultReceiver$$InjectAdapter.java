/*
 * Dagger binding that builds PM80BarcodeScannerFeature.ScanResultReceiver objects and fills in
 * their eventBus field. attach() must run first, because it asks the Linker for the Bus binding
 * that the other methods read. getDependencies() reports that Bus binding as needed for member
 * injection. get() constructs a receiver and passes it to injectMembers(), which sets eventBus
 * from the Bus binding.
 */
package nl.miribex.mpos.action;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public  final class PM80BarcodeScannerFeature$ScanResultReceiver$$InjectAdapter extends Binding<PM80BarcodeScannerFeature.ScanResultReceiver>  {
private Binding<Bus> eventBus;

public PM80BarcodeScannerFeature$ScanResultReceiver$$InjectAdapter() {
// The third argument, false, marks this binding as not a singleton, so each get() call returns a
// new receiver.
super("nl.miribex.mpos.action.PM80BarcodeScannerFeature$ScanResultReceiver", "members/nl.miribex.mpos.action.PM80BarcodeScannerFeature$ScanResultReceiver", false, nl.miribex.mpos.action.PM80BarcodeScannerFeature.ScanResultReceiver.class);
}
@Override public void attach(Linker linker) {
eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", nl.miribex.mpos.action.PM80BarcodeScannerFeature.ScanResultReceiver.class, getClass().getClassLoader());
}
@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
injectMembersBindings.add(eventBus);
}
@Override public PM80BarcodeScannerFeature.ScanResultReceiver get() {
PM80BarcodeScannerFeature.ScanResultReceiver result = new PM80BarcodeScannerFeature.ScanResultReceiver();
injectMembers(result);
return result;
}
@Override public void injectMembers(PM80BarcodeScannerFeature.ScanResultReceiver object) {
object.eventBus = eventBus.get();
}
}
