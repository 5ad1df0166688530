package nl.miribex.mpos.data;

public class Event<T> {
    /** A tap is a short tap on the button */
    public static final int SHORT_TAP = 1;
    /**
     * A long tap is a long tap on the button
     */
    public static final int LONG_TAP = 2;

    public final T data;
    public final int id;
    public final int tap;

    /**
     * Constructors without a tap argument default to SHORT_TAP, and this one leaves data null.
     */
    public Event(int id) {
        this.id = id;
        this.tap = SHORT_TAP;
        this.data = null;
    }

    public Event(int id, T data) {
        this.id = id;
        this.tap = SHORT_TAP;
        this.data = data;
    }

    /**
     * The tap value is not checked, so any int is stored as given.
     */
    public Event(int id, int tap, T data) {
        this.id = id;
        this.tap = tap;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", tap=" + tap +
                ", data=" + data +
                '}';
    }
}
