/*
 * Receives the lifecycle of each Task: onTaskStarted before async work, onTaskFinished with one of
 * the status codes below, and onTaskError with the failure's ErrorInfo.
 */
package nl.miribex.mpos.action;

import com.zalteto.epos.services.data.ErrorInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface TaskDispatcher {

    int STATUS_FAILED = 0;
    int STATUS_SUCCESS = 1;
    int STATUS_CANCELLED = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskStatus {}

    void onTaskStarted(Task task);

    void onTaskFinished(Task task, @TaskStatus int status);

    void onTaskError(Task task, ErrorInfo error);
}
