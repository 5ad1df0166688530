/*
 * Describes a failed service call as a task label, an optional tag, an ErrorInfo and optional
 * extras. Callers either pass a ready ErrorInfo or a Throwable that the constructor turns into
 * one, and isClearActivityStack reads its status.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ResponseErrorEvent {

    private final String task;
    private final ErrorInfo errorInfo;
    private final Bundle extras;
    private final String tag;


    public ResponseErrorEvent(String task, String tag, ErrorInfo info, Bundle ex) {
        this.task = task;
        this.tag = tag;
        this.errorInfo = info;
        this.extras = ex;
    }

    public ResponseErrorEvent(String task, Throwable t) {
        this(task, null, t);
    }

    public ResponseErrorEvent(String task, String tag, Throwable t) {
        this.task = task;
        this.tag = tag;
        // A ServiceLayerException already carries an ErrorInfo, which is reused; any other
        // throwable gets an ERROR-status info whose message is the throwable's message, or its
        // simple class name (for example IllegalStateException) when that message is null or
        // blank.
        if (t instanceof ServiceLayerException) {
            errorInfo = ((ServiceLayerException) t).errorInfo();
        } else {
            errorInfo = new ErrorInfo.Builder(ErrorStatus.ERROR).message(StringUtils.defaultIfBlank(t.getMessage(), t.getClass().getSimpleName())).build();
        }
        // Events built from a Throwable never carry extras.
        extras=null;

    }

    /**
     * True only for CRITICAL or ERROR status; any other status gives false.
     */
    public boolean isClearActivityStack() {
        ErrorStatus status = errorInfo.errorStatus();
        return status == ErrorStatus.CRITICAL || status == ErrorStatus.ERROR;
    }

    public ErrorInfo errorInfo() {
        return errorInfo;
    }

    public Bundle extras() {
        return extras;
    }

    public String tag() {
        // Gives an empty string instead of null, for example for events built with the
        // two-argument constructor.
        return ObjectUtils.defaultIfNull(tag, "");
    }

    public String taskLabel() {
        return task;
    }
}
