package nl.miribex.mpos.ui.main;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.ActivityPresenter;

/**
 * A {@code Binding<MainPresenter>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the MainPresenter constructor</li>
 * <li>Copying values to its supertype field.</li>
 * <li>Providing itself when requested.</li>
 * </ul>
 */
public final class MainPresenter$$InjectAdapter extends Binding<MainPresenter> {
  /**
   * Bindings for the six constructor arguments plus the superclass members.
   */
  private Binding<MainView> view;
  private Binding<ActionFactory> factory;
  private Binding<ServicesFactory> sf;
  private Binding<Bus> bus;
  private Binding<Session> session;
  private Binding<Settings> settings;
  private Binding<ActivityPresenter> supertype;

  public MainPresenter$$InjectAdapter() {
    // The provide and members keys are the fully qualified class name; true makes the binding a
    // singleton, as @Singleton requires.
    super("nl.miribex.mpos.ui.main.MainPresenter", "members/nl.miribex.mpos.ui.main.MainPresenter", true, MainPresenter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names, so moving or renaming a type requires changing these
    // strings.
    view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", MainPresenter.class, getClass().getClassLoader());
    factory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", MainPresenter.class, getClass().getClassLoader());
    sf = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", MainPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainPresenter.class, getClass().getClassLoader());
    session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", MainPresenter.class, getClass().getClassLoader());
    settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", MainPresenter.class, getClass().getClassLoader());
    // Members binding of ActivityPresenter, used to fill the superclass's injectable members after
    // construction.
    supertype = (Binding<ActivityPresenter>) linker.requestBinding("members/nl.miribex.mpos.ui.ActivityPresenter", MainPresenter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally get dependencies of the MainPresenter constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go to getBindings; the superclass members binding goes to
    // injectMembersBindings.
    getBindings.add(view);
    getBindings.add(factory);
    getBindings.add(sf);
    getBindings.add(bus);
    getBindings.add(session);
    getBindings.add(settings);
    injectMembersBindings.add(supertype);
  }

  /**
   * Answers a fully injected instance of this dependency. This method invokes
   * the {@code @Inject}-annotated constructor
   * provided by this adapter, injects its fields and
   * methods, then returns it.
   */
  @Override public MainPresenter get() {
    // The argument order must match the constructor's parameter order.
    MainPresenter result = new MainPresenter(view.get(), factory.get(), sf.get(), bus.get(), session.get(), settings.get());
    // Runs after the constructor so the superclass members are set before the instance is
    // returned.
    injectMembers(result);
    return result;
  }

  /**
   * Copies injectable values from this adapter's dependencies to the
   * specified {@code instance}. This method invokes the
   * {@code @Inject}-annotated fields and methods of
   * {@code instance}'s supertype.
   */
  @Override public void injectMembers(MainPresenter object) {
    supertype.injectMembers(object);
  }
}
