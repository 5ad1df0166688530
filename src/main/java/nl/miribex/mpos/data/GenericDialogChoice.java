package nl.miribex.mpos.data;

/**
 * Generic holder of a single choice for a dialog of options to choose from.
 */
public class GenericDialogChoice<T> {
    public final String title;
    public final T option;
    public final boolean enabled;

    /**
     * A choice made without a flag is enabled.
     */
    public GenericDialogChoice(String title, T option) {
        this(title, option, true);
    }

    public GenericDialogChoice(String title, T option, boolean enabled) {
        this.title = title;
        this.option = option;
        this.enabled = enabled;
    }

    /**
     * Shows only the title, so lists that render choices through toString display it as given.
     */
    @Override
    public String toString() {
        return title;
    }
}
