/*
 * Tests sign-in, registration, the notifications list, the account screen and push handling from
 * end to end, driving real activities under Robolectric against the backend that AppTest resets
 * before each test. The tests set up state through the app's API client, saved preferences or
 * typed form input, start a screen, and pump the main looper until an asynchronous result shows.
 * They then check CustomApplication's static loggedIn and numNotifications fields, the saved
 * preferences and the requests the server logged. Several also assert that a password never
 * appears in those requests.
 */
package es.beltelor.elgolico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.beltelor.elgolico.activities.FavouriteTeamsActivity;
import es.beltelor.elgolico.activities.HomeActivity;
import es.beltelor.elgolico.activities.LeagueActivity;
import es.beltelor.elgolico.activities.LoginActivity;
import es.beltelor.elgolico.activities.MyAccountActivity;
import es.beltelor.elgolico.activities.NotificationsActivity;
import es.beltelor.elgolico.activities.RegisterActivity;
import es.beltelor.elgolico.activities.SplashScreenActivity;
import es.beltelor.elgolico.network.ElgolicoApiClient;

public class AccountsTest extends AppTest {
    /** Ana signs in, follows Racing Carabanchel and a result is posted on its game 8. */
    private void anaWithANotification() {
        // The team is followed before the result changes, and the tests that use this helper then
        // expect exactly one unseen notification for Ana.
        loginAna();
        api("/api/set_favourite_team", "team_id", "2");
        api("/api/change_result", "game_id", "8", "suspended", "false", "home_score", "1", "away_score", "2");
    }

    private void saveAccount(String regType, String username, String password) {
        // Writes the keys that a saved account is read from; regType picks the sign-in path,
        // "email" here and a network name such as "facebook" or "twitter" in the social tests.
        loggedUser().edit().putString("regType", regType).putString("username", username).putString("password", password).commit();
    }

    private static View bar(Activity activity, int id) {
        // Looks up a button inside the custom view that ElGolicoActivity.setupActionBar installs
        // on the action bar.
        return ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** No second screen is started once the first one was: the splash's requests have all ended. */
    private void assertNothingElseStarted(Activity activity) throws InterruptedException {
        // About half a second (25 rounds of 20 ms) of looper runs and real waiting lets late HTTP
        // answers arrive, so a duplicate startActivity from a second callback would show up as
        // another queued intent.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void splashSignsInTheSavedEmailAccountRegistersTheDeviceAndOpensHomeOnce() throws Exception {
        anaWithANotification();
        // Undoes the sign-in that anaWithANotification did, so only the splash can turn loggedIn
        // true again; clearing the cookies drops the server session.
        CustomApplication.loggedIn = false;
        CustomApplication.numNotifications = 0;
        ElgolicoApiClient.getInstance().clearCookies();
        saveAccount("email", "ana@example.com", "secreto");

        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        // The assertions below expect the sign-in, the notification count and the registration to
        // be done by the time the splash starts Home.
        Intent home = waitForStartedActivity(splash);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(CustomApplication.loggedIn);
        assertEquals(1, CustomApplication.numNotifications);
        // A non-empty registration id in the "LoginActivity" preferences shows that device
        // registration ran.
        assertFalse(splash.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
        assertNothingElseStarted(splash);
        // server.requested collects what the app sent, and the plain password must appear nowhere
        // in it.
        assertFalse(server.requested.toString().contains("secreto"));
    }

    @Test
    public void splashWithoutPlayServicesOpensHomeSignedIn() {
        // AppTest resets this to SUCCESS before each test, so reporting Play Services as missing
        // lasts only for this test.
        GooglePlayServicesUtil.result = ConnectionResult.SERVICE_MISSING;
        saveAccount("email", "ana@example.com", "secreto");

        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        assertEquals(HomeActivity.class.getName(), waitForStartedActivity(splash).getComponent().getClassName());
        assertTrue(CustomApplication.loggedIn);
    }

    @Test
    public void splashOpensHomeLoggedOutWhenTheSavedSocialSignInIsCancelled() {
        // Makes the social sign-in end as cancelled; AppTest clears the flag before each test.
        SocialAuthAdapter.userCancels = true;
        loggedUser().edit().putString("regType", "facebook").commit();

        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        assertEquals(HomeActivity.class.getName(), waitForStartedActivity(splash).getComponent().getClassName());
        assertFalse(CustomApplication.loggedIn);
    }

    @Test
    public void splashWithAWrongSavedPasswordOpensHomeLoggedOut() {
        // A valid address with the wrong password: the splash must still open Home, logged out,
        // and warn with a toast.
        saveAccount("email", "ana@example.com", "mala");

        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        Intent home = waitForStartedActivity(splash);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(CustomApplication.loggedIn);
        waitForToast("No se ha podido hacer login con las credenciales guardadas.");
    }

    @Test
    public void loginSavesTheEmailAccountAndClosesLoggedIn() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.username, "ana@example.com");
        type(login, R.id.password, "secreto");
        click(login, R.id.btn_enter);

        // LoginActivity finishes itself once the asynchronous login succeeds, so waiting for
        // isFinishing keeps the static flag from being read too early.
        waitFor(login::isFinishing);
        assertTrue(CustomApplication.loggedIn);
        assertEquals("email", loggedUser().getString("regType", null));
        assertEquals("ana@example.com", loggedUser().getString("username", null));
        assertFalse(server.requested.toString().contains("secreto"));
    }

    @Test
    public void loginRefusedShowsTheServersMessageAndRegisterOpensItsScreen() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.username, "ana@example.com");
        type(login, R.id.password, "mala");
        click(login, R.id.btn_enter);

        // The refused login leaves the screen open, the flag false and no account saved.
        waitForToast("Email o contraseña incorrectos.");
        assertFalse(login.isFinishing());
        assertFalse(CustomApplication.loggedIn);
        assertNull(loggedUser().getString("regType", null));

        click(login, R.id.btn_register);
        // started() only checks the intent that the register button queued and does not run
        // RegisterActivity.
        started(login, RegisterActivity.class);
    }

    @Test
    public void socialLoginButtonSignsInThroughTheSplashAndSavesTheToken() {
        LoginActivity login = start(LoginActivity.class, null);
        // The social button does not sign in on its own: it finishes LoginActivity and hands the
        // sign-in to a new splash. Robolectric does not launch queued activities, so the test
        // starts that splash with the queued intent.
        click(login, R.id.btn_facebook);

        assertTrue(login.isFinishing());
        Intent splashIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());

        // The splash gets the very intent LoginActivity built, so any extras it carries reach the
        // sign-in.
        SplashScreenActivity splash = start(SplashScreenActivity.class, splashIntent);
        Intent home = waitForStartedActivity(splash);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(CustomApplication.loggedIn);
        assertEquals("facebook", loggedUser().getString("regType", null));
        // Only the token's presence is checked, because its value comes from the social sign-in.
        assertNotNull(loggedUser().getString("accessToken", null));
    }

    @Test
    public void registerChecksItsInputThenSavesAnAccountThatSignsInAgain() {
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.email, "eva@example.com");
        type(register, R.id.nickname, "Eva");
        type(register, R.id.password, "clave1");
        // Mismatched passwords are rejected before any request, so no progress dialog is created.
        type(register, R.id.repeat_password, "clave2");
        click(register, R.id.btn_save);
        waitForToast("Las dos contraseñas introducidas no coinciden.");
        assertNull(ShadowDialog.getLatestDialog());

        // A single space counts as a missing email, so the check treats blank input as empty.
        type(register, R.id.email, " ");
        type(register, R.id.repeat_password, "clave1");
        click(register, R.id.btn_save);
        waitForToast("Hay datos obligatorios sin rellenar.");
        assertNull(ShadowDialog.getLatestDialog());

        type(register, R.id.email, "eva@example.com");
        // Every request to this host fails; after the failure the progress dialog exists but must
        // no longer be showing.
        CustomApplication.host = failingHost();
        click(register, R.id.btn_save);
        waitForToast("No se han podido obtener los datos del servidor.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Back on the working host, the same filled form saves and opens Home signed in.
        CustomApplication.host = server.getHost();
        click(register, R.id.btn_save);
        Intent home = waitForStartedActivity(register);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(CustomApplication.loggedIn);

        // The saved account signs in again at the next start.
        CustomApplication.loggedIn = false;
        // Without cookies the server session is gone, so loggedIn can only turn true again through
        // the splash signing in with the account that registration saved.
        ElgolicoApiClient.getInstance().clearCookies();
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        waitForStartedActivity(splash);
        assertTrue(CustomApplication.loggedIn);
        // The registration password must not appear in any request, including the later sign-in.
        assertFalse(server.requested.toString().contains("clave1"));
    }

    @Test
    public void notificationsListsTheUnseenOnesMarksThemSeenAndATapOpensTheirGame() {
        anaWithANotification();
        NotificationsActivity notifications = start(NotificationsActivity.class, null);
        final ListView list = (ListView) notifications.findViewById(R.id.notificationList);
        // The list fills asynchronously; its one row is Ana's notification from the result on game
        // 8.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Showing the list does not lower the shared count at once; the second visit below finds
        // 0.
        assertEquals(1, CustomApplication.numNotifications);
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertTrue(text.getText().toString().contains("Racing Carabanchel"));

        // The tap starts LeagueActivity with the row's game id and group id as string extras.
        shadowOf(list).performItemClick(0);
        Intent league = shadowOf(notifications).getNextStartedActivity();
        assertEquals(LeagueActivity.class.getName(), league.getComponent().getClassName());
        assertEquals("8", league.getStringExtra("game_id"));
        assertEquals("1", league.getStringExtra("group_id"));

        // update_activity marked them seen: the next visit finds none.
        final NotificationsActivity again = start(NotificationsActivity.class, null);
        // The empty label replaces the list once the server reports no unseen notifications.
        waitFor(() -> again.findViewById(R.id.emptyListLabel).getVisibility() == View.VISIBLE);
        assertEquals(0, CustomApplication.numNotifications);
    }

    @Test
    public void notificationsLoggedOutSignsInWithTheSavedAccount() {
        anaWithANotification();
        // Signed out, but with a saved email account: the notifications screen must sign in by
        // itself before it loads its list.
        CustomApplication.loggedIn = false;
        ElgolicoApiClient.getInstance().clearCookies();
        saveAccount("email", "ana@example.com", "secreto");

        NotificationsActivity notifications = start(NotificationsActivity.class, null);
        final ListView list = (ListView) notifications.findViewById(R.id.notificationList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(CustomApplication.loggedIn);
        // Once signed in, the login button in the action bar is gone.
        assertEquals(View.GONE, bar(notifications, R.id.loginButton).getVisibility());
    }

    @Test
    public void notificationsLoggedOutWithoutAnAccountShowsTheToastAndASocialOneSignsInWithItsToken() {
        // With no saved account at all, the screen shows the same toast as a wrong saved password.
        start(NotificationsActivity.class, null);
        waitForToast("No se ha podido hacer login con las credenciales guardadas.");
        assertFalse(CustomApplication.loggedIn);

        // A Twitter account is saved with its token, token secret and screen name and no password,
        // and that is enough for the screen to sign in.
        loggedUser().edit().putString("regType", "twitter").putString("accessToken", "tw-token-luis")
                .putString("accessTokenSecret", "s").putString("screenName", "luis_futbol").commit();
        final NotificationsActivity notifications = start(NotificationsActivity.class, null);
        waitFor(() -> notifications.findViewById(R.id.emptyListLabel).getVisibility() == View.VISIBLE);
        assertTrue(CustomApplication.loggedIn);
    }

    @Test
    public void myAccountShowsTheUserKeepsTheNotificationChoicesAndLogsOut() {
        loginAna();
        // Saved so that the logout below has an account to erase.
        saveAccount("email", "ana@example.com", "secreto");

        final MyAccountActivity account = start(MyAccountActivity.class, null);
        // The nickname arrives from the server asynchronously.
        waitFor(() -> "Ana".contentEquals(((TextView) account.findViewById(R.id.nickname)).getText()));
        final es.beltelor.elgolico.ui.WebImageView avatar = (es.beltelor.elgolico.ui.WebImageView) account.findViewById(R.id.avatar);
        // The avatar URL is built on the current host's /avatars/ path.
        assertTrue(avatar.url.startsWith(CustomApplication.host + "/avatars/"));

        CheckBox comments = (CheckBox) account.findViewById(R.id.commentNotifications);
        // Comment notifications start checked; the click writes false to the "notifications"
        // preferences at once, and the result setting stays true.
        assertTrue(comments.isChecked());
        comments.performClick();
        assertFalse(account.getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("commentNotifications", true));
        assertTrue(account.getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("resultNotifications", false));

        click(account, R.id.viewFavouriteLeaguesButton);
        started(account, FavouriteTeamsActivity.class);
        click(account, R.id.viewNotificationsButton);
        started(account, NotificationsActivity.class);

        // Logout clears the saved account, the static flag and every cookie, then opens Home.
        click(account, R.id.logoutButton);
        started(account, HomeActivity.class);
        assertFalse(CustomApplication.loggedIn);
        assertNull(loggedUser().getString("regType", null));
        assertTrue(ElgolicoApiClient.getInstance().cookieStore.getCookies().isEmpty());
    }

    private void push(String type) {
        // Builds the broadcast that a GCM delivery produces, with the app's package as category so
        // the manifest receiver matches it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("message_type", "gcm");
        gcm.putExtra("notification_type", type);
        gcm.putExtra("message", "Nuevo resultado en Atlético Usera - Racing Carabanchel: 1 - 2");
        gcm.addCategory("es.beltelor.elgolico");
        // Sent ordered, as GCM delivers it, because GcmBroadcastReceiver sets a result code.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(gcm, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the service that the receiver started instead of running it, so the
        // intent is run here through handleIntent, and the notification is posted before push
        // returns.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    @Test
    public void pushPostsAnEnabledNotificationAndTheResumedScreenShowsTheNewCount() {
        anaWithANotification();
        final HomeActivity home = start(HomeActivity.class, null);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted with the default notification preferences, because this test changes none of
        // them.
        push("0");

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), opens.getComponent().getClassName());
        // The resumed home screen's receiver picks up the new count and rewrites the button text,
        // which can happen a few looper runs after the push.
        waitFor(() -> "Avisos (1)".contentEquals(((Button) bar(home, R.id.notificationsButton)).getText()));
    }

    @Test
    public void pushOfADisabledTypePostsNothing() {
        // With only comment notifications off, type "2" posts nothing while type "3" still posts
        // one.
        RuntimeEnvironment.getApplication().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putBoolean("commentNotifications", false).commit();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        push("2");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        push("3");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
