/*
 * Immutable pair of a success flag and a message, set once in the constructor.
 */
package com.zalteto.epos.services.data;

public class ServerUpdateInfo
{
	public final boolean isSuccess;
	public final String resultingMessage;



	public ServerUpdateInfo( final boolean isSuccess, final String message )
	{
		this.isSuccess = isSuccess;
		this.resultingMessage = message;
	}
}
