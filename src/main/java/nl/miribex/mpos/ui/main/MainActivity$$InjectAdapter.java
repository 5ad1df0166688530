/*
 * Builds MainActivity and fills its four injected fields from the object graph. attach must run
 * first, asking the Linker for the Settings, MainView, MainPresenter and Bus bindings;
 * getDependencies reports them as members-injection dependencies. get creates the activity and
 * calls injectMembers, which copies each binding's current value into the matching field.
 */
package nl.miribex.mpos.ui.main;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

/**
 * A {@link Binding} representing a {@link MainActivity}.
 */
public final class MainActivity$$InjectAdapter extends Binding<MainActivity> {
	private Binding<Bus> mEventBus;
	private Binding<MainPresenter> mPresenter;
	private Binding<Settings> mSettings;
	private Binding<MainView> mView;

	public MainActivity$$InjectAdapter() {
		// The key strings must match those that other adapters use when they request this class.
		super("nl.miribex.mpos.ui.main.MainActivity", "members/nl.miribex.mpos.ui.main.MainActivity", false, MainActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", MainActivity.class, getClass().getClassLoader());
		mView = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", MainActivity.class, getClass().getClassLoader());
		mPresenter = (Binding<MainPresenter>) linker.requestBinding("nl.miribex.mpos.ui.main.MainPresenter", MainActivity.class, getClass().getClassLoader());
		mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainActivity.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(mSettings);
		injectMembersBindings.add(mView);
		injectMembersBindings.add(mPresenter);
		injectMembersBindings.add(mEventBus);
	}

	@Override
	public MainActivity get() {
		MainActivity result = new MainActivity();
		// attach must have run beforehand, or the binding fields read in injectMembers are still
		// null.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MainActivity object) {
		// Fields are assigned in the same order they were requested in attach, and each value
		// comes from that binding's get(), so scoping is decided by the binding and not here.
		object.mSettings = mSettings.get();
		object.mView = mView.get();
		object.mPresenter = mPresenter.get();
		object.mEventBus = mEventBus.get();
	}
}
