package com.zalteto.epos.services.utils.tags;

/**
 * Request tag carrying a custom connection timeout, in seconds.
 */
public class RequestConnectionTimeout {
	/**
	 * Boxed, but only ever set from an int, so unboxing in getTime never sees null.
	 */
	private final Integer timeInSeconds;

	public RequestConnectionTimeout(int time) {
		timeInSeconds = time;
	}

	public int getTime() {
		return timeInSeconds;
	}
}
