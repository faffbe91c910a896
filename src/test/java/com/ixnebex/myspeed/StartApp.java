/*
 * Runs as a JUnit test so that it gets Robolectric's Android. It starts the backend, reports its
 * ports and data folder, sets an Airtel LTE mobile connection, opens the app and waits for the
 * home screen to show that operator. It then prints the screen's visible text, lays the window out
 * at 1080x1920, renders it into a bitmap and saves it as a PNG before closing the harness.
 */
package com.ixnebex.myspeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnebex.myspeed.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Backend;

/**
 * The app's start command (see the README), not one of the tests: starts the stand-in backend,
 * launches the app from its launcher through the first-run notice and the permissions to the home
 * screen, prints what the home screen shows and draws it into target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = AppHarness.start();
        System.out.println("Backend stand-in on https://127.0.0.1:" + backend.httpsPort() + " and http://127.0.0.1:"
                + backend.httpPort() + ", data in " + backend.dataDir);
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
        MainActivity home = AppHarness.startApp();
        TextView operator = home.findViewById(R.id.txt_operator);
        // Waits until the operator text reads the name given to onMobile, the sign that the live
        // status has loaded; 20000 bounds the wait.
        AppHarness.await("the home screen's live status", () -> operator.getText().toString().equals("Airtel"), 20000);

        View screen = home.getWindow().getDecorView();
        System.out.println("Home screen: " + home.getSupportActionBar().getTitle());
        print(screen);
        // An exact measure and layout fix the window at the bitmap's size, so the drawing fills
        // the 1080x1920 picture whatever size it had before; the NATIVE graphics mode makes draw
        // produce real pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory; the target folder must already exist, or
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the home screen: " + png.getAbsolutePath());
        AppHarness.close();
    }

    /**
     * Walks the tree depth first and skips whole subtrees that are invisible or gone. It prints
     * each non-empty text, button labels included, since buttons are TextViews.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
