/*
 * Retained fragment that parks one Workspace across activity recreation and hands it back once.
 */
package nl.miribex.mpos.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import nl.miribex.mpos.data.Workspace;

public class RetainModelFragment extends Fragment implements RetainModel {

    public static final String TAG = "RetainModel";

    private Workspace mWorkspace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mWorkspace, alive across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Workspace restoreWorkspace() {
        Workspace workspace = mWorkspace;
        // Clearing after reading means a second restore returns null until the workspace is saved
        // again.
        mWorkspace = null;
        return workspace;
    }

    @Override
    public void saveWorkspace(Workspace workspace) {
        mWorkspace = workspace;
    }

}
