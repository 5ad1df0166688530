package com.zalteto.epos.services.clientaction;

import com.zalteto.epos.services.data.PaymentMethod;

import info.javaperformance.money.Money;

/**
 * Tells the client to start a payment with this method and amount; neither value is checked for
 * null.
 */
public class StartPaymentClientAction implements ClientAction {

	private final PaymentMethod method;
	private final Money amountToPay;

	public StartPaymentClientAction(final PaymentMethod method, final Money amountToPay) {
		this.method = method;
		this.amountToPay = amountToPay;
	}

	/**
	 * Returns the requested payment amount
	 */
	public Money amountToPay() {
		return amountToPay;
	}

	/**
	 * Returns identifier of clientAction; never returns <code>null</code>
	 */
	public ID getId() {
		return ID.START_PAYMENT;
	}

	/**
	 * Returns instance of {@link PaymentMethod}
	 */
	public PaymentMethod method() {
		return method;
	}
}
