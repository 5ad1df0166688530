package com.zalteto.epos.services.data;

public enum SearchInputMode
{
	/** EAN barcode scans */
	EAN,
	/** T9 using numpad keys */
	T9,
	/** Default */
	PRODUCT;



	public static SearchInputMode fromString( final String text )
	{
		try
		{
			// Case-insensitive, so "t9" gives T9. Null or an unknown name falls back to PRODUCT.
			return valueOf( text.toUpperCase() );
		}
		catch ( final Exception ignore )
		{
		}
		return SearchInputMode.PRODUCT;
	}



	@Override
	public String toString()
	{
		return name();
	}
}
