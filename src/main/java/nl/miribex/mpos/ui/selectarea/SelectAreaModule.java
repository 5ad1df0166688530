/*
 * Supplies the dependencies of a single SelectAreaDialog from that dialog: its loader manager, the
 * dialog itself as the view, and the result receiver taken from the target fragment's presenter.
 */
package nl.miribex.mpos.ui.selectarea;

import android.support.v4.app.LoaderManager;

import dagger.Module;
import dagger.Provides;

import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.ui.HasPresenter;

@Module(
    injects = SelectAreaDialog.class,
    complete = true,
    library = false
)
public class SelectAreaModule {
    private final SelectAreaDialog mDialog;

    public SelectAreaModule(SelectAreaDialog dialog) {
        mDialog = dialog;
    }

    @Provides
    LoaderManager provideLoaderManager() {
        return mDialog.getLoaderManager();
    }

    @Provides
    SelectAreaView provideView() {
        return mDialog;
    }

    @Provides
    DialogResult provideDialogResult() {
        // Requires a target fragment that implements HasPresenter whose presenter is a
        // DialogResult; otherwise the casts throw.
        HasPresenter presenter = (HasPresenter) mDialog.getTargetFragment();
        return (DialogResult) presenter.getPresenter();
    }
}
