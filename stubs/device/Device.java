/*
 * Stand-in for the Android device, not part of the app: under Robolectric it launches the app's launcher activity
 * from the manifest, runs the paused main looper while the HTTP threads work, and reads and taps the one list.
 */
package device;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobe.com.wwts.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Device {
    private Device() {
    }

    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static List<String> shown(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    public static void tap(Activity activity, String item) {
        int position = shown(activity).indexOf(item);
        if (position < 0)
            throw new AssertionError(item + " not in " + shown(activity));
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, position, position);
    }
}
