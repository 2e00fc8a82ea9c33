/*
 * Walks the app from the splash screen. After each screen starts, it pumps the main looper for up
 * to about five seconds (250 rounds of 20 ms), waiting for that screen to start another. It then
 * prints the current screen's visible text and starts the next screen with the intent it received.
 * The walk stops after the first screen that starts nothing within that time.
 */
package es.beltelor.elgolico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;

import es.beltelor.elgolico.activities.SplashScreenActivity;

/**
 * The start command (see README): with the backend stand-in running, it launches the app from
 * SplashScreenActivity under Robolectric, follows the screens that the app opens, as the phone
 * would, and prints what each one shows.
 */
public class AppStart extends AppTest {

    @Test
    public void run() throws Exception {
        System.out.println("Backend: " + CustomApplication.host);
        Activity screen = start(SplashScreenActivity.class, null);
        Intent next;
        do {
            next = null;
            for (int i = 0; i < 250 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                next = shadowOf(screen).getNextStartedActivity();
            }
            StringBuilder out = new StringBuilder();
            dump(screen.getWindow().getDecorView(), out);
            System.out.println("== " + screen.getClass().getSimpleName() + "\n" + out);
            if (next != null) {
                // The class is loaded from the intent's component name, and asSubclass throws
                // ClassCastException if it is not an Activity.
                screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        } while (next != null);
    }

    private static void dump(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Adapter views are read through their adapters, building each row afresh, so every row is
        // printed and not only the children already laid out.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                dump(adapter.getView(i, null, (ViewGroup) view), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
