/*
 * Serializable notification with title, text, icon, group, a single action string and a list of
 * NotificationAction objects. The Builder stores blank text, icon, group and action strings as
 * null, leaves the title as given, and appends actions one by one before build() copies all
 * fields.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServerNotification implements Serializable
{
	public final String title;
	public final String text;
	public final String icon;
	public final String group;
	public final String action;
	public final List<NotificationAction> actions;



	private ServerNotification( final Builder builder )
	{
		this.title = builder.title;
		this.text = builder.text;
		this.icon = builder.icon;
		this.group = builder.group;
		this.action = builder.action;
		// The list is taken from the builder without copying and is null when no action object was
		// added.
		this.actions = builder.actions;
	}



	public static class Builder
	{
		private String title;
		private String text;
		private String icon;
		private String group;
		private String action;
		private List<NotificationAction> actions;



		public Builder title( final String title )
		{
			// Unlike the other strings, a blank title is kept as it is.
			this.title = title;
			return this;
		}



		public Builder text( final String text )
		{
			// Whitespace-only text such as three spaces becomes null, the same as an empty or null
			// argument.
			this.text = StringUtils.defaultIfBlank( text, null );
			return this;
		}



		public Builder icon( final String icon )
		{
			this.icon = StringUtils.defaultIfBlank( icon, null );
			return this;
		}



		/**
		 * Notification group id. A blank value is stored as null.
		 *
		 * @param group notification group id
		 */
		public Builder group( final String group )
		{
			this.group = StringUtils.defaultIfBlank( group, null );
			return this;
		}



		public Builder action( final String action )
		{
			this.action = StringUtils.defaultIfBlank( action, null );
			return this;
		}



		/**
		 * This overload appends to the action list, while the String overload replaces the single
		 * action value; both can be used on one builder.
		 */
		public Builder action( final NotificationAction action )
		{
			if ( actions == null )
			{
				// Created lazily on the first added action.
				actions = new ArrayList<>( 3 );
			}
			actions.add( action );
			return this;
		}



		public ServerNotification build()
		{
			return new ServerNotification( this );
		}
	}
}
