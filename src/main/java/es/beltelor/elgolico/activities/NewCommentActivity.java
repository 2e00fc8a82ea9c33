/*
 * Lets the user write a comment on a game and attach either one image, taken with the camera or
 * picked from the gallery, or one YouTube video chosen in YoutubeSearchActivity. The game id comes
 * from the launching intent's "id" extra. Attachments arrive in onActivityResult, which keeps
 * image and youtubeId from both being set and shows a thumbnail in place of the three attach
 * buttons. On save, the text, the id and the attachment are posted to /api/save_comment with a
 * longer client timeout, and an image is first written to a PNG file in the cache directory.
 * saveComment restores the timeout and reports the outcome, and its success path deletes the
 * temporary file.
 */
package es.beltelor.elgolico.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.EditTextWithBackEvent;
import es.beltelor.elgolico.ui.WebImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class NewCommentActivity extends ElGolicoActivity {
	
	/**
	 * These are the request codes passed to startActivityForResult. onActivityResult tells the
	 * three pickers apart by them.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int LIBRARY_REQUEST = 1900;
    private static final int YOUTUBE_REQUEST = 1999;

    String gameId;

    /**
     * Only one of image and youtubeId is set at a time. Each result in onActivityResult clears the
     * other kind, and the close button clears both.
     */
    Bitmap image;

    String youtubeId;
    String youtubeThumbnail;

    /**
     * A temporary PNG written by createAttachment just before posting.
     */
    File imageAttachment;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_comment);

        // getExtras returns null when the launching intent has no extras. So this activity must be
        // started with an "id" extra, or this line throws a NullPointerException.
        Bundle extras = getIntent().getExtras();
        gameId = extras.getString("id");

        EditTextWithBackEvent content = (EditTextWithBackEvent)findViewById(R.id.content);
        content.mOnImeBack = onBackKey;

        ImageButton btnCamera = (ImageButton)findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(btnCameraOnClick);

        Button btnSave = (Button)findViewById(R.id.btn_save);
        btnSave.setOnClickListener(btnSaveOnClick);

        btnTakePhoto = (Button)findViewById(R.id.btn_take_photo);
        btnTakePhoto.setOnClickListener(btnTakePhotoOnClick);

        btnChooseExisting = (Button)findViewById(R.id.btn_choose_existing);
        btnChooseExisting.setOnClickListener(btnChooseExistingOnClick);

        btnYoutube = (Button)findViewById(R.id.btn_youtube);
        btnYoutube.setOnClickListener(btnSelectFromYoutubeOnClick);
	}

    View.OnClickListener btnCameraOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
        }
    };

    View.OnClickListener btnSaveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressDialog = ProgressDialog.show(NewCommentActivity.this, "", "Guardando...", true, true);
            RequestParams params = new RequestParams();
            params.put("id", gameId);
            params.put("content", ((EditTextWithBackEvent)findViewById(R.id.content)).getText().toString());
            // An image is checked before a video, though only one of them can be set. If the PNG
            // cannot be written or attached, a toast is shown and the comment is still posted
            // without the image.
            if(image != null) {
                createAttachment();
                if(imageAttachment != null) {

                    try {
                        params.put("file-data", imageAttachment);
                    } catch (Exception e) {
                        Toast message = Toast.makeText(NewCommentActivity.this, "No se ha podido guardar la imagen adjunta al comentario.", Toast.LENGTH_LONG);
                        message.show();
                    }
                } else {
                    Toast message = Toast.makeText(NewCommentActivity.this, "No se ha podido guardar la imagen adjunta al comentario.", Toast.LENGTH_LONG);
                    message.show();
                }
            } else if(youtubeId != null) {
                params.put("youtube_url", "http://www.youtube.com/watch?v=" + youtubeId);
            }

            // 120000 ms is two minutes, allowing for an upload that may carry a full-size gallery
            // image. saveComment sets the timeout back to 30000 ms in both onSuccess and
            // onFailure.
            ElgolicoApiClient.getInstance().client.setTimeout(120000);
            ElgolicoApiClient.getInstance().post("/api/save_comment", params, saveComment);
        }
    };

    JsonHttpResponseHandler saveComment = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The timeout is reset before anything else, so later requests use 30000 ms again
            // whatever this response holds.
            ElgolicoApiClient.getInstance().client.setTimeout(30000);
            progressDialog.cancel();
            try {
                if (response.getString("status").equals("OK")) {
                    Toast message = Toast.makeText(NewCommentActivity.this, "Comentario guardado correctamente.", Toast.LENGTH_LONG);
                    message.show();
                    NewCommentActivity.this.finish();
                    progressDialog.cancel();
                } else {
                    Toast message = Toast.makeText(NewCommentActivity.this, "No se ha podido guardar el comentario.", Toast.LENGTH_LONG);
                    message.show();
                }
            } catch (Exception e) {
                Toast message = Toast.makeText(NewCommentActivity.this, "No se ha podido guardar el comentario.", Toast.LENGTH_LONG);
                message.show();
                return;
            } finally {
                if(imageAttachment != null) {
                    imageAttachment.delete();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            ElgolicoApiClient.getInstance().client.setTimeout(30000);
            progressDialog.cancel();
            error.printStackTrace();
            Toast message = Toast.makeText(NewCommentActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
            message.show();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, error);
        }
    };

    Button btnTakePhoto;
    View.OnClickListener btnTakePhotoOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no output URI given, the camera app returns only a small Bitmap under the
            // result's "data" extra, which onActivityResult reads.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    };

    Button btnChooseExisting;
    View.OnClickListener btnChooseExistingOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker returns a content Uri, which onActivityResult decodes with
            // MediaStore.Images.Media.getBitmap.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, LIBRARY_REQUEST);
        }
    };

    Button btnYoutube;
    View.OnClickListener btnSelectFromYoutubeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(NewCommentActivity.this, YoutubeSearchActivity.class);
            startActivityForResult(i, YOUTUBE_REQUEST);
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker that ends with any result other than RESULT_OK changes nothing. Each accepted
        // result clears the other kind of attachment before calling displayThumbnail.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            image = (Bitmap) data.getExtras().get("data");
            youtubeId = null;
            youtubeThumbnail = null;
            displayThumbnail();
        } else if(requestCode == YOUTUBE_REQUEST && resultCode == Activity.RESULT_OK) {
            youtubeId = data.getExtras().getString("id");
            youtubeThumbnail = data.getExtras().getString("thumbnail_url");
            image = null;
            displayThumbnail();
        } else if(requestCode == LIBRARY_REQUEST && resultCode == RESULT_OK) {
            Uri photoUri = data.getData();
            try {
                // getBitmap decodes the image at full size. If it throws, image and the video
                // fields keep their previous values and only a toast is shown.
                image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                youtubeId = null;
                youtubeThumbnail = null;
                displayThumbnail();
            } catch (Exception e) {
                Toast message = Toast.makeText(NewCommentActivity.this, "No se ha podido obtener la imagen.", Toast.LENGTH_LONG);
                message.show();
            }
        }
    }

    /**
     * Hides the three attach buttons and appends a thumbnail view to the actions row. A bitmap is
     * shown directly, while a YouTube preview is loaded from its address. If neither is set, the
     * attach buttons are shown again, although the inflated view stays in the row.
     */
    private void displayThumbnail() {
        btnTakePhoto.setVisibility(View.GONE);
        btnChooseExisting.setVisibility(View.GONE);
        btnYoutube.setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View thumbnail = inflater.inflate(R.layout.thumbnail, null);
        LinearLayout actions = (LinearLayout)findViewById(R.id.actions);
        actions.addView(thumbnail);
        WebImageView thumbnailImage = (WebImageView)thumbnail.findViewById(R.id.thumbnail_image);
        ImageButton btnClose = (ImageButton)thumbnail.findViewById(R.id.btn_close_thumbnail);
        btnClose.setOnClickListener(btnCloseThumbnailOnClick);
        if(image != null) {
            thumbnailImage.setImageBitmap(image);
            btnClose.setVisibility(View.VISIBLE);
        } else if(youtubeThumbnail != null) {
            thumbnailImage.loadImage(youtubeThumbnail);
            btnClose.setVisibility(View.VISIBLE);
        } else {
            btnTakePhoto.setVisibility(View.VISIBLE);
            btnChooseExisting.setVisibility(View.VISIBLE);
            btnYoutube.setVisibility(View.VISIBLE);
        }
    }

    View.OnClickListener btnCloseThumbnailOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            image = null;
            youtubeId = null;
            youtubeThumbnail = null;

            LinearLayout actions = (LinearLayout)findViewById(R.id.actions);
            // Removes the view found by R.id.thumbnail from the actions row. Together with the
            // cleared fields above, this means Save posts no attachment.
            actions.removeView(findViewById(R.id.thumbnail));

            btnTakePhoto.setVisibility(View.VISIBLE);
            btnChooseExisting.setVisibility(View.VISIBLE);
            btnYoutube.setVisibility(View.VISIBLE);
        }
    };

    EditTextWithBackEvent.OnBackKey onBackKey = new EditTextWithBackEvent.OnBackKey() {
        public void onBackKey() {
        }
    };

    @Override
    protected void onPause() {
        // Hiding the keyboard on pause also covers leaving for the camera, gallery or YouTube
        // search screens.
        hideKeyboard();
        super.onPause();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        EditTextWithBackEvent content = (EditTextWithBackEvent)findViewById(R.id.content);
        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
    }

    private void createAttachment() {
        try {
            // The same file name is reused on every save, so a new attachment replaces the
            // previous one. createNewFile just returns false if the file exists, and the
            // FileOutputStream below truncates it.
            imageAttachment = new File(getCacheDir(), "attachment.png");
            imageAttachment.createNewFile();
            // The bitmap is first encoded into memory and then written to the file in a single
            // call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            bos.flush();
            bos.close();
            FileOutputStream fos = new FileOutputStream(imageAttachment);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Any failure leaves imageAttachment null, which btnSaveOnClick reports with a toast
            // before posting the comment without the image.
            imageAttachment = null;
        }
    }

    public void setupActionBar(){
        super.setupActionBar();

        loginButton.setVisibility(View.GONE);
        notificationsButton.setVisibility(View.GONE);
        profileButton.setVisibility(View.GONE);

        // Unlike the other screens, this one also hides the web button.
        webButton.setVisibility(View.GONE);
    }
}
