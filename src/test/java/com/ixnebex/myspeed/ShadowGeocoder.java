/*
 * Answers name lookups from the shared places list. A place matches when its feature name contains
 * the query, ignoring case, and results keep list order up to maxResults. The bounded lookup runs
 * the unbounded one with no cap and then keeps only places inside the box, so the cap counts only
 * matches inside the box.
 */
package com.ixnebex.myspeed;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, which Robolectric does not answer by name: the places a test
 * gives it, found by their names.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {
    /**
     * Static, so it outlives any one Geocoder and keeps what was added until it is cleared.
     */
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            // A query of "del" matches a feature named "New Delhi"; a maxResults of 0 gives an
            // empty list.
            if (found.size() < maxResults && place.getFeatureName().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                                                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        List<Address> found = new ArrayList<>();
        for (Address place : getFromLocationName(name, Integer.MAX_VALUE)) {
            // Edges count as inside. A box whose west longitude is greater than its east, as
            // across the 180th meridian, keeps nothing.
            if (found.size() < maxResults && place.getLatitude() >= lowerLeftLatitude && place.getLatitude() <= upperRightLatitude
                    && place.getLongitude() >= lowerLeftLongitude && place.getLongitude() <= upperRightLongitude) {
                found.add(place);
            }
        }
        return found;
    }
}
