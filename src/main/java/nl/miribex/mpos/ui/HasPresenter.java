/*
 * Marks a component that can hand out the FragmentPresenter driving it.
 */
package nl.miribex.mpos.ui;

public interface HasPresenter {

    FragmentPresenter getPresenter();
}
