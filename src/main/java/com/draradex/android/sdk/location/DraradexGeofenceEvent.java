package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * Use this class to receive an event for monitoring Geofence's ingress (enter) and egress (exit) geofence events.
 */
public class DraradexGeofenceEvent implements Serializable {

	private static final long serialVersionUID = -8324847736283931602L;

	static final String TAG = DraradexGeofenceEvent.class.getSimpleName();
	
	/**
	 * Both flags come from the bundle's "context" string, and any value other than "ingress" or
	 * "egress" leaves both false.
	 */
	boolean ingress;
	boolean egress;
	
	String geofenceId;
	double latitude;
	double longitude;
	int radius;
	
	Location location;
	
	public static DraradexGeofenceEvent fromIntent(Intent intent) {
		// Offset 0 reads only the first entry, "g_0".
		return fromLocation(intent.getParcelableExtra("location"), 0);
	}

	/**
	 * Parses entry "g_<offset>" from the location extras into an event. The entry needs at least
	 * four '|'-separated fields (id, latitude, longitude, radius), each containing a double quote.
	 * Returns null on a missing field, a missing quote or any parse failure.
	 */
	static DraradexGeofenceEvent fromLocation(Location location, int offset) {
		try {
			if (location != null) {
				Bundle bundle = location.getExtras();
				String context = bundle.getString("context");
				String g = bundle.getString("g_" + offset);
				
				final String regexSeparator = "\\|";
				final String quote = "\"";
				// A missing "g_" entry leaves g null; the resulting NullPointerException is caught
				// below, and the method returns null.
				String[] parts = g.split(regexSeparator);
				if ((parts != null ? parts.length : 0) > 3) {
					DraradexGeofenceEvent geofenceEvent = new DraradexGeofenceEvent();
				
					geofenceEvent.setIngress("ingress".equals(context));
					geofenceEvent.setEgress("egress".equals(context));
					
					String value = parts[0];
					int index = value.lastIndexOf(quote);
					if (index != -1) {
						// The id skips two leading characters and ends before the last quote. For
						// a 7-character field ending in a quote, index is 6 and the id is
						// characters 2 to 5.
						geofenceEvent.setGeofenceId(value.substring(2, index));
						
						value = parts[1];
						index = value.lastIndexOf(quote);
						if (index != -1) {
							// The numeric fields skip only one leading character. For a field like
							// "51.5", index is 5 and substring(1, 5) gives 51.5.
							geofenceEvent.setLatitude(Double.valueOf(value.substring(1, index)));

							value = parts[2];
							index = value.lastIndexOf(quote);
							if (index != -1) {
								geofenceEvent.setLongitude(Double.valueOf(value.substring(1, index)));

								value = parts[3];
								index = value.lastIndexOf(quote);
								if (index != -1) {
									// Integer.valueOf rejects a decimal radius such as 50.0, which
									// throws, so the event comes back null.
									geofenceEvent.setRadius(Integer.valueOf(value.substring(1, index)));
								
									geofenceEvent.setLocation(location);
									
									return geofenceEvent;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Every parse error is logged and turned into a null result instead of propagating to
			// the receiver.
			e.printStackTrace();
			Log.e(TAG, null, e);
		}
		
		return null;
	}

	/**
	 * Instances are built only through fromLocation.
	 */
	private DraradexGeofenceEvent() {
	}

	private void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	private void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	private void setEgress(boolean egress) {
		this.egress = egress;
	}

	private void setGeofenceId(String geofenceId) {
		this.geofenceId = geofenceId;
	}

	private void setIngress(boolean ingress) {
		this.ingress = ingress;
	}

	private void setLocation(Location location) {
		this.location = location;
	}

	private void setRadius(int radius) {
		this.radius = radius;
	}

	/*
	 * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
	@Override
	public String toString() {
		return 
		"DraradexGeofenceEvent{" +
		"ingress=" + ingress +
		", egress=" + egress +
		", geofenceId='" + geofenceId + '\'' +
		", latitude=" + latitude +
		", longitude=" + longitude +
		", radius=" + radius +
		", location=" + location +
		'}';
	}

	/**
	 * Returns true if event was initiated by reaching the geofence.  
	 * 
	 * @return {@code boolean}
	 */
	public boolean isIngress() {
		return this.ingress;
	}

	/**
	 * Returns true if event was initiated by leaving the geofence.
	 * 
	 * @return {@code boolean}
	 */
	public boolean isEgress() {
		return this.egress;
	}

	/**
	 * Returns the geofenceId associated with this event.  
	 * 
	 * @return {@code String}
	 */
	public String getGeofenceId() {
		return this.geofenceId;
	}

	/**
	 * Returns the geofence's latitude.  
	 * 
	 * @return {@code double}
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Returns the geofence's longitude.  
	 * 
	 * @return {@code double}
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Returns the geofence's radius.  
	 * 
	 * @return {@code int}
	 */
	public int getRadius() {
		return this.radius;
	}
	
	/**
	 * Returns the location associated with this event.  
	 * 
	 * @return {@code Location}
	 */
	public Location getLocation() {
		return this.location;
	}
}
