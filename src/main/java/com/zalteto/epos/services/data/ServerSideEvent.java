/*
 * Event from the server holding an action name and a transaction id. String constants list the
 * action names and status names, and int constants list result codes grouped by printer, payment
 * and other errors. Three marker annotations with source retention label where those constants are
 * meant to be used; they have no members and are dropped at compile time, so nothing is checked at
 * run time.
 */
package com.zalteto.epos.services.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class ServerSideEvent
{
	/**
	 * Source retention means the annotation is absent from class files and cannot be read by
	 * reflection.
	 */
	@Retention( RetentionPolicy.SOURCE )
	public @interface Action {}
	/**
	 * Constant names differ from their values in several cases, so comparisons must use these
	 * constants rather than their names.
	 */
	public static final String ACTION_SSE_PING = "SSE_PING";
	public static final String ACTION_TAP_UPDATE = "TAPINFO";
	public static final String ACTION_STOCK_UPDATE = "STOCK_UPDATE";
	public static final String ACTION_MENU_UPDATE = "MENU_UPDATE";
	public static final String ACTION_PRINT = "PRINT";
	public static final String ACTION_NOTIFICATION = "NOTIFY";
	public static final String ACTION_SERVER_MESSAGE = "SERVER_MESSAGE";
	public static final String ACTION_FORCE_LOGOUT = "LOGOUT";
	public static final String ACTION_401_LOGOUT = "LOGOUT_401";
	public static final String ACTION_EFT_PAYMENT = "PAYMENT";
	public static final String ACTION_HEARTBEAT = "HEARTBEAT";
	public static final String ACTION_NULL = "NULL";



	@Retention( RetentionPolicy.SOURCE )
	public @interface EventStatus {}
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "ERROR";
	public static final String STATUS_CANCEL = "CANCEL";



	@Retention( RetentionPolicy.SOURCE )
	public @interface EventCode {}
	/** Nothing wrong. */
	public static final int CODE_OK = 0;
	//region error_printer
	public static final int CODE_DEVICE_NOT_PRESENT = 101;
	/**
	 * Codes in this region are in the 100s for device state and 201 for a general printer error.
	 */
	public static final int CODE_DEVICE_NOT_READY = 102;
	public static final int CODE_OUT_OF_PAPER = 103;
	public static final int CODE_COVER_IS_OPEN = 104;
	/**
	 * A printer error that has its own code outside the 101 to 104 device-state group.
	 */
	public static final int CODE_PRINTER_ERROR = 201;
	//endregion
	//region error_payment
	public static final int CODE_PAYMENT_ERROR = 301;
	//endregion
	//region other
	public static final int CODE_UNKNOWN = 999;
	//endregion



	private final String action;
	/**
	 * May be null; the constructor stores whatever it is given.
	 */
	private final UUID transactionId;



	/**
	 * The action is not checked against the constants above, so any string is accepted.
	 */
	public ServerSideEvent( final String action, final UUID transactionId )
	{
		this.action = action;
		this.transactionId = transactionId;
	}



	public String action()
	{
		return action;
	}



	public UUID transactionId()
	{
		return transactionId;
	}
}
