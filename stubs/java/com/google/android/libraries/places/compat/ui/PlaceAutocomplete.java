// Stand-in for the places compat library (not served by any registry reachable here). The search
// is done on the device by android.location.Geocoder, biased to the given bounds: the text the user
// typed is looked up, and the first address found becomes the place handed back.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LAT = "place_lat";
    static final String EXTRA_LNG = "place_lng";
    static final String EXTRA_BOUNDS = "bounds";

    public static class IntentBuilder {
        private LatLngBounds bounds;

        /**
         * The mode is ignored, so overlay and fullscreen open the same screen; in the library the
         * mode picks how the search is shown.
         */
        public IntentBuilder(int mode) {
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        /**
         * Never throws the Play services exceptions it declares, unlike the library, which throws
         * them when those services are missing or outdated.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class).putExtra(EXTRA_BOUNDS, bounds);
        }
    }

    /** The place that the autocomplete screen returned in its result. */
    public static Place getPlace(Context context, Intent intent) {
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        return new FoundPlace(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    /** Looks the typed text up, inside the bounds first; null when nothing is found. */
    static Place find(Context context, String text, LatLngBounds bounds) throws IOException {
        Geocoder geocoder = new Geocoder(context);
        List<Address> found = bounds == null ? null : geocoder.getFromLocationName(text, 1,
                bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude);
        if (found == null || found.isEmpty()) {
            found = geocoder.getFromLocationName(text, 1);
        }
        if (found == null || found.isEmpty()) {
            return null;
        }
        Address address = found.get(0);
        String name = address.getFeatureName() != null ? address.getFeatureName() : text;
        return new FoundPlace(name, address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : name,
                new LatLng(address.getLatitude(), address.getLongitude()));
    }

    /** A one-line search box that hands its text to onSearch when the user confirms it. */
    static EditText searchBox(Context context, Consumer<String> onSearch) {
        EditText query = new EditText(context);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            onSearch.accept(view.getText().toString());
            return true;
        });
        return query;
    }

    static Intent toIntent(Place place) {
        return new Intent().putExtra(EXTRA_NAME, place.getName().toString())
                .putExtra(EXTRA_ADDRESS, place.getAddress().toString())
                .putExtra(EXTRA_LAT, place.getLatLng().latitude)
                .putExtra(EXTRA_LNG, place.getLatLng().longitude);
    }

    static class FoundPlace implements Place {
        private final String name;
        private final String address;
        private final LatLng latLng;

        FoundPlace(String name, String address, LatLng latLng) {
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return name + ", " + address + " " + latLng;
        }
    }
}
