/*
 * Serializable rounding result that ties a payment method id to a display text and a Money value.
 * The static of() scans a list of these and returns the text for one payment method, using the
 * Builder-built instances as lookup entries.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class RoundedAmount implements Serializable
{
	public final UUID paymentMethodId;
	public final String amountText;
	public final Money amountValue;



	private RoundedAmount( final Builder builder )
	{
		this.paymentMethodId = builder.paymentMethodId;
		this.amountText = builder.amountText;
		this.amountValue = builder.amountValue;
	}



	/**
	 * Gets rounded amount of rounding for payment method id, or an empty string if none matches.
	 */
	public static String of( final List<RoundedAmount> rounding, final UUID paymentMethodId )
	{
		// A null list is treated like an empty one and falls through to the empty-string result.
		if ( rounding != null )
		{
			for ( final RoundedAmount item : rounding )
			{
				// The comparison is null-safe, so a null id matches an entry whose id is also
				// null, and the first match in list order wins.
				if ( ObjectUtils.equals( paymentMethodId, item.paymentMethodId ) )
				{
					return item.amountText;
				}
			}
		}
		return "";
	}



	public static class Builder
	{
		private UUID paymentMethodId;
		private String amountText;
		private Money amountValue;



		public RoundedAmount build()
		{
			return new RoundedAmount( this );
		}



		public Builder amountText( final String amountText )
		{
			this.amountText = amountText;
			return this;
		}



		public Builder amountValue( final Money amountValue )
		{
			this.amountValue = amountValue;
			return this;
		}



		public Builder paymentMethodId( final UUID paymentMethodId )
		{
			this.paymentMethodId = paymentMethodId;
			return this;
		}
	}
}
