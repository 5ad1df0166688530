/*
 * Menu item that also carries a search-symbol string, built by a Builder that extends the menu
 * item builder. The overridden setters delegate to the parent and cast the result back, so chained
 * calls keep this builder type and can reach searchSymbols() and a build() that returns the
 * subclass.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.util.EnumSet;
import java.util.UUID;

public class SearchResultItem extends MenuItem
{
	private final String searchSymbols;



	private SearchResultItem( final Builder builder )
	{
		super( builder );
		// The parent constructor takes the shared menu fields from the same builder before the
		// extra field is copied.
		this.searchSymbols = builder.searchSymbols;
	}



	public String searchSymbols()
	{
		return searchSymbols;
	}



	public static class Builder extends MenuItem.Builder
	{
		private String searchSymbols;



		@Override
		public SearchResultItem build()
		{
			return new SearchResultItem( this );
		}



		@Override
		public Builder attributes( final EnumSet<Attribute> attributes )
		{
			// The cast succeeds only when the parent setter returns this builder; the override
			// exists to keep the chain typed as this Builder.
			return (Builder) super.attributes( attributes );
		}



		@Override
		public Builder color( final int value )
		{
			return (Builder) super.color( value );
		}



		@Override
		public Builder id( final UUID value )
		{
			return (Builder) super.id( value );
		}



		@Override
		public Builder price( final Money value )
		{
			return (Builder) super.price( value );
		}



		/**
		 * The only setter declared here rather than inherited, so it can be called after any
		 * overridden setter in a chain.
		 */
		public Builder searchSymbols( final String value )
		{
			this.searchSymbols = value;
			return this;
		}



		@Override
		public Builder title( final String value )
		{
			return (Builder) super.title( value );
		}



		@Override
		public Builder unitPrompt( final String value )
		{
			return (Builder) super.unitPrompt( value );
		}
	}
}
