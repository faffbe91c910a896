// Stand-in for the places compat library (not served by any registry reachable here): the embedded
// search box. The text typed is looked up on confirming, and the listener gets the place or an error.
package com.google.android.libraries.places.compat.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        return PlaceAutocomplete.searchBox(inflater.getContext(), this::search);
    }

    void search(String text) {
        if (listener == null) {
            return;
        }
        try {
            // No bounds are passed, so this search is never biased to an area, and a geocoder
            // failure is reported just like an empty result.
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
