/*
 * An immutable action entry with a title, an icon and an action string, assembled through Builder.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class NotificationAction implements Serializable
{
	public final String title;
	public final String icon;
	public final String action;

	@SuppressWarnings("unused")
	private NotificationAction(Builder builder)
	{
		this.title=builder.title;
		this.icon=builder.icon;
		this.action=builder.action;
	}

	public static class Builder
	{
		private String title;
		private String icon;
		private String action;

		public Builder title(String title)
		{
			this.title=title;
			return(this);
		}

		/**
		 * Blank input such as null, "" or "  " is stored as null, so a built action has either a
		 * non-blank icon or none.
		 */
		public Builder icon(String icon)
		{
			this.icon=StringUtils.defaultIfBlank(icon, null);
			return(this);
		}

		public Builder action(String action)
		{
			this.action=action;
			return(this);
		}

		public NotificationAction build()
		{
			return(new NotificationAction(this));
		}
	}
}
