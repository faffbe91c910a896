// Stand-in for the places compat library (not served by any registry reachable here): the
// full-screen search. The user types a place and confirms; the place found is the result.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocompleteActivity extends Activity {
    EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            search(view.getText().toString());
            return true;
        });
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
            setResult(RESULT_CANCELED);
        }
        query.setError("No place found");
    }
}
