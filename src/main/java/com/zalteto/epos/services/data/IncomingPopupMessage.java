/*
 * An immutable popup message whose type is parsed from text into one of four int codes, and whose
 * text is never null because the builder defaults it to "" and maps null to "".
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.commons.lang3.StringUtils;

public class IncomingPopupMessage implements Serializable
{
	public static final int UNKNOWN=0;
	public static final int POPUP=1;
	public static final int CONFIRM=2;
	public static final int NOTIFICATION=3;

	/**
	 * Marks int fields that hold one of the constants above; with SOURCE retention it is discarded
	 * at compile time and checks nothing at run time.
	 */
	@SuppressWarnings("WeakerAccess")
	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {}

	@Type
	public final int type;
	public final String text;

	private IncomingPopupMessage(Builder builder)
	{
		this.type=builder.type;
		this.text=builder.text;
	}

	@SuppressWarnings("WeakerAccess")
	public static class Builder
	{
		private int type=UNKNOWN;
		private String text="";

		public IncomingPopupMessage build()
		{
			return(new IncomingPopupMessage(this));
		}

		public Builder text(String value)
		{
			text=StringUtils.defaultString(value);
			return(this);
		}

		/**
		 * Matches case-insensitively, so "confirm" gives CONFIRM, while null, empty or any other
		 * text gives UNKNOWN.
		 */
		public Builder type(String type)
		{
			switch(StringUtils.defaultString(type).toUpperCase())
			{
				case"POPUP":
					this.type=POPUP;
					break;

				case"CONFIRM":
					this.type=CONFIRM;
					break;

				case"NOTIFICATION":
					this.type=NOTIFICATION;
					break;

				default:
					this.type=UNKNOWN;
			}

			return(this);
		}
	}
}
