/*
 * Tests how TSGeofence.Builder turns extras text into JSON and which inputs it rejects. Each case
 * starts from a shared home() builder.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {

    /**
     * A new builder is returned on each call, so changes made for one assertion never carry into
     * the next.
     */
    private static TSGeofence.Builder home() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200f)
                .setLatitude(45.5).setLongitude(-73.6).setNotifyOnEntry(true);
    }

    @Test
    public void extrasTextComesBackAsJsonObject() throws Exception {
        JSONObject extras = home().setExtras("{\"floor\":3,\"name\":\"lobby\"}").build().getExtras();
        assertEquals(3, extras.getInt("floor"));
        assertEquals("lobby", extras.getString("name"));
        // Null extras must give null, not an empty object.
        assertNull(home().setExtras(null).build().getExtras());
    }

    @Test
    public void geofenceThatCannotBeMadeThrows() {
        assertThrows(TSGeofence.Exception.class, () -> home().setIdentifier(null).build());
        // A truncated object fails to parse.
        assertThrows(TSGeofence.Exception.class, () -> home().setExtras("{\"floor\":").build());
        // Valid JSON that is an array still fails, because the extras must be an object.
        assertThrows(TSGeofence.Exception.class, () -> home().setExtras("[1, 2]").build());
    }
}
