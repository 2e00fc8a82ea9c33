/*
 * Drives the league flow: the four-level chooser on HomeActivity, LeagueActivity with its games,
 * table and forum tabs, and the favourite-teams list. Screens load asynchronously, so the tests
 * poll with waitFor until an adapter count or a text appears, and fragment() waits until a
 * fragment of the wanted type has a view. answer() skips the network: through reflection it finds
 * a response handler field by name and feeds it a hand-made JSON reply, which sets up cases such
 * as empty lists or seven games. Rows are read through fresh getView calls, so each read binds the
 * adapter's current data.
 */
package es.beltelor.elgolico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import es.beltelor.elgolico.activities.FavouriteTeamsActivity;
import es.beltelor.elgolico.activities.GameActivity;
import es.beltelor.elgolico.activities.HomeActivity;
import es.beltelor.elgolico.activities.LeagueActivity;
import es.beltelor.elgolico.activities.NewCommentActivity;
import es.beltelor.elgolico.activities.NewResultActivity;
import es.beltelor.elgolico.fragments.LeagueForumFragment;
import es.beltelor.elgolico.fragments.LeagueGamesFragment;
import es.beltelor.elgolico.fragments.LeagueTableFragment;

public class LeaguesTest extends AppTest {

    /**
     * The toast text shown whenever a load from the server fails.
     */
    private static final String SERVER_ERROR = "No se han podido obtener los datos del servidor.";
    private static Intent group(String groupId) {
        return new Intent(RuntimeEnvironment.getApplication(), LeagueActivity.class).putExtra("group_id", groupId);
    }

    private <T extends Fragment> T fragment(LeagueActivity activity, Class<T> type) {
        // The lambda cannot assign a local, so the match is kept in a one-element array.
        Object[] found = new Object[1];
        waitFor(() -> {
            List<Fragment> all = activity.getSupportFragmentManager().getFragments();
            // A null fragment list is tolerated, and only a fragment whose view exists counts.
            for (int i = 0; all != null && i < all.size(); i++) {
                if (type.isInstance(all.get(i)) && all.get(i).getView() != null) found[0] = all.get(i);
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static View row(ListView list, int position) {
        // A null convertView gives a freshly bound row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String spinnerText(Spinner spinner, int position) {
        // Each spinner entry's view is expected to be a TextView.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    private static void click(ListView list, int position, int button) {
        row(list, position).findViewById(button).performClick();
    }

    private static void tap(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
    }

    /** Gives a screen's response handler (a field of the app) an answer made for the test. */
    private static void answer(Object owner, String handler, String json) throws Exception {
        // The field is looked up in the class itself first, then in each superclass in turn, since
        // a handler may be declared in a parent class.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(handler);
                field.setAccessible(true);
                ((JsonHttpResponseHandler) field.get(owner)).onSuccess(200, new Header[0], new JSONObject(json));
                return;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int star(View teamRow) {
        // Gives the drawable resource the favourite button was created from, compared below with
        // the enabled and disabled star drawables.
        return shadowOf(((ImageButton) teamRow.findViewById(R.id.favourite)).getDrawable()).getCreatedFromResId();
    }

    private static void assertOpened(Activity from, Class<?> activity, String key, String value) {
        // Reads and consumes the next intent the activity started.
        assertStarted(shadowOf(from).getNextStartedActivity(), activity, key, value);
    }

    private static void assertStarted(Intent intent, Class<?> activity, String key, String value) {
        // Checks that an intent exists, that it targets the given class and that it carries the
        // string extra value.
        assertNotNull(intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
    }

    private static String shared(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- 1. choose a league ----

    @Test
    public void chooserLoadsEachLevelInTurnAndOpensTheGroupAlsoWhenChosenAgain() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        Spinner federation = (Spinner) home.findViewById(R.id.federationSpinner);
        Spinner category = (Spinner) home.findViewById(R.id.categorySpinner);
        Spinner league = (Spinner) home.findViewById(R.id.leagueSpinner);
        Spinner group = (Spinner) home.findViewById(R.id.groupSpinner);

        // Three federation entries: the "Seleccionar federación" prompt and two federations.
        waitFor(() -> federation.getAdapter().getCount() == 3);
        assertEquals("Seleccionar federación Federación Madrileña de Fútbol", spinnerText(federation, 0) + " " + spinnerText(federation, 1));
        assertTrue(federation.isEnabled());
        // Only the federation level is enabled before anything is chosen.
        assertFalse(category.isEnabled() || league.isEnabled() || group.isEnabled());

        // Each choice loads the next level and enables it, and leaves the level below it disabled.
        federation.setSelection(1);
        waitFor(() -> category.getAdapter().getCount() == 3);
        assertEquals("Seleccionar categoría Aficionados", spinnerText(category, 0) + " " + spinnerText(category, 1));
        assertTrue(category.isEnabled() && !league.isEnabled());

        category.setSelection(1);
        // The league list holds the prompt and one league.
        waitFor(() -> league.getAdapter().getCount() == 2);
        assertEquals("Seleccionar liga Primera Aficionados", spinnerText(league, 0) + " " + spinnerText(league, 1));
        assertTrue(league.isEnabled() && !group.isEnabled());

        league.setSelection(1);
        waitFor(() -> group.getAdapter().getCount() == 3);
        assertEquals("Seleccionar grupo Grupo 1", spinnerText(group, 0) + " " + spinnerText(group, 1));
        assertTrue(group.isEnabled());

        group.setSelection(1);
        // Choosing a group opens LeagueActivity with that group's id.
        assertStarted(waitForStartedActivity(home), LeagueActivity.class, "group_id", "1");

        // Back from the league, the same group is chosen again.
        controller.pause().stop().restart().start().resume();
        // Index 1 is already selected, yet choosing it again must still open the league.
        group.setSelection(1);
        assertStarted(waitForStartedActivity(home), LeagueActivity.class, "group_id", "1");

        // Another federation empties and disables the levels below it.
        federation.setSelection(2);
        waitFor(() -> category.getAdapter().getCount() == 2);
        assertEquals("Fútbol 7", spinnerText(category, 1));
        assertEquals(0, league.getAdapter().getCount() + group.getAdapter().getCount());
        assertFalse(league.isEnabled() || group.isEnabled());
    }

    @Test
    public void chooserShowsTheToastWhenALoadFailsAndKeepsEmptyListsDisabled() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        Spinner federation = (Spinner) home.findViewById(R.id.federationSpinner);
        Spinner category = (Spinner) home.findViewById(R.id.categorySpinner);
        waitFor(() -> federation.getAdapter().getCount() == 3);

        // A federation without categories: nothing to choose, no "Seleccionar" entry.
        answer(home, "loadCategories", "{\"status\":\"OK\",\"categories\":[]}");
        assertEquals(0, category.getAdapter().getCount());
        assertFalse(category.isEnabled());

        // When the federation load fails, the toast shows and the federation spinner stays empty
        // and disabled.
        CustomApplication.host = failingHost();
        HomeActivity failed = start(HomeActivity.class, null);
        waitForToast(SERVER_ERROR);
        Spinner none = (Spinner) failed.findViewById(R.id.federationSpinner);
        assertEquals(0, none.getAdapter().getCount());
        assertFalse(none.isEnabled());
    }

    // ---- 2. league ----

    private static int analyticsHits(String label) {
        int hits = 0;
        // Counts the log lines under the "Analytics" tag whose message contains "label=" followed
        // by the given label; each league load adds one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains("label=" + label)) hits++;
        }
        return hits;
    }

    @Test
    public void leagueShowsItsTitleAddsTheForumTabOnceKeepsTabsAndPagesInStepAndOpensTheGameOnce() {
        ActivityController<LeagueActivity> controller =
                Robolectric.buildActivity(LeagueActivity.class, group("1").putExtra("game_id", "7")).setup();
        LeagueActivity activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.league_name);
        // The analytics label is the federation name, a dash, then the league name.
        String label = "Federación Madrileña de Fútbol - Primera Aficionados";

        waitFor(() -> "Primera Aficionados - Grupo 1".contentEquals(title.getText()));
        assertEquals(1, analyticsHits(label));
        // Game 7 is opened once the league has loaded.
        assertOpened(activity, GameActivity.class, "game_id", "7");
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Group 1 has a forum link, so it gets a third tab, "Foro", and the pager gets a matching
        // third page.
        assertEquals(3, bar.getTabCount());
        assertEquals("Foro", bar.getTabAt(2).getText());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Foro", pager.getAdapter().getPageTitle(2));

        // The league loads again on each resume: still one forum tab and no second game.
        controller.pause().resume();
        waitFor(() -> analyticsHits(label) == 2);
        assertEquals(3, bar.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Selecting a tab moves the pager, and moving the pager selects the tab.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedNavigationIndex());

        // displayInterstitial is only called; the test passes as long as it returns without
        // throwing.
        activity.displayInterstitial();
    }

    @Test
    public void leagueWithoutForumLinkOrGameKeepsTwoTabsAndOpensNothing() {
        LeagueActivity activity = start(LeagueActivity.class, group("2"));
        TextView title = (TextView) activity.findViewById(R.id.league_name);
        waitFor(() -> "Primera Aficionados - Grupo 2".contentEquals(title.getText()));
        // Group 2 has no forum link and no game_id was given: two tabs and nothing started.
        assertEquals(2, activity.getSupportActionBar().getTabCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- 3. games tab ----

    @Test
    public void gamesTabShowsTheCurrentDayLoadsAnotherDayAndOpensATappedGame() {
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        View view = fragment(activity, LeagueGamesFragment.class).getView();
        Spinner days = view.findViewById(R.id.daySpinner);
        ListView games = view.findViewById(R.id.gameList);

        // Five days; four rows, being three games and the ad row.
        waitFor(() -> days.getAdapter().getCount() == 5 && games.getAdapter().getCount() == 4);
        // The current day is index 3, shown as "Jornada 4" with its date.
        assertEquals(3, days.getSelectedItemPosition());
        assertTrue(spinnerText(days, 3).matches("Jornada 4: \\d\\d/\\d\\d/\\d{4}"));
        assertEquals("CF Hortaleza", text(row(games, 0), R.id.away_team));
        assertNotNull(row(games, 3).findViewById(R.id.listAdGames));

        // Index 0 is the first day, which holds game 1.
        days.setSelection(0);
        waitFor(() -> games.getAdapter().getCount() == 4 && "Racing Carabanchel".equals(text(row(games, 0), R.id.away_team)));
        View first = row(games, 0);
        assertEquals("CD Vallecas", text(first, R.id.home_team));
        assertEquals("2", text(first, R.id.home_score));
        // The row shows the game's latest comment with its user and avatar.
        assertEquals("Aquí el vídeo del gol", text(first, R.id.text));
        assertEquals("luis_futbol", text(first, R.id.user));
        assertEquals(CustomApplication.host + "/avatars/2.png", ((es.beltelor.elgolico.ui.WebImageView) first.findViewById(R.id.icon)).url);
        // A game without comments shows the invitation text instead.
        assertEquals("Sin mensajes en el chat del partido. ¡Sé el primero!", text(row(games, 1), R.id.text));
        assertNotNull(row(games, 3).findViewById(R.id.listAdGames));

        tap(games, 0);
        assertOpened(activity, GameActivity.class, "game_id", "1");
    }

    /** The games tab of group 1 showing day 3: game 7 (0-2), 8 (no score), 9 (0-0), then the ad. */
    private ListView dayThree(LeagueActivity activity) {
        View view = fragment(activity, LeagueGamesFragment.class).getView();
        Spinner days = view.findViewById(R.id.daySpinner);
        ListView games = view.findViewById(R.id.gameList);
        // Waits for the first list before switching days, then waits for UD Moratalaz at row 0,
        // because both days have four rows and the count alone cannot tell them apart.
        waitFor(() -> games.getAdapter().getCount() == 4);
        days.setSelection(2);
        waitFor(() -> games.getAdapter().getCount() == 4 && "UD Moratalaz".equals(text(row(games, 0), R.id.home_team)));
        return games;
    }

    @Test
    public void resultButtonEntersAResultOrConfirmsOrModifiesTheScore() {
        loginAna();
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        ListView games = dayThree(activity);

        // Game 8 has no score, so its form opens straight away with both team names.
        click(games, 1, R.id.addResultButton);
        Intent entered = shadowOf(activity).getNextStartedActivity();
        assertStarted(entered, NewResultActivity.class, "id", "8");
        assertEquals("Atlético Usera", entered.getStringExtra("home_team"));
        assertEquals("Racing Carabanchel", entered.getStringExtra("away_team"));

        // Game 7 has a score, so a dialog comes first and nothing has started yet; the negative
        // answer opens the form.
        click(games, 0, R.id.addResultButton);
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertOpened(activity, NewResultActivity.class, "id", "7");

        // Game 7 shows one rating ball before the confirmation.
        assertEquals(1, ((ViewGroup) row(games, 0).findViewById(R.id.scoreRating)).getChildCount());
        click(games, 0, R.id.addResultButton);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Resultado confirmado correctamente.");
        // The list reloads the selected day, now with the game's rating raised.
        waitFor(() -> games.getAdapter().getCount() == 4
                && ((ViewGroup) row(games, 0).findViewById(R.id.scoreRating)).getChildCount() == 2);
        assertEquals("UD Moratalaz", text(row(games, 0), R.id.home_team));
    }

    @Test
    public void commentNeedsASocialAccountAndShareLeavesTheScoreOutOnlyAtNilNil() {
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        ListView games = dayThree(activity);

        // An email account is refused with the toast and no editor is started; a twitter account
        // opens the editor for game 7.
        loggedUser().edit().putString("regType", "email").commit();
        click(games, 0, R.id.addCommentButton);
        assertEquals("Para completar esta acción, es necesario entrar con una cuenta de usuario de Facebook, Twitter o Google+.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        loggedUser().edit().putString("regType", "twitter").commit();
        click(games, 0, R.id.addCommentButton);
        assertOpened(activity, NewCommentActivity.class, "id", "7");

        // Game 7's 0 - 2 is kept in the share text, while game 9 (0-0) is shared without a score.
        click(games, 0, R.id.shareButton);
        assertEquals("Partido UD Moratalaz 0 - 2 CD Vallecas\n" + CustomApplication.host + "/game/details?id=7",
                shared(shadowOf(activity).getNextStartedActivity()));
        click(games, 2, R.id.shareButton);
        assertEquals("Partido AD Tetuán - CF Hortaleza\n" + CustomApplication.host + "/game/details?id=9",
                shared(shadowOf(activity).getNextStartedActivity()));
    }

    private static String game(int id) {
        // Builds a game's JSON with the given id, teams "Local id" and "Visitante id", and no
        // comments.
        return "{\"id\":" + id + ",\"home_team\":\"Local " + id + "\",\"away_team\":\"Visitante " + id + "\","
                + "\"home_score\":\"1\",\"away_score\":\"0\",\"played_on\":\"01/01/2020 12:00\",\"total_comments\":0,"
                + "\"total_pictures\":0,\"total_videos\":0,\"score_rating\":0,\"no_score\":true,\"show_date\":false}";
    }

    @Test
    public void adRowSitsAfterTheFifthGameAndEveryHandlerMapsRowsAroundIt() throws Exception {
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        LeagueGamesFragment fragment = fragment(activity, LeagueGamesFragment.class);
        ListView games = fragment.getView().findViewById(R.id.gameList);
        waitFor(() -> games.getAdapter().getCount() == 4);

        StringBuilder seven = new StringBuilder();
        // Seven games, ids 101 to 107, joined by commas.
        for (int id = 101; id <= 107; id++) seven.append(id > 101 ? "," : "").append(game(id));
        answer(fragment, "loadGames", "{\"status\":\"OK\",\"games\":[" + seven + "]}");

        // Seven games plus one ad row give 8 rows; the ad is at row 5, after the fifth game, so
        // games 106 and 107 move to rows 6 and 7.
        assertEquals(8, games.getAdapter().getCount());
        assertEquals("Local 105", text(row(games, 4), R.id.home_team));
        assertNotNull(row(games, 5).findViewById(R.id.listAdGames));
        assertEquals("Local 106", text(row(games, 6), R.id.home_team));
        assertEquals("Local 107", text(row(games, 7), R.id.home_team));

        // Row 6 opens game 106, not 107, so handlers subtract the ad row for positions after it,
        // while row 4, before the ad, maps directly.
        tap(games, 6);
        assertOpened(activity, GameActivity.class, "game_id", "106");
        tap(games, 4);
        assertOpened(activity, GameActivity.class, "game_id", "105");
        click(games, 6, R.id.addResultButton);
        assertOpened(activity, NewResultActivity.class, "id", "106");
        // A facebook account is also allowed to comment.
        loggedUser().edit().putString("regType", "facebook").commit();
        click(games, 7, R.id.addCommentButton);
        assertOpened(activity, NewCommentActivity.class, "id", "107");
        click(games, 6, R.id.shareButton);
        assertTrue(shared(shadowOf(activity).getNextStartedActivity()).endsWith("id=106"));

        answer(fragment, "loadGames", "{\"status\":\"OK\",\"games\":[]}");
        // An empty list gives zero rows: the ad row is not shown on its own.
        assertEquals(0, games.getAdapter().getCount());
    }

    // ---- 4. table tab ----

    @Test
    public void tableShowsTheTeamsWithTheirStarsAndATapTogglesTheFavourite() {
        loginAna();
        // Ana marks team 1 as favourite before the table loads.
        api("/api/set_favourite_team", "team_id", "1");
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        LeagueTableFragment table = fragment(activity, LeagueTableFragment.class);
        ListView teams = table.getView().findViewById(R.id.teamList);
        // Seven rows: six teams and the ad row at position 6.
        waitFor(() -> teams.getAdapter().getCount() == 7);

        // Reloaded again, as on a resume, while the last reload is still pending: no loading dialog stays.
        table.reloadTeams();
        table.reloadTeams();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        waitFor(() -> teams.getAdapter().getCount() == 7);

        View first = row(teams, 0);
        assertEquals("1", text(first, R.id.pos));
        assertEquals("CD Vallecas", text(first, R.id.name));
        // Values in order: points, played, won, tied, lost, goals for, goals against, then the ps
        // field.
        assertEquals("7 3 2 1 0 5 2 0", text(first, R.id.ptos) + " " + text(first, R.id.played) + " " + text(first, R.id.won)
                + " " + text(first, R.id.tied) + " " + text(first, R.id.lost) + " " + text(first, R.id.gf) + " "
                + text(first, R.id.gc) + " " + text(first, R.id.ps));
        assertEquals(R.drawable.btn_rating_star_enabled, star(first));
        assertEquals("Atlético Usera", text(row(teams, 1), R.id.name));
        assertEquals(R.drawable.btn_rating_star_disabled, star(row(teams, 1)));
        assertNotNull(row(teams, 6).findViewById(R.id.listAdTable));

        // Tapping a row toggles its team: row 1 becomes a favourite, then tapping row 0 clears
        // team 1 while row 1 keeps its star.
        tap(teams, 1);
        waitFor(() -> teams.getAdapter().getCount() == 7 && star(row(teams, 1)) == R.drawable.btn_rating_star_enabled);
        tap(teams, 0);
        waitFor(() -> teams.getAdapter().getCount() == 7 && star(row(teams, 0)) == R.drawable.btn_rating_star_disabled);
        assertEquals(R.drawable.btn_rating_star_enabled, star(row(teams, 1)));
    }

    @Test
    public void tableShowsTheRefusalOffersTheWebAndHasNoAdWithoutTeams() throws Exception {
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        LeagueTableFragment fragment = fragment(activity, LeagueTableFragment.class);
        ListView teams = fragment.getView().findViewById(R.id.teamList);
        waitFor(() -> teams.getAdapter().getCount() == 7);

        tap(teams, 0);
        // Without a login, tapping a team only shows the sign-in toast.
        waitForToast("Tienes que iniciar sesión para hacer esto.");

        fragment.getView().findViewById(R.id.helpButton).performClick();
        // The help dialog's positive button opens the server's web address in an ACTION_VIEW
        // intent.
        assertEquals("Visitar la web", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(CustomApplication.host, web.getDataString());

        answer(fragment, "loadTeams", "{\"status\":\"OK\",\"teams\":[]}");
        // An empty team list gives zero rows, with no ad row.
        assertEquals(0, teams.getAdapter().getCount());
    }

    // ---- 5. forum tab ----

    @Test
    public void forumTabLoadsTheForumAndBackGoesThroughItsHistoryFirst() {
        LeagueActivity activity = start(LeagueActivity.class, group("1"));
        ActionBar bar = activity.getSupportActionBar();
        // The forum tab exists only after the league has loaded, so the test waits for the third
        // tab first.
        waitFor(() -> bar.getTabCount() == 3);
        bar.selectTab(bar.getTabAt(2));
        WebView web = fragment(activity, LeagueForumFragment.class).getView().findViewById(R.id.webview);
        String forum = CustomApplication.host + "/forum/1";
        // The forum page is the host followed by /forum/ and the group id.
        assertEquals(forum, shadowOf(web).getLastLoadedUrl());

        // The page is in the WebView's history, and the person follows "Página siguiente".
        shadowOf(web).pushEntryToHistory(forum);
        shadowOf(web).pushEntryToHistory(forum + "/2");
        activity.onBackPressed();
        assertEquals(forum, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- 6. favourite teams ----

    @Test
    public void favouriteTeamsListOpenRemoveAfterAskingAndHelp() {
        loginAna();
        // Two favourites are added, teams 2 and 15, before the list loads.
        api("/api/set_favourite_team", "team_id", "2");
        api("/api/set_favourite_team", "team_id", "15");
        FavouriteTeamsActivity activity = start(FavouriteTeamsActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.favouriteList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyListLabel).getVisibility());
        View first = row(list, 0);
        assertEquals("Racing Carabanchel", text(first, R.id.name));
        // The row shows federation, category, league and group, read here joined by spaces.
        assertEquals("Federación Madrileña de Fútbol Aficionados Primera Aficionados Grupo 1", text(first, R.id.federation)
                + " " + text(first, R.id.category) + " " + text(first, R.id.league) + " " + text(first, R.id.group));

        tap(list, 1);
        // The second favourite opens its league screen with group 4.
        assertOpened(activity, LeagueActivity.class, "group_id", "4");

        // Removal asks first; the negative answer keeps the team, and the positive answer removes
        // it, leaving only Triana F7.
        click(list, 0, R.id.remove_favourite);
        assertEquals("¿Estás seguro de que quieres borrar este equipo de tus favoritos?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        click(list, 0, R.id.remove_favourite);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Triana F7", text(row(list, 0), R.id.name));

        activity.findViewById(R.id.helpButton).performClick();
        assertEquals(activity.getString(R.string.favourite_help), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void favouriteTeamsShowTheEmptyLabelWhenNoneAndAfterAFailureWithTheToast() {
        loginAna();
        FavouriteTeamsActivity none = start(FavouriteTeamsActivity.class, null);
        // With no favourites, the empty label is shown, the list is hidden and no toast appears.
        waitFor(() -> none.findViewById(R.id.emptyListLabel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.favouriteList).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // A failed load shows the server toast and leaves the same empty state.
        CustomApplication.host = failingHost();
        FavouriteTeamsActivity failed = start(FavouriteTeamsActivity.class, null);
        waitForToast(SERVER_ERROR);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.emptyListLabel).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.favouriteList).getVisibility());
    }
}
