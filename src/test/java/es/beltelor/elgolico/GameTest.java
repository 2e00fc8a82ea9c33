/*
 * Exercises the game screen, the single-comment screen and the image viewer under Robolectric,
 * against the test server that AppTest provides. Each test opens a GameActivity through openGame,
 * which sets up the activity with a game_id extra and then blocks in waitLoaded until the loading
 * dialog has closed and the home team is filled in; every later assertion relies on that wait.
 * Views are read through text, visibility, url and balls, which join several view values into one
 * space-separated string, so one assertEquals checks a whole row. Tests that post to the API call
 * login first, and the static helpers take an AppTest so CommentEditingTest can share them.
 */
package es.beltelor.elgolico;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import es.beltelor.elgolico.activities.*;
import es.beltelor.elgolico.ui.WebImageView;

/** The game screen, one comment and the image viewer (the editors are in CommentEditingTest). */
public class GameTest extends AppTest {
    @Test
    public void gameShowsItsDataCommentsHelpAndShare() throws Exception {
        // openGame returns the controller; get() gives the activity, already loaded.
        GameActivity game = openGame(this, "1").get();
        assertEquals("Primera Aficionados - Grupo 1", text(game, R.id.league_name));
        // Four views are read in one call, so the expected string reads home team, home score,
        // away score, away team.
        assertEquals("CD Vallecas 2 1 Racing Carabanchel", text(game, R.id.home_team, R.id.home_score, R.id.away_score, R.id.away_team));
        for (int id : new int[] {R.id.home_score, R.id.away_score}) {
            // Robolectric's ShadowTypeface keeps the description the typeface was created from, so
            // the family name here is the asset path used for both score views.
            assertEquals("fonts/scoreboard.ttf", ((ShadowTypeface) Shadow.extract(((TextView) view(game, id)).getTypeface())).getFontDescription().getFamilyName());
        }
        // The expected date is built from today's date, so game 1 is dated 21 days back at 11:00
        // and the check does not depend on when the test runs.
        assertEquals(LocalDate.now().minusDays(21).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 11:00", text(game, R.id.date));
        assertEquals("3 comentarios 1 fotos 1 vídeos", text(game, R.id.total_comments, R.id.total_pictures, R.id.total_videos));
        // Game 1 begins with three rating balls, each a child view of scoreRating.
        assertEquals(3, balls(game));
        // "0 8 0" means the result button and the comment list are VISIBLE and the empty label is
        // GONE, since game 1 has comments.
        assertEquals("0 8 0", visibility(game, R.id.addResultButton, R.id.emptyListLabel, R.id.commentList));

        ListView list = (ListView) game.findViewById(R.id.commentList);
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView forces a freshly inflated and bound row for position 1, the image
        // comment.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ana Foto del once inicial", text(row, R.id.user, R.id.text));
        assertEquals(server.getHost() + "/avatars/1.png", url(row, R.id.icon));
        list.performItemClick(row, 1, 1);
        // The comment screen must receive the adapter item's JSON text unchanged as the "comment"
        // extra.
        assertEquals(list.getAdapter().getItem(1).toString(), started(game, CommentActivity.class).getStringExtra("comment"));
        // A row bound to the video comment at 0 is then rebound to the plain comment at 2, the way
        // a ListView reuses rows.
        View recycled = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(2, recycled, list);
        View video = list.getAdapter().getView(0, null, list);
        // Waiting for a fresh video row's thumbnail gives pending thumbnail loads time to finish
        // before the recycled row is checked.
        waitFor(() -> ((ImageView) view(video, R.id.videoThumbnail)).getDrawable() != null);
        // After rebinding, the reused row must hide its video thumbnail and play button, so no
        // video views carry over from position 0.
        assertEquals("8 8", visibility(recycled, R.id.videoThumbnail, R.id.playButton));

        click(game, R.id.helpButton);
        assertEquals(game.getString(R.string.game_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Share text is "Partido home score - score away", a newline, then the game's details
        // address on the server.
        assertEquals("Partido CD Vallecas 2 - 1 Racing Carabanchel\n" + server.getHost() + "/game/details?id=1", shared(game));
    }

    @Test
    public void shareLeavesOutOnlyANilNilScoreAndTheRatingDrawsTenBallsAtMost() {
        // Game 2 is shared with no score, while game 7's 0 - 2 stays in: a zero on one side alone
        // is still shown.
        assertEquals("Partido AD Tetuán - UD Moratalaz\n" + server.getHost() + "/game/details?id=2", shared(openGame(this, "2").get()));
        assertEquals("Partido UD Moratalaz 0 - 2 CD Vallecas\n" + server.getHost() + "/game/details?id=7", shared(openGame(this, "7").get()));
        GameActivity future = openGame(this, "10").get();
        // Game 10 has not been played: no result button, the empty label shown and the list
        // hidden.
        assertEquals("8 0 8", visibility(future, R.id.addResultButton, R.id.emptyListLabel, R.id.commentList));
        assertEquals("Partido CD Vallecas - CF Hortaleza\n" + server.getHost() + "/game/details?id=10", shared(future));
        login(this);
        // Each confirmation raises the rating by one (3 to 4 in
        // gameButtonsZoomPlayReportCommentAndResult), so eight more would give 11.
        for (int i = 0; i < 8; i++) call("/api/confirm_result", true, "game_id", "1");
        // Only 10 balls are drawn for that rating of 11, so the drawing is capped at ten.
        assertEquals(10, balls(openGame(this, "1").get()));
    }

    /** A page is asked when its row is bound (the ListView calls getView); each ask shows a new loading dialog. */
    @Test
    public void commentPagesComeAtTwoThirdsOneAtATimeNotAfterAnEmptyOneAndAnewOnComingBack() throws Exception {
        login(this);
        // With the three seeded comments, 22 new ones give 25 rows.
        for (int i = 1; i <= 22; i++) call("/api/save_comment", true, "id", "1", "content", "c" + i);
        ActivityController<GameActivity> controller = openGame(this, "1");
        ListView list = (ListView) controller.get().findViewById(R.id.commentList);
        Adapter rows = list.getAdapter();
        assertEquals(25, rows.getCount());
        Dialog idle = ShadowDialog.getLatestDialog();
        // With 25 rows, binding row 15 asks for nothing, while row 16 asks for the next page; 25 *
        // 2 / 3 in integer arithmetic is 16.
        rows.getView(15, null, list);
        assertSame(idle, ShadowDialog.getLatestDialog());
        rows.getView(16, null, list);
        final Dialog asking = ShadowDialog.getLatestDialog();
        assertNotSame(idle, asking);
        assertTrue(asking.isShowing());
        // Rows 20 and 24 are bound while the page is pending and open no second dialog, so only
        // one page is asked at a time.
        rows.getView(20, null, list);
        rows.getView(24, null, list);
        assertSame(asking, ShadowDialog.getLatestDialog());
        waitFor(() -> !asking.isShowing());
        // The count stays 25 once the dialog closes, so the page that came back added no rows.
        assertEquals(25, rows.getCount());

        // A new comment now exists on the server, yet rows 24 and 16 ask for nothing: after an
        // empty page, no further page is requested.
        call("/api/save_comment", true, "id", "1", "content", "c23");
        rows.getView(24, null, list);
        rows.getView(16, null, list);
        assertSame(asking, ShadowDialog.getLatestDialog());

        // Pause and resume reload the list from its first page.
        controller.pause().resume();
        waitLoaded(this, controller.get());
        assertEquals(25, rows.getCount());
        // The newest comment, c23, comes first, so comments are listed newest first.
        assertEquals("c23", ((JSONObject) rows.getItem(0)).getString("content"));
        rows.getView(16, null, list);
        // Row 16 asks again after the reload and brings a 26th row, the oldest seeded comment.
        waitFor(() -> rows.getCount() == 26);
        assertEquals("Partidazo, el segundo gol fue de bandera.", ((JSONObject) rows.getItem(25)).getString("content"));

        // The host fails, then answers every call with status ERROR, then fails again; the third
        // pass shows that one failure does not stop later asks.
        for (String host : new String[] {failingHost(), refusingHost(this), failingHost()}) {
            CustomApplication.host = host;
            ShadowToast.reset();
            Dialog before = ShadowDialog.getLatestDialog();
            // Row 41 is well past two thirds of the count, so binding it asks for a page; each ask
            // must show a new dialog.
            rows.getView(41, null, list);
            assertNotSame(before, ShadowDialog.getLatestDialog());
            waitForToast("No se han podido obtener los datos del servidor.");
            // After each failure the list stays shown and the empty label stays hidden ("8 0").
            assertEquals("8 0", visibility(controller.get(), R.id.emptyListLabel, R.id.commentList));
        }
    }

    @Test
    public void gameButtonsZoomPlayReportCommentAndResult() throws Exception {
        login(this);
        GameActivity game = openGame(this, "1").get();
        ListView list = (ListView) game.findViewById(R.id.commentList);
        // The zoom button on the image row opens the viewer with the full-size upload, not the
        // thumbnail.
        list.getAdapter().getView(1, null, list).findViewById(R.id.zoomButton).performClick();
        assertEquals(server.getHost() + "/uploads/1.jpg", started(game, ImageViewerActivity.class).getStringExtra("image_url"));
        View play = list.getAdapter().getView(0, null, list).findViewById(R.id.playButton);
        play.performClick();
        // Play starts an intent whose data is the vnd.youtube: scheme followed by the video id.
        assertEquals("vnd.youtube:Xk3Golazo01", shadowOf(game).getNextStartedActivity().getDataString());
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, so the second click reaches the app's error toast; it is switched
        // off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        play.performClick();
        assertEquals("No se han podido mostrar los datos por pantalla.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        list.getAdapter().getView(2, null, list).findViewById(R.id.reportButton).performClick();
        // Reporting asks first; only the positive button sends the report.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Comentario reportado correctamente.");

        byText(game, "Comentar").performClick();
        assertEquals("1", started(game, NewCommentActivity.class).getStringExtra("id"));
        // Switching the saved regType to email must block the editor and show the social-account
        // toast instead.
        loggedUser().edit().putString("regType", "email").commit();
        byText(game, "Comentar").performClick();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("Para completar esta acción, es necesario entrar con una cuenta de usuario de Facebook, Twitter o Google+.",
                ShadowToast.getTextOfLatestToast());

        click(game, R.id.addResultButton);
        // On a game that already has a score, the button asks first; the negative answer opens the
        // form to enter a different result.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertResultForm(game, "1 CD Vallecas - Racing Carabanchel");
        click(game, R.id.addResultButton);
        // The positive answer confirms the score; after the reload the rating rises from 3 to 4
        // balls.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Resultado confirmado correctamente.");
        waitLoaded(this, game);
        assertEquals(4, balls(game));

        GameActivity unplayed = openGame(this, "8").get();
        // Game 8 has no score, so the button opens the form directly, with no dialog to answer.
        click(unplayed, R.id.addResultButton);
        assertResultForm(unplayed, "8 Atlético Usera - Racing Carabanchel");
    }

    @Test
    public void commentScreenShowsTheTappedCommentWithZoomOrPlayOrNeitherAndToastsABadExtra() throws Exception {
        GameActivity game = openGame(this, "1").get();
        CommentActivity image = openComment(game, 1);
        JSONObject comment = new JSONObject(image.getIntent().getStringExtra("comment"));
        // The header joins the user name and the created_on value of the comment passed in the
        // extra.
        assertEquals("Ana " + comment.getString("created_on"), text(image, R.id.user_and_date));
        assertEquals("Foto del once inicial", text(image, R.id.content));
        assertEquals(server.getHost() + "/avatars/1.png", url(image, R.id.avatar));
        // The comment screen shows the _mid variant of the upload, while zoom opens the full
        // image.
        assertEquals(server.getHost() + "/uploads/1_mid.jpg", url(image, R.id.imageThumbnail));
        assertEquals("8", visibility(image, R.id.videoTumbnail));
        // The zoom button turns visible only after a while, so the test waits for it before
        // clicking.
        waitFor(() -> visibility(image, R.id.btn_zoom).equals("0"));
        click(image, R.id.btn_zoom);
        assertEquals(server.getHost() + "/uploads/1.jpg", started(image, ImageViewerActivity.class).getStringExtra("image_url"));

        CommentActivity video = openComment(game, 0);
        assertEquals("8", visibility(video, R.id.imageThumbnail));
        waitFor(() -> visibility(video, R.id.btn_play).equals("0"));
        // The video thumbnail address is built from the video id taken from the file path.
        assertEquals(server.getHost() + "/thumbnails/Xk3Golazo01.jpg", url(video, R.id.videoTumbnail));
        click(video, R.id.btn_play);
        assertEquals("ytv://Xk3Golazo01", started(video, OpenYouTubePlayerActivity.class).getDataString());
        JSONObject shortLink = new JSONObject(video.getIntent().getStringExtra("comment"));
        // The same comment, with its path rewritten as a youtu.be short link, must resolve to the
        // same video id.
        shortLink.getJSONArray("files").getJSONObject(0).put("path", "https://youtu.be/Xk3Golazo01");
        CommentActivity shortVideo = start(CommentActivity.class, new Intent().putExtra("comment", shortLink.toString()));
        waitFor(() -> visibility(shortVideo, R.id.btn_play).equals("0"));
        click(shortVideo, R.id.btn_play);
        assertEquals("ytv://Xk3Golazo01", started(shortVideo, OpenYouTubePlayerActivity.class).getDataString());

        CommentActivity plain = openComment(game, 2);
        assertEquals("Partidazo, el segundo gol fue de bandera.", text(plain, R.id.content));
        // A text-only comment hides all four media views.
        assertEquals("8 8 8 8", visibility(plain, R.id.imageThumbnail, R.id.btn_zoom, R.id.videoTumbnail, R.id.btn_play));
        // A missing extra and an extra that is not JSON each end in the comment-data toast.
        for (Intent bad : new Intent[] {new Intent(), new Intent().putExtra("comment", "{no es json")}) {
            ShadowToast.reset();
            start(CommentActivity.class, bad);
            assertEquals("No se han podido obtener los datos del comentario.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void imageViewerShowsTheImageAndSavesItOrTellsTheDownloadFailed() throws Exception {
        String url = server.getHost() + "/uploads/1.jpg";
        ImageViewerActivity viewer = start(ImageViewerActivity.class, new Intent().putExtra("image_url", url));
        // The viewer loads the given url straight into its WebView.
        assertEquals(url, shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
        click(viewer, R.id.saveButton);
        waitForToast("Imagen guardada correctamente");
        // Saved images go into an "elgolico" folder in external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "elgolico").listFiles();
        assertEquals(1, saved.length);
        // The name is elgolico_, four digits, five underscore-led pairs of digits, then .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("elgolico_\\d{4}(_\\d\\d){5}\\.jpg"));
        try (InputStream served = new URL(url).openStream()) {
            // The saved file must match the served bytes exactly.
            assertTrue(Arrays.equals(served.readAllBytes(), Files.readAllBytes(saved[0].toPath())));
        }

        // A download from a failing host shows the server toast and adds no file, so the folder
        // still holds one.
        CustomApplication.host = failingHost();
        ImageViewerActivity broken = start(ImageViewerActivity.class, new Intent().putExtra("image_url", CustomApplication.host + "/uploads/1.jpg"));
        click(broken, R.id.saveButton);
        waitForToast("No se han podido obtener los datos del servidor.");
        assertEquals(1, saved[0].getParentFile().listFiles().length);

        File folder = saved[0].getParentFile();
        // The folder is replaced by a plain file of the same name, so the next save has no folder
        // to write into and must show the save-error toast.
        assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile());
        click(viewer, R.id.saveButton);
        waitForToast("No se ha podido guardar la imagen.");
    }

    // ---- helpers, shared with CommentEditingTest ----

    /** Starts GameActivity as a game row does and waits until the game and its first comments page are shown. */
    static ActivityController<GameActivity> openGame(AppTest test, String id) {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("game_id", id)).setup();
        waitLoaded(test, controller.get());
        return controller;
    }

    /** A host where the stand-in knows no API path, so every call is answered with status ERROR. */
    static String refusingHost(AppTest test) {
        return test.server.getHost() + "/api";
    }

    static void waitLoaded(AppTest test, GameActivity game) {
        // Both conditions are needed: the latest dialog has closed, and the game's home team has
        // been filled in.
        test.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && text(game, R.id.home_team).length() > 0);
    }

    /** The seed's Twitter user signs in through the app's client, as the splash screen does with a saved account. */
    static void login(AppTest test) {
        test.call("/api/twitter_login", false, "access_token", "tw-token-luis", "screen_name", "luis_futbol");
        // The static flag and the saved regType are set alongside the API login; regType twitter
        // is what lets the Comentar button open the editor.
        CustomApplication.loggedIn = true;
        test.loggedUser().edit().putString("regType", "twitter").commit();
    }

    static String text(Object in, int... ids) {
        StringBuilder out = new StringBuilder();
        // Values are joined with single spaces and no leading space; each id must name a TextView.
        for (int id : ids) out.append(out.length() > 0 ? " " : "").append(((TextView) view(in, id)).getText());
        return out.toString();
    }

    static View byText(Object in, String text) {
        // The search starts at an activity's decor view or at the given view, goes depth first and
        // returns the first TextView whose text matches exactly, or null when none does.
        View view = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String url(Object in, int id) {
        // url is what the WebImageView was asked to load, so it can be checked without waiting for
        // the image.
        return ((WebImageView) view(in, id)).url;
    }

    /** Visibilities, as "0" (VISIBLE) or "8" (GONE), separated by spaces. */
    static String visibility(Object in, int... ids) {
        StringBuilder out = new StringBuilder();
        // getVisibility returns View.VISIBLE as 0 and View.GONE as 8, which are the values the
        // tests compare against.
        for (int id : ids) out.append(out.length() > 0 ? " " : "").append(view(in, id).getVisibility());
        return out.toString();
    }

    static int balls(GameActivity game) {
        // Each rating ball is one child view of scoreRating.
        return ((ViewGroup) game.findViewById(R.id.scoreRating)).getChildCount();
    }

    private static String shared(GameActivity game) {
        // Share goes through a chooser, and the text is read from the intent wrapped inside it.
        byText(game, "Compartir").performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private CommentActivity openComment(GameActivity game, int position) {
        ListView list = (ListView) game.findViewById(R.id.commentList);
        // The item click records a CommentActivity intent, which is then used to start the comment
        // screen with exactly the extra the game sent.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return start(CommentActivity.class, started(game, CommentActivity.class));
    }

    private static void assertResultForm(Activity game, String idAndTeams) {
        Intent form = started(game, NewResultActivity.class);
        // id, home and away team are joined as "id home - away" for a single comparison.
        assertEquals(idAndTeams, form.getStringExtra("id") + " " + form.getStringExtra("home_team") + " - " + form.getStringExtra("away_team"));
    }
}
