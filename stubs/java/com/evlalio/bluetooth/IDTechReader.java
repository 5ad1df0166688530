/*
 * Stand-in for the IDTech reader SDK's command table (a device SDK, not served): IDTechOpenHelper
 * implements it and sends these frames. Each frame is STX, 'S' (set) or 'R' (review), function id,
 * data length, data, ETX, and the XOR of all bytes before it. The SDK's own byte values are not
 * known here: the reset sends "set default" and then reviews the four settings it restores.
 */
package com.evlalio.bluetooth;

public interface IDTechReader {
	byte[] CHANGE_TO_DEFAULT_CMD1 = { 0x02, 0x53, 0x18, 0x03, 0x4A };
	byte[] CHANGE_TO_DEFAULT_CMD2 = { 0x02, 0x52, 0x13, 0x03, 0x40 };
	byte[] CHANGE_TO_DEFAULT_CMD3 = { 0x02, 0x52, 0x17, 0x03, 0x44 };
	byte[] CHANGE_TO_DEFAULT_CMD4 = { 0x02, 0x52, 0x1A, 0x03, 0x49 };
	byte[] CHANGE_TO_DEFAULT_CMD5 = { 0x02, 0x52, 0x21, 0x03, 0x72 };

	byte[] PREFIX_TRACK1_REVIEW_CMD = { 0x02, 0x52, 0x34, 0x03, 0x67 };
	byte[] PREFIX_TRACK2_REVIEW_CMD = { 0x02, 0x52, 0x35, 0x03, 0x66 };
	byte[] PREFIX_TRACK3_REVIEW_CMD = { 0x02, 0x52, 0x36, 0x03, 0x65 };
	byte[] SUFFIX_TRACK1_REVIEW_CMD = { 0x02, 0x52, 0x37, 0x03, 0x64 };
	byte[] SUFFIX_TRACK2_REVIEW_CMD = { 0x02, 0x52, 0x38, 0x03, 0x6B };
	byte[] SUFFIX_TRACK3_REVIEW_CMD = { 0x02, 0x52, 0x39, 0x03, 0x6A };
}
