/*
 * Binds an app to the in-process location engine service and runs API requests against it, queuing
 * any request that arrives before the binding completes. The constructor starts and binds the
 * service and enables the boot receiver. onServiceConnected passes the service to
 * setLocationEngineService, which drains the queue through dispatch and then stores the service so
 * later calls to submit can dispatch directly. A dispatch of the shutdown type unbinds, disables
 * the receiver, clears the shared state and marks the instance destroyed, after which submit
 * throws. Subclasses supply invoke for each API type.
 */
package com.draradex.android.sdk.location;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.LocalLocationEngineServiceBinder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Status;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DraradexLocationProviderApiSupport {

	static final String			TAG = DraradexLocationProviderApiSupport.class.getName();

	/** Internal constant for getting location engine service to shutdown. */
	static final int			API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE = Integer.MAX_VALUE - 1;

	Context							mContext;
	boolean							mInternetPermission;
	ConnectivityManager				mConnectivityManager;
	/**
	 * Set to 1 only as the last step of shutdownLocationEngineService; submit checks it first.
	 */
	final AtomicInteger				mDestroyed = new AtomicInteger(0);
	/**
	 * Pending requests, in arrival order. Draining and duplicate checks synchronize on the queue
	 * itself. Shutdown sets it to null.
	 */
	Queue<InternalHolder>			mHolders = new ConcurrentLinkedQueue<InternalHolder>();
	/**
	 * Null until the service connects, and again after a disconnect or shutdown. submit reads it
	 * without a lock and then checks it again under the queue lock.
	 */
	LocationEngineService			mLocationEngineService;
	InternalServiceConnection		mServiceConnection;

	DraradexLocationProviderApiSupport(Context context)
	{
		try
		{
			// Holding the application context lets the binding outlive any Activity that was
			// passed in.
			mContext = context.getApplicationContext();
			mInternetPermission = (mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
			mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Start the service
			mContext.startService(new Intent(mContext, LocationEngineService.class));

			// Bind to the service
			bind();

			// Enable the receiver
			ComponentName r = new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class);
			PackageManager pm = mContext.getPackageManager();
			pm.setComponentEnabledSetting(r, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		catch (Exception e)
		{
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
		}
	}

	/**
	 * Does nothing once a service is held or after shutdown has cleared the context. A single
	 * connection object is reused, so the same one reaches unbindService at shutdown.
	 */
	final void bind()
	{
		if (mContext != null && mLocationEngineService == null)
		{
			if (mServiceConnection == null) 
			{
				mServiceConnection = new InternalServiceConnection(this);
			}
			mContext.bindService(new Intent(mContext, LocationEngineService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The shutdown sentinel is checked before invoke, so subclasses never receive it. A status
	 * with code 500 becomes an exception; a null status or any other code is ignored.
	 */
	final void dispatch(LocationEngineService les, Client client, int apiType)
	{
		if (apiType == API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE)
		{
			shutdownLocationEngineService(les);
		}
		else
		{
			Status status = invoke(les, client, apiType);
			if (status != null)
			{
				int code = status.getCode();
				if (code == 500)
				{
					throw new DraradexSdkRuntimeException(code, status.getMessage());
				}
			}
		}
	}

	/**
	 * Runs on connect with a service and on disconnect with null. With a service, each queued
	 * request is dispatched in order and removed even if it fails. With null, the queue is left
	 * for the next connection and the field is cleared.
	 */
	final synchronized void setLocationEngineService(LocationEngineService les)
	{
		if (mHolders != null)
		try
		{
			// Check if service is available
			if (les != null)
			{
				// Iterate through all queued requests
				synchronized(mHolders)
				{
					for(Iterator<InternalHolder> iterator = mHolders.iterator(); iterator.hasNext();)
					{
						InternalHolder holder = iterator.next();
						try
						{
							dispatch(les, holder.client, holder.apiType);
						}
						catch (Exception e)
						{
							// The caller of a queued request has returned: a failed one is logged, the rest still run
							LogUtils.severe(TAG, e);
						}
						iterator.remove();
					}
					// Stored before the lock is released, so a request that waited for it is dispatched (see submit)
					mLocationEngineService = les;
				}
			}
			mLocationEngineService = les;
		}
		catch (Exception e)
		{
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
		}
	}

	/**
	 * The guard on mServiceConnection makes a second call do nothing, because the first call nulls
	 * it. The client in each queued holder is cleared before the queue is dropped. onDestroy runs
	 * before the destroyed flag is set.
	 */
	final void shutdownLocationEngineService(LocationEngineService les)
	{
		if (mContext != null && mServiceConnection != null)
		{
			mContext.unbindService(mServiceConnection);
			les.shutdown();
			ComponentName r = new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class);
			PackageManager pm = mContext.getPackageManager();
			pm.setComponentEnabledSetting(r, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			mContext = null;
			mConnectivityManager = null;
			// Once the back-reference is cleared, later connection callbacks ignore this instance.
			mServiceConnection.mApi = null;
			mServiceConnection = null;
			mLocationEngineService = null;
			if (mHolders != null)
			{
				synchronized(mHolders)
				{
					for (Iterator<InternalHolder> iterator = mHolders.iterator(); iterator.hasNext();)
					{
						iterator.next().client = null;
						iterator.remove();
					}
				}
				mHolders = null;
			}
			onDestroy();
			mDestroyed.set(1);
		}
	}

	final void submit(int apiType, boolean authenticate)
	{
		submit(null, apiType, authenticate);
	}

	/**
	 * For example, two calls to submit(null, 3, false) made before the service connects: the first
	 * queues (null, 3), and the second matches it and returns, so type 3 is dispatched once after
	 * connect.
	 */
	final void submit(Client client, int apiType, boolean authenticate)
	{
		if (mDestroyed.get() == 1)
		{
			throw new DraradexSdkRuntimeException(500, "instance destroyed");
		}

		// Covers the gap during shutdown after the queue is dropped but before the destroyed flag
		// is set; the request is silently ignored.
		if (mHolders == null)
		{
			return;
		}

		// Catch any exception
		try
		{
			// Authenticate the request
			if (authenticate)
			{
				if (!authenticate())
				{
					return;
				}
			}

			// Invoke the API request if the location engine service is already available
			LocationEngineService localLES = mLocationEngineService;
			// Fast path: once connected, requests skip the queue and its lock.
			if (localLES != null)
			{
				dispatch(localLES, client, apiType);
			}
			else
			{
				// Find any identical API requests already queued
				synchronized(mHolders)
				{
					// The service may have been stored while this thread waited for the lock
					localLES = mLocationEngineService;
					if (localLES != null)
					{
						dispatch(localLES, client, apiType);
						return;
					}

					// A null client matches any queued request of the same type. A non-null client
					// matches only a queued holder whose client is equal.
					for (InternalHolder holder : mHolders)
					{
						if (apiType == holder.apiType && (client == null || client.equals(holder.client)))
						{
							return;
						}
					}

					// Add to the API request queue
					mHolders.add(new InternalHolder(client, apiType));
				}

				// Make sure we are bound to the service
				bind();
			}
		}
		catch (Exception e)
		{
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
		}
	}

	/**
	 * This method always returns true.
	 * This method provides a convenient point to apply authentication and authorization as needed.
	 */
	final boolean authenticate()
	{
		return true;
	}

	/**
	 * Subclass hook, called once from shutdownLocationEngineService after the service is unbound
	 * and the queue is cleared.
	 */
	protected void onDestroy()
	{
		// Default implementation does nothing
	}

	/**
	 * Runs one request against the connected service. A returned status with code 500 is turned
	 * into an exception by dispatch.
	 */
	abstract Status invoke(LocationEngineService les, Client client, int apiType);

	/**
	 * One deferred request; client may be null for requests that are not tied to a client.
	 */
	static class InternalHolder
	{
		Client	client;
		int		apiType;
		InternalHolder(Client client, int apiType)
		{
			this.client = client;
			this.apiType = apiType;
		}
	}

	static class InternalServiceConnection implements ServiceConnection
	{
		DraradexLocationProviderApiSupport mApi;
		InternalServiceConnection(DraradexLocationProviderApiSupport api)
		{
			mApi = api;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Ignored after shutdown or when a service is already held. Only the local binder is
			// accepted, so a binder from another process raises an exception.
			if (mApi != null && mApi.mLocationEngineService == null)
			{
				if (service instanceof LocalLocationEngineServiceBinder)
				{
					LocationEngineService les = ((LocalLocationEngineServiceBinder) service).getService();
					mApi.setLocationEngineService(les);
				}
				else
				{
					throw new DraradexSdkRuntimeException(500, "Cannot bind to remote process");
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			if (mApi != null)
			{
				// Clearing the service makes the next submit queue its request and bind again.
				mApi.setLocationEngineService(null);
			}
		}
	}
}
