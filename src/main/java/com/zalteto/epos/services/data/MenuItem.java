/*
 * An immutable, serializable menu entry with identity, titles, price, colour, attribute flags and
 * min/max limits, created through Builder and copied through newBuilder(). Equality and hashing
 * use only the id, so two items with the same id are equal whatever their other fields, even
 * across subclasses such as FrenchMenuItem. Subclasses extend both the item and its Builder,
 * passing their builder to the protected constructor.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class MenuItem implements Serializable
{
	private static final long serialVersionUID=1;

	/**
	 * Each code is a distinct single bit, so the codes of several attributes can be OR'd without
	 * overlap; for example, MENU with OPTIONS gives 0x401. Declaration order, which EnumSet
	 * iteration follows, does not match code order: ROOT (0x200) comes before FRACTIONS (0x100).
	 */
	public enum Attribute
	{
		MENU(0x01),
		ITEM(0x02),
		ROOT(0x200),
		SEARCH(0x4000),
		FRACTIONS(0x100),
		OPTIONS(0x400),
		OPENPRICE(0x800),
		UNITS(0x1000),
		FRENCH_MENU(0x2000);

		private final int value;

		Attribute(int value)
		{
			this.value=value;
		}

		public int getAssociatedCode()
		{
			return(value);
		}
	}

	private final UUID id;
	private final String title;
	private final String shortTitle;
	private final EnumSet<Attribute> attributes;
	private final int color;
	private final String unitPrompt;
	private final Money price;
	private final UUID linkedItem;
	private final int min;
	private final int max;

	@SuppressWarnings("unused")
	protected MenuItem(Builder builder)
	{
		this.id=builder.id;
		this.title=builder.title;
		this.shortTitle=builder.shortTitle;
		this.attributes=builder.attributes;
		this.color=builder.color;
		this.unitPrompt=builder.unitPrompt;
		this.price=builder.price;
		this.linkedItem=builder.linkedItem;
		this.min=builder.min;
		this.max=builder.max;
	}

	public Builder newBuilder()
	{
		return new Builder(this);
	}

	/**
	 * Returns a copy, so callers cannot change this item's flags through the result.
	 */
	public EnumSet<Attribute> attributes()
	{
		return attributes.clone();
	}

	public int color()
	{
		return color;
	}

	/**
	 * Compares ids only; a null id on this item makes compareTo throw NullPointerException.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so a null argument returns false before any id is read.
		if(!(obj instanceof MenuItem))
		{
			return false;
		}
		else if(obj==this)
		{
			return true;
		}
		else
		{
			MenuItem data=(MenuItem)obj;

			return id.compareTo(data.id)==0;
		}
	}

	public boolean hasAttribute(Attribute attr)
	{
		return attributes.contains(attr);
	}

	@Override
	public int hashCode()
	{
		// The id must be non-null or hashCode throws.
		int result=id.hashCode();
		return 31 * result;
	}

	public UUID id()
	{
		return id;
	}

	public UUID linkedItem()
	{
		return linkedItem;
	}

	public int min()
	{
		return min;
	}

	public int max()
	{
		return max;
	}

	public Money price()
	{
		return price;
	}

	public String shortTitle()
	{
		return shortTitle;
	}

	public String title()
	{
		return title;
	}

	@Override
	public String toString()
	{
		return title;
	}

	public String unitPrompt()
	{
		return unitPrompt;
	}

	@SuppressWarnings("NullableProblems")
	public static class Builder
	{
		private EnumSet<Attribute> attributes;
		private String unitPrompt;
		private UUID id;
		private String title;
		private String shortTitle;
		private int color;
		private Money price;
		private UUID linkedItem;
		private int min;
		private int max;

		/**
		 * Starts with no attributes and an empty unit prompt; every other field stays null or 0
		 * until set.
		 */
		public Builder()
		{
			attributes=EnumSet.noneOf(Attribute.class);
			unitPrompt="";
		}

		/**
		 * Copies every field, cloning the attribute set so that edits through the new builder
		 * leave the source item unchanged.
		 */
		protected Builder(MenuItem item)
		{
			this.id=item.id;
			this.title=item.title;
			this.shortTitle=item.shortTitle;
			this.attributes=item.attributes.clone();
			this.color=item.color;
			this.unitPrompt=item.unitPrompt;
			this.price=item.price;
			this.linkedItem=item.linkedItem;
			this.min=item.min;
			this.max=item.max;
		}

		public MenuItem build()
		{
			return(new MenuItem(this));
		}

		/**
		 * Adds or removes one flag in place, so repeated calls with the same value change nothing.
		 */
		public Builder attribute(Attribute attr, boolean value)
		{
			if(value)
			{
				this.attributes.add(attr);
			}
			else
			{
				this.attributes.remove(attr);
			}

			return(this);
		}

		public Builder attributes(EnumSet<Attribute> attributes)
		{
			this.attributes=attributes;
			return(this);
		}

		public Builder color(int value)
		{
			this.color=value;
			return(this);
		}

		public Builder id(UUID value)
		{
			this.id=value;
			return(this);
		}

		public Builder linkedItem(UUID value)
		{
			this.linkedItem=value;
			return (this);
		}

		public Builder min(int min)
		{
			this.min=min;
			return (this);
		}

		public Builder max(int max)
		{
			this.max=max;
			return (this);
		}

		public Builder price(Money value)
		{
			this.price=value;
			return(this);
		}

		public Builder shortTitle(String value)
		{
			this.shortTitle=value;
			return(this);
		}

		public Builder title(String value)
		{
			this.title=value;
			return(this);
		}

		public Builder unitPrompt(String value)
		{
			this.unitPrompt=value;
			return(this);
		}
	}
}
