/*
 * Builds SelectAreaPresenter through constructor injection. attach resolves the bindings for
 * Session, SelectAreaModel and SelectAreaView, getDependencies reports them to the graph, and get
 * creates a new presenter from their current values.
 */
package nl.miribex.mpos.ui.selectarea;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding that creates {@link SelectAreaPresenter} from its injected dependencies.
 */
public final class SelectAreaPresenter$$InjectAdapter extends Binding<SelectAreaPresenter> {
  private Binding<Session> session;
  private Binding<SelectAreaModel> model;
  private Binding<SelectAreaView> view;

  public SelectAreaPresenter$$InjectAdapter() {
    super("nl.miribex.mpos.ui.selectarea.SelectAreaPresenter", "members/nl.miribex.mpos.ui.selectarea.SelectAreaPresenter", false, SelectAreaPresenter.class);
  }
  /**
   * Must run before get(); until then the three binding fields are null.
   */
  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", SelectAreaPresenter.class, getClass().getClassLoader());
    model = (Binding<SelectAreaModel>) linker.requestBinding("nl.miribex.mpos.ui.selectarea.SelectAreaModel", SelectAreaPresenter.class, getClass().getClassLoader());
    view = (Binding<SelectAreaView>) linker.requestBinding("nl.miribex.mpos.ui.selectarea.SelectAreaView", SelectAreaPresenter.class, getClass().getClassLoader());
  }
  /**
   * Only constructor dependencies are listed, so nothing goes into injectMembersBindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(session);
    getBindings.add(model);
    getBindings.add(view);
  }
  @Override public SelectAreaPresenter get() {
    // Arguments follow the constructor order session, model, view; a new presenter is built on
    // every call.
    SelectAreaPresenter result = new SelectAreaPresenter(session.get(), model.get(), view.get());
    return result;
  }
}
