package com.evlalio.bluetooth;

/**
 * Helpers for the IDTech reader's command frames.
 */
public class IDTechUtils {

	/**
	 * The XOR of all bytes: the check byte of a frame (computed while the check byte is 0).
	 */
	public static byte xor(byte[] bytes) {
		byte x = 0;
		for (byte b : bytes) {
			x ^= b;
		}
		return x;
	}

	/**
	 * True when the text holds a character the reader uses as a track sentinel or separator
	 * ("% E ? ; +"), which can't be sent as prefix or suffix text.
	 */
	public static boolean hasRestrictedCharacter(String text) {
		return text != null && text.matches("(?s).*[%E?;+].*");
	}
}
