/*
 * Serializable set of filters for an order search: a date range, open/closed order flags, table,
 * waiter, relation, payment method, an integer total range and flags for orders, deposits and
 * withdrawals. Values are set on a Builder and copied into public final fields by build(). The
 * constructor fills in missing dates. newBuilder() starts a Builder from an existing criteria
 * object so a search can be changed and rebuilt.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class SearchCriteria implements Serializable
{
	/**
	 * Never null after construction, because the constructor replaces a missing value.
	 */
	public final Calendar startingDateTime;
	public final Calendar endingDateTime;
	public final boolean showOpenOrders;
	public final boolean showClosedOrders;
	public final UUID tableId;
	public final String tableName;
	public final String waiterName;
	public final String relationName;
	public final PaymentMethod paymentMethod;
	/**
	 * Plain ints with default 0 when unset; neither the builder nor the constructor checks that
	 * min is not above max.
	 */
	public final int minTotalAmount;
	public final int maxTotalAmount;
	/**
	 * Each show flag defaults to false when its setter is never called.
	 */
	public final boolean showOrders;
	public final boolean showDeposits;
	public final boolean showWithdrawals;



	private SearchCriteria( final Builder builder )
	{
		// Missing dates default to now
		this.startingDateTime = ObjectUtils.defaultIfNull( builder.startingDateTime, Calendar.getInstance() );
		this.endingDateTime = ObjectUtils.defaultIfNull( builder.endingDateTime, Calendar.getInstance() );
		this.showOpenOrders = builder.showOpenOrders;
		this.showClosedOrders = builder.showClosedOrders;
		this.tableId = builder.tableId;
		this.tableName = builder.tableName;
		this.waiterName = builder.waiterName;
		this.relationName = builder.relationName;
		this.paymentMethod = builder.paymentMethod;
		this.minTotalAmount = builder.minTotalAmount;
		this.maxTotalAmount = builder.maxTotalAmount;
		this.showOrders = builder.showOrders;
		this.showDeposits = builder.showDeposits;
		this.showWithdrawals = builder.showWithdrawals;
	}



	public Builder newBuilder()
	{
		return new Builder( this );
	}



	public static class Builder
	{
		private Calendar startingDateTime;
		private Calendar endingDateTime;
		private boolean showOpenOrders;
		private boolean showClosedOrders;
		private UUID tableId;
		private String tableName;
		private String waiterName;
		private String relationName;
		private PaymentMethod paymentMethod;
		private int minTotalAmount;
		private int maxTotalAmount;
		private boolean showOrders;
		private boolean showDeposits;
		private boolean showWithdrawals;



		public Builder()
		{
		}



		private Builder( final SearchCriteria other )
		{
			// Calendar objects are mutable and the references are carried over, so a changed
			// Calendar affects both the old criteria and anything built from this builder.
			this.startingDateTime = other.startingDateTime;
			this.endingDateTime = other.endingDateTime;
			this.showOpenOrders = other.showOpenOrders;
			this.showClosedOrders = other.showClosedOrders;
			this.tableId = other.tableId;
			this.tableName = other.tableName;
			this.waiterName = other.waiterName;
			this.relationName = other.relationName;
			this.paymentMethod = other.paymentMethod;
			this.minTotalAmount = other.minTotalAmount;
			this.maxTotalAmount = other.maxTotalAmount;
			this.showOrders = other.showOrders;
			this.showDeposits = other.showDeposits;
			this.showWithdrawals = other.showWithdrawals;
		}



		public SearchCriteria build()
		{
			return new SearchCriteria( this );
		}



		public Builder startingDateTime( final Calendar startingDateTime )
		{
			this.startingDateTime = startingDateTime;
			return this;
		}



		/**
		 * A value of 0 leaves the current date untouched instead of setting it to the epoch; for
		 * example, startingDateTime(cal) followed by startingDateTime(0) keeps cal.
		 */
		public Builder startingDateTime( final long value )
		{
			if ( value != 0 )
			{
				// The Calendar uses the default time zone and locale, and the millisecond value is
				// set on it.
				final Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis( value );
				startingDateTime = cal;
			}
			return this;
		}



		public Builder endingDateTime( final Calendar endingDateTime )
		{
			this.endingDateTime = endingDateTime;
			return this;
		}



		/**
		 * Same rule as the start date: 0 means keep the existing value, which may still be null
		 * and then default to the build time.
		 */
		public Builder endingDateTime( final long value )
		{
			if ( value != 0 )
			{
				final Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis( value );
				endingDateTime = cal;
			}
			return this;
		}



		public Builder showOpenOrders( final boolean showOpenOrders )
		{
			this.showOpenOrders = showOpenOrders;
			return this;
		}



		public Builder showClosedOrders( final boolean showClosedOrders )
		{
			this.showClosedOrders = showClosedOrders;
			return this;
		}



		public Builder tableId( final UUID tableId )
		{
			this.tableId = tableId;
			return this;
		}



		public Builder tableName( final String tableName )
		{
			this.tableName = tableName;
			return this;
		}



		public Builder waiterName( final String waiterName )
		{
			this.waiterName = waiterName;
			return this;
		}



		public Builder relationName( final String relationName )
		{
			this.relationName = relationName;
			return this;
		}



		public Builder paymentMethod( final PaymentMethod paymentMethod )
		{
			this.paymentMethod = paymentMethod;
			return this;
		}



		public Builder minTotalAmount( final int minTotalAmount )
		{
			this.minTotalAmount = minTotalAmount;
			return this;
		}



		public Builder maxTotalAmount( final int maxTotalAmount )
		{
			this.maxTotalAmount = maxTotalAmount;
			return this;
		}



		public Builder showOrders( final boolean showOrders )
		{
			this.showOrders = showOrders;
			return this;
		}



		public Builder showDeposits( final boolean showDeposits )
		{
			this.showDeposits = showDeposits;
			return this;
		}



		public Builder showWithdrawals( final boolean showWithdrawals )
		{
			this.showWithdrawals = showWithdrawals;
			return this;
		}
	}
}
