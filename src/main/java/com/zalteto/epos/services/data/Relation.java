/*
 * Immutable pair of a reservation id and a name, made through a Builder. newBuilder() seeds a
 * Builder with the current values so one field can be replaced and a new instance built.
 */
package com.zalteto.epos.services.data;

public class Relation
{
	private final String reservationId;
	private final String name;



	private Relation( final Builder builder )
	{
		this.reservationId = builder.reservationId;
		this.name = builder.name;
	}



	public Builder newBuilder()
	{
		return new Builder( this );
	}



	public String reservationId()
	{
		return reservationId;
	}



	/** Name of the relation */
	public String name()
	{
		return name;
	}



	@Override
	public String toString()
	{
		// Returns the name as it is, so a Relation built without a name prints as null.
		return name();
	}



	public static class Builder
	{
		private String reservationId;
		private String name;



		public Builder()
		{
		}



		/**
		 * Private, so copying an existing relation goes only through newBuilder().
		 */
		private Builder( final Relation relation )
		{
			this.reservationId = relation.reservationId;
			this.name = relation.name;
		}



		public Relation build()
		{
			return new Relation( this );
		}



		public Builder reservationId( final String reservationId )
		{
			this.reservationId = reservationId;
			return this;
		}



		public Builder name( final String name )
		{
			this.name = name;
			return this;
		}
	}
}
