/*
 * Turns broadcasts from the PM80 barcode decoder into BarcodeScanEvent posts on the event bus.
 * start() creates a ScanManager and keeps it in a static field so the static nested receiver can
 * reach it. If decoding is enabled, start() also switches the decoder's result type and registers
 * the receiver for the "device.common.USERMSG" action. stop() unregisters the receiver, writes the
 * saved result type back and clears the static manager. A broadcast that arrives after stop() is
 * then ignored by the null check in onReceive.
 */
package nl.miribex.mpos.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.squareup.otto.Bus;

import device.common.DecodeResult;
import device.sdk.ScanManager;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class PM80BarcodeScannerFeature extends Feature
{
	public static class ScanResultReceiver extends BroadcastReceiver
	{
		@Inject
		Bus eventBus;

		public ScanResultReceiver()
		{
			Injector.inject(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This reads the static field of the outer class; the local variable declared below
			// shadows it for the rest of the block.
			if (scanManager != null)
			{
				ScanManager scanManager = (ScanManager) PM80BarcodeScannerFeature.scanManager;
				DecodeResult decodeResult = new DecodeResult();
				scanManager.aDecodeGetResult(decodeResult.recycle());

				// An empty or null symbol name becomes the marker "READ_FAIL". For example, a
				// failed decode with symName "" posts status 1, while a read with symName "EAN13"
				// posts status 0.
				String result = decodeResult.symName;
				if (StringUtils.isEmpty((result)))
					result = "READ_FAIL";

				if (!result.equals("READ_FAIL"))
					eventBus.post(new BarcodeScanEvent(0, decodeResult.symName, decodeResult.toString()));
				else
					eventBus.post(new BarcodeScanEvent(1, decodeResult.symName, decodeResult.toString()));
			}
		}
	}

	private static final boolean DEBUG = false;
	/**
	 * This field is static because the nested receiver is a static class with no reference to the
	 * feature instance.
	 */
	private static Object scanManager = null;

	/**
	 * This value stays 2 when decoding was not enabled at start(), and stop() writes it to the
	 * decoder in either case.
	 */
	private int backupResultType = 2;
	private boolean started;
	// the scanner's result broadcasts (ScanConst.INTENT_USERMSG) arrive here while started
	private final ScanResultReceiver scanResultReceiver = new ScanResultReceiver();

	@Override
	protected void start()
	{
		if (started)
			return;

		try
		{
			scanManager = new ScanManager();

			// Switch the decoder's result type while this feature runs; restored in stop()
			if (((ScanManager) scanManager).aDecodeGetDecodeEnable() == 1)
			{
				backupResultType = ((ScanManager) scanManager).aDecodeGetResultType();
				((ScanManager) scanManager).aDecodeSetResultType(0);
			}
			getContext().registerReceiver(scanResultReceiver, new IntentFilter("device.common.USERMSG"));
			started = true;
		}
		catch (Throwable e)
		{
			UiUtils.showToast(getContext(), "Failed to start PM80 ScanManager. Do you really use a PM80 device?");
		}
	}

	@Override
	protected void stop()
	{
		if (started)
		{
			started = false;

			// The receiver is unregistered before the result type is restored, so no broadcast is
			// handled with the restored setting.
			getContext().unregisterReceiver(scanResultReceiver);
			((ScanManager) scanManager).aDecodeSetResultType(backupResultType);
		}

		// The static manager is cleared even when start() failed after creating it.
		if (scanManager != null)
			scanManager = null;
	}

	@Override
	protected boolean isStarted()
	{
		return started;
	}
}
