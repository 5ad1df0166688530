package nl.miribex.mpos.data;

/**
 * This interface is used for dialog-fragments that are dealing with a child-fragment.
 * See {@link DialogResult}
 */
public interface ChildDialogResult<T> extends DialogResult<T> {
}
