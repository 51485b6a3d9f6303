/*
 * Stand-in for Google Play services' fused location provider, whose host program is absent under
 * Robolectric (getLastLocation's Task would never complete there). A Robolectric shadow of
 * FusedLocationProviderClient, registered in src/test/resources/robolectric.properties: its
 * getLastLocation completes at once with the newest last known location that Robolectric's
 * LocationManager holds for the GPS and network providers (ShadowLocationManager's
 * setLastKnownLocation), or with null when it holds none. Nothing else of the client is changed.
 */
package standin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    @RealObject
    private FusedLocationProviderClient client;

    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) client.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        return Tasks.forResult(newest);
    }
}
