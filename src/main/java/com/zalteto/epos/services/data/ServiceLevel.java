/*
 * Serializable service level with id, title and in-use and changed flags, built through a Builder.
 * newBuilder() copies every field into a new Builder so a single flag or the title can be changed
 * and a new instance built. toString() returns the title for display.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

public class ServiceLevel implements Serializable
{
	private final UUID id;
	private final String title;
	private final boolean inUse;
	/**
	 * Set only from the builder and never changed on the built object.
	 */
	private final boolean isChanged;



	private ServiceLevel( final Builder builder )
	{
		this.id = builder.id;
		this.title = builder.title;
		this.inUse = builder.inUse;
		this.isChanged = builder.isChanged;
	}



	public Builder newBuilder()
	{
		return new Builder( this );
	}



	public UUID id()
	{
		return id;
	}



	public boolean inUse()
	{
		return inUse;
	}



	public boolean isChanged()
	{
		return isChanged;
	}



	public String title()
	{
		return title;
	}



	@Override
	public String toString()
	{
		// Returns the raw title, so a level without one prints as null.
		return title();
	}



	public static class Builder
	{
		private UUID id;
		private String title;
		private boolean inUse;
		private boolean isChanged;



		public Builder()
		{
		}



		/**
		 * Private, so an existing level is copied only through newBuilder().
		 */
		private Builder( final ServiceLevel serviceLevel )
		{
			this.id = serviceLevel.id;
			this.title = serviceLevel.title;
			this.inUse = serviceLevel.inUse;
			this.isChanged = serviceLevel.isChanged;
		}



		public ServiceLevel build()
		{
			return new ServiceLevel( this );
		}



		public Builder id( final UUID id )
		{
			this.id = id;
			return this;
		}



		public Builder inUse( final boolean inUse )
		{
			this.inUse = inUse;
			return this;
		}



		/**
		 * The parameter name differs from the field, but it sets the same flag that isChanged()
		 * returns.
		 */
		public Builder isChanged( final boolean changed )
		{
			this.isChanged = changed;
			return this;
		}



		public Builder title( final String title )
		{
			this.title = title;
			return this;
		}
	}
}
