/*
 * Forwards passive location fixes to the actor that enabled them. A
 * MESSAGES_PASSIVE_LOCATION_DETECTION message with payload true registers with the passive
 * location service and records the sender as reply target, and each fix received is then passed on
 * through reply. The same message with payload false, through onReplyToMessage, unregisters and
 * clears the target.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;

public class PassiveLocationDetection extends
		StateMachineActor<LocationEngineModuleContext> implements
		PassiveLocationDataService.OnPassiveLocationDataListener
{
	static final String TAG = PassiveLocationDetection.class.getSimpleName();

	public static final String MESSAGES_PASSIVE_LOCATION_DETECTION = "PASSIVE_LOCATION_DETECTION";

	PassiveLocationDataService mPassiveLocationDataService;

	public PassiveLocationDetection(LocationEngineModuleContext parent)
	{
		super(parent);

		this.mPassiveLocationDataService = parent
				.getPassiveLocationDataService();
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
		PassiveLocationDataService passiveLocationDataService = this.mPassiveLocationDataService;

		if (passiveLocationDataService != null)
		{
			// Unregisters this listener; nulling the field afterwards makes both message handlers
			// ignore later requests.
			passiveLocationDataService.removePassiveLocationDataUpdates(this);

			this.mPassiveLocationDataService = null;
		}
	}

	@Override
	protected void onMessage(StateMachineActor sender, String message,
			Object payload)
	{
		if (message == MESSAGES_PASSIVE_LOCATION_DETECTION)
		{
			PassiveLocationDataService passiveLocationDataService = this.mPassiveLocationDataService;

			if (passiveLocationDataService != null)
			{
				// The payload must be a non-null Boolean: null fails unboxing with a
				// NullPointerException, and other types fail the cast. False is ignored here;
				// disabling goes through onReplyToMessage.
				boolean enable = (Boolean) payload;

				if (enable == true)
				{
					passiveLocationDataService.requestPassiveLocationDataUpdates(this);

					this.setReplyTo(sender, message);
				}
			}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor sender,
			StateMachineActor receiver, String message, Object payload)
	{
		if (message == MESSAGES_PASSIVE_LOCATION_DETECTION)
		{
			PassiveLocationDataService passiveLocationDataService = this.mPassiveLocationDataService;

			if (passiveLocationDataService != null)
			{
				boolean enable = (Boolean) payload;

				if (enable == false)
				{
					passiveLocationDataService.removePassiveLocationDataUpdates(this);

					this.setReplyTo(null, null);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.PassiveLocationDataService.OnPassiveLocationDataListener
	 * #onPassiveLocationData(com.draradex.locationengine.lib.model.ModelLocationData)
	 */
	@Override
	public void onPassiveLocationData(ModelLocationData passiveLocation)
	{
		// Passes each fix unchanged to the recorded reply target.
		this.reply(passiveLocation);
	}
}
