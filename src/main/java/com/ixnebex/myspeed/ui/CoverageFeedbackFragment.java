/*
 * Collects coverage feedback as a star rating plus an indoor or outdoor choice, and sends both to
 * the hosting FeedbackActivity under "coverage" when submit is pressed. onViewCreated links the
 * layout's two location toggles so that a click on one sets the other to the opposite state. The
 * hosting activity must be a FeedbackActivity, because onClick casts it to that type.
 */
package com.ixnebex.myspeed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.ixnebex.myspeed.R;

public class CoverageFeedbackFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {


        // The location stays "outdoor" unless the indoor toggle is checked at submit time; the
        // outdoor toggle itself is never read here.
        String indoor = "outdoor";
        ToggleButton toggle;
        String rating;
        RatingBar ratingBar = getView().findViewById(R.id.rating_bar);
        // Casting the float rating to int drops any fraction, so 3.5 stars is sent as "3" and an
        // empty bar as "0".
        rating = String.valueOf((int) ratingBar.getRating());
        toggle = getView().findViewById(R.id.toggle_indoor);
        if (toggle.isChecked()) {
            indoor = "indoor";
        }

        ((FeedbackActivity) getActivity()).submitFeedback("coverage", rating, indoor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_coverage, container, false);
        Button button = view.findViewById(R.id.submit_feedback);
        // Submit presses go to this fragment's onClick, which reads the bar and the toggle at that
        // moment.
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ToggleButton indoor = getView().findViewById(R.id.toggle_indoor);
        final ToggleButton outdoor = getView().findViewById(R.id.toggle_outdoor);
        // Each toggle's click sets the other to its opposite state; for example, checking indoor
        // unchecks outdoor. After a click on either toggle, only one of them is checked.
        indoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if ((viewId == R.id.toggle_indoor)) {
                    if (indoor.isChecked()) {
                        outdoor.setChecked(false);
                    } else {
                        outdoor.setChecked(true);
                    }
                }
            }
        });
        // The same pairing seen from the outdoor side: unchecking outdoor checks indoor.
        outdoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if ((viewId == R.id.toggle_outdoor)) {
                    if (outdoor.isChecked()) {
                        indoor.setChecked(false);
                    } else {
                        indoor.setChecked(true);
                    }
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }
}
