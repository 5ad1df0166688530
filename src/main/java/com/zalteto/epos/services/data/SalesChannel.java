/*
 * Immutable sales channel with an id, name and OPEN or CLOSED status. Status converts to and from
 * JSON strings, and the Builder passes its values to the public constructor.
 */
package com.zalteto.epos.services.data;

public class SalesChannel
{
	private final String id;
	private final String name;
	private final Status status;



	/**
	 * Unlike the private constructors elsewhere, this one is public and accepts any Builder
	 * directly.
	 */
	public SalesChannel( final Builder builder )
	{
		this.id = builder.id;
		this.name = builder.name;
		this.status = builder.status;
	}



	public String id()
	{
		return id;
	}



	public String name()
	{
		return name;
	}



	public Status status()
	{
		return status;
	}



	public static enum Status
	{
		OPEN,
		CLOSED;



		/**
		 * The result includes the surrounding quotes, so OPEN yields the five letters wrapped in
		 * double quotes, ready to drop into JSON text.
		 */
		public String getJsonValue()
		{
			String value;
			switch ( this )
			{
				case OPEN:
					value = "\"OPEN\"";
					break;
				case CLOSED:
					value = "\"CLOSED\"";
					break;
				default:
					// This branch is reachable only if a constant is added to the enum without a
					// case here.
					throw new IllegalStateException( String.format( "SalesChannel.Status %s is not supported", this ) );
			}
			return value;
		}



		/**
		 * Expects the bare name without quotes, unlike getJsonValue; a null argument makes the
		 * String switch throw NullPointerException before any case is checked.
		 */
		public static Status fromJsonValue( final String jsonValue )
		{
			Status status;
			switch ( jsonValue )
			{
				case "OPEN":
					status = OPEN;
					break;
				case "CLOSED":
					status = CLOSED;
					break;
				default:
					throw new IllegalStateException( String.format( "Json value %s is not supported", jsonValue ) );
			}
			return status;
		}
	}



	public static class Builder
	{
		private String id;
		private String name;
		private Status status;



		public Builder id( final String id )
		{
			this.id = id;
			return this;
		}



		public Builder name( final String name )
		{
			this.name = name;
			return this;
		}



		public Builder status( final Status status )
		{
			this.status = status;
			return this;
		}



		public SalesChannel build()
		{
			return new SalesChannel( this );
		}
	}
}
