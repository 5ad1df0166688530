/*
 * Event with a single boolean that is true when a long-running task has started.
 */
package nl.miribex.mpos.eventbus;

public class LongRunningTaskEvent {

    private final boolean taskStarted;

    public LongRunningTaskEvent(boolean started) {
        this.taskStarted = started;
    }

    public boolean isTaskStarted() {
        return taskStarted;
    }

}
