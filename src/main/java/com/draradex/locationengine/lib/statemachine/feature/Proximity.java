/*
 * Relays proximity changes to the actor that asked for them. MESSAGES_CHECK_PROXIMITY_CHANGE with
 * payload true registers with the proximity service and records the sender as reply target; every
 * change then produces a reply without data. The same message with payload false, through
 * onReplyToMessage, unregisters and clears the target.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.data.ProximityDataService;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;

public class Proximity extends StateMachineActor<LocationEngineModuleContext>
		implements ProximityDataService.OnProximityChangeListener
{
	static final String TAG = Proximity.class.getSimpleName();

	public static final String MESSAGES_CHECK_PROXIMITY_CHANGE = "CHECK_PROXIMITY_CHANGE";

	ProximityDataService mProximityDataService;

	public Proximity(LocationEngineModuleContext parent)
	{
		super(parent);

		this.mProximityDataService = parent.getProximityDataService();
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
		ProximityDataService proximityDataService = this.mProximityDataService;

		if (proximityDataService != null)
		{
			// After unregistering, the nulled field makes both handlers skip later enable or
			// disable requests.
			proximityDataService.removeProximityChanges(this);

			this.mProximityDataService = null;
		}
	}

	@Override
	protected void onMessage(StateMachineActor sender, String message,
			Object payload)
	{
		if (message == MESSAGES_CHECK_PROXIMITY_CHANGE)
		{
			ProximityDataService proximityDataService = this.mProximityDataService;

			if (proximityDataService != null)
			{
				// Payload must be a non-null Boolean, or unboxing or the cast throws. Only true is
				// acted on here.
				boolean enable = (Boolean) payload;

				if (enable == true)
				{
					proximityDataService.requestProximityChanges(this);

					this.setReplyTo(sender, message);
				}
			}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor sender,
			StateMachineActor receiver, String message, Object payload)
	{
		if (message == MESSAGES_CHECK_PROXIMITY_CHANGE)
		{
			ProximityDataService proximityDataService = this.mProximityDataService;

			if (proximityDataService != null)
			{
				boolean enable = (Boolean) payload;

				if (enable == false)
				{
					proximityDataService.removeProximityChanges(this);

					this.setReplyTo(null, null);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.ProximityDataService.OnProximityChangeListener
	 * #onProximityChange()
	 */
	@Override
	public void onProximityChange()
	{
		// A change carries no data, so the reply has no payload.
		this.reply();
	}
}
