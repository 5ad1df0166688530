/*
 * Collects non-empty messages joined by newlines in a buffer created on first use, so a null
 * buffer means nothing was added; toString then returns null rather than an empty string.
 */
package nl.miribex.mpos.utils;

import org.apache.commons.lang3.StringUtils;

public class LogBuilder {
	private StringBuilder sb;

	public LogBuilder append (final String msg) {
		// Non-empty messages are added on a new line
		if (StringUtils.isNotEmpty(msg)) {
			if (sb == null) {
				sb = new StringBuilder(512);
			} else {
				sb.append('\n');
			}
			sb.append(msg);
		}

		return this;
	}

	public LogBuilder clear () {
		sb = null;
		return this;
	}

	public boolean hasSomethingToWrite () {
		return sb != null;
	}

	@Override
	public String toString() {
		if (sb != null && sb.length() > 0) {
			return sb.toString();
		} else {
			return null;
		}
	}
}
