/*
 * Base for controllers that link one location-engine module to clients persisted in
 * LocationEngineDatabase and grouped by client type. Clients for the configured types are loaded
 * when the module context arrives. Adding, saving and updating a client writes to the database
 * before changing the two-level in-memory map; removal updates the database and that map. The
 * controller starts when the first client type appears and stops when the map empties. Starting
 * registers it as a location listener and requests the module from the engine; stopping reverses
 * this only when no clients remain or a shutdown is flagged. Subclasses supply hooks for module
 * start and stop, location data and destruction.
 */
package com.draradex.locationengine.apklib;

import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineModule;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.DurableLocationEngineServiceComponent;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LocationEngineServiceController<T extends LocationEngineModuleContext, V extends LocationEngineModule<T, ? extends StateMachine<T>>> extends DurableLocationEngineServiceComponent<T> implements LocationEngine.OnLocationDataUpdateListener {
	
	V mLocationEngineModule;
	
	/**
	 * The outer concurrent map is keyed by client type, and each inner HashMap is keyed by
	 * ClientKey. Inner maps are dropped when they empty, so an empty outer map means there are no
	 * clients. The field is nulled on destroy.
	 */
	Map<String, Map<ClientKey, Client>> mTypeMap = new ConcurrentHashMap<String, Map<ClientKey, Client>>();	
	
	LocationEngineService mLocationEngineService;
	
	LocationEngine mLocationEngine;
	
	/**
	 * The client types read from the database in onLocationEngineContext.
	 */
	String[] mTypes;
	
	/**
	 * Every field is assigned before the context is set, because onLocationEngineContext reads the
	 * service, types and type map and does nothing while any of them is null.
	 */
	public LocationEngineServiceController(String tag, T context, V locationEngineModule, LocationEngineService locationEngineService, LocationEngine locationEngine, String[] types) {
		
		super(tag, true);
		
		mLocationEngineModule = locationEngineModule;
		
		mLocationEngineService = locationEngineService;
		
		mLocationEngine = locationEngine;
		
		mTypes = types;
		
		setLocationEngineContext(context);
	}	
	
	public T getLocationEngineModuleContext() {
		
		V locationEngineModule = mLocationEngineModule;
		
		return locationEngineModule != null? locationEngineModule.getLocationEngineModuleContext(): null;
	}
	
	public V getLocationEngineModule() {
		
		return mLocationEngineModule;
	}
	
	public LocationEngineService getLocationEngineService() {
		
		return mLocationEngineService;
	}
	
	public LocationEngine getLocationEngine() {
		
		return mLocationEngine;
	}
	
	/**
	 * Looks up in two steps, first by the key's type and then by the key. It returns null when
	 * either level is missing or after destroy.
	 */
	protected Client getClient(ClientKey clientKey) {
		
		Map<ClientKey, Client> clientMap;
		
		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
		if (typeMap != null) {
			
			clientMap = typeMap.get(clientKey.getType());
			return clientMap != null? clientMap.get(clientKey): null;
		}
		
		return null;
	}

	/**
	 * Like saveClient and addClient, this is silently skipped when the service or database is
	 * unavailable. The database is written first and the memory copy after, and the memory write
	 * may start the controller.
	 */
	protected void updateClient(Client client) {
		
		LocationEngineService locationEngineService = mLocationEngineService;
		LocationEngineDatabase database = locationEngineService != null? LocationEngineDatabase.getInstance(locationEngineService): null;
		
		if (locationEngineService != null && database != null) {

			// write data out to database
			//
			database.updateClient(client);
			
			// update memory copy
			//
			putClient(client);
		}
	}

	protected void saveClient(Client client) {
		
		LocationEngineService locationEngineService = mLocationEngineService;
		LocationEngineDatabase database = locationEngineService != null? LocationEngineDatabase.getInstance(locationEngineService): null;
		
		if (locationEngineService != null && database != null) {

			// write data out to database
			//
			database.saveClient(client);
			
			// save to memory
			//
			putClient(client);
		}
	}
	
	protected void addClient(Client client) {
		
		LocationEngineService locationEngineService = mLocationEngineService;
		LocationEngineDatabase database = locationEngineService != null? LocationEngineDatabase.getInstance(locationEngineService): null;
		
		if (locationEngineService != null && database != null) {

			// write data out to database
			//
			database.addClient(client);
			
			// save to memory
			//
			putClient(client);
		}
	}
	
	/**
	 * An inner map emptied by this removal is dropped. stop() then runs once no client type is
	 * left, but only if the key's type had an inner map.
	 */
	protected void removeClient(ClientKey clientKey) {
		
		LocationEngineService locationEngineService = mLocationEngineService;
		LocationEngineDatabase database = locationEngineService != null? LocationEngineDatabase.getInstance(locationEngineService): null;
		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
		
		if (locationEngineService != null && database != null && typeMap != null) {

			// remove data from database
			//
			database.removeClient(clientKey);
			
			// dump from memory
			//
			Map<ClientKey, Client> clientMap = typeMap.get(clientKey.getType());
			if (clientMap != null) {
				
				if (clientMap.remove(clientKey) != null && clientMap.isEmpty()) {
					
					typeMap.remove(clientKey.getType());
				}
				
				// stop when no clients are left
				//
				if (typeMap.isEmpty()) {
					
					stop();
				}
			}
		}
	}
	
	/**
	 * wasEmpty is captured before inserting, so start() fires only when going from no clients to
	 * the first one. Example: on an empty map, adding a client of type "a" starts the controller,
	 * and a second client does not. A client with an existing key replaces the old entry.
	 */
	void putClient(Client client) {
		
		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
		
		if (typeMap != null) {
		
			boolean wasEmpty = typeMap.isEmpty();
			
			Map<ClientKey, Client> clientMap = typeMap.get(client.getType());
			if (clientMap == null) {
				
				clientMap = new HashMap<ClientKey, Client>();
				
				typeMap.put(client.getType(), clientMap);
			}
			clientMap.put(client.getKey(), client);

			if (wasEmpty) {
				
				start(); // start once the first client is added
			}
		}		
	}
	
	/**
	 * Returns the live inner map rather than a copy, or null when the type has no clients.
	 */
	protected Map<ClientKey, Client> getClients(String type) {
		
		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
		
		return typeMap != null? typeMap.get(type): null;
	}

	/**
	 * Clears every client map and nulls all references, so the database-backed methods above
	 * become no-ops. The subclass hook runs last.
	 */
	@Override
	protected final void onDestroy() {

		mLocationEngineModule = null;
		
		mLocationEngineService = null;
		
		mLocationEngine = null;
		
		mTypes = null;
		
		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
		if (typeMap != null) {
			
			Collection<Map<ClientKey, Client>> values = typeMap.values();
			synchronized(typeMap) {
				for(Iterator<Map<ClientKey, Client>> iClientMap = values.iterator(); iClientMap.hasNext(); ) {
					
					iClientMap.next().clear();
					
					iClientMap.remove();
				}
			}
			
			mTypeMap = null;
		}
		
		onDestroyLocationEngineServiceController();
	}		
	
	protected void onDestroyLocationEngineServiceController() {
		// implement in subclass
	}

	/**
	 * Loaded clients go straight into the map rather than through putClient, which avoids writing
	 * them back to the database. start() then runs once, after all clients are grouped by their
	 * own type.
	 */
	@Override
	protected final void onLocationEngineContext(T locationEngineContext) {

		LocationEngineService locationEngineService = mLocationEngineService;
		LocationEngineDatabase database = locationEngineService != null? LocationEngineDatabase.getInstance(locationEngineService): null;
		String[] types = mTypes;
		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
		
		if (locationEngineService != null && database != null && types != null && typeMap != null) {
			
			// load database here
			//

			Map<ClientKey, Client> clientMap = database.getClients(types);
			if (clientMap != null) {

				int size = clientMap.size();
				if (size > 0) {
					
					Set<ClientKey> clientKeys = clientMap.keySet();
					for(ClientKey key: clientKeys) {
						
						Client client = clientMap.get(key);
						
						String type = client.getType();
						Map<ClientKey, Client> clientSubMap = typeMap.get(type);
						if (clientSubMap == null) {
							
							clientSubMap = new HashMap<ClientKey, Client>();
							
							typeMap.put(type, clientSubMap);
						}
						clientSubMap.put(key, client);
					}
					
					// auto-start the controller if there are clients waiting already
					//
					start();
				}
			}
		}		
	}
    	
 	/**
 	 * Acts only when the module is not yet running and at least one client type exists. The
 	 * listener is registered before the module is requested from the engine.
 	 */
 	@Override
 	protected void onStart(Map<String, Object> additionalData) {

 		V locationEngineModule = mLocationEngineModule;
 		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
 		LocationEngine locationEngine = mLocationEngine;
 		
 		if (locationEngineModule != null && typeMap != null && locationEngine != null) {
 		
	 		if (!locationEngineModule.isStarted()) {
	 			
	 			if (typeMap.size() > 0) {
	 				
	 				locationEngine.addLocationDataUpdateListener(this);
	 					 				
	 				startLocationEngineModule(locationEngine, locationEngineModule);
	 			}
	 		}
 		}
 	}
 	
 	protected void startLocationEngineModule(LocationEngine locationEngine, V locationEngineModule) {

 		onStartLocationEngineModule(locationEngineModule);
 		
 		locationEngine.requestLocationEngineModule(locationEngineModule);
 	}

 	protected void onStartLocationEngineModule(V locationEngineModule) {
 		
 		// implement in subclass
 	}

	@Override
 	protected void onStop(Map<String, Object> additionalData) {
 		
 		V locationEngineModule = mLocationEngineModule;
 		Map<String, Map<ClientKey, Client>> typeMap = mTypeMap;
 		LocationEngine locationEngine = mLocationEngine;
 		
 		if (locationEngineModule != null && typeMap != null && locationEngine != null) {
 		
	 		if (locationEngineModule.isStarted()) {
	 			
		 		// A null map counts as no shutdown. A non-String value under "shutdown" would
		 		// throw ClassCastException.
		 		String shutdown = additionalData != null? (String)additionalData.get("shutdown"): "0";
	 			
		 		// Without a shutdown flag the module keeps running while any client remains.
		 		if (typeMap.size() == 0 || "1".equals(shutdown)) {
		 			
			 		locationEngine.removeLocationDataUpdateListener(this);
	
			 		stopLocationEngineModule(locationEngine, locationEngineModule);
		 		}
	 		}
 		}
 	}

	/**
	 * The reverse of startLocationEngineModule: the module is removed from the engine first, and
	 * the subclass hook runs afterwards.
	 */
	protected void stopLocationEngineModule(LocationEngine locationEngine, V locationEngineModule) {

 		locationEngine.removeLocationEngineModule(locationEngineModule);
 		
 		onStopLocationEngineModule(locationEngineModule);
 	}

 	protected void onStopLocationEngineModule(V locationEngineModule) {
 		
 		// implement in subclass
 	}

 	@Override
 	public void onLocationDataUpdate(LocationEngine.OnLocationDataUpdateListener onLocationDataUpdateListener, ModelLocationData locationData) {

 		// The engine names the listener each update is meant for, and only updates addressed to
 		// this controller reach the subclass.
 		if (this == onLocationDataUpdateListener) { // only listen to own locations
 			
 			onLocationDataUpdate(locationData);
 		}
 	}
 	
 	protected void onLocationDataUpdate(ModelLocationData locationData) {
 		
 		// implement in subclass
 	}
}
