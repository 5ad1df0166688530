/*
 * Base fragment that owns a Workspace. It parks the workspace in the fragment tagged
 * RetainModelFragment.TAG when state is saved and takes it back when the activity is recreated, so
 * a fragment with that tag must exist in this fragment manager before either step. It also tells
 * its presenter when dialog fragments in the same manager get their activity created or are
 * destroyed.
 */
package nl.miribex.mpos.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import nl.miribex.mpos.data.Workspace;

public abstract class WorkspaceFragment extends Fragment implements HasPresenter {

    private Workspace workspace;

    /**
     * Registered non-recursively, so only dialogs held directly in this fragment manager reach the
     * presenter, not nested child fragments.
     */
    private final FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            if (f instanceof DialogFragment) {
                getPresenter().onDialogAttached((DialogFragment) f);
            }
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            if (f instanceof DialogFragment) {
                getPresenter().onDialogDetached((DialogFragment) f);
            }
        }
    };

    @Override
    public abstract FragmentPresenter getPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the callbacks stop when this fragment goes
        // away.
        getFragmentManager().registerFragmentLifecycleCallbacks(lifecycleCallbacks, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle marks recreation. On first creation the workspace is left unchanged.
        if (savedInstanceState != null) {
            RetainModel model = (RetainModel) getFragmentManager().findFragmentByTag(RetainModelFragment.TAG);
            workspace = model.restoreWorkspace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RetainModel model = (RetainModel) getFragmentManager().findFragmentByTag(RetainModelFragment.TAG);
        model.saveWorkspace(workspace);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getFragmentManager().unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
    }

    public Workspace.State getSavedState() {
        // Tags the state with the simple name of the runtime subclass, not WorkspaceFragment.
        return new Workspace.State(getClass().getSimpleName(), workspace);
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    protected void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

}
