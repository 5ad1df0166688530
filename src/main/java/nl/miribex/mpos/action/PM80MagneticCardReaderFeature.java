/*
 * Reads magnetic card swipes on a PM80 device and posts each one as a CardSwipeEvent. start()
 * opens the MsrManager with a result callback and starts a HandlerThread. The Handler on that
 * thread runs every device command: MSG_START begins a read, and MSG_PAUSE or MSG_STOP stop and
 * close the reader. After each result, the callback queues the next MSG_START, so reading loops
 * until paused or stopped. The paused flag and the volatile started flag are shared between the
 * caller's thread, the callback and the handler thread.
 */
package nl.miribex.mpos.action;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import device.common.MsrResult;
import device.common.MsrResultCallback;
import device.sdk.MsrManager;

import nl.miribex.mpos.eventbus.CardSwipeEvent;
import nl.miribex.mpos.utils.UiUtils;

public class PM80MagneticCardReaderFeature extends Feature
{
	private static final boolean DEBUG = false;

	private static final int THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
	private static final int REPEAT_DELAY = 1000;

	private static final int MSG_START = 1;
	private static final int MSG_STOP = 2;
	private static final int MSG_PAUSE = 3;

	private Object msrManager;
	/**
	 * This is volatile because stop() polls it on the caller's thread while pauseOrTerminate
	 * clears it on the handler thread.
	 */
	private volatile boolean started;
	private boolean paused;
	private boolean allowErrorMessages;
	private Handler handler;
	private Object msrCallback;

	@Override
	protected void start()
	{
		if (started)
			return;

		try
		{
			msrManager = new MsrManager();
			msrCallback = new MsrResultCallback()
			{
				@Override
				public void onResult(int cmd, int result)
				{
					// Results that arrive after pause() or stop() has set the flags are dropped,
					// even before the handler thread has closed the device.
					if ((!started) || (paused))
						return;

					// The low byte is the status and the next byte holds the failed-track bits
					// (bit 0 is track 1, bit 1 is track 2, bit 2 is track 3). For example, result
					// 0x0200 gives status 0 and fail bits 0x02, so track 1 is read and track 2
					// stays "".
					int iStatusCode = result & 0xFF;
					if (iStatusCode == 0)
					{
						MsrResult rst = ((MsrManager) msrManager).DeviceMsrGetData(7);

						String msgTrack1 = "";
						String msgTrack2 = "";
						int iTrackFailStatus = (result >> 8) & 0xFF;
						if (0 == (iTrackFailStatus & 0x01))
							msgTrack1 = rst.getMsrTrack1();
						if (0 == (iTrackFailStatus & 0x02))
							msgTrack2 = rst.getMsrTrack2();
						if (0 == (iTrackFailStatus & 0x04))
							rst.getMsrTrack3();

						CardSwipeEvent event = new CardSwipeEvent(msgTrack1, msgTrack2);
						postEvent(event);
						// The next read is queued 1000 ms later, so a swipe is not read again
						// straight away.
						handler.sendMessageDelayed(handler.obtainMessage(MSG_START), REPEAT_DELAY);
					}
					else
					{
						switch (iStatusCode)
						{
							case 0x14:
							case 0x13:
								// No error reported for these: restart reading right away
								handler.obtainMessage(MSG_START).sendToTarget();
								break;
							// Every other nonzero status posts an error event built with the code
							// 1, then retries after the same delay.
							default:
								postEvent(new CardSwipeEvent(1));
								handler.sendMessageDelayed(handler.obtainMessage(MSG_START), REPEAT_DELAY);
								break;
						}
					}
				}
			};
			((MsrManager) msrManager).DeviceMsrOpen((MsrResultCallback) msrCallback);

			HandlerThread thread = new HandlerThread("Point Mobile PM80 reader thread", THREAD_PRIORITY);
			thread.start();

			started = true;
			allowErrorMessages = true;
			// The handler is created after DeviceMsrOpen and after started is set. Every device
			// command queued from here on runs on this one thread, in order.
			handler = new Handler(thread.getLooper(), new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					switch (msg.what)
					{
						case MSG_PAUSE:
							pauseOrTerminate(false);
							break;
						case MSG_STOP:
							pauseOrTerminate(true);
							break;
						case MSG_START:
							MsrManager manager = (MsrManager) msrManager;
							manager.DeviceMsrStartRead();
					}

					return true;
				}
			});

			// The first read begins 1000 ms after start().
			handler.sendMessageDelayed(handler.obtainMessage(MSG_START), REPEAT_DELAY);
		}
		catch (Throwable e)
		{
			UiUtils.showToast(getContext(), "Failed to start PM80 MsrManager. Do you really use a PM80 device?");
		}
	}

	@Override
	protected void resume()
	{
		if ((handler == null) || (!paused))
			return;

		// pause() closed the device, so resume() reopens it with the same callback before queuing
		// a read.
		paused = false;
		((MsrManager) msrManager).DeviceMsrOpen((MsrResultCallback) msrCallback);

		handler.obtainMessage(MSG_START).sendToTarget();
	}

	@Override
	protected void pause()
	{
		if ((handler == null) || (paused))
			return;

		// The flag is set at once on the caller's thread so callbacks are ignored at once. The
		// device itself is closed later, when the handler thread handles MSG_PAUSE.
		paused = true;

		handler.obtainMessage(MSG_PAUSE).sendToTarget();
	}

	@Override
	protected void stop()
	{
		try
		{
			if (!started)
				return;
			handler.obtainMessage(MSG_STOP).sendToTarget();
			// This blocks the caller until pauseOrTerminate(true) on the handler thread clears
			// started, checking every 1 ms.
			do
			{
				Thread.sleep(1);
			}
			while (started);
		}
		catch (InterruptedException e)
		{
			// If the wait is interrupted, stop() returns while started may still be true.
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isStarted()
	{
		return started;
	}

	private String getErrorMessage(int result, int iStatusCode)
	{
		String msg = "";
		if (iStatusCode == 0)
		{
			msg = "Success";

			// Combined masks are tested before single ones so that two failed tracks are reported
			// together. For example, 0x0300 gives "Success part(Track1,2 fail)". The 0x600 test
			// comes first, so 0x0700 is reported as "part(Track2,3 fail)".
			if ((result & 0x600) == 0x600)
				msg += " part(Track2,3 fail)";
			else if ((result & 0x500) == 0x500)
				msg += " part(Track1,3 fail)";
			else if ((result & 0x300) == 0x300)
				msg += " part(Track1,2 fail)";
			else if ((result & 0x100) == 0x100)
				msg += " part(track1 fail)";
			else if ((result & 0x200) == 0x200)
				msg += " part(track2 fail)";
			else if ((result & 0x400) == 0x400)
				msg += " part(track3 fail)";
			else
				msg += " all";
		}
		else
		{
			switch (iStatusCode)
			{
				case 0x01:
					msg = "Read failed";
					break;

				case 0x02:
					msg = "CRC error in encryption related information stored in OTP";
					break;

				case 0x03:
					msg = "No information stored in OTP related to encryption";
					break;

				case 0x04:
					msg = "AES initial vector is not set yet";
					break;

				case 0x05:
					msg = "Preamble error in card read data";
					break;

				case 0x06:
					msg = "Postamble error in card read data";
					break;

				case 0x07:
					msg = "LRC error in card read data";
					break;

				case 0x08:
					msg = "Parity error in card read data";
					break;

				case 0x09:
					msg = "Black track";
					break;

				case 0x0A:
					msg = "STX/ETX error in command communication";
					break;

				case 0x0B:
					msg = "Class/Function un-recognizable in command";
					break;

				case 0x0C:
					msg = "BCC error in command communication";
					break;

				case 0x0D:
					msg = "Length error in command communication";
					break;

				case 0x0E:
					msg = "No data available to re-read";
					break;

				case 0x14:
					msg = "Read command timeout";
					break;

				case 0x15:
					msg = "MMD1000 power is disable";
					break;

				case 0x16:
					msg = "MMD1000 function is not opened";
					break;

				case 0x17:
					msg = "MMD1000 device result is cleared";
					break;

				// Codes without a case, such as 0x13, fall through to this generic text.
				default:
					msg = "Z" + "error";
			}
		}

		return msg;
	}

	private void pauseOrTerminate(boolean terminate)
	{
		if (started)
		{
			allowErrorMessages = false;

			// Pending MSG_START messages, including delayed retries, are dropped so no read starts
			// after the device is closed.
			handler.removeCallbacksAndMessages(null);

			((MsrManager) msrManager).DeviceMsrStopRead();

			((MsrManager) msrManager).DeviceMsrClose();

			if (terminate)
			{
				// Quitting the looper ends the reader thread. Clearing started releases the wait
				// in stop(), and setting handler to null turns later pause() and resume() calls
				// into no-ops.
				handler.getLooper().quit();
				started = false;
				handler = null;
			}
		}
	}
}
