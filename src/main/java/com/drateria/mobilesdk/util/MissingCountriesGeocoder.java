package com.drateria.mobilesdk.util;

import android.content.Context;
import android.location.Address;

import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves country info for coordinates from polygons in a bundled GeoJSON asset. It is a fallback
 * for places the platform geocoder does not cover.
 */
@SuppressWarnings({"squid:MethodCyclomaticComplexity", "WeakerAccess"})
public class MissingCountriesGeocoder {
    public static final String FEATURE_TYPE_POLYGON = "Polygon";

    private final Context mContext;
    private JSONObject mMissingCountriesData;

    public MissingCountriesGeocoder(Context context) {
        mContext = context;

        // An unreadable asset gives an empty string, and malformed JSON is only logged. Either way
        // mMissingCountriesData stays null.
        String missing = getMissingCountries();

        if (!missing.isEmpty()) {
            try {
                mMissingCountriesData = new JSONObject(missing);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Point-in-polygon test: counts how many polygon edges a ray from the point crosses.
    public static boolean containsLocation(double latitude, double longitude, List<VeridiumBopsLocation.LatLng> polygon) {
        int polygonLength = polygon.size();
        int cn = 0;

        // An empty polygon contains nothing. A single vertex only matches that exact point.
        if (0 == polygonLength) {
            return false;
        }

        latitude = Math.toRadians(latitude);
        longitude = Math.toRadians(longitude);
        // Start with the last vertex so the first edge closes the polygon.
        double lat3 = Math.toRadians(polygon.get(polygonLength - 1).latitude);
        double lng3 = Math.toRadians(polygon.get(polygonLength - 1).longitude);
        for (VeridiumBopsLocation.LatLng iValue: polygon) {
            double lat1 = lat3;
            double lng1 = lng3;

            // Offset longitudes by -lng1.  That is, transform
            // coordinates to lngs which assume a polygon vertex
            // is at lng1.
            double lng2 = wrap(longitude - lng1, -Math.PI, Math.PI);

            // Special case: point equal to vertex is inside.
            if (lat1 == latitude && lng2 == 0) {
                return true;
            }

            lat3 = Math.toRadians(iValue.latitude);
            lng3 = Math.toRadians(iValue.longitude);

            if (intersects(lat1, lat3, wrap(lng3 - lng1, -Math.PI, Math.PI), latitude, lng2)) {
                ++cn;
            }
        }

        // An odd number of crossings means the point is inside.
        return ((cn & 1) != 0);
    }

    static double mod(double n, double m) {
        // A floored modulo that always returns a value in [0, m) for positive m. For example,
        // mod(-1, 360) gives 359, whereas the Java % operator gives -1.
        return ((n % m) + m) % m;
    }

    static double wrap(double n, double min, double max) {
        // Values already in [min, max) come back unchanged. For example, wrap(4, -π, π) gives 4 -
        // 2π, about -2.28.
        return (n >= min && n < max) ? n : (mod(n - min, max - min) + min);
    }

    // Determines whether the ray from the point (lat3, lng2) crosses the segment
    // from (lat1, 0) to (lat2, lng1); longitudes are relative to the segment start.
    private static boolean intersects(double lat1, double lat2, double lng1, double lat3, double lng2) {
        // Both ends on the same side of the point's longitude.
        if ((lng2 >= 0 && lng2 >= lng1) || (lng2 < 0 && lng2 < lng1)) {
            return false;
        }

        // point is at or beyond the south pole
        if (lat3 <= -Math.PI / 2) {
            return false;
        }

        // a segment end is at a pole
        if (lat1 <= -Math.PI / 2 || lat2 <= -Math.PI / 2 || lat1 >= Math.PI / 2 || lat2 >= Math.PI / 2) {
            return false;
        }

        // A segment that spans exactly -π of longitude is treated as not crossed.
        if (lng1 <= -Math.PI) {
            return false;
        }

        // The latitude, linearly interpolated along the segment, at the point's relative
        // longitude. It is used for the quick hemisphere checks before the mercator comparison.
        double linearLat = (lat1 * (lng1 - lng2) + lat2 * lng2) / lng1;

        // segment in northern hemisphere and point below the interpolated latitude
        if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) {
            return false;
        }

        // segment in southern hemisphere and point above the interpolated latitude
        if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) {
            return true;
        }

        // point is at or beyond the north pole
        if (lat3 >= Math.PI / 2) {
            return true;
        }

        // Compare in mercator space against the rhumb line.
        return mercator(lat3) >= mercatorLatRhumb(lat1, lat2, lng1, lng2);
    }

    /**
     * Returns mercator Y corresponding to latitude.
     */
    static double mercator(double lat) {
        return Math.log(Math.tan(lat * 0.5 + Math.PI / 4));
    }

    /**
     * Computes mercator Y on the rhumb line from (lat1, 0) to (lat2, lng1)
     * at the longitude lng2.
     */
    private static double mercatorLatRhumb(double lat1, double lat2, double lng1, double lng2) {
        return (mercator(lat1) * (lng1 - lng2) + mercator(lat2) * lng2) / lng1;
    }

    private String getMissingCountries() {
        String result;
        try {
            InputStream missingCountries = mContext.getAssets().open("missing_countries.geojson");
            // Reads the whole asset in one call, sized by available(). The bytes are decoded with
            // the platform default charset.
            int size = missingCountries.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            missingCountries.read(buffer);
            result = new String(buffer);
        } catch (IOException e) {
            result = "";
            e.printStackTrace();
        }
        return result;
    }

    public Address getFromMissingLocation(double latitude, double longitude) {
        Address address = new Address(Locale.US);
        try {
            // Throws a NullPointerException, which is not caught here, when the asset failed to
            // load or parse.
            JSONArray features = mMissingCountriesData.getJSONArray("features");

            for (int i = 0; i < features.length(); i++) {
                List<VeridiumBopsLocation.LatLng> polygon = new ArrayList<>();
                JSONObject feature = features.getJSONObject(i);
                JSONObject geometry = feature.getJSONObject("geometry");
                String featureType = geometry.getString("type");
                // Only Polygon features are matched; every other geometry type is skipped.
                switch (featureType) {
                    case FEATURE_TYPE_POLYGON:
                        JSONArray coordinates = geometry.optJSONArray("coordinates");
                        for(int j = 0; j < coordinates.length(); j++) {
                            // GeoJSON stores [longitude, latitude], hence index 1 is the latitude.
                            // Each entry in coordinates is read as one vertex.
                            polygon.add(new VeridiumBopsLocation.LatLng(coordinates.getJSONArray(j).getDouble(1), coordinates.getJSONArray(j).getDouble(0)));
                        }

                        // The loop does not stop on a match, so a later polygon that also matches
                        // overwrites the country fields.
                        if(MissingCountriesGeocoder.containsLocation(latitude, longitude, polygon)) {
                            JSONObject countryInfo = feature.getJSONObject("properties");
                            address.setLatitude(latitude);
                            address.setLongitude(longitude);
                            // A missing isoAlpha2 gives an empty code, but a missing countryName
                            // throws and abandons the remaining features.
                            address.setCountryCode(countryInfo.optString("isoAlpha2"));
                            address.setCountryName(countryInfo.getString("countryName"));
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            Timber.w(e, "Failed to decode missing address from assets");
        }

        // When nothing matches, the result is an empty US-locale Address with no coordinates set.
        return address;
    }
}
