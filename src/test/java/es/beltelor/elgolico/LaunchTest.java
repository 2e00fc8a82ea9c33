/*
 * Covers start-up and two custom widgets: the splash screen handing over to HomeActivity when no
 * account is saved, then the home bar's login button; ElgolicoSpinner reporting a selection that
 * does not change; and EditTextWithBackEvent reporting the back key. Each test builds its own
 * objects and checks the results in order.
 */
package es.beltelor.elgolico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.beltelor.elgolico.activities.HomeActivity;
import es.beltelor.elgolico.activities.LoginActivity;
import es.beltelor.elgolico.activities.SplashScreenActivity;
import es.beltelor.elgolico.ui.EditTextWithBackEvent;
import es.beltelor.elgolico.utils.ElgolicoSpinner;

public class LaunchTest extends AppTest {

    @Test
    public void splashWithoutAccountOpensHomeAfterItsDelayWithTheLoginButton() {
        // The clock is read before the splash starts, so the check below measures the splash's
        // whole delay.
        long started = System.currentTimeMillis();
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        Intent home = waitForStartedActivity(splash);
        // At least 1900 ms pass before HomeActivity is started.
        assertTrue(System.currentTimeMillis() - started >= 1900);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The splash finishes itself after handing over.
        waitFor(splash::isFinishing);

        HomeActivity activity = start(HomeActivity.class, home);
        View bar = activity.getSupportActionBar().getCustomView();
        // With no account, the bar shows the login button and hides the profile button.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.profileButton).getVisibility());
        bar.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void elgolicoSpinnerHearsTheItemAlreadySelected() {
        ElgolicoSpinner spinner = new ElgolicoSpinner(RuntimeEnvironment.getApplication(), null);
        spinner.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item, new String[] {"a", "b", "c"}));
        final List<Integer> heard = new ArrayList<Integer>();
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                heard.add(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Index 0 is selected twice; two callbacks show that choosing the current item again is
        // still reported, which a standard Spinner does not do.
        spinner.setSelection(0);
        spinner.setSelection(0);
        assertEquals(2, heard.size());
    }

    @Test
    public void editTextWithBackEventTellsWhenBackClosesTheKeyboard() {
        EditTextWithBackEvent text = new EditTextWithBackEvent(RuntimeEnvironment.getApplication(), null);
        final int[] backs = new int[1];
        text.mOnImeBack = new EditTextWithBackEvent.OnBackKey() {
            public void onBackKey() {
                backs[0]++;
            }
        };
        // Neither a back key-down nor an enter key-up counts.
        text.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        text.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, backs[0]);
        // Only a back key-up calls the listener, once.
        text.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);
    }
}
