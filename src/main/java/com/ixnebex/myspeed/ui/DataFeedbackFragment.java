/*
 * Collects mobile-data feedback: the user ticks any of five checkboxes and picks indoor or
 * outdoor, and the submit button sends both to the hosting FeedbackActivity under the category
 * "data". onCreateView makes this fragment the submit listener. onViewCreated links the two
 * location toggles so that clicking one sets the other to the opposite state. The host must be a
 * FeedbackActivity, because onClick casts to it.
 */
package com.ixnebex.myspeed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.ixnebex.myspeed.R;

public class DataFeedbackFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Only the indoor toggle decides the location; it is "outdoor" unless indoor is checked at
        // submit time.
        String indoor = "outdoor";

        String remarks = null;
        CheckBox checkbox1;
        CheckBox checkbox2;
        CheckBox checkbox3;
        CheckBox checkbox4;
        CheckBox checkbox5;
        StringBuilder sb = new StringBuilder();
        ToggleButton toggle;
        checkbox1 = getView().findViewById(R.id.checkbox_1);
        checkbox2 = getView().findViewById(R.id.checkbox_2);
        checkbox3 = getView().findViewById(R.id.checkbox_3);
        checkbox4 = getView().findViewById(R.id.checkbox_4);
        checkbox5 = getView().findViewById(R.id.checkbox_5);
        if (checkbox1.isChecked()) {
            sb.append(checkbox1.getText()).append(":");
        }
        if (checkbox2.isChecked()) {
            sb.append(checkbox2.getText()).append(":");
        }
        if (checkbox3.isChecked()) {
            sb.append(checkbox3.getText()).append(":");
        }
        if (checkbox4.isChecked()) {
            sb.append(checkbox4.getText()).append(":");
        }
        if (checkbox5.isChecked()) {
            sb.append(checkbox5.getText()).append(":");
        }
        remarks = sb.toString();
        toggle = getView().findViewById(R.id.toggle_indoor);
        if (toggle.isChecked()) {
            indoor = "indoor";
        }

        ((FeedbackActivity) getActivity()).submitFeedback( "data", remarks, indoor);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_data, container, false);
        Button button = view.findViewById(R.id.submit_feedback);
        // Each submit press runs onClick above, so the values sent are whatever the boxes and
        // toggle show at that moment.
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ToggleButton indoor = getView().findViewById(R.id.toggle_indoor);
        final ToggleButton outdoor = getView().findViewById(R.id.toggle_outdoor);
        // Clicking indoor sets outdoor to the opposite state, so checking indoor unchecks outdoor
        // and unchecking it checks outdoor.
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
        // The same rule from the outdoor side, so after a click on either toggle exactly one is
        // checked.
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
