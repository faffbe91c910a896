package com.ixnebex.myspeed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.services.NetworkService;
import com.ixnebex.myspeed.services.ScriptRunnerService;
import com.ixnebex.myspeed.ui.MainActivity;
import com.ixnebex.myspeed.ui.TestActivity;
import com.ixnebex.myspeed.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * Runs the app as a device would for the tests and the start command: the stand-in backend with the
 * app's addresses pointed at it, the device's network and telephony state, and the app's own start
 * from its launcher.
 */
public final class AppHarness {
    /**
     * Created by the first start and kept for every later test in the class loader; a shutdown
     * hook stops it.
     */
    private static Backend backend;
    /**
     * Controllers in opening order; the last one is the activity in front, and it is paused when
     * another opens.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Service controllers created by bindable and destroyed by close.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private AppHarness() {
    }

    /**
     * The app's process as Android starts it, against the stand-in backend of this class loader
     * (started once, with ServerUrls pointed at it): Robolectric creates the Application but
     * installs no content provider, so the manifest's FirebaseInitProvider is installed here.
     */
    public static Backend start() throws Exception {
        if (backend == null) {
            File data = Files.createTempDirectory("standin").toFile();
            // Its data goes to a fresh temporary folder, while the measurements file comes from
            // under Backend.HOME.
            backend = new Backend(0, 0, data, new File(Backend.HOME, "measurements.csv"));
            Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        }
        // Repeated on every start, like the redirect of ServerUrls below, so each test gets them
        // even though the backend itself is reused.
        Backend.trustCertificate();
        backend.pointServerUrls(ServerUrls.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app().getPackageName() + ".firebaseinitprovider");
        // A new process has seen no network yet; earlier tests ran in this same class loader.
        offline();
        // Queried while offline, matching a new process that has seen no network.
        Utils.getNetworkChange(app());
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A cellular data connection on the given operator and radio technology. */
    public static void onMobile(String operator, int networkType) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperatorName(operator);
        shadowOf(tm).setNetworkOperatorName(operator);
        // Only the SIM's numeric operator code is set, to a fixed value; the network's code is
        // left as it was.
        shadowOf(tm).setSimOperator("40410");
        shadowOf(tm).setNetworkType(networkType);
        connect(ConnectivityManager.TYPE_MOBILE);
    }

    /** A change of the cell's signal, seen by the listeners that the given part of the app registered. */
    public static void signalChanged(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The context picks the telephony service whose listeners see the change, so pass the part
        // of the app that registered them.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
    }

    /** The phone-state listeners registered on the given telephony service for the given events. */
    public static Iterable<?> listenersFor(TelephonyManager tm, int events) {
        // Calls the shadow's getListenersForFlags by name through reflection, so a change of that
        // method's name only fails at run time.
        return ReflectionHelpers.callInstanceMethod(shadowOf(tm), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, events));
    }

    public static void onWifi() {
        connect(ConnectivityManager.TYPE_WIFI);
    }

    public static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void connect(int type) {
        // Replaces the active network with a connected, available one of the given type; offline
        // sets it to null instead.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs what the main thread has to do, now and then, until the condition holds or time runs out. */
    public static void await(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The looper is idled before each check, so a condition already met after the pending
            // work returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test, naming what it waited for, once the deadline has passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Gives background threads time between passes. The deadline is checked only once per
            // pass, so it can be overrun by up to one pass.
            Thread.sleep(50);
        }
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Starts an activity as Android does, pausing the one in front, to be closed by close(). */
    public static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // Only the most recently opened activity is paused; the ones below it were paused when
        // they lost the front.
        if (!started.isEmpty()) {
            try {
                started.get(started.size() - 1).pause();
            } catch (RuntimeException alreadyPaused) {
                // finished or paused by the test itself
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        started.add(controller);
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // in front.
        return controller.setup().get();
    }

    /**
     * Creates the services as Android does on their first bind, and hands their binders to whoever
     * binds them: Robolectric records a bind but creates no service.
     */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... types) {
        for (Class<? extends Service> type : types) {
            // Created at once, before any bind, so its onCreate has run by the time the app binds.
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            services.add(controller);
            Intent intent = new Intent(app(), type);
            // Any bind with this intent gets the binder that onBind returned here; it is taken
            // once, so later binds get the same binder.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), type), controller.get().onBind(intent));
        }
    }

    /** Closes the activities and services the test opened, as leaving them does, so that none keeps working after it. */
    public static void close() {
        for (ActivityController<?> controller : started) {
            try {
                // Pause and stop come before destroy, in the order Android uses when a screen is
                // left.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the test itself
            }
        }
        // Cleared so that the next test's open does not pause an activity left from this one.
        started.clear();
        for (ServiceController<?> controller : services) {
            try {
                controller.destroy();
            } catch (RuntimeException alreadyGone) {
                // stopped by the app itself
            }
        }
        services.clear();
    }

    /**
     * From the launcher to the home screen, once the server lookup is done and the live status
     * shows, then the start button: the test screen, its services bound and the run requested.
     */
    public static TestActivity openTestScreen() throws Exception {
        return openTestScreen(() -> { });
    }

    /** As openTestScreen, with a step taken after the server lookup and before the run is requested. */
    public static TestActivity openTestScreen(Runnable beforeStart) throws Exception {
        MainActivity home = startApp();
        TextView operator = home.findViewById(R.id.txt_operator);
        // Both must hold: a stored sessionInterval preference and an operator line that is neither
        // empty nor the placeholder "...", within 15 seconds.
        await("server lookup", () -> Utils.getStringPref(app(), "sessionInterval", null) != null
                && operator.getText().length() > 0 && !operator.getText().toString().equals("..."), 15000);
        beforeStart.run();
        // The services are made ready before the click, so the test screen finds them when it
        // binds.
        bindable(NetworkService.class, ScriptRunnerService.class);
        home.findViewById(R.id.btn_start).performClick();
        // Robolectric only records the start of an activity; the recorded intent is opened here,
        // which pauses the home screen.
        TestActivity screen = open(TestActivity.class, shadowOf(home).getNextStartedActivity());
        // Advances the main looper by two seconds, so work that the test screen posted for that
        // span runs.
        idleFor(Duration.ofSeconds(2));
        return screen;
    }

    /** A whole manual speed test from the launcher; the intent that opens the result screen. */
    public static Intent runSpeedTest() throws Exception {
        TestActivity screen = openTestScreen();
        Intent[] result = new Intent[1];
        // Allows up to two minutes, since a whole test runs against the backend.
        await("the result screen", () -> (result[0] = shadowOf(screen).getNextStartedActivity()) != null, 120000);
        return result[0];
    }

    /** Starts the launcher activity, as the launcher does. */
    public static SplashActivity launch() {
        // Built from the manifest's launch entry, so it carries the same action and category that
        // a launcher would send.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(SplashActivity.class, launcher);
    }

    /** From the launcher through the first-run notice and the granted permissions to the home screen. */
    public static MainActivity startApp() {
        // Granted before the launch, so the splash screen finds them already granted.
        grantPermissions();
        SplashActivity splash = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // When no notice is showing, this step is skipped.
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Advances the main looper three seconds, so the splash screen has started the home screen
        // before that intent is read.
        idleFor(Duration.ofSeconds(3));
        Intent home = shadowOf(splash).getNextStartedActivity();
        return open(MainActivity.class, home);
    }
}
