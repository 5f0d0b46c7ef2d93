/*
 * Runs one network or wifi position fix per request. A detection message stores the caller's
 * reference position, resets the sample count and a placeholder best fix, then registers for
 * network location samples and schedules a timeout task. Each sample is either accepted at once or
 * counted and possibly kept as the best so far. When the count reaches Params.MAX_NETWORK_SAMPLES,
 * updates stop and the best fix is replied, or a timeout message is replied instead. The sample
 * callback, the service timeout callback and the scheduled task share the reply target, which is
 * cleared before any reply.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.Params;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

public class NetworkLocationDetection extends
		StateMachineActor<LocationEngineModuleContext> implements
		NetworkLocationDataService.OnNetworkLocationDataListener,
		NetworkLocationDataService.OnNetworkLocationUpdateTimeoutListener
{
	static final String TAG = NetworkLocationDetection.class.getSimpleName();

	public static final String MESSAGES_NETWORK_LOCATION_DETECTION = "NETWORK_LOCATION_DETECTION";

	public static final String MESSAGES_WIFI_LOCATION_DETECTION = "WIFI_LOCATION_DETECTION";

	public static final String MESSAGES_NETWORK_LOCATION_DETECTION_TIMEOUT = "NETWORK_LOCATION_DETECTION_TIMEOUT";

	NetworkLocationDataService mNetworkLocationDataService;

	ScheduledDurableThreadPool mNetworkLocationDetectTimeoutThreadPool;

	Runnable mNetworkLocationDetectTimeoutRunnable;

	/**
	 * Reference fix passed as the request payload; samples must carry a later timestamp than it.
	 * It may be null, and then any sample with a positive timestamp passes that check.
	 */
	ModelLocationData mPosition;

	/**
	 * Best sample so far for the current request. It starts as a placeholder with maximum accuracy
	 * and age values, so the first real sample with smaller values replaces it.
	 */
	ModelLocationData mCurrentNetworkLocation;

	/**
	 * Samples seen for the current request. Reaching Params.MAX_NETWORK_SAMPLES triggers the final
	 * evaluation, and setting it to that value forces one.
	 */
	int mNumNetworkSamples;

	public NetworkLocationDetection(LocationEngineModuleContext parent)
	{
		super(parent);

		this.mNetworkLocationDetectTimeoutThreadPool = parent
				.getThreadPoolFactory().createScheduledDurableThreadPool(
						"networkLocationDetectTimeoutThreadPool");

		// Runs when the scheduled wait expires. It stops the sample feed, and the null call below
		// skips sample handling and goes straight to evaluating the stored best fix.
		this.mNetworkLocationDetectTimeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				stopNetworkLocationDataUpdates();

				// force evaluation of the best sample collected so far
				mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;

				onNetworkLocationData(null);
			}
		};

		this.mNetworkLocationDataService = parent
				.getNetworkLocationDataService();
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
		// Dropping the state and nulling the service and pool makes later start, stop and
		// detection requests do nothing, since each checks these fields for null.
		this.mCurrentNetworkLocation = null;
		this.mPosition = null;

		NetworkLocationDataService networkLocationDataService = this.mNetworkLocationDataService;

		if (networkLocationDataService != null)
		{
			networkLocationDataService.removeNetworkLocationDataUpdates(this);

			networkLocationDataService
					.removeNetworkLocationUpdateTimeoutListener(this);

			this.mNetworkLocationDataService = null;
		}

		this.mNetworkLocationDetectTimeoutRunnable = null;

		ScheduledDurableThreadPool networkLocationDetectTimeoutThreadPool = this.mNetworkLocationDetectTimeoutThreadPool;

		if (networkLocationDetectTimeoutThreadPool != null)
		{
			networkLocationDetectTimeoutThreadPool.destroy();

			this.mNetworkLocationDetectTimeoutThreadPool = null;
		}
	}

	@Override
	protected void onMessage(StateMachineActor sender, String message,
			Object payload)
	{
		// Messages are compared by reference, so senders must pass these constants. The WIFI
		// variant only changes the accuracy threshold used later.
		if (message == MESSAGES_NETWORK_LOCATION_DETECTION
				|| message == MESSAGES_WIFI_LOCATION_DETECTION)
		{
			ScheduledDurableThreadPool networkLocationTimeoutThreadPool = this.mNetworkLocationDetectTimeoutThreadPool;

			// A null pool means the actor was destroyed, and the request is ignored without a
			// reply.
			if (networkLocationTimeoutThreadPool != null)
			{
				this.mPosition = (ModelLocationData) payload;

				this.mNumNetworkSamples = 0;
				this.mCurrentNetworkLocation = new ModelLocationData();
				this.mCurrentNetworkLocation.setAccuracy(Double.MAX_VALUE);
				this.mCurrentNetworkLocation.setAge(Long.MAX_VALUE);

				// The reply target must be set before updates start, since onNetworkLocationData
				// ignores samples while it is unset.
				this.setReplyTo(sender, message);

				// The pool is resumed here after stopNetworkLocationDataUpdates suspended it for
				// the previous request, before the new timeout is scheduled.
				networkLocationTimeoutThreadPool.resume();

				startNetworkLocationDataUpdates();
			}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor sender,
			StateMachineActor receiver, String message, Object payload)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.NetworkLocationDataService.
	 * OnNetworkLocationDataListener
	 * #onNetworkLocationData(com.draradex.locationengine.lib.model.
	 * ModelLocationData)
	 */
	@Override
	public void onNetworkLocationData(ModelLocationData networkLocation)
	{
		LogUtils.log(TAG, ConfigurableLevel.FINE, "onNetworkLocationData:"
				+ this.mNumNetworkSamples);

		// Reads the reply target into locals; a call after the reply or timeout has cleared it, or
		// after destroy, does nothing.
		String message = this.getReplyToMessage();
		ModelLocationData currentNetworkLocation = this.mCurrentNetworkLocation;
		StateMachineActor sender = this.getReplyToSender();

		if ((message != null) && (currentNetworkLocation != null)
				&& (sender != null))
		{
			double accuracyThreshold;

			// wifi detection requires a tighter accuracy than network detection
			if (message == MESSAGES_WIFI_LOCATION_DETECTION)
			{
				accuracyThreshold = Params.LOCATION_FILTER_WIFI_ACCURACY;
			}
			else
			{
				accuracyThreshold = Params.LOCATION_FILTER_NETWORK_ACCURACY;
			}

			if (networkLocation != null)
			{
				ModelLocationData position = this.mPosition;

				// Example: reference timestamp 1000 and sample timestamp 900 give -100, so the
				// sample is counted but never kept. With no reference, the sample's own timestamp
				// is used.
				long elapsedTime = networkLocation.getTimestamp()
						- ((position != null) ? position.getTimestamp() : 0L);

				if (elapsedTime > 0)
				{
					double accuracy = networkLocation.getAccuracy();
					long age = networkLocation.getAge();

					// A sample inside the threshold with age at most 20000 wins outright: it
					// becomes the result, and the count jumps to the maximum so that evaluation
					// runs below.
					if ((accuracy <= accuracyThreshold)
							&& (age <= 20000.0))
					{
						this.mCurrentNetworkLocation = networkLocation;
						this.mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;
					}
					else
					{
						LogUtils.log(TAG, ConfigurableLevel.FINE,
								"filtered network location:accuracy="
										+ accuracy + ",age=" + age);

						// Keeps the sample only if it is no less accurate and strictly younger
						// than the best. Example: best accuracy 80, age 3000; a sample at 50, 1000
						// replaces it, but one at 40, 5000 does not.
						if ((accuracy <= currentNetworkLocation.getAccuracy())
								&& (age < currentNetworkLocation.getAge()))
						{
							this.mCurrentNetworkLocation = networkLocation;
						}

						this.mNumNetworkSamples++;
					}
				}
				else
				{
					LogUtils.log(TAG, ConfigurableLevel.FINE,
							"filtered network location:elapsedTime="
									+ elapsedTime);

					this.mNumNetworkSamples++;
				}
			}

			// Equality is enough because the count grows by one per sample from zero, and once
			// evaluation replies the cleared reply target makes later calls return early.
			if (this.mNumNetworkSamples == Params.MAX_NETWORK_SAMPLES)
			{
				// Re-read from the field because the branch above may have replaced the best
				// sample during this call.
				currentNetworkLocation = this.mCurrentNetworkLocation;

				this.stopNetworkLocationDataUpdates();

				// A best fix without a positive timestamp is treated as no usable sample, so the
				// request ends with a timeout reply.
				if (currentNetworkLocation.getTimestamp() > 0)
				{
					double accuracy = currentNetworkLocation.getAccuracy();
					long age = currentNetworkLocation.getAge();

					// The threshold is checked again because a best-so-far fix may still lie
					// outside it when evaluation is forced by the sample count or the timeout
					// task.
					if ((accuracy <= accuracyThreshold)
							&& (age <= 20000.0))
					{
						LogUtils.log(TAG, ConfigurableLevel.FINE,
								"currentNetworkLocation="
										+ currentNetworkLocation.getTimestamp()
										+ ", "
										+ currentNetworkLocation
												.getProviderString()
										+ ", "
										+ currentNetworkLocation.getLatitude()
										+ ", "
										+ currentNetworkLocation
												.getLongitude()
										+ ", "
										+ currentNetworkLocation.getAltitude()
										+ ", "
										+ currentNetworkLocation.getSpeed()
										+ ", "
										+ currentNetworkLocation.getBearing()
										+ ", "
										+ currentNetworkLocation
												.getAccuracy()
										+ ", "
										+ currentNetworkLocation.getAge());

						// Clearing the target before replying makes later samples and the
						// scheduled task find no target, so only one reply goes out per request.
						this.setReplyTo(null, null);

						this.reply(sender, message, currentNetworkLocation);
					}
					else
					{
						LogUtils.log(TAG, ConfigurableLevel.FINE,
								"filtered best network location:accuracy="
										+ accuracy + ",age=" + age);

						this.onNetworkLocationUpdateTimeout();
					}
				}
				else
				{
					LogUtils.log(TAG, ConfigurableLevel.FINE,
							"filtered outdated network locations");

					this.onNetworkLocationUpdateTimeout();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.draradex.locationengine.lib.data.NetworkLocationDataService.
	 * OnNetworkLocationUpdateTimeoutListener#onNetworkLocationUpdateTimeout()
	 */
	@Override
	public void onNetworkLocationUpdateTimeout()
	{
		// Ends the request with a MESSAGES_NETWORK_LOCATION_DETECTION_TIMEOUT reply and a null
		// payload. It is called by the service and by the evaluation above when no usable fix
		// exists, and the reply-target guard lets it answer at most once per request.
		LogUtils.log(TAG, ConfigurableLevel.FINE,
				"onNetworkLocationUpdateTimeout");

		StateMachineActor sender = this.getReplyToSender();

		if (sender != null)
		{
			this.stopNetworkLocationDataUpdates();

			this.setReplyTo(null, null);

			this.reply(sender, MESSAGES_NETWORK_LOCATION_DETECTION_TIMEOUT,
					null);
		}
	}

	void startNetworkLocationDataUpdates()
	{
		NetworkLocationDataService networkLocationDataService = this.mNetworkLocationDataService;
		ScheduledDurableThreadPool networkLocationDetectTimeoutThreadPool = this.mNetworkLocationDetectTimeoutThreadPool;
		Runnable networkLocationDetectTimeoutRunnable = this.mNetworkLocationDetectTimeoutRunnable;

		if ((networkLocationDataService != null)
				&& (networkLocationDetectTimeoutThreadPool != null)
				&& (networkLocationDetectTimeoutRunnable != null))
		{
			// Both listeners are registered before the timeout is scheduled;
			// stopNetworkLocationDataUpdates removes the same pair.
			networkLocationDataService.requestNetworkLocationDataUpdates(this);

			networkLocationDataService.addNetworkLocationUpdateTimeoutListener(this);

			// give up waiting for network locations after three minutes
			networkLocationDetectTimeoutThreadPool.schedule(
					networkLocationDetectTimeoutRunnable,
					180000L);
		}
	}

	void stopNetworkLocationDataUpdates()
	{
		NetworkLocationDataService networkLocationDataService = this.mNetworkLocationDataService;
		ScheduledDurableThreadPool networkLocationDetectTimeoutThreadPool = this.mNetworkLocationDetectTimeoutThreadPool;

		if ((networkLocationDataService != null)
				&& (networkLocationDetectTimeoutThreadPool != null))
		{
			networkLocationDataService.removeNetworkLocationDataUpdates(this);

			networkLocationDataService.removeNetworkLocationUpdateTimeoutListener(this);

			// The pool is suspended here and resumed by onMessage at the start of the next
			// request.
			networkLocationDetectTimeoutThreadPool.suspend();
		}
	}
}
