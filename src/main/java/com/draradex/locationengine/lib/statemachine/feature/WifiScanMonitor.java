/*
 * Relays wifi scan results to the actor that asked for them. MESSAGES_WIFI_SCAN_WAKEUP with
 * payload true registers for scan wake-ups with the wifi scan service and records the sender as
 * reply target, and each scan list is then passed on through reply. The same message with payload
 * false, through onReplyToMessage, unregisters and clears the target.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.model.ModelWifiScanData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;

import java.util.List;

public class WifiScanMonitor extends
		StateMachineActor<LocationEngineModuleContext> implements
		WifiScanDataService.OnWifiScanDataWakeUpListener
{
	static final String TAG = WifiScanMonitor.class.getSimpleName();

	public static final String MESSAGES_WIFI_SCAN_WAKEUP = "WIFI_SCAN_WAKEUP";

	WifiScanDataService mWifiScanDataService;

	public WifiScanMonitor(LocationEngineModuleContext parent)
	{
		super(parent);

		this.mWifiScanDataService = parent.getWifiScanDataService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.statemachine.StateMachineActor#onDestroy
	 * ()
	 */
	@Override
	final protected void onDestroy()
	{
		WifiScanDataService wifiScanDataService = this.mWifiScanDataService;

		if (wifiScanDataService != null)
		{
			// After unregistering, the nulled field makes both handlers skip later requests.
			wifiScanDataService.removeWifiScanDataWakeUp(this);

			this.mWifiScanDataService = null;
		}
	}

	@Override
	protected void onMessage(StateMachineActor sender, String message,
			Object payload)
	{
		if (message == MESSAGES_WIFI_SCAN_WAKEUP)
		{
			WifiScanDataService wifiScanDataService = this.mWifiScanDataService;

			if (wifiScanDataService != null)
			{
				// Payload must be a non-null Boolean, or unboxing or the cast throws. Only true is
				// acted on here.
				boolean enable = (Boolean) payload;

				if (enable == true)
				{
					wifiScanDataService.requestWifiScanDataWakeUp(this);

					this.setReplyTo(sender, message);
				}
			}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor sender,
			StateMachineActor receiver, String message, Object payload)
	{
		if (message == MESSAGES_WIFI_SCAN_WAKEUP)
		{
			WifiScanDataService wifiScanDataService = this.mWifiScanDataService;

			if (wifiScanDataService != null)
			{
				boolean enable = (Boolean) payload;

				if (enable == false)
				{
					wifiScanDataService.removeWifiScanDataWakeUp(this);

					this.setReplyTo(null, null);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.WifiScanDataService.OnWifiScanDataWakeUpListener
	 * #onWifiScanDataWakeUp(java.util.List)
	 */
	@Override
	public void onWifiScanDataWakeUp(List<ModelWifiScanData> wifiScan)
	{
		// Sends the scan list as the reply payload unchanged.
		this.reply(wifiScan);
	}
}
