/*
 * A Dagger binding that builds SelectAreaModel through its constructor. attach looks up the
 * Context, ActionFactory and LoaderManager bindings by key. getDependencies reports them as
 * dependencies of get, with nothing needed for members injection. get passes the three resolved
 * values to the constructor. attach must run before get, or the bindings are still null.
 */
package nl.miribex.mpos.ui.selectarea;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;

public final class SelectAreaModel$$InjectAdapter extends Binding<SelectAreaModel> {
    private Binding<Context> context;
    private Binding<ActionFactory> factory;
    private Binding<LoaderManager> lm;

    public SelectAreaModel$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, so each get builds a new model.
        super("nl.miribex.mpos.ui.selectarea.SelectAreaModel", "members/nl.miribex.mpos.ui.selectarea.SelectAreaModel", false,
                SelectAreaModel.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding( "android.content.Context", SelectAreaModel.class,
                getClass().getClassLoader());
        factory = (Binding<ActionFactory>) linker.requestBinding( "nl.miribex.mpos.action.ActionFactory",
                SelectAreaModel.class, getClass().getClassLoader());
        lm = (Binding<LoaderManager>) linker.requestBinding( "android.support.v4.app.LoaderManager", SelectAreaModel.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(factory);
        getBindings.add(lm);
    }

    @Override
    public SelectAreaModel get() {
        // The arguments are passed in the constructor's order: context, action factory, loader
        // manager.
        SelectAreaModel result = new SelectAreaModel(context.get(), factory.get(), lm.get());
        return result;
    }
}
