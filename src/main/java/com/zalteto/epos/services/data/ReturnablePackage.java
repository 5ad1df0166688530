/*
 * Returnable package with a fixed id, name and unit price, plus a mutable count of how many are
 * selected. The count is changed in place by add(), remove() and reset(), and totalPrice()
 * multiplies the unit price by the current count.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.util.UUID;

public class ReturnablePackage
{
	private final UUID id;
	private final String name;
	private final Money price;
	/**
	 * The only field that is not final; it changes after construction.
	 */
	private int selected;



	private ReturnablePackage( final Builder builder )
	{
		this.id = builder.id;
		this.name = builder.name;
		this.price = builder.price;
		this.selected = builder.selected;
	}



	public UUID id()
	{
		return id;
	}



	public String name()
	{
		return name;
	}



	public Money price()
	{
		return price;
	}



	public int selected()
	{
		return selected;
	}



	public void add()
	{
		selected++;
	}



	public void remove()
	{
		// The guard stops remove() from lowering the count below zero, but the builder can still
		// set any starting value.
		if ( selected > 0 )
		{
			selected--;
		}
	}



	public void reset()
	{
		selected = 0;
	}



	public Money totalPrice()
	{
		// At zero the price is not read at all; otherwise, for example, a unit price of 0.25 with
		// 3 selected gives 0.75.
		return ( selected == 0 ) ? Money.ZERO : price.multiply( selected );
	}



	public static class Builder
	{
		private UUID id;
		private String name;
		private Money price;
		private int selected;



		public Builder()
		{
		}



		public ReturnablePackage.Builder id( final UUID value )
		{
			this.id = value;
			return this;
		}



		public ReturnablePackage.Builder name( final String value )
		{
			this.name = value;
			return this;
		}



		public ReturnablePackage.Builder price( final Money value )
		{
			this.price = value;
			return this;
		}



		public ReturnablePackage.Builder selected( final int value )
		{
			this.selected = value;
			return this;
		}



		public ReturnablePackage build()
		{
			return new ReturnablePackage( this );
		}
	}
}
