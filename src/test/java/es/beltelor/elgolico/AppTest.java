package es.beltelor.elgolico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;
import es.beltelor.elgolico.network.ElgolicoApiClient;

/**
 * Base of the app's tests: the backend stand-in runs on 127.0.0.1, starts each test from its seed
 * data, and CustomApplication.host points at it before the API client is first loaded.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;

    @Before
    public void pointAppAtBackend() {
        server = BackendServer.startShared();
        server.reset();
        CustomApplication.host = server.getHost();
        CustomApplication.loggedIn = false;
        CustomApplication.numNotifications = 0;
        GooglePlayServicesUtil.result = ConnectionResult.SUCCESS;
        SocialAuthAdapter.userCancels = false;
        ElgolicoApiClient.getInstance().clearCookies();
    }

    /** Calls the backend through the app's own client, as a screen would, and returns its answer. */
    protected JSONObject call(String path, boolean post, String... keysAndValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        final JSONObject[] answer = new JSONObject[1];
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        };
        if (post) ElgolicoApiClient.getInstance().post(path, params, handler);
        else ElgolicoApiClient.getInstance().get(path, params, handler);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** A call that must succeed. */
    protected void api(String path, String... keysAndValues) {
        assertEquals(path, "OK", call(path, false, keysAndValues).optString("status"));
    }

    /** Ana, the seed's email user, signs in through the app's client, as the splash does. */
    protected void loginAna() {
        assertEquals("OK", call("/api/login", true, "email", "ana@example.com", "password", "secreto").optString("status"));
        CustomApplication.loggedIn = true;
    }

    /** A host where every request fails with HTTP 404 and a JSON error body (a closed port is retried for seconds). */
    protected String failingHost() {
        return server.getHost() + "/missing";
    }

    /** Runs the main looper, with real time for the HTTP answers, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        return controller.setup().get();
    }

    protected Intent waitForStartedActivity(final Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The screen that an activity started last, which must be the one named. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    protected static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View view(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    protected static void click(Object in, int id) {
        view(in, id).performClick();
    }

    protected static void type(Object in, int id, String text) {
        ((TextView) view(in, id)).setText(text);
    }

    protected SharedPreferences loggedUser() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoggedUser", Context.MODE_PRIVATE);
    }
}
