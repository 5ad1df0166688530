/*
 * Contract for parking a Workspace with a holder and taking it back later.
 */
package nl.miribex.mpos.ui;

import nl.miribex.mpos.data.Workspace;

public interface RetainModel {

    public Workspace restoreWorkspace();
    public void saveWorkspace(Workspace workspace);

}
