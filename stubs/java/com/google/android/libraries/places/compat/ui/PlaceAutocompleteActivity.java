// Stand-in for the places compat library (not served by any registry reachable here): the
// full-screen search. The user types a place and confirms; the place found is the result.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocompleteActivity extends Activity {
    EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = PlaceAutocomplete.searchBox(this, this::search);
        setContentView(query);
    }

    void search(String text) {
        try {
            Place place = PlaceAutocomplete.find(this, text,
                    (LatLngBounds) getIntent().getParcelableExtra(PlaceAutocomplete.EXTRA_BOUNDS));
            if (place != null) {
                setResult(RESULT_OK, PlaceAutocomplete.toIntent(place));
                finish();
                return;
            }
        } catch (Exception e) {
            // A lookup failure only sets RESULT_CANCELED and leaves the screen open, whereas the
            // library finishes with PlaceAutocomplete.RESULT_ERROR.
            setResult(RESULT_CANCELED);
        }
        query.setError("No place found");
    }
}
