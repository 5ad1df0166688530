/*
 * Lets a view hand out its presenter, typed as T.
 */
package nl.miribex.mpos.ui.base;

public interface HasPresenter<T> {
    T getPresenter();
}
