/*
 * Singleton hub shared by actions: it creates action and feature instances, keeps the started
 * features and, as TaskDispatcher, hears each task's start, finish and error. Tagged tasks are
 * held in a map by tag from start to finish. A start also queues a delayed handler message; if it
 * fires before the finish cancels it, the task gets a long-running mark and
 * LongRunningTaskEvent(true) is posted, and the finish of a marked task posts the false event.
 * Finish status drives the shared error keeper, and errors reach the bus as ResponseErrorEvent.
 */
package nl.miribex.mpos.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.eventbus.LongRunningTaskEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.common.ErrorStateKeeper;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class ActionFactory implements TaskDispatcher {
	private static final int MSG_TASK_STARTED = 1;

	private static final String TAG_LONG_RUNNING_TASK = "LongTask";

	private final ServicesFactory servicesFactory;

	private final Bus mEventBus;
	private final List<Feature> mFeatures = new ArrayList<Feature>(3);
	private final Map<String, Task> mRunningTasks = new HashMap<String, Task>(3);
	private final ErrorStateKeeper mErrorKeeper = new ErrorStateKeeper();
	/**
	 * Built with a callback on the constructing thread's Looper, so the constructor must run on a
	 * thread that has one. Returning false lets the message go on to the handler's own
	 * handleMessage.
	 */
	final Handler mHandler;

	@Inject
	public ActionFactory(Bus bus, ServicesFactory sf) {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == MSG_TASK_STARTED) {
					Task task = (Task) msg.obj;
					// hasAnyLongRunningTask and onTaskFinished look for this mark in the extras.
					task.setExtra(TAG_LONG_RUNNING_TASK, true);
					mEventBus.post(new LongRunningTaskEvent(true));
				}
				return false;
			}
		});

		mEventBus = bus;
		servicesFactory = sf;
	}

	public ServicesFactory getServicesFactory() {
		return servicesFactory;
	}

	/**
	 * Each call builds a fresh instance through the no-argument constructor; any reflection
	 * failure is rethrown wrapped in a RuntimeException.
	 */
	public <T extends BaseAction> T get(Class<T> cls) {
		try {
			return cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings({ "unchecked" })
	public <T extends Feature> T getFeature(Class<T> cls) {
		// Returns the first started feature whose class is cls or a subclass of it, or null when
		// none matches.
		for (Feature feature : mFeatures) {
			if (cls.isAssignableFrom(feature.getClass())) {
				return (T) feature;
			}
		}

		return null;
	}

	public Task getRunningTask(String tag) {
		return mRunningTasks.get(tag);
	}

	public ErrorStateKeeper errorKeeper() {
		return mErrorKeeper;
	}

	public boolean hasRunningTask(String tag) {
		// Only tasks with a non-empty tag are put in the map, so untagged tasks never count here
		// or in hasAnyRunningTask.
		return mRunningTasks.get(tag) != null;
	}

	public boolean hasAnyRunningTask() {
		return mRunningTasks.size() > 0;
	}

	public boolean hasAnyLongRunningTask() {
		for (Map.Entry<String, Task> e : mRunningTasks.entrySet()) {
			Task task = e.getValue();
			Bundle extras = task.getExtras();
			if (extras != null) {
				if (extras.containsKey(TAG_LONG_RUNNING_TASK)) {
					return true;
				}
			}
		}
		return false;
	}

	private <T extends Feature> T instantiateFeature(Class<T> cls) {
		try {
			return cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public <T extends Feature> T startFeature(Class<T> cls) {
		// At most one instance per class is kept: an existing match is returned as it is, and only
		// a new instance is started, counted once and stored.
		T feature = getFeature(cls);
		if (feature == null) {
			feature = instantiateFeature(cls);
			feature.start();
			feature.incReferenceCount();
			mFeatures.add(feature);
		}

		return feature;
	}

	public void pauseAllFeatures() {
		for (int i = 0; i < mFeatures.size(); i++) {
			mFeatures.get(i).pause();
		}
	}

	public void resumeAllFeatures() {
		for (int i = 0; i < mFeatures.size(); i++) {
			mFeatures.get(i).resume();
		}
	}

	public void stopAllFeatures() {
		// Walks backwards so removing the current entry shifts no entry not yet visited; features
		// stop in reverse order of start.
		for (int i = mFeatures.size() - 1; i >= 0; i--) {
			Feature feature = mFeatures.get(i);
			feature.stop();
			mFeatures.remove(feature);
		}
	}

	public <T extends Feature> void stopFeature(Class<T> cls) {
		T feature = getFeature(cls);

		if (feature != null) {
			// The feature stops and leaves the list only once its reference count drops to zero or
			// below.
			if (feature.decReferenceCount() <= 0) {
				feature.stop();
				mFeatures.remove(feature);
			}
		}
	}

	@Override
	public void onTaskStarted(Task task) {
		String tag = task.getTag();

		if (StringUtils.isNotEmpty(tag)) {
			mRunningTasks.put(tag, task);
		}

		// post delayed message that long task is started
		mHandler.removeMessages(MSG_TASK_STARTED);
		// Clearing all pending start messages first means only the most recently started task can
		// get the long-running mark. The message carries the task and fires after
		// Config.LONG_RUNNING_TASK_THRESHOLD.
		Message message = mHandler.obtainMessage(MSG_TASK_STARTED, task);
		mHandler.sendMessageDelayed(message, Config.LONG_RUNNING_TASK_THRESHOLD);
	}

	@Override
	public void onTaskFinished(Task task, int taskStatus) {
		String tag = task.getTag();
		if (StringUtils.isNotEmpty(tag)) {
			mRunningTasks.remove(tag);
		}

		// remove long task delayed message
		if (mHandler.hasMessages(MSG_TASK_STARTED, task)) {
			// hasMessages and removeMessages match on this task object, so only this task's
			// pending mark is cancelled.
			mHandler.removeMessages(MSG_TASK_STARTED, task);
		}

		// Status 0 sets the shared error state and 1 resets it; any other value leaves the keeper
		// unchanged.
		switch (taskStatus) {
		case 0:
			mErrorKeeper.setErrorState();
			break;

		case 1:
			mErrorKeeper.reset();
			break;
		}

		// looks like there was a long running task done
		Bundle extras = task.getExtras();
		if (extras != null) {
			if (extras.containsKey(TAG_LONG_RUNNING_TASK)) {
				mEventBus.post(new LongRunningTaskEvent(false));
			}
		}
	}

	@Override
	public void onTaskError(Task task, ErrorInfo errorInfo) {
		// A task-level override replaces the status in a rebuilt ErrorInfo before the event goes
		// out with the task's label, tag and extras.
		ErrorStatus errorStatus = task.getOverriddenErrorStatus();
		if (errorStatus != null) {
			errorInfo = errorInfo.newBuilder().errorStatus(errorStatus).build();
		}

		mEventBus.post(new ResponseErrorEvent(task.getTaskLabel(), task.getTag(), errorInfo, task.getExtras()));
	}
}
