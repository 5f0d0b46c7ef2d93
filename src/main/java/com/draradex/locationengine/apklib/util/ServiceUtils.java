/*
 * Supplies Android glue for the location engine: building the low-priority foreground notification
 * from engine properties, converting fixes between android.location.Location and
 * ModelLocationData, and unregistering broadcast receivers without propagating errors.
 * getNotification reads its texts and icon from the properties of the running
 * LocationEngineApplication. It creates the notification channel before building, so on Android
 * 8.0 and later the channel id it passes to the builder already exists.
 */
package com.draradex.locationengine.apklib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.draradex.locationengine.apklib.LocationEngineApplication;
import com.draradex.locationengine.lib.LocationEngineBaseContext;
import com.draradex.locationengine.lib.LocationEngineProperties;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

public class ServiceUtils {
    public static final int FOREGROUND_NOTIFICATION_ID = 1934339;

    private static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "draradex-notification-channel";

    /**
     * Returns null when there is no application instance, no base context or no properties, so
     * callers must handle a null notification.
     */
    public static Notification getNotification(Context context, PendingIntent intent) {
        LocationEngineProperties locationEngineProperties = null;

        LocationEngineApplication locationEngineApplication = LocationEngineApplication.getInstance();
        LocationEngineBaseContext locationEngineBaseContext = locationEngineApplication != null ? locationEngineApplication
                .getBaseContext() : null;

        if (locationEngineBaseContext != null)
            locationEngineProperties = locationEngineBaseContext.getLocationEngineProperties();

        if (locationEngineProperties != null) {
            // setup the notification parameters
            Resources resources = context.getResources();
            String packageName = context.getPackageName();

            int iconResId;
            String tickerText;
            String contentText;
            String contentTitle;

            // The "icon_name" property defaults to "drawable/draradex" and is resolved in the
            // app's own package. getIdentifier returns 0 when no such resource exists.
            iconResId = resources.getIdentifier(locationEngineProperties.getStringProperty("icon_name", "drawable/draradex"),
                    null, packageName);

            tickerText = locationEngineProperties.getStringProperty("ticker_text");
            contentTitle = locationEngineProperties.getStringProperty("content_title");
            contentText = locationEngineProperties.getStringProperty("content_text");

            // ensure a notification channel exists, and if not create one
            checkOrCreateNotificationChannel(context, locationEngineProperties);

            // use the notification builder and define the parameters
            return new NotificationCompat.Builder(context, FOREGROUND_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(iconResId)
                    .setTicker(tickerText)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(intent)
                    .build();
        }

        return null;
    }

    /**
     * Does nothing below API 26, where channels do not exist, or when the system service is
     * unavailable. An existing channel is left unchanged, so edits to channel_name or channel_desc
     * take effect only when the channel does not exist yet.
     */
    private static void checkOrCreateNotificationChannel(Context context, LocationEngineProperties properties) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
            return;

        NotificationChannel channel = notificationManager.getNotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID);

        if (channel == null) {
            String channelName = properties.getStringProperty("channel_name");
            String channelDesc = properties.getStringProperty("channel_desc");
            int importance = NotificationManager.IMPORTANCE_MIN;

            channel = new NotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID, channelName, importance);
            channel.setDescription(channelDesc);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Speed, bearing and accuracy are narrowed to float. The input must not be null, since its
     * getters are called directly.
     */
    public static Location toLocation(ModelLocationData networkLocation) {
        Location location = new Location(networkLocation.getProviderString());
        location.setLatitude(networkLocation.getLatitude());
        location.setLongitude(networkLocation.getLongitude());
        location.setAltitude(networkLocation.getAltitude());
        location.setSpeed((float) networkLocation.getSpeed());
        location.setBearing((float) networkLocation.getBearing());
        location.setAccuracy((float) networkLocation.getAccuracy());
        location.setTime(networkLocation.getTimestamp());

        // setElapsedRealtimeNanos exists only from API 17, so older devices get a Location without
        // the monotonic timestamp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            location.setElapsedRealtimeNanos(networkLocation.getElapsedRealtimeNanos());

        return location;
    }

    /**
     * Returns null for a null location. The name argument serves only as the logger name for the
     * age messages.
     */
    public static ModelLocationData toNetworkLocationData(String name, Location location) {
        ModelLocationData locationData = null;

        if (location != null) {
            locationData = new ModelLocationData();
            locationData.setTimestamp(location.getTime());
            locationData.setProvider(ModelLocationData.getProviderCode(location.getProvider()));
            locationData.setLatitude(location.getLatitude());
            locationData.setLongitude(location.getLongitude());
            locationData.setAltitude(location.getAltitude());
            locationData.setSpeed(location.getSpeed());
            locationData.setBearing(location.getBearing());
            locationData.setAccuracy(location.getAccuracy());

            // Age is in milliseconds since the fix. From API 17 it uses the monotonic clock: a fix
            // at 5,000,000,000 ns with now at 7,500,000,000 ns gives (7,500,000,000 -
            // 5,000,000,000) / 1,000,000 = 2500 ms. Older devices subtract the fix time from
            // wall-clock time, which shifts if the system clock is changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                long elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
                locationData.setElapsedRealtimeNanos(elapsedRealtimeNanos);
                locationData.setAge((SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1000000);
                LogUtils.log(name, ConfigurableLevel.FINE, "age[elapsedRealtimeNanos]=" + locationData.getAge());
            } else {
                locationData.setAge(System.currentTimeMillis() - locationData.getTimestamp());
                LogUtils.log(name, ConfigurableLevel.FINE, "age[systemTime]=" + locationData.getAge());
            }
        }

        return locationData;
    }

    /**
     * Catches every exception, such as the IllegalArgumentException Android throws for a receiver
     * that is not registered. It prints and logs the exception and returns normally, so it can be
     * called during teardown whether or not registration happened.
     */
    public static void unregisterReceiver(String name, Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.severe(name, e);
        }
    }

    private ServiceUtils() {

    }
}
