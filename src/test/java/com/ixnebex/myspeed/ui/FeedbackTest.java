/*
 * Exercises the feedback screens against a local Backend: the coverage and data tabs of
 * FeedbackActivity, the call-rating prompt, and the prompt that MonitoringService opens after a
 * call. Each submission is checked against the exact query line the backend records in
 * feedback.csv. That file is read through kept() and compared from a count taken before the
 * action, so records from earlier work do not matter. thanks() waits for the dialog that follows a
 * submission; its message is empty when the feedback was sent and a stored-for-later message when
 * offline.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.services.MonitoringService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHarness.start();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() {
        AppHarness.close();
    }

    private FeedbackActivity openFeedback() {
        MainActivity home = AppHarness.startApp();
        shadowOf(home).clickMenuItem(R.id.action_feedback);
        // The menu click only queues an intent, so the started FeedbackActivity is opened from it
        // explicitly.
        return AppHarness.open(FeedbackActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static View tab(FeedbackActivity screen, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type; it throws instead of returning
        // null, so a missing tab fails with its class name.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private List<String> kept() {
        // Wraps the checked exception so the call can be used inside assertions and lambdas.
        try {
            return backend.kept("feedback.csv");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the thanks dialog once it shows. */
    private static String thanks() throws Exception {
        // Waits up to 15 seconds until the latest dialog is showing and contains the message view.
        AppHarness.await("the thanks dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_msg) != null, 15000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_msg)).getText().toString();
    }

    @Test
    public void aCoverageRatingReachesTheServerAndTheThanksLeadHome() throws Exception {
        FeedbackActivity screen = openFeedback();
        int before = kept().size();
        View coverage = tab(screen, CoverageFeedbackFragment.class);
        ((RatingBar) coverage.findViewById(R.id.rating_bar)).setRating(4);
        // Clicking the toggle sets the location to indoor; without it the record says outdoor, as
        // the next test shows.
        coverage.findViewById(R.id.toggle_indoor).performClick();
        coverage.findViewById(R.id.submit_feedback).performClick();

        assertEquals("", thanks());
        // get(before) is the first record added by this submission.
        assertEquals("issue_type=coverage&issue_detail=4&location=indoor&call_experience=", kept().get(before));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((View) dialog.findViewById(R.id.txt_dialog_msg).getParent()).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataFeedbackMadeOfflineIsSentWithTheNextOneNewestFirst() throws Exception {
        FeedbackActivity screen = openFeedback();
        int before = kept().size();
        // Going offline before submitting makes the app store the feedback instead of sending it.
        AppHarness.offline();
        View data = tab(screen, DataFeedbackFragment.class);
        ((CheckBox) data.findViewById(R.id.checkbox_1)).setChecked(true);
        ((CheckBox) data.findViewById(R.id.checkbox_3)).setChecked(true);
        // Checkboxes 1 and 3 are expected in issue_detail as their labels, each followed by a
        // colon.
        data.findViewById(R.id.submit_feedback).performClick();

        assertEquals(screen.getString(R.string.result_will_be_auto_sent), thanks());
        // feedbackArraySize counts stored entries: one is queued and nothing has reached the
        // server.
        assertEquals(1, Utils.getIntPref(app(), "feedbackArraySize", 0));
        assertEquals(before, kept().size());

        // Clears the offline dialog so thanks() waits for the new one instead of returning the old
        // message.
        ShadowDialog.reset();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
        View coverage = tab(screen, CoverageFeedbackFragment.class);
        ((RatingBar) coverage.findViewById(R.id.rating_bar)).setRating(2);
        coverage.findViewById(R.id.submit_feedback).performClick();
        assertEquals("", thanks());

        List<String> sent = kept();
        // The online submission sends itself and then the queued entry. The newer coverage record
        // comes first, the stored data record second, and the queue drops to 0.
        assertEquals(before + 2, sent.size());
        assertEquals("issue_type=coverage&issue_detail=2&location=outdoor&call_experience=", sent.get(before));
        assertEquals("issue_type=data&issue_detail=Slow browsing:No data connection:&location=outdoor&call_experience=", sent.get(before + 1));
        assertEquals(0, Utils.getIntPref(app(), "feedbackArraySize", -1));
    }

    @Test
    public void aCallRatingFromThePromptIsSent() throws Exception {
        int before = kept().size();
        // Opens the prompt directly, without a real call.
        CallFeedbackPrompt prompt = AppHarness.open(CallFeedbackPrompt.class, new Intent(app(), CallFeedbackPrompt.class));
        Button good = findButton(prompt.getWindow().getDecorView(), prompt.getString(R.string.call_good));
        good.performClick();

        AppHarness.await("the prompt to close", prompt::isFinishing, 15000);
        // A call rating leaves the other three fields empty.
        assertEquals("issue_type=&issue_detail=&location=&call_experience=Good", kept().get(before));

        CallFeedbackPrompt cancelled = AppHarness.open(CallFeedbackPrompt.class, new Intent(app(), CallFeedbackPrompt.class));
        findButton(cancelled.getWindow().getDecorView(), cancelled.getString(R.string.cancel)).performClick();
        // Cancel finishes the prompt at once, with no wait.
        assertTrue(cancelled.isFinishing());
    }

    private static Button findButton(View view, String text) {
        // Depth-first search of the view tree for a Button with exactly this text; returns null
        // when none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCallThatEndsOpensThePrompt() {
        AppHarness.grantPermissions();
        ServiceController<MonitoringService> monitoring = Robolectric.buildService(MonitoringService.class).create();
        try {
            TelephonyManager tm = (TelephonyManager) monitoring.get().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
            // Ringing alone must not open the prompt.
            assertEquals(null, shadowOf(app()).getNextStartedActivity());
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            // Only the move from off-hook to idle, a call that was active and ended, opens the
            // prompt.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

            Intent prompt = shadowOf(app()).getNextStartedActivity();
            assertEquals(CallFeedbackPrompt.class.getName(), prompt.getComponent().getClassName());
        } finally {
            // In finally, so the service is destroyed even when an assertion fails.
            monitoring.destroy();
        }
    }
}
