package nl.miribex.mpos.action;

import android.content.Context;
import android.os.Bundle;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderDataHolder;
import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ClientActionEvent;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;

/**
 * Base class for all actions. An action is typically a, thin, unit of work
 * that is launched through and managed by the {@link TaskDispatcher}.
 * <p>
 * Specific actions can be created through the
 * {@link ActionFactory#get(Class)} method. Dependencies are injected
 * (through the Dagger framework) and exposed through protected getter methods.
 * 
 * @see Task
 * 
 */
public class BaseAction {

	@Inject
	Context context;

	@Inject
	Bus eventBus;

	@Inject
	ServicesFactory servicesFactory;

	@Inject
	Settings settings;

	@Inject
	TaskDispatcher taskDispatcher;


	/**
	 * Creates a new BaseAction instance.
	 * <p>
	 * Note: The constructor will inject any dependencies defined using Dagger
	 */
	public BaseAction() {
		Injector.inject(this);
	}

	protected Context getContext() {
		return context;
	}

	protected Settings getSettings() {
		return settings;
	}

	protected String getString(int resid) {
		return context.getString(resid);
	}

	protected TaskDispatcher taskDispatcher() {
		return taskDispatcher;
	}

	protected void postEvent(Object event) {
		eventBus.post(event);
	}

	protected void updateSessionInfo(Session session) {
		servicesFactory.updateSessionInfo(session);
	}

	
	protected static Bundle ensureExtras(Bundle extras) {
		return extras != null ? extras : new Bundle(2);
	}
	
	
	protected void postProcessOrderData(Task<?> task, OrderData data) {
		// clientActions
		if (data instanceof OrderDataHolder && ((OrderDataHolder)data).clientActions != null) {
			postEvent(new ClientActionEvent(((OrderDataHolder)data).clientActions));
		}
		
		postEvent(new OrderDataUpdatedEvent(task.getTag(), data, task.getExtras()));
	}
	
}
