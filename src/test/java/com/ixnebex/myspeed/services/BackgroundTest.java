/*
 * Drives the app's background parts with a fresh harness per test, a mobile Airtel LTE connection
 * and the device id u1. It covers the traffic logging service, the home-screen widget and the push
 * message handler. Each test starts a component directly, then reads what it left behind: files,
 * started intents, notifications and shown views.
 */
package com.ixnebex.myspeed.services;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.ui.ActivityLastResult;
import com.ixnebex.myspeed.ui.DialogPushMessageActivity;
import com.ixnebex.myspeed.ui.MainActivity;
import com.ixnebex.myspeed.ui.SimpleWidgetProvider;
import com.ixnebex.myspeed.ui.TestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
        // The id appears in the names of the traffic log files checked below.
        Utils.setStringPref(app(), "uuid", "u1");
    }

    @After
    public void tearDown() {
        // Runs after each test, pass or fail.
        AppHarness.close();
    }

    @Test
    public void theTrafficLogHasARowPerAppWithTrafficWhileTheScreenIsOn() throws Exception {
        // Lists this process, with its real uid, as the only running app, so the one app the
        // service can log is the app itself.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        self.uid = Process.myUid();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(self));
        // Calls create, then startCommand with flags 0 and start id 1.
        ServiceController<ThroughputService> controller = Robolectric.buildService(ThroughputService.class).create().startCommand(0, 1);
        try {
            // The service must go to the foreground with a notification.
            assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
            File dir = app().getDir("TRAI_PASSIVE", Context.MODE_PRIVATE);
            // Waits for exactly one file named dataReport_u1_*.csv~ that has at least one line;
            // any exception while reading counts as not ready yet.
            AppHarness.await("traffic rows", () -> {
                File[] logs = dir.listFiles((d, name) -> name.startsWith("dataReport_u1_") && name.endsWith(".csv~"));
                try {
                    return logs != null && logs.length == 1 && !Files.readAllLines(logs[0].toPath()).isEmpty();
                } catch (Exception e) {
                    return false;
                }
            }, 10000);
            File log = dir.listFiles((d, name) -> name.startsWith("dataReport_u1_"))[0];
            // The -1 limit keeps trailing empty fields, so the count of 10 holds even when the
            // last columns are empty.
            String[] row = Files.readAllLines(log.toPath()).get(0).split(",", -1);
            assertEquals(10, row.length);
            // Field 1 is the network type set in setUp, fields 4 and 5 are the package and app
            // name, field 6 must be a positive number and field 9 must be 1.
            assertEquals("LTE", row[1]);
            assertEquals(app().getPackageName(), row[4]);
            assertEquals("MySpeed", row[5]);
            assertTrue(Long.parseLong(row[6]) > 0);
            assertEquals("1", row[9]);
        } finally {
            // Destroyed in finally so the service stops even when a check fails.
            controller.destroy();
        }
    }

    @Test
    public void theWidgetShowsTheLastSpeedsAndOpensTheScreens() {
        // The widget must show these stored speeds exactly as written.
        Utils.setStringPref(app(), "last_download_Speed", "12.5");
        Utils.setStringPref(app(), "last_upload_Speed", "3.1");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int id = shadowOf(widgets).createWidget(SimpleWidgetProvider.class, R.layout.simple_widget);
        View widget = shadowOf(widgets).getViewFor(id);

        assertEquals("12.5", ((TextView) widget.findViewById(R.id.downloadSpeedTxt)).getText().toString());
        assertEquals("3.1", ((TextView) widget.findViewById(R.id.uploadSpeedTxt)).getText().toString());
        // Creating the widget starts MonitoringService. getNextStartedService removes the intent
        // it returns, so each check sees the next start in order.
        assertEquals(MonitoringService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The button opens the test screen, and the result area opens the last result.
        widget.findViewById(R.id.actionButton).performClick();
        assertEquals(TestActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.resultView).performClick();
        assertEquals(ActivityLastResult.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessagesActByTheirContentType() {
        // create().get() gives a created service without a start command, which is enough to call
        // onMessageReceived directly.
        FCMMessagingService push = Robolectric.buildService(FCMMessagingService.class).create().get();

        // An auto_test command starts MonitoringService with checkForAutoTest set, and then
        // ThroughputService, in that order.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("contenttype", "command").addData("content", "auto_test").build());
        Intent monitoring = shadowOf(app()).getNextStartedService();
        assertEquals(MonitoringService.class.getName(), monitoring.getComponent().getClassName());
        assertTrue(monitoring.getBooleanExtra("checkForAutoTest", false));
        assertEquals(ThroughputService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // A plain message posts one notification; tapping it opens MainActivity with the text
        // under msg.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("contenttype", "message").addData("content", "Network upgrade tonight").build());
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Network upgrade tonight", shadowOf(posted.get(0)).getContentText().toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Network upgrade tonight", opens.getStringExtra("msg"));
        // A second message before the first is tapped: its notice opens with its own text.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("contenttype", "message").addData("content", "Upgrade done").build());
        posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Upgrade done", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("msg"));

        // A dialog message opens DialogPushMessageActivity straight away, and the intent it is
        // built from yields that title and content.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("contenttype", "dialog").addData("title", "Notice")
                .addData("content", "Survey in your area").build());
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(DialogPushMessageActivity.class.getName(), dialog.getComponent().getClassName());
        // setup runs create, start and resume, so the views are filled in before they are read.
        ActivityController<DialogPushMessageActivity> controller = Robolectric.buildActivity(DialogPushMessageActivity.class, dialog).setup();
        DialogPushMessageActivity shown = controller.get();
        assertEquals("Notice", shown.getTitle().toString());
        assertEquals("Survey in your area", ((TextView) shown.findViewById(R.id.tvMsg)).getText().toString());
        assertFalse(shown.isFinishing());
        // Turned with the device, the dialog stays open.
        assertFalse(controller.recreate().get().isFinishing());
        // Back, then the rest of the lifecycle, so the activity is torn down before the harness
        // closes.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }
}
