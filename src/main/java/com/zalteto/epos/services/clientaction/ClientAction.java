package com.zalteto.epos.services.clientaction;

/**
 * Describes generic client action model
 */
public interface ClientAction {

	/**
	 * Kind of action the client is asked to perform; every action class reports one of these from
	 * getId().
	 */
	public enum ID {
		GOTO_SCREEN,

		START_EFT,

		START_PAYMENT,

		LOYALTY_SWIPE_CARD,
		LOYALTY_CLIENT_INFO,
		LOYALTY_START_ORDER,
		LOYALTY_REQUERY_ORDER
	}

	/**
	 * Returns an identifier of underlying action
	 */
	public ID getId();
}
