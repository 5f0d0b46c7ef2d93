/*
 * Writes two geofence clients to a Parcel as a typed list and reads them back through
 * Client.CREATOR. It checks that the copies equal the originals and keep the same key.
 */
package com.draradex.locationengine.apklib.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * The two clients differ only in package name and geofenceId tag.
     */
    static Client client(String packageName, String geofenceId) {
        Client client = new Client();
        client.setType("Geofence");
        client.setPackageName(packageName);
        client.setReceiverClass("com.example.Receiver");
        client.putTag("geofenceId", geofenceId);
        return client;
    }

    @Test
    public void parcelledListOfClientsReadsBackWithTypesAndTags() {
        List<Client> clients = Arrays.asList(client("com.example.one", "home"), client("com.example.two", "work"));
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(clients);
        // Rewinds to the start, or reading would begin after the written data.
        parcel.setDataPosition(0);
        List<Client> read = parcel.createTypedArrayList(Client.CREATOR);
        parcel.recycle();
        assertEquals(clients, read);
        // The key is checked on its own as well as through equals.
        assertEquals(clients.get(1).getKey(), read.get(1).getKey());
    }
}
