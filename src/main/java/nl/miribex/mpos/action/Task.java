package nl.miribex.mpos.action;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;

import java.io.Serializable;

import org.apache.commons.lang3.EnumUtils;

/**
 * The background result type is Object so that doInBackground can return either a V or an
 * ErrorInfo, and onPostExecute tells them apart with instanceof. V must therefore never be
 * ErrorInfo itself.
 */
public abstract class Task<V> extends AsyncTask<Void, Void, Object> {

    /**
     * Extras key for an error status that overrides the one of a failed task.
     */
    public static final String EXTRA_ERROR_STATUS = "ErrorStatus";
    private static final String EXTRA_TAG = "Tag";

    private final TaskDispatcher taskDispatcher;
    private final String mLabel;

    private Bundle mExtras;

    @Override
    protected final void onPreExecute() {
        // The dispatcher hears about the start on the UI thread, before the background work
        // begins.
        taskDispatcher.onTaskStarted(this);
    }

    @Override
    protected final Object doInBackground(Void... params) {
        try {
            return execute();
        }
        catch (ServiceLayerException e) {
            // Service errors keep their own ErrorInfo. Any other exception becomes CRITICAL with
            // the class name prepended, e.g. "IOException timeout".
            return e.errorInfo();
        }
        catch (Exception e) {
            return new ErrorInfo.Builder(ErrorStatus.CRITICAL)
                    .message(e.getClass().getSimpleName() + " " + e.getMessage())
                    .build();
        }
    }

    @Override
    protected final void onCancelled() {
        // Once cancelled, onPostExecute does not run, so neither postExecute nor onTaskError is
        // called.
        taskDispatcher.onTaskFinished(this, TaskDispatcher.STATUS_CANCELLED);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onPostExecute(Object result) {
        if (result instanceof ErrorInfo) {
            // The finish status is always reported before the error or the postExecute call.
            taskDispatcher.onTaskFinished(this, TaskDispatcher.STATUS_FAILED);
            taskDispatcher.onTaskError(this, (ErrorInfo)result);
        }
        else {
            taskDispatcher.onTaskFinished(this, TaskDispatcher.STATUS_SUCCESS);
            postExecute((V) result);
        }
    }

    /**
     * Creates a new task.
     *
     * @param taskDispatcher task dispatcher
     * @param label task label
     */
    public Task(final TaskDispatcher taskDispatcher, final String label) {
        this.taskDispatcher = taskDispatcher;
        mLabel = label;
    }

//-------------------------------------------------------------------------------------------------
// Public Methods
//-------------------------------------------------------------------------------------------------

    /**
     * Execute the task in this thread.
     *
     * @return the result of the task
     */
    public V exec() {
        // Runs on the caller's thread without onTaskStarted or onTaskFinished; only errors reach
        // the dispatcher. Unlike the async path, the message omits the exception class name.
        try {
            V results= execute();
            postExecute(results);
            return results;
        }
        catch (ServiceLayerException e) {
            taskDispatcher.onTaskError(this, e.errorInfo());
            return null;
        }
        catch (Exception e) {
            taskDispatcher.onTaskError(this,
                    new ErrorInfo.Builder(ErrorStatus.CRITICAL)
                            .message(e.getMessage())
                            .build()
            );
            return null;
        }
    }

    /**
     * Execute the task asynchronously.
     */
    @TargetApi(11)
    public Task<V> execAsync() {
        // The serial executor runs queued tasks one at a time. AsyncTask allows a task instance to
        // execute only once.
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return this;
    }

    /**
     * Execute the task in parallel mode.
     */
    public Task<V> execParallel() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

//-------------------------------------------------------------------------------------------------
// Subclass Overridable Methods
//-------------------------------------------------------------------------------------------------

    /**
     * Execute the task.
     *
     * @throws Exception if the operation has failed
     * @return the task results
     */

    protected abstract V execute() throws Exception;

    /**
     * Post-execute the task.
     */
    protected void postExecute(V results) {}

//-------------------------------------------------------------------------------------------------
// Package Protected Methods
//-------------------------------------------------------------------------------------------------

    ErrorStatus getOverriddenErrorStatus() {
        if (mExtras != null && mExtras.containsKey(EXTRA_ERROR_STATUS)) {
            // An unrecognised name yields null, the same as having no override.
            return EnumUtils.getEnum(ErrorStatus.class, mExtras.getString(EXTRA_ERROR_STATUS));
        }
        else {
            return null;
        }
    }

    protected Bundle getExtras() {
        return mExtras;
    }

    protected String getTag() {
        // Returns "" rather than null so callers can switch on the tag directly.
        if (mExtras == null) {
            return "";
        }

        String ret = mExtras.getString(EXTRA_TAG);

        return ret != null ? ret : "";
    }

    String getTaskLabel() {
        return mLabel;
    }

//-------------------------------------------------------------------------------------------------
// Property Setter Methods
//-------------------------------------------------------------------------------------------------

    /**
     * Sets the error status that overrides the one of a failed task.
     *
     * @param errorStatus error status to use
     * @return itself, for chaining
     */
    public Task<V> setErrorStatus(final ErrorStatus errorStatus) {
        ensureExtras();

        // A null errorStatus throws NullPointerException.
        mExtras.putString(EXTRA_ERROR_STATUS, errorStatus.name());

        return this;
    }

    /**
     * Add a boolean extra to the action event.
     */
    public Task<V> setExtra(String key, boolean value) {
        ensureExtras();

        mExtras.putBoolean(key, value);

        return this;
    }

    /**
     * Add an int extra to the action event.
     */
    public Task<V> setExtra(String key, int value) {
        ensureExtras();

        mExtras.putInt(key, value);
        return this;
    }

    /**
     * Add a long extra to the action event.
     */
    public Task<V> setExtra(String key, long value) {
        ensureExtras();

        mExtras.putLong(key, value);
        return this;
    }

    /**
     * Add a parcelable extra to the action event,
     */
    public  Task<V> setExtra(String key, Parcelable value) {
        ensureExtras();

        mExtras.putParcelable(key, value);
        return this;
    }

    /**
     * Add a serializable extra to the action event,
     */
    public Task<V> setExtra(String key, Serializable value) {
        ensureExtras();

        mExtras.putSerializable(key, value);
        return this;
    }

    /**
     * Add a string extra to the action event.
     */
    public Task<V> setExtra(String key, String value) {
        ensureExtras();

        mExtras.putString(key, value);
        return this;
    }

    /**
     * Add a set of extras to the action event, except their tag.
     */
    public Task<V> setExtras(Bundle extras) {
        if (extras != null) {
            // Works on a shallow copy so that later changes to the caller's bundle do not leak in.
            // The tag is dropped so that only setTag can set it; other existing keys are
            // overwritten.
            Bundle b = (Bundle)extras.clone();

            if (b.containsKey(EXTRA_TAG)) {
                b.remove(EXTRA_TAG);
            }

            if (mExtras == null) {
                mExtras = b;
            }
            else {
                mExtras.putAll(b);
            }
        }
        return this;
    }

    /**
     * sets tag on a task.
     * The tag can be used to identify a task in post-execution phase.
     *
     * @param tag arbitrary string
     * @return itself, for chaining
     */
    public Task<V> setTag(final String tag) {
        ensureExtras();

        mExtras.putString(EXTRA_TAG, tag);

        return this;
    }

//-------------------------------------------------------------------------------------------------
// Private Methods
//-------------------------------------------------------------------------------------------------

    private void ensureExtras() {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
    }
}
