/*
 * Serializable holder for raw printer bytes plus logo settings: whether a logo goes above and/or
 * below the print, its name and a timestamp. Values are set through chained Builder calls and
 * copied field by field into public final fields by build().
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

public class RawPrintData implements Serializable
{
	public final byte[] rawData;
	public final boolean logoOnTop;
	public final boolean logoOnBottom;
	public final String logoName;
	public final long logoTimestamp;



	private RawPrintData( final Builder builder )
	{
		// The byte array reference is assigned as given, so the built object and any holder of the
		// original array refer to the same bytes.
		this.rawData = builder.rawData;
		this.logoOnTop = builder.logoOnTop;
		this.logoOnBottom = builder.logoOnBottom;
		this.logoName = builder.logoName;
		this.logoTimestamp = builder.logoTimestamp;
	}



	public static class Builder
	{
		private byte[] rawData;
		private boolean logoOnTop;
		private boolean logoOnBottom;
		private String logoName;
		/**
		 * Fields never set keep Java defaults: null array and name, false for both logo flags, 0
		 * for the timestamp.
		 */
		private long logoTimestamp;



		public RawPrintData build()
		{
			return new RawPrintData( this );
		}



		public Builder rawData( final byte[] rawData )
		{
			this.rawData = rawData;
			return this;
		}



		public Builder logoOnTop( final boolean logoOnTop )
		{
			this.logoOnTop = logoOnTop;
			return this;
		}



		public Builder logoOnBottom( final boolean logoOnBottom )
		{
			this.logoOnBottom = logoOnBottom;
			return this;
		}



		public Builder logoName( final String logoName )
		{
			this.logoName = logoName;
			return this;
		}



		public Builder logoTimestamp( final long logoTimestamp )
		{
			this.logoTimestamp = logoTimestamp;
			return this;
		}
	}
}
