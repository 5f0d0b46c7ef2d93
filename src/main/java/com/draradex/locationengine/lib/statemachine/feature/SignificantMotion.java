/*
 * Watches for significant device motion in two independent modes on behalf of a requesting actor.
 * MESSAGES_CHECK_SIGNIFICANT_MOTION with payload true clears the last result and registers for
 * motion results and timeouts; each result is stored for the getters and replied as a Boolean.
 * MESSAGES_CHECK_SIGNIFICANT_MOTION_WAKEUP registers for wake-up events, which reply with no
 * payload. The same messages with payload false, through onReplyToMessage, unregister. A service
 * timeout becomes a MESSAGES_SIGNIFICANT_MOTION_TIMEOUT message that unregisters the motion mode
 * and is posted on. Both modes share one reply target, so whichever was enabled or disabled last
 * sets it.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.model.ModelSensorDataArray;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;

public class SignificantMotion extends
		StateMachineActor<LocationEngineModuleContext> implements
		SignificantMotionDataService.OnSignificantMotionListener,
		SignificantMotionDataService.OnSignificantMotionTimeoutListener,
		SignificantMotionDataService.OnSignificantMotionWakeUpListener
{
	static final String TAG = SignificantMotion.class.getSimpleName();

	public static final String MESSAGES_CHECK_SIGNIFICANT_MOTION = "CHECK_SIGNIFICANT_MOTION";

	public static final String MESSAGES_CHECK_SIGNIFICANT_MOTION_WAKEUP = "CHECK_SIGNIFICANT_MOTION_WAKEUP";

	public static final String MESSAGES_SIGNIFICANT_MOTION_TIMEOUT = "SIGNIFICANT_MOTION_TIMEOUT";

	SignificantMotionDataService mSignificantMotionDataService;

	/**
	 * Norm standard deviation of the last accelerometer batch; it is 0 after each enable until a
	 * result arrives.
	 */
	double mAccelNormStDev;

	/**
	 * Last motion verdict, false after each enable until a result arrives.
	 */
	boolean mSignificantMotion;

	public SignificantMotion(LocationEngineModuleContext parent)
	{
		super(parent);

		this.mSignificantMotionDataService = parent
				.getSignificantMotionDataService();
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
		// Removes all three registrations, since either mode may still be active when the actor is
		// destroyed.
		SignificantMotionDataService significantMotionDataService = this.mSignificantMotionDataService;

		if (significantMotionDataService != null)
		{
			significantMotionDataService.removeSignificantMotion(this);

			significantMotionDataService.removeSignificantMotionWakeUp(this);

			significantMotionDataService.removeSignificantMotionTimeoutListener(this);

			this.mSignificantMotionDataService = null;
		}
	}

	public double getAccelNormStDev()
	{
		return this.mAccelNormStDev;
	}

	public boolean getSignificantMotion()
	{
		return this.mSignificantMotion;
	}

	@Override
	protected void onMessage(StateMachineActor sender, String message,
			Object payload)
	{
		if (message == MESSAGES_CHECK_SIGNIFICANT_MOTION)
		{
			SignificantMotionDataService significantMotionDataService = this.mSignificantMotionDataService;

			if (significantMotionDataService != null)
			{
				// Payload must be a non-null Boolean, or unboxing or the cast throws; false is
				// handled in onReplyToMessage.
				boolean enable = (Boolean) payload;

				if (enable == true)
				{
					// Reset before registering so the getters never show the previous check's
					// result once a new one starts.
					this.mSignificantMotion = false;
					this.mAccelNormStDev = 0;

					significantMotionDataService.requestSignificantMotion(this);

					significantMotionDataService.addSignificantMotionTimeoutListener(this);

					this.setReplyTo(sender, message);
				}
			}
		}
		else if (message == MESSAGES_CHECK_SIGNIFICANT_MOTION_WAKEUP)
		{
			SignificantMotionDataService significantMotionDataService = this.mSignificantMotionDataService;

			if (significantMotionDataService != null)
			{
				boolean enable = (Boolean) payload;

				if (enable == true)
				{
					significantMotionDataService.requestSignificantMotionWakeUp(this);

					this.setReplyTo(sender, message);
				}
			}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor sender,
			StateMachineActor receiver, String message, Object payload)
	{
		if (message == MESSAGES_CHECK_SIGNIFICANT_MOTION)
		{
			SignificantMotionDataService significantMotionDataService = this.mSignificantMotionDataService;

			if (significantMotionDataService != null)
			{
				boolean enable = (Boolean) payload;

				if (enable == false)
				{
					significantMotionDataService.removeSignificantMotion(this);

					significantMotionDataService.removeSignificantMotionTimeoutListener(this);

					this.setReplyTo(null, null);
				}
			}
		}
		else if (message == MESSAGES_CHECK_SIGNIFICANT_MOTION_WAKEUP)
		{
			SignificantMotionDataService significantMotionDataService = this.mSignificantMotionDataService;

			if (significantMotionDataService != null)
			{
				boolean enable = (Boolean) payload;

				if (enable == false)
				{
					significantMotionDataService.removeSignificantMotionWakeUp(this);

					this.setReplyTo(null, null);
				}
			}
		}
		else if (message == MESSAGES_SIGNIFICANT_MOTION_TIMEOUT)
		{
			SignificantMotionDataService significantMotionDataService = this.mSignificantMotionDataService;

			if (significantMotionDataService != null)
			{
				significantMotionDataService.removeSignificantMotion(this);

				significantMotionDataService.removeSignificantMotionTimeoutListener(this);

				this.setReplyTo(null, null);

				// Forwards the timeout message through the postMessage of the sender given to this
				// call.
				sender.postMessage(sender, message);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.SignificantMotionDataService.OnSignificantMotionListener
	 * #onSignificantMotion(com.draradex.locationengine.lib.model.
	 * ModelSensorDataArray, boolean)
	 */
	@Override
	public void onSignificantMotion(ModelSensorDataArray accel, boolean motion)
	{
		// Values are stored before reply so a receiver reading the getters while handling the
		// reply sees this batch. accel must not be null.
		this.mAccelNormStDev = accel.computeNormStDev();
		this.mSignificantMotion = motion;

		this.reply(Boolean.valueOf(motion));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.SignificantMotionDataService.OnSignificantMotionTimeoutListener
	 * #onSignificantMotionTimeout()
	 */
	@Override
	public void onSignificantMotionTimeout()
	{
		// Posts the timeout to this actor instead of replying from inside the service callback, so
		// it is handled as a message by this actor.
		this.postMessage(this, MESSAGES_SIGNIFICANT_MOTION_TIMEOUT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.SignificantMotionDataService.OnSignificantMotionWakeUpListener
	 * #onSignificantMotionWakeUp()
	 */
	@Override
	public void onSignificantMotionWakeUp()
	{
		this.reply();
	}
}
