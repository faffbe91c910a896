// Stand-in for the places compat library (not served by any registry reachable here): the embedded
// search box. The text typed is looked up on confirming, and the listener gets the place or an error.
package com.google.android.libraries.places.compat.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocompleteFragment extends Fragment {
    private PlaceSelectionListener listener;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText query = new EditText(inflater.getContext());
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            search(view.getText().toString());
            return true;
        });
        return query;
    }

    void search(String text) {
        if (listener == null) {
            return;
        }
        try {
            Place place = PlaceAutocomplete.find(getActivity(), text, null);
            if (place != null) {
                listener.onPlaceSelected(place);
                return;
            }
        } catch (Exception ignored) {
        }
        listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + text));
    }
}
