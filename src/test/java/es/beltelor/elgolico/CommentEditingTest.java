/*
 * Tests the result and comment forms, the YouTube search screen, web image loading and the image
 * cache against the test backend. Helpers imported from GameTest drive the game screen. Local
 * helpers fake the camera and the gallery by answering the started intent with receiveResult. A
 * saved result or comment is read back both from the server's API and from the refreshed game
 * screen.
 */
package es.beltelor.elgolico;

import static es.beltelor.elgolico.GameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.*;

import javax.imageio.ImageIO;

import es.beltelor.elgolico.activities.*;
import es.beltelor.elgolico.ui.WebImageView;
import es.beltelor.elgolico.utils.ImageCache;
import es.beltelor.elgolico.utils.ImageCacheObject;

/** New result, new comment, YouTube search and the web images with their cache. */
public class CommentEditingTest extends AppTest {
    @Test
    public void newResultIsSavedAndTheGameShowsItWhenComingBack() {
        login(this);
        // openGame returns the controller so the test can later pause and resume the same
        // GameActivity.
        ActivityController<GameActivity> controller = openGame(this, "8");
        GameActivity game = controller.get();
        click(game, R.id.addResultButton);
        // The form is started with the intent the game queued, so it receives the game's team
        // names.
        NewResultActivity form = start(NewResultActivity.class, started(game, NewResultActivity.class));
        assertEquals("Atlético Usera Racing Carabanchel", text(form, R.id.home, R.id.away));
        type(form, R.id.home_score, "3");
        type(form, R.id.away_score, "1");
        click(form, R.id.btn_save);
        waitForToast("Resultado guardado correctamente.");
        assertTrue(form.isFinishing());

        // Pausing and resuming runs ElGolicoActivity.onResume again, which calls initComponents,
        // where the screen reloads its data.
        controller.pause().resume();
        waitLoaded(this, game);
        assertEquals("3 1", text(game, R.id.home_score, R.id.away_score));
        assertEquals(1, balls(game));
    }

    @Test
    public void newResultStaysOnARefusalOrFailureAndSendsSuspended() throws Exception {
        // Started from a hand-made intent with the id and team names while not signed in, so the
        // first save is refused.
        NewResultActivity form = start(NewResultActivity.class, new Intent().putExtra("id", "8")
                .putExtra("home_team", "Atlético Usera").putExtra("away_team", "Racing Carabanchel"));
        type(form, R.id.home_score, "3");
        type(form, R.id.away_score, "1");
        assertSaveStaysOnRefusalAndFailure(form, "No se ha podido guardar el resultado.");

        // The helper left the host failing; restoring it lets the suspended save go through.
        CustomApplication.host = server.getHost();
        // With empty scores and suspended checked, the form still saves, and the server keeps the
        // scores as 0 - 0.
        type(form, R.id.home_score, "");
        type(form, R.id.away_score, "");
        ((CheckBox) form.findViewById(R.id.suspendedCheckBox)).setChecked(true);
        click(form, R.id.btn_save);
        waitForToast("Resultado guardado correctamente.");
        // Read back through the API to check what the form actually sent.
        JSONObject game = call("/api/get_game", false, "game_id", "8").getJSONObject("game");
        assertEquals("true 0 - 0", game.getBoolean("suspended") + " " + game.getString("home_score") + " - " + game.getString("away_score"));
    }

    @Test
    public void newCommentWithACameraPhotoIsSavedAndShownWhenComingBack() throws Exception {
        login(this);
        ActivityController<GameActivity> controller = openGame(this, "1");
        GameActivity game = controller.get();
        // byText finds the comment button by its label.
        byText(game, "Comentar").performClick();
        NewCommentActivity editor = start(NewCommentActivity.class, started(game, NewCommentActivity.class));
        type(editor, R.id.content, "Así celebramos el gol");
        // The 64 pixel width is checked again later, on the uploaded JPEG.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        takePhoto(editor, photo);
        assertChoices(editor, View.GONE);
        // The thumbnail holds the very bitmap that the camera returned.
        assertSame(photo, bitmapOf(view(editor, R.id.thumbnail_image)));
        // "0" is View.VISIBLE written as text.
        assertEquals("0", visibility(editor, R.id.btn_close_thumbnail));
        click(editor, R.id.btn_close_thumbnail);
        assertChoices(editor, View.VISIBLE);
        // Closing the thumbnail removes its view from the layout rather than hiding it.
        assertNull(editor.findViewById(R.id.thumbnail));

        // A second photo is taken because the first one was discarded.
        takePhoto(editor, photo);
        click(editor, R.id.btn_save);
        waitForToast("Comentario guardado correctamente.");
        assertTrue(editor.isFinishing());
        JSONObject saved = newestComment();
        assertEquals("Así celebramos el gol", saved.getString("content"));
        JSONObject file = saved.getJSONArray("files").getJSONObject(0);
        assertEquals("image", file.getString("type"));
        // The image is served at the returned path plus ".jpg", and reading it with ImageIO shows
        // the upload kept the 64 pixel width.
        assertEquals(64, ImageIO.read(new URL(server.getHost() + file.getString("path") + ".jpg")).getWidth());

        // The resume refreshes the comments, and the new one comes first of the four.
        controller.pause().resume();
        waitLoaded(this, game);
        ListView list = (ListView) game.findViewById(R.id.commentList);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Así celebramos el gol", text(row, R.id.text));
        // A comment with an image shows a zoom button.
        assertEquals("0", visibility(row, R.id.zoomButton));
    }

    @Test
    public void youtubeSearchGivesThePickedVideoToTheNewComment() throws Exception {
        login(this);
        NewCommentActivity editor = start(NewCommentActivity.class, new Intent().putExtra("id", "1"));
        // The YouTube button starts the search for a result; the same intent is used later to
        // deliver the answer.
        click(editor, R.id.btn_youtube);
        Intent pick = started(editor, YoutubeSearchActivity.class);
        YoutubeSearchActivity search = start(YoutubeSearchActivity.class, pick);
        type(search, R.id.query, "parada");
        click(search, R.id.btn_search);
        ListView list = (ListView) search.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Parada increíble del portero", text(row, R.id.title));
        // Thumbnail URLs point at the test host's /thumbnails path, so the image load is served
        // locally.
        String thumbnail = server.getHost() + "/thumbnails/Pq7Parada02.jpg";
        WebImageView shown = (WebImageView) row.findViewById(R.id.thumbnail);
        assertEquals(thumbnail, shown.url);
        // The image loads asynchronously; 320 is the served thumbnail's width.
        waitFor(() -> bitmapOf(shown) != null && bitmapOf(shown).getWidth() == 320);
        // Clicking the row fires the item listener, which returns the video id and thumbnail URL
        // and finishes the search.
        list.performItemClick(row, 0, 0);
        assertTrue(search.isFinishing() && shadowOf(search).getResultCode() == Activity.RESULT_OK);
        Intent chosen = shadowOf(search).getResultIntent();
        assertEquals("Pq7Parada02 " + thumbnail, chosen.getStringExtra("id") + " " + chosen.getStringExtra("thumbnail_url"));

        // Delivers the search's result intent to the editor, as if the search screen had returned
        // it.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertChoices(editor, View.GONE);
        assertEquals(thumbnail, url(editor, R.id.thumbnail_image));
        type(editor, R.id.content, "Vaya parada");
        click(editor, R.id.btn_save);
        waitForToast("Comentario guardado correctamente.");
        JSONObject file = newestComment().getJSONArray("files").getJSONObject(0);
        // The saved file has type youtube and a watch URL built from the video id.
        assertEquals("youtube http://www.youtube.com/watch?v=Pq7Parada02", file.getString("type") + " " + file.getString("path"));
    }

    @Test
    public void newCommentTakesAGalleryPhotoAndToastsARefusalOrFailureAsDoesTheSearch() throws Exception {
        NewCommentActivity editor = start(NewCommentActivity.class, new Intent().putExtra("id", "1"));
        // The gallery button asks for any image through ACTION_PICK.
        click(editor, R.id.btn_choose_existing);
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK + " image/*", gallery.getAction() + " " + gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Robolectric's MediaStore.Images.Media.getBitmap doesn't read the provider: it makes a bitmap of the hinted size
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 50, 40);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // 50 is the hinted width, so the bitmap was read from the picked URI.
        assertEquals(50, bitmapOf(view(editor, R.id.thumbnail_image)).getWidth());
        assertChoices(editor, View.GONE);

        // Not signed in yet, so the first save is refused; the helper then signs in and the save
        // fails on the failing host.
        assertSaveStaysOnRefusalAndFailure(editor, "No se ha podido guardar el comentario.");
        // Clears the earlier toast so waitForToast cannot match a leftover toast with the same
        // text.
        ShadowToast.reset();
        YoutubeSearchActivity search = start(YoutubeSearchActivity.class, new Intent());
        // The host is still the failing one the helper set, so this search fails.
        click(search, R.id.btn_search);
        waitForToast("No se han podido obtener los datos del servidor.");
        CustomApplication.host = server.getHost();
        click(search, R.id.btn_search);
        ListView list = (ListView) search.findViewById(R.id.list);
        waitFor(() -> list.getCount() > 0);
        // A refused search must empty the list again rather than keep the earlier rows.
        CustomApplication.host = refusingHost(this);
        ShadowToast.reset();
        click(search, R.id.btn_search);
        waitForToast("No se han podido obtener los datos del servidor.");
        assertEquals(0, list.getCount());
    }

    @Test
    public void webImageLoadsOnceThenComesFromTheCacheAndShowsOnlyTheLatestAsk() {
        String thumbnail = server.getHost() + "/thumbnails/Zr9Resumen3.jpg";
        Context app = RuntimeEnvironment.getApplication();
        WebImageView first = new WebImageView(app, null), second = new WebImageView(app, null), view = new WebImageView(app, null);
        // first loads over HTTP; second uses the same URL and must get the identical bitmap from
        // the cache.
        first.loadImage(thumbnail);
        waitFor(() -> bitmapOf(first) != null);
        assertEquals(320, bitmapOf(first).getWidth());
        second.loadImage(thumbnail);
        waitFor(() -> bitmapOf(second) != null);
        assertSame(bitmapOf(first), bitmapOf(second));

        final int[] loaded = new int[1];
        // Counts the images this view reports as loaded.
        view.onImageLoaded = v -> loaded[0]++;
        // Two loads in a row: only the latest URL's image may reach the view, and the callback
        // fires just once.
        view.loadImage(server.getHost() + "/avatars/2.png");
        view.loadImage(thumbnail);
        waitFor(() -> bitmapOf(view) == bitmapOf(first));
        assertEquals(1, loaded[0]);
    }

    @Test
    public void imageCacheDropsTheLeastRecentlyStoredOrReadImage() {
        Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Room for exactly three 10×10 ARGB_8888 bitmaps of the same size.
        ImageCache cache = new ImageCache(3 * ImageCacheObject.bitmapSize(first));
        cache.putImage("a", first);
        // Each step waits for a new millisecond, so no two entries share a timestamp.
        nextMillisecond();
        cache.putImage("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        nextMillisecond();
        cache.putImage("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        nextMillisecond();
        // Reading "a" refreshes its timestamp, so "b" becomes the oldest.
        assertSame(first, cache.getImage("a"));
        nextMillisecond();
        // Adding "d" overflows by one image and drops "b", the least recent.
        cache.putImage("d", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertEquals("[a, c, d]", new TreeSet<>(cache.storage.keySet()).toString());
        nextMillisecond();
        // Next "c", now the oldest, goes when "e" arrives.
        cache.putImage("e", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertEquals("[a, d, e]", new TreeSet<>(cache.storage.keySet()).toString());
        // Three equal bitmaps fill the cache exactly.
        assertEquals(cache.maxSize, cache.totalSize);
    }

    /** Saving logged out shows the refusal, and logged in against a failing host the failure; the form stays open. */
    private void assertSaveStaysOnRefusalAndFailure(Activity form, String refusal) {
        // Runs first while not signed in, so the save is refused.
        click(form, R.id.btn_save);
        waitForToast(refusal);
        assertFalse(form.isFinishing());
        login(this);
        // Leaves the host failing; callers restore it before they save again.
        CustomApplication.host = failingHost();
        click(form, R.id.btn_save);
        waitForToast("No se han podido obtener los datos del servidor.");
        assertFalse(form.isFinishing());
    }

    private void takePhoto(NewCommentActivity editor, Bitmap photo) {
        click(editor, R.id.btn_take_photo);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture result carries the bitmap in the "data" extra, as the platform's camera does
        // for a capture without an output URI.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    private static void assertChoices(NewCommentActivity editor, int shown) {
        // All three choices are compared in one string, so a failure shows every visibility.
        assertEquals(shown + " " + shown + " " + shown, visibility(editor, R.id.btn_take_photo, R.id.btn_choose_existing, R.id.btn_youtube));
    }

    private JSONObject newestComment() throws Exception {
        // The test relies on get_comments listing game 1's newest comment first.
        return call("/api/get_comments", false, "id", "1").getJSONArray("comments").getJSONObject(0);
    }

    private static Bitmap bitmapOf(View view) {
        Drawable shown = ((ImageView) view).getDrawable();
        // Returns null for any other drawable, or for none, so waitFor can poll before the image
        // arrives.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    /** Cache entries are ordered by their millisecond timestamps. */
    private static void nextMillisecond() {
        // Busy-waits until the millisecond clock changes.
        long now = new Date().getTime();
        while (new Date().getTime() == now) Thread.yield();
    }
}
