/*
 * TEST-SCOPE STAND-IN for Google Play services on the device, which Robolectric doesn't have: Play
 * services count as available, and the fused location provider answers its last location from the
 * platform LocationManager that Robolectric shadows (a test gives the fix with
 * ShadowLocationManager.simulateLocation). Requests for updates are accepted and deliver nothing more.
 */
package host;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Play services always count as available, so code that checks them before reaching for
        // location goes ahead.
        return ConnectionResult.SUCCESS;
    }

    @Implements(LocationServices.class)
    public static class FusedLocation {

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            // The fix is read at each getLastLocation call, so a location simulated after the
            // client is made is still seen.
            LocationManager platform = context.getSystemService(LocationManager.class);
            // Only getLastLocation is answered; every other method gives a finished task with a
            // null result. Without a simulated GPS fix, the last location is null too.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> "getLastLocation".equals(method.getName())
                            ? Tasks.forResult(platform.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                            : Tasks.forResult(null));
        }
    }
}
