/*
 * Immutable order line that groups other order items under one promotion, with a display colour
 * and a promotion type. The Builder collects the grouped items one at a time, and build() hands
 * them to the private constructor. newBuilder() copies an existing item back into a Builder so it
 * can be changed and rebuilt. accept() dispatches visitors to their promotion-specific method, and
 * isSelectable() derives selectability from the type alone.
 */
package com.zalteto.epos.services.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromotionsOrderItem extends OrderItem
{
	public enum PromotionType
	{
		TICKETDISCOUNT,
		COMBIDEAL,
		QUANTITYDISCOUNT;
	}



	private final int color;
	private final List<OrderItem> promoItems;
	private final PromotionType promoType;



	private PromotionsOrderItem( final Builder builder )
	{
		super( builder );
		this.color = builder.color;
		// A builder that never had promotionItem called still holds null here, so the item gets an
		// immutable empty list instead of null.
		this.promoItems = ( builder.promoItems != null ) ? builder.promoItems : Collections.<OrderItem> emptyList();
		this.promoType = builder.promoType;
	}



	@Override
	public Builder newBuilder()
	{
		return new Builder( this );
	}



	@Override
	public <T> T accept( final OrderItemVisitor<T> visitor )
	{
		// Routes visitors to the promotion-specific callback rather than the one used for plain
		// order items.
		return visitor.acceptPromotionItem( this );
	}



	public int color()
	{
		return color;
	}



	public List<OrderItem> promotions()
	{
		return promoItems;
	}



	public PromotionType promotionType()
	{
		return promoType;
	}



	/** Ticket discounts cannot be selected. */
	@Override
	public boolean isSelectable()
	{
		// A null type counts as selectable, because only an exact TICKETDISCOUNT match returns
		// false.
		return promoType != PromotionType.TICKETDISCOUNT;
	}



	public static class Builder extends OrderItem.Builder
	{
		private int color;
		private List<OrderItem> promoItems;
		private PromotionType promoType;



		public Builder()
		{
		}



		protected Builder( final PromotionsOrderItem item )
		{
			super( item );
			this.color = item.color;
			// Copies into a fresh ArrayList, so promotionItem calls on this builder never change
			// the list of the source item.
			this.promoItems = new ArrayList<>( item.promoItems );
			this.promoType = item.promoType;
		}



		@Override
		public PromotionsOrderItem build()
		{
			return new PromotionsOrderItem( this );
		}



		public PromotionsOrderItem.Builder color( final int value )
		{
			this.color = value;
			return this;
		}



		public PromotionsOrderItem.Builder promotionItem( final OrderItem item )
		{
			if ( promoItems == null )
			{
				// The list is created only on the first add, which leaves it null when no
				// promotion items are given.
				promoItems = new ArrayList<>( 3 );
			}
			promoItems.add( item );
			return this;
		}



		public PromotionsOrderItem.Builder promotionType( final PromotionType type )
		{
			promoType = type;
			return this;
		}
	}
}
