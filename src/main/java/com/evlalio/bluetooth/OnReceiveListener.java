package com.evlalio.bluetooth;

/**
 * Callbacks of IDTechOpenHelper, run on the thread that created the helper. funcType is the
 * helper's command type of the reply (for example 0x13 for swiped track data).
 */
public interface OnReceiveListener {
	void onConnected();

	void onConnectedError(int funcType, String statusString);

	void onDisconnected();

	void onReceivedData(int funcType, byte[] data);

	void onReceivedFailed(int funcType);

	void onReceivedSuccess(int funcType);
}
