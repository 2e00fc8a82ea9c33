/*
 * Shows one comment passed as a JSON string in the launching intent's "comment" extra: author and
 * date, text, avatar, and at most one attachment taken from the first entry of its "files" array.
 * onCreate parses the JSON and finds the views, and initComponents fills them, so it depends on
 * those fields already being set. An image attachment loads a mid-size thumbnail, and once that
 * loads a zoom button opens the full image. A YouTube attachment first asks the API for thumbnail
 * data, and once that thumbnail loads a play button opens the video player.
 */
package es.beltelor.elgolico.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.WebImageView;
import es.beltelor.elgolico.utils.YoutubeUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends ElGolicoActivity {

	/**
	 * Set from the parsed extra in onCreate; if parsing fails it stays null, so initComponents
	 * throws, catches it and shows its own toast.
	 */
	JSONObject comment;
	TextView userAndDate;
	TextView content;
	WebImageView avatar;
	WebImageView image;
	WebImageView youtube;

	/**
	 * Set in initComponents before the info request is sent, and read later by the play button to
	 * build the player URI.
	 */
	String youtubeVideoId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.comment);

		try {
			final Bundle extras = this.getIntent().getExtras();
			// A missing extras bundle or invalid JSON throws here; the toast is shown but the
			// activity stays open with empty views.
			this.comment = new JSONObject(extras.getString("comment"));

			// Get views
			this.userAndDate = (TextView) this.findViewById(R.id.user_and_date);
			this.content = (TextView) this.findViewById(R.id.content);
			this.avatar = (WebImageView) this.findViewById(R.id.avatar);
			this.image = (WebImageView) this.findViewById(R.id.imageThumbnail);
			this.youtube = (WebImageView) this.findViewById(R.id.videoTumbnail);
		}
		catch (final Exception e) {

			final Toast message = Toast.makeText(this, "No se han podido obtener los datos del comentario.", Toast.LENGTH_LONG);
			message.show();
		}

	}

	@Override
	public void initComponents() {

		super.initComponents();

		try {
			// get returns an Object, so any JSON type is turned into text, with one space between
			// name and date.
			this.userAndDate.setText(this.comment.get("user_name") + " " + this.comment.get("created_on"));
			this.content.setText(this.comment.getString("content"));

			// The server sends relative paths, so BASE_URL is prefixed here and for every file
			// path below.
			this.avatar.loadImage(ElgolicoApiClient.BASE_URL + this.comment.getString("user_avatar"));

			final JSONArray files = this.comment.getJSONArray("files");

			// Only the first file is used. An empty array hides both thumbnail views, while an
			// unknown type leaves both as the layout defines them.
			if (files.length() > 0) {

				final JSONObject file = files.getJSONObject(0);

				if (file.getString("type").equals("image")) {

					// The callback is attached before loadImage so the zoom button appears once
					// the thumbnail arrives.
					this.image.onImageLoaded = this.imageThumbnailLoaded;
					// For a path "/up/a" this loads BASE_URL + "/up/a_mid.jpg", while the zoom
					// button opens BASE_URL + "/up/a.jpg".
					this.image.loadImage(ElgolicoApiClient.BASE_URL + file.getString("path") + "_mid.jpg");

					this.youtube.setVisibility(View.GONE);
				}
				else if (file.getString("type").equals("youtube")) {

					final RequestParams params = new RequestParams();
					this.youtubeVideoId = YoutubeUtils.extractId(file.getString("path"));
					params.put("id", this.youtubeVideoId);
					// The reply arrives asynchronously in youtubeInfo, which then starts the
					// thumbnail load.
					ElgolicoApiClient.getInstance().get("/api/youtube_info", params, this.youtubeInfo);

					this.image.setVisibility(View.GONE);
				}
			}
			else {

				this.image.setVisibility(View.GONE);
				this.youtube.setVisibility(View.GONE);
			}

		}
		catch (final Exception e) {

			final Toast message = Toast.makeText(this, "No se han podido obtener los datos del comentario.", Toast.LENGTH_LONG);
			message.show();
		}
	}

	@Override
	public void setupActionBar() {

		super.setupActionBar();

		// Logged in shows notifications and profile and hides login; logged out shows only login.
		if (CustomApplication.loggedIn) {
			this.loginButton.setVisibility(View.GONE);
			this.notificationsButton.setVisibility(View.VISIBLE);
			this.profileButton.setVisibility(View.VISIBLE);
		}
		else {
			this.loginButton.setVisibility(View.VISIBLE);
			this.notificationsButton.setVisibility(View.GONE);
			this.profileButton.setVisibility(View.GONE);
		}
	}


	JsonHttpResponseHandler youtubeInfo = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {

			try {
				// Any status other than "OK", or a missing key, ends in the same server-error
				// toast.
				if (response.getString("status").equals("OK")) {

					final WebImageView youtube = (WebImageView) CommentActivity.this.findViewById(R.id.videoTumbnail);
					youtube.onImageLoaded = CommentActivity.this.youtubeThumbnailLoaded;
					youtube.loadImage(response.getString("thumbnail_url"));
				}
				else {
					final Toast message = Toast.makeText(CommentActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
					message.show();
				}
			}
			catch (final Exception e) {

				final Toast message = Toast.makeText(CommentActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
				message.show();
			}
		}

		@Override
		public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {

			final Toast message = Toast.makeText(CommentActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
		}
		// The JSON-error variant passes to the string variant, so both failure kinds show one
		// toast.
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			onFailure(statusCode, headers, (String) null, throwable);
		}
	};


	/**
	 * Makes the play button visible and clickable only after the video thumbnail has loaded.
	 */
	WebImageView.OnImageLoaded youtubeThumbnailLoaded = new WebImageView.OnImageLoaded() {

		@Override
		public void onLoaded(final ImageView webImageView) {

			final ImageButton btnPlay = (ImageButton) CommentActivity.this.findViewById(R.id.btn_play);
			btnPlay.setOnClickListener(CommentActivity.this.btnPlayOnClick);
			btnPlay.setVisibility(View.VISIBLE);
		}
	};


	WebImageView.OnImageLoaded imageThumbnailLoaded = new WebImageView.OnImageLoaded() {

		@Override
		public void onLoaded(final ImageView webImageView) {

			final ImageButton btnZoom = (ImageButton) CommentActivity.this.findViewById(R.id.btn_zoom);
			btnZoom.setOnClickListener(CommentActivity.this.btnZoomOnClick);
			btnZoom.setVisibility(View.VISIBLE);
		}
	};


	View.OnClickListener btnPlayOnClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			final Intent videoIntent = new Intent(null, Uri.parse("ytv://" + CommentActivity.this.youtubeVideoId), CommentActivity.this, OpenYouTubePlayerActivity.class);
			CommentActivity.this.startActivity(videoIntent);
		}
	};

	View.OnClickListener btnZoomOnClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			try {
				// Reads the same first file that initComponents showed, so a zoom is only offered
				// for that entry.
				final JSONObject file = CommentActivity.this.comment.getJSONArray("files").getJSONObject(0);

				final Intent myIntent = new Intent(CommentActivity.this, ImageViewerActivity.class);
				myIntent.putExtra("image_url", ElgolicoApiClient.BASE_URL + file.getString("path") + ".jpg");
				CommentActivity.this.startActivityForResult(myIntent, 0);
			}
			catch (final Exception e) {

				final Toast message = Toast.makeText(CommentActivity.this, "No se ha podido cargar la imagen.", Toast.LENGTH_LONG);
				message.show();
			}
		}
	};
}
