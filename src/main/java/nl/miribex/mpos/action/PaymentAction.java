/*
 * Offers each PaymentService operation as a Task that the caller runs. Building the Task does not
 * call the service. Each Task gets the shared taskDispatcher() and a label, and its execute()
 * fetches PaymentService from servicesFactory and makes one call. Tasks that return plain data
 * post their own event from execute(), tagged with the task's tag and extras where the event takes
 * them. Tasks that return OrderData post nothing themselves and hand the result to
 * postProcessOrderData in postExecute(). If the service call throws, execute() stops before
 * posting, so no event goes out.
 */
package nl.miribex.mpos.action;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.winsale.data.ClientInfo;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.ClientActionEvent;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.eventbus.EFTClientMessageEvent;
import nl.miribex.mpos.eventbus.PaymentMethodsReceivedEvent;
import nl.miribex.mpos.eventbus.RelationDataReceivedEvent;

/**
 * This silences Android lint's StaticFieldLeak check. The anonymous Task subclasses below keep a
 * reference to this action through servicesFactory and postEvent.
 */
@SuppressLint("StaticFieldLeak")
public class PaymentAction extends BaseAction
{
	/**
	 * The Bundle key under which getBalanceMethods() stores the list in its ActionEvent.
	 */
	public static final String TAG_BALANCE_METHODS = "BalanceMethods";

	/**
	 * The event carries only the task's tag and extras, so listeners learn that the cancel
	 * succeeded but receive no data.
	 */
	public Task<Void> cancelCashAction(final UUID orderId)
	{
		return new Task<Void>(taskDispatcher(), "Cancel cash action")
		{
			@Override
			protected Void execute() throws Exception
			{
				servicesFactory.get(PaymentService.class).cancelCashAction(orderId);
				postEvent(new ActionEvent(getTag(), getExtras()));
				return null;
			}
		};
	}

	public Task<OrderData> cancelPayment(final UUID orderID)
	{
		return new Task<OrderData>(taskDispatcher(), "Cancel payment")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).cancelPayment(orderID);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				// The updated order is not posted from execute(); postProcessOrderData receives it
				// together with this task.
				postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<OrderData> commitPayment(final UUID orderID)
	{
		return new Task<OrderData>(taskDispatcher(), "Commit payment")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).commitPayment(orderID);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<List<Relation>> findRelations(final UUID code, final UUID paymentMethodId, final String query)
	{
		return new Task<List<Relation>>(taskDispatcher(), "Find relations")
		{
			@Override
			protected List<Relation> execute() throws Exception
			{
				List<Relation> data = servicesFactory.get(PaymentService.class).findRelations(code, paymentMethodId, query);
				// This event carries the list and the extras but not the task's tag.
				postEvent(new RelationDataReceivedEvent(data, getExtras()));
				return data;
			}
		};
	}

	public Task<List<CardBalanceMethod>> getBalanceMethods()
	{
		return new Task<List<CardBalanceMethod>>(taskDispatcher(), "Get balance methods")
		{
			@Override
			protected List<CardBalanceMethod> execute() throws Exception
			{
				List<CardBalanceMethod> data = servicesFactory.get(PaymentService.class).getBalanceMethods();
				// ensureExtras is used so the list can be added even when the task was given no
				// extras. The cast to Serializable fails at run time if the returned list type is
				// not serializable.
				Bundle bundle = ensureExtras(getExtras());
				bundle.putSerializable(TAG_BALANCE_METHODS, (Serializable) data);
				postEvent(new ActionEvent(getTag(), bundle));
				return data;
			}
		};
	}

	public Task<List<CashAction>> getCashActions()
	{
		return new Task<List<CashAction>>(taskDispatcher(), "Get cash actions")
		{
			@Override
			protected List<CashAction> execute() throws Exception
			{
				List<CashAction> data = servicesFactory.get(PaymentService.class).getCashActions();
				postEvent(new DataReceivedEvent<>(getTag(), data, getExtras()));
				return data;
			}
		};
	}

	public Task<ClientInfo> getClientInfo(final String cardNumber)
	{
		return new Task<ClientInfo>(taskDispatcher(), "Get client info")
		{
			@Override
			protected ClientInfo execute() throws Exception
			{
				ClientInfo data = servicesFactory.get(PaymentService.class).getClientInfo(cardNumber);
				// A new Bundle is used, so any extras set on the task are not passed along here,
				// unlike getBalanceMethods().
				Bundle bundle = new Bundle();
				bundle.putSerializable("ClientInfo", data);
				postEvent(new ActionEvent(getTag(), bundle));
				return data;
			}
		};
	}

	public Task<EFTClientMessage> getClientMessage(final UUID orderId)
	{
		return new Task<EFTClientMessage>(taskDispatcher(), "Get client message")
		{
			@Override
			protected EFTClientMessage execute() throws Exception
			{
				EFTClientMessage data = servicesFactory.get(PaymentService.class).getClientMessage(orderId);
				// This event carries neither the task's tag nor its extras.
				postEvent(new EFTClientMessageEvent(data));
				return data;
			}
		};
	}

	public Task<String> getCurrentBalance(final UUID method, final String orderID)
	{
		return new Task<String>(taskDispatcher(), "Get current balance")
		{
			@Override
			protected String execute() throws Exception
			{
				String data = servicesFactory.get(PaymentService.class).getCurrentBalance(method, orderID);
				// The balance is posted as the raw String from the service, with the task's tag so
				// listeners can tell requests apart.
				postEvent(new DataReceivedEvent<>(getTag(), data, getExtras()));
				return data;
			}
		};
	}

	/**
	 * No event is posted, so callers learn of success or failure only from the Task itself.
	 */
	public Task<Void> printCurrentBalance(final UUID method, final String orderID)
	{
		return new Task<Void>(taskDispatcher(), "Print current balance")
		{
			@Override
			protected Void execute() throws Exception
			{
				servicesFactory.get(PaymentService.class).printCurrentBalance(method, orderID);
				return null;
			}
		};
	}

	public Task<List<PaymentMethod>> getPaymentMethods(final UUID orderId)
	{
		return new Task<List<PaymentMethod>>(taskDispatcher(), "Get payment methods")
		{
			@Override
			protected List<PaymentMethod> execute() throws Exception
			{
				List<PaymentMethod> data = servicesFactory.get(PaymentService.class).getPaymentMethods(orderId);
				postEvent(new PaymentMethodsReceivedEvent(getTag(), data, getExtras()));
				return data;
			}
		};
	}

	@SuppressLint("StaticFieldLeak")
	public Task<Void> openCashDrawer(final String pincode)
	{
		return new Task<Void>(taskDispatcher(), "Open cash drawer")
		{
			@Override
			protected Void execute() throws Exception
			{
				// The pincode is passed on unchanged. The ActionEvent is posted only if the
				// service call returns without throwing.
				servicesFactory.get(PaymentService.class).openCashDrawer(pincode);
				postEvent(new ActionEvent(getTag(), getExtras()));
				return null;
			}
		};
	}

	public Task<OrderData> initiatePayment(final UUID areaId, final UUID orderId)
	{
		return new Task<OrderData>(taskDispatcher(), "Initiate payment")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).initiatePayment(areaId, orderId);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				postProcessOrderData(this, orderData);
			}
		};
	}

	/**
	 * All eleven arguments are passed to registerPayment in the same order. The tenderedAmount,
	 * amountToPay and tip values are sent without any check here.
	 */
	public Task<OrderData> registerPayment(final UUID areaId, final UUID orderId, final PaymentMethod paymentMethod, final UUID eftDeviceId, final Money tenderedAmount, final Money amountToPay,
																																final boolean useDigitalSignature, final boolean consolidateOrderLines, final String relationId, final Money tip,
																																final boolean provisional)
	{
		return new Task<OrderData>(taskDispatcher(), "Register payment")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class)
																.registerPayment(areaId, orderId, paymentMethod, eftDeviceId, tenderedAmount, amountToPay, useDigitalSignature, consolidateOrderLines, relationId, tip, provisional);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<OrderData> removeLastPayment(final UUID orderId, final boolean consolidateOrderLines)
	{
		return new Task<OrderData>(taskDispatcher(), "Remove last payment")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).removeLastPayment(orderId, consolidateOrderLines);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<OrderData> removePayment(final UUID orderId, final UUID paymentId, final boolean consolidateOrderLines)
	{
		return new Task<OrderData>(taskDispatcher(), "Remove a payment")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).removePayment(orderId, paymentId, consolidateOrderLines);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<List<ClientAction>> sendCardSwipe(final String track1, final String track2)
	{
		return new Task<List<ClientAction>>(taskDispatcher(), "Send a card swipe")
		{
			@Override
			protected List<ClientAction> execute() throws Exception
			{
				// The service call gets a fixed third argument of 1 next to the two track strings.
				List<ClientAction> data = servicesFactory.get(PaymentService.class).sendCardSwipe(track1, track2, 1);
				postEvent(new ClientActionEvent(data));
				return data;
			}
		};
	}

	public Task<OrderData> sendClientAction(final UUID osId, final UUID clientOrderId, final UUID clientActionId)
	{
		return new Task<OrderData>(taskDispatcher(), "Send client action")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).sendClientAction(osId, clientOrderId, clientActionId);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				// This service call may return no order, and a null result skips post-processing.
				// The other OrderData tasks pass their result on without this check.
				if (orderData != null)
					postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<OrderData> sendClientActionCardID(final UUID osId, final UUID clientOrderId, final UUID clientActionId, final String cardID)
	{
		// This shares the label "Send client action" with sendClientAction(), so the two tasks
		// cannot be told apart by label.
		return new Task<OrderData>(taskDispatcher(), "Send client action")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				return servicesFactory.get(PaymentService.class).sendClientActionCardID(osId, clientOrderId, clientActionId, cardID);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				if (orderData != null)
					postProcessOrderData(this, orderData);
			}
		};
	}

	public Task<OrderData> setCashAction(final CashAction cashAction, final String pincode)
	{
		return new Task<OrderData>(taskDispatcher(), "Cash action")
		{
			@Override
			protected OrderData execute() throws Exception
			{
				// The pincode is forwarded together with the chosen CashAction, and the resulting
				// order goes through the same post-processing as the payment calls.
				return servicesFactory.get(PaymentService.class).setCashAction(cashAction, pincode);
			}

			@Override
			protected void postExecute(OrderData orderData)
			{
				postProcessOrderData(this, orderData);
			}
		};
	}
}
