/*
 * Serializable record of a server's id, version, update availability, license key and a hash-code
 * string. The Builder requires the server id in its constructor and defaults the three strings to
 * empty; chained setters change the rest before build() copies all fields.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

public class ServerVersionInfo implements Serializable
{
	public final Session.ServerId serverId;
	public final String serverVersion;
	public final boolean serverUpdateAvailable;
	public final String licenseKey;
	public final String hashCode;



	private ServerVersionInfo( final Builder builder )
	{
		this.serverId = builder.serverId;
		this.serverVersion = builder.serverVersion;
		this.serverUpdateAvailable = builder.serverUpdateAvailable;
		this.licenseKey = builder.licenseKey;
		this.hashCode = builder.hashCode;
	}



	public static class Builder
	{
		/**
		 * Final because it can be set only through the Builder constructor, with no setter
		 * afterwards.
		 */
		private final Session.ServerId serverId;
		private String serverVersion;
		private boolean serverUpdateAvailable;
		private String licenseKey;
		private String hashCode;



		public Builder( final Session.ServerId serverId )
		{
			this.serverId = serverId;
			// Empty rather than null by default, though the setters still accept null and store
			// it.
			this.serverVersion = "";
			this.licenseKey = "";
			this.hashCode = "";
		}



		public ServerVersionInfo build()
		{
			return new ServerVersionInfo( this );
		}



		/**
		 * Takes a String, so this overloads Object.hashCode() instead of overriding it, and it
		 * returns the builder.
		 */
		public Builder hashCode( final String hashCode )
		{
			this.hashCode = hashCode;
			return this;
		}



		public Builder licenseKey( final String licenseKey )
		{
			this.licenseKey = licenseKey;
			return this;
		}



		public Builder updateAvailable( final boolean serverUpdateAvailable )
		{
			this.serverUpdateAvailable = serverUpdateAvailable;
			return this;
		}



		public Builder version( final String serverVersion )
		{
			this.serverVersion = serverVersion;
			return this;
		}
	}
}
