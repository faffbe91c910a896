// Stand-in for an outside SDK's activity hook that no registry serves and nothing in the app tells
// more of: MainActivity attaches itself after setting its content, and nothing is done with it.
package vendor.sdk.core;

import android.app.Activity;

public class ActivityAttacher {
    public static void attach(Activity activity) {
    }
}
