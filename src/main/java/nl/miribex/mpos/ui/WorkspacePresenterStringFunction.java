/*
 * Maps a Boolean to the captured string. The static presenter call receives both values, and the
 * output is always that same string whatever the Boolean is.
 */
package nl.miribex.mpos.ui;

import io.reactivex.functions.Function;

public final class WorkspacePresenterStringFunction implements Function {
    private final String value;

    public WorkspacePresenterStringFunction(String value) {
        this.value = value;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        String str = this.value;
        WorkspacePresenter._lambda$null$129(str, (Boolean) obj);
        return str;
    }
}
