/*
 * Registers the bindings of MainActivity.MainActivityModule with the object graph, under fully
 * qualified type names used as keys. getBindings contributes four providers, one per provider
 * method of the module. Each provider asks the Linker for its inputs in attach, lists them in
 * getDependencies, and in get calls the matching module method with the resolved values. The
 * MainView provider takes Session and Settings. The other three all take MainPresenter and return
 * it under the DialogResult, ChildDialogResult and NavigationController keys.
 */
package nl.miribex.mpos.ui.main;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;

/**
 * A {@link ModuleAdapter} which wraps a module's bindings.
 */
public final class MainActivity$MainActivityModule$$ModuleAdapter extends ModuleAdapter<MainActivity.MainActivityModule> {
  /**
   * Members-injection keys this module declares: MainActivity plus ten dialog classes.
   */
  private static final String[] INJECTS = new String[] {
			  "members/nl.miribex.mpos.ui.main.MainActivity",
			  "members/nl.miribex.mpos.ui.common.CalculatorDialog",
			  "members/nl.miribex.mpos.ui.common.CalculatorRxDialog",
			  "members/nl.miribex.mpos.ui.common.FindRelationRxDialog",
			  "members/nl.miribex.mpos.ui.common.FindScanRelationRxDialog",
			  "members/nl.miribex.mpos.ui.common.FiscalCodesRxDialog",
			  "members/nl.miribex.mpos.ui.common.QRDialog",
			  "members/nl.miribex.mpos.ui.common.GenericSelectDialog",
			  "members/nl.miribex.mpos.ui.common.ReturnDepositPackagesRxDialog",
			  "members/nl.miribex.mpos.ui.common.SelectOrderRxDialog",
			  "members/nl.miribex.mpos.ui.common.TipAmountDialog",
  };

  /**
   * No static injections and no included modules.
   */
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public MainActivity$MainActivityModule$$ModuleAdapter() {
    super(MainActivity.MainActivityModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

		@Override
		public void getBindings(BindingsGroup bindings, MainActivity.MainActivityModule module) {
			// These keys must equal the strings that other bindings request. For example,
			// MainActivity$$InjectAdapter asks for "nl.miribex.mpos.ui.main.MainView", and this
			// line is what answers that request.
			bindings.contributeProvidesBinding("nl.miribex.mpos.ui.main.MainView", new ProvideMainViewProvidesAdapter(module));
			bindings.contributeProvidesBinding("nl.miribex.mpos.data.DialogResult", new ProvideDialogResultProvidesAdapter(module));
			bindings.contributeProvidesBinding("nl.miribex.mpos.data.ChildDialogResult", new ProvideChildDialogResultProvidesAdapter(module));
			bindings.contributeProvidesBinding("nl.miribex.mpos.ui.main.NavigationController", new ProvideNavigationControllerProvidesAdapter(module));
		}

  /**
   * A {@link ProvidesBinding} for MainView.
   */
	public static final class ProvideMainViewProvidesAdapter extends ProvidesBinding<MainView> {
		private final MainActivity.MainActivityModule module;
		private Binding<Session> session;
		private Binding<Settings> settings;

		public ProvideMainViewProvidesAdapter(MainActivity.MainActivityModule module) {
			// The true flag marks this binding as a singleton, matching @Singleton on
			// provideMainView, so each graph holding this module builds only one MainView.
			super("nl.miribex.mpos.ui.main.MainView", true, "nl.miribex.mpos.ui.main.MainActivity.MainActivityModule", "provideMainView");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public void attach(Linker linker) {
			// This module provides neither Session nor Settings, so both must already be bound in
			// the graph this module is added to.
			session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", MainActivity.MainActivityModule.class, getClass().getClassLoader());
			settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", MainActivity.MainActivityModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			// The inputs are added to getBindings, not injectMembersBindings, because they are
			// passed as method arguments rather than injected into fields.
			getBindings.add(session);
			getBindings.add(settings);
		}

		@Override
		public MainView get() {
			// The arguments are resolved in parameter order, session then settings, on each call;
			// the singleton flag set in the constructor decides whether that call repeats.
			return module.provideMainView(session.get(),settings.get());
		}
	}

	/**
	 * A {@link ProvidesBinding} for DialogResult.
	 */
	public static final class ProvideDialogResultProvidesAdapter extends ProvidesBinding<DialogResult> {
		private final MainActivity.MainActivityModule module;
		private Binding<MainPresenter> presenter;

		public ProvideDialogResultProvidesAdapter(MainActivity.MainActivityModule module) {
			// The false flag means provideDialogResult runs on every get(), but it only passes
			// through whatever the MainPresenter binding returns.
			super("nl.miribex.mpos.data.DialogResult", false, "nl.miribex.mpos.ui.main.MainActivity.MainActivityModule", "provideDialogResult");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public void attach(Linker linker) {
			// MainPresenter is not provided by this module, so it must be resolvable elsewhere in
			// the graph.
			presenter = (Binding<MainPresenter>) linker.requestBinding("nl.miribex.mpos.ui.main.MainPresenter", MainActivity.MainActivityModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(presenter);
		}

		@Override
		public DialogResult get() {
			// Returns the presenter itself, typed as DialogResult.
			return module.provideDialogResult(presenter.get());
		}
	}

	/**
	 * A {@link ProvidesBinding} for ChildDialogResult.
	 */
	public static final class ProvideChildDialogResultProvidesAdapter extends ProvidesBinding<ChildDialogResult> {
		private final MainActivity.MainActivityModule module;
		private Binding<MainPresenter> presenter;

		public ProvideChildDialogResultProvidesAdapter(MainActivity.MainActivityModule module) {
			super("nl.miribex.mpos.data.ChildDialogResult", false, "nl.miribex.mpos.ui.main.MainActivity.MainActivityModule", "provideChildDialogResult");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public void attach(Linker linker) {
			presenter = (Binding<MainPresenter>) linker.requestBinding("nl.miribex.mpos.ui.main.MainPresenter", MainActivity.MainActivityModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(presenter);
		}

		@Override
		public ChildDialogResult get() {
			// Returns the same presenter object, here typed as ChildDialogResult.
			return module.provideChildDialogResult(presenter.get());
		}
	}

	/**
	 * A {@link ProvidesBinding} for NavigationController.
	 */
	public static final class ProvideNavigationControllerProvidesAdapter extends ProvidesBinding<NavigationController> {
		private final MainActivity.MainActivityModule module;
		private Binding<MainPresenter> presenter;

		public ProvideNavigationControllerProvidesAdapter(MainActivity.MainActivityModule module) {
			super("nl.miribex.mpos.ui.main.NavigationController", false, "nl.miribex.mpos.ui.main.MainActivity.MainActivityModule", "provideNavigationController");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public void attach(Linker linker) {
			presenter = (Binding<MainPresenter>) linker.requestBinding("nl.miribex.mpos.ui.main.MainPresenter", MainActivity.MainActivityModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(presenter);
		}

		@Override
		public NavigationController get() {
			// Returns the presenter again, this time as NavigationController, so all three
			// non-view keys resolve to whatever the MainPresenter binding returns.
			return module.provideNavigationController(presenter.get());
		}
	}

}
