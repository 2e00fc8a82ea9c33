/*
 * Shows one game's details, its score rating and a paged list of its comments, all fetched from
 * the server, and lets the user share the game, add or confirm a result, add a comment, and report
 * comments. onCreate reads the game id and binds the widgets. initComponents requests the game,
 * and the loadGame handler fills the header, clears the comment list and asks for page 1.
 * getComments appends each page to the shared comments list, and the adapter asks for the next
 * page once a row far enough down is bound. Until loadGame succeeds, game is null, so actions that
 * read it end in their catch block and show an error toast.
 */
package es.beltelor.elgolico.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.WebImageView;
import es.beltelor.elgolico.utils.YoutubeUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on progressDialog, loginButton, notificationsButton, profileButton and trackEvent, which
 * it does not declare and so inherits from ElGolicoActivity. The same progressDialog field is
 * reassigned by every request and cancelled by the matching handler.
 */
public class GameActivity extends ElGolicoActivity {
	
	/*
	 * variables pasadas desde la vista anterior
	 */
	String game_id; // id del juego
	
	/*
	 * elementos de la vista
	 */
	TextView leagueName; // nombre de la liga
	TextView home_team; // nombre del equipo local
	TextView away_team; // nombre del equipo visitante
	TextView home_score; // resultado del equipo local
	TextView away_score; // resultado del equipo visitante
	TextView date; // fecha y día de la semana
	LinearLayout scoreRating; // valoración por medio de balones de fútbol
	TextView total_comments; // número total de comentarios 
	TextView total_pictures; // número total de fotografías
	TextView total_videos; // número total de vídeos
	
	/**
	 * Screen density used to turn the 20 dp rating balls into pixels; at density 2.0 each ball is
	 * 40 px square.
	 */
	float scale; // ratio densidad de puntos
	
	ListView commentList; // lista de comentarios
	/**
	 * The same list object is handed to CommentsAdapter, so appending here and calling
	 * notifyDataSetChanged updates the ListView. The row buttons also index into it through their
	 * integer tags.
	 */
	ArrayList<JSONObject> comments = new ArrayList<JSONObject>(); // datos de los comentarios
	CommentsAdapter commentsAdapter; // adaptador de la lista de comentarios
	TextView emptyListLabel; // etiqueta "sin resultados"
	
	/*
	 * controlador de carga de la página
	 */
	public static int PAGE_SIZE = 25; // comentarios mostrados por página
	/**
	 * Zero means no page has arrived yet. It is incremented on every OK comments response, empty
	 * pages included, and drives both the next page number and the prefetch threshold.
	 */
	int lastPageLoaded = 0; // última página cargada
	/**
	 * Starts true so that rows bound before the first comments response cannot trigger a prefetch.
	 * loadNextPage sets it true, and every getComments outcome sets it false.
	 */
	boolean loading = true; // indica si se está cargando información
	/**
	 * Set once a page comes back empty, which stops further prefetching. Only clearComments resets
	 * it.
	 */
	boolean noMoreResultsAvailable = false; // indica si ya no hay más comentarios que mostrar
	
	/*
	 * información del juego
	 * (dejamos guardada la información de juego para
	 * podernos referir a ella desde otros métodos)
	 */
	JSONObject game;
	
	/*
	 * variables para compartir
	 */
	String shareTitle = "Elgolico.es";
	/**
	 * Filled in by loadGame; until then a share sends only a leading newline followed by the URL.
	 */
	String shareDescription = "";
	/**
	 * Built in onCreate from the host and the game id, so it is available even before the game
	 * loads.
	 */
	String shareURL = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The launching intent must carry a "game_id" string extra; getExtras() returns null when
        // there are no extras at all.
        setContentView(R.layout.game);
        
        // obtiene el id del juego de la vista anterior
        game_id = this.getIntent().getExtras().getString("game_id");
        
        // inicializa los widgets
	    home_team = (TextView)findViewById(R.id.home_team);
	    away_team = (TextView)findViewById(R.id.away_team);
	    home_score = (TextView)findViewById(R.id.home_score);
	    away_score = (TextView)findViewById(R.id.away_score);
	    date = (TextView)findViewById(R.id.date);
	    scoreRating = (LinearLayout)findViewById(R.id.scoreRating);
	    total_comments = (TextView)findViewById(R.id.total_comments);
	    total_pictures = (TextView)findViewById(R.id.total_pictures);
	    total_videos = (TextView)findViewById(R.id.total_videos);

	    commentList = (ListView)findViewById(R.id.commentList);
        // The adapter wraps the comments field itself rather than a copy, so comments and the
        // adapter's items are one list.
        commentsAdapter = new CommentsAdapter(this,R.layout.comment_cell,comments);
        commentList.setAdapter(commentsAdapter);
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole comment JSON goes to CommentActivity as a string, so that screen needs
                // no further request to show it.
                startActivity(new Intent(GameActivity.this, CommentActivity.class).putExtra("comment", comments.get(position).toString()));
            }
        });
	    emptyListLabel = (TextView)findViewById(R.id.emptyListLabel);
	    
		leagueName = (TextView)findViewById(R.id.league_name);
		
		// The share URL is built next from the intent id, not from the server's game data.
		scale = getResources().getDisplayMetrics().density;
        
		// información para compartir el juego
	    shareURL = CustomApplication.host + "/game/details?id=" + game_id;
	}

	/*
	 * inicializa los componentes y carga los eventos
	 */
	@Override
	public void initComponents() {
	    // Also called again by confirmResult after a successful confirmation, so every reload goes
	    // through the same get_game request and loadGame handler.
	    super.initComponents();
  		
  		// carga en segundo plano el juego
  		progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
		// The dialog is cancelable by the user, but the request is not cancelled with it; loadGame
		// still runs when the response arrives.
		RequestParams params = new RequestParams();
		params.put("game_id", game_id);
  		ElgolicoApiClient.getInstance().get("/api/get_game", params, loadGame);
	}
	
	/*
	 * restablece la lista de comentarios
	 */
	public void clearComments() {
		// Resets paging so that the next loadNextPage asks for page 1; called from loadGame so a
		// reload does not append to the old list. loading is left unchanged.
		lastPageLoaded = 0;
		noMoreResultsAvailable = false;
		comments.clear();
		((CommentsAdapter)commentList.getAdapter()).notifyDataSetChanged();
	}
	
	/*
	 * carga la siguiente página de comentarios
	 */
	public void loadNextPage() {
		// Requests page lastPageLoaded + 1, so after two pages it asks for page 3. It uses the id
		// from the loaded game, so game must be set first; otherwise the exception lands in the
		// catch and a toast is shown.
		try {
			progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
			// Set before the request goes out so that further row binds during the request do not
			// pass the adapter's prefetch test.
			loading = true;
			RequestParams params = new RequestParams();
			params.put("id", game.getString("id"));
			params.put("page", String.valueOf(lastPageLoaded + 1));
			ElgolicoApiClient.getInstance().get("/api/get_comments", params, getComments);
		} catch (Exception e) {
			Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener algunos de los datos del partido.", Toast.LENGTH_LONG);
			message.show();
		}
	}
	
	/*
	 * evento de compartir
	 */
	public void onClickedShare(View v) {
		// Sends plain text with the title as subject and the description, a newline and the URL as
		// body, for example "Partido A 2 - 1 B" on the first line and the game details URL on the
		// second.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		intent.putExtra(Intent.EXTRA_TEXT, shareDescription + "\n" + shareURL);
		startActivity(Intent.createChooser(intent, "Compartir via"));
	}
	
	/*
	 * evento de añadir o confirmar el resultado del juego
	 */
	public void onClickedAddResult(View v) {
		// A game flagged no_score goes straight to NewResultActivity. Otherwise the user chooses
		// between confirming the stored result and entering a new one. Both NewResultActivity
		// launches pass the game id and both team names from the loaded game.
		try {
			if (game.getBoolean("no_score")) {
			    Intent newResultIntent = new Intent(this, NewResultActivity.class);
			    newResultIntent.putExtra("id",game.getString("id"));
			    newResultIntent.putExtra("home_team",game.getString("home_team"));
			    newResultIntent.putExtra("away_team",game.getString("away_team"));
			    startActivityForResult(newResultIntent, 0);
			} else {
				new AlertDialog.Builder(GameActivity.this)
				.setMessage("¿Qué quieres hacer?")
				.setTitle("Resultado del partido")
				.setPositiveButton("Confirmar resultado", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    // Confirmation posts the intent's game_id with suspended set to "false";
		        	    // the reply is handled by confirmResult.
		        	    RequestParams params = new RequestParams();
			    		params.put("game_id", game_id);
			    		params.put("suspended", "false");
			    		progressDialog = ProgressDialog.show(GameActivity.this, "", "Cargando", true, true);
		    			ElgolicoApiClient.getInstance().post("/api/confirm_result", params, confirmResult);
		           }
		        })
		    	.setNegativeButton("Modificar resultado", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			                  // The JSON reads throw a checked exception inside this listener, so
			                  // they need their own try here; the outer catch does not cover code
			                  // run later from the dialog.
			                  Intent newResultIntent = new Intent(GameActivity.this, NewResultActivity.class);
			                  try {
								newResultIntent.putExtra("id",game.getString("id"));
								newResultIntent.putExtra("home_team",game.getString("home_team"));
								newResultIntent.putExtra("away_team",game.getString("away_team"));
								startActivityForResult(newResultIntent, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				}).show();
			}
		} catch (Exception e) {
			// Reached when game is still null or lacks one of the read keys.
			Toast message = Toast.makeText(this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
			message.show();
		}
	}

	/*
	 * evento de añadir un comentario nuevo
	 */
	public void onClickedAddComment(View v) {
        // Only a stored regType of facebook, twitter or googleplus in the "LoggedUser" preferences
        // opens the new comment screen. A missing value or any other type shows the explanatory
        // toast instead.
        SharedPreferences settings = getSharedPreferences("LoggedUser", MODE_PRIVATE);
        String regType = settings.getString("regType", null);
        if (regType != null && (regType.equals("facebook") || regType.equals("twitter") || regType.equals("googleplus"))) {
			try {
			    Intent newCommentIntent = new Intent(this, NewCommentActivity.class);
			    newCommentIntent.putExtra("id",game.getString("id"));
			    startActivityForResult(newCommentIntent, 0);
			} catch (Exception e) {
				Toast message = Toast.makeText(this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
				message.show();
			}
		} else {
			Toast message = Toast.makeText(GameActivity.this, "Para completar esta acción, es necesario entrar con una cuenta de usuario de Facebook, Twitter o Google+.", Toast.LENGTH_LONG);
			message.show();
		}
	}
	
	/*
	 * ajustamos la barra de navegación superior
	 * según el usuario haya iniciado sesión o no
	 */
	@Override
	public void setupActionBar() {
	    // The login button is shown exactly when the user is logged out, and the notifications and
	    // profile buttons exactly when logged in.
	    super.setupActionBar();
		if (CustomApplication.loggedIn) {
			loginButton.setVisibility(View.GONE);
			notificationsButton.setVisibility(View.VISIBLE);
			profileButton.setVisibility(View.VISIBLE);
		} else {
			loginButton.setVisibility(View.VISIBLE);
			notificationsButton.setVisibility(View.GONE);
			profileButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles the get_game reply. The header is filled only when status is "OK", and only then are
	 * comments reloaded.
	 */
	JsonHttpResponseHandler loadGame = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Cancelled first so the dialog closes on every success path, including ones that
			// later throw.
			progressDialog.cancel();
			try {
				// A missing "status" key throws and goes to the catch below. The game is then kept
				// in the field for the action handlers, and an analytics event is logged as
				// federation - home team - away team.
				if (response.getString("status").equals("OK")) {
					// obtiene la información del partido
					game = response.getJSONObject("game");
					
					// registramos el evento del juego
					trackEvent(game.getString("federation") + " - " + game.getString("home_team") + " - " + game.getString("away_team"));
					
					// cargamos los datos del partido
					leagueName.setText(game.getString("league") + " - " + game.getString("group"));
					// The header shows league and group together, for example "L - G", above the
					// two team names.
					home_team.setText(game.getString("home_team"));
					away_team.setText(game.getString("away_team"));
					// The scoreboard font is loaded from assets again on each load and applied to
					// both scores.
					Typeface face = Typeface.createFromAsset(GameActivity.this.getAssets(), "fonts/scoreboard.ttf");
					home_score.setText(game.getString("home_score"));
					home_score.setTypeface(face);
					away_score.setText(game.getString("away_score"));
					away_score.setTypeface(face);
					// Only a 0 - 0 score leaves the numbers out. A 2 - 0 game is shared with its
					// result.
					if (game.getString("home_score").equals("0") && game.getString("away_score").equals("0"))
						shareDescription = "Partido " + game.getString("home_team") + " - " + game.getString("away_team");
					else
						shareDescription = "Partido " + game.getString("home_team") + " " + game.getString("home_score") + " - " + game.getString("away_score") + " " + game.getString("away_team");
					// The server string is shown as sent; no date formatting happens here.
					date.setText(game.getString("played_on"));
					total_comments.setText(game.getString("total_comments") + " comentarios");
					total_pictures.setText(game.getString("total_pictures") + " fotos");
					total_videos.setText(game.getString("total_videos") + " vídeos");
					// rellenamos los balones con los que se valora el partido
					scoreRating.removeAllViews();
					// Old balls are removed first so that a reload does not double them. The count
					// is capped at 10: a rating of 3 draws 3 balls, 14 draws 10, and 0 or less
					// draws none.
					for (int i = 0; i < Math.min(game.getInt("score_rating"), 10); i++) {
						ImageView imageView = new ImageView(GameActivity.this);
						imageView.setImageResource(R.drawable.icon_football);
						// The 20 by 20 size is scaled to pixels. The 1 passed to setMargins is
						// already in pixels and is not scaled.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(20.0f * scale),(int)(20.0f * scale));
						lp.setMargins(1, 0, 0, 0);
						imageView.setLayoutParams(lp);
						scoreRating.addView(imageView);
					}
					
					// control del botón de añadir resultado
			        Button addResultButton = (Button)findViewById(R.id.addResultButton);
					// In both branches the button is visible exactly when show_date is false. A
					// missing show_date key is caught locally, so visibility stays as before and
					// the load continues.
					if (CustomApplication.loggedIn) {
						try {
							if (!game.getBoolean("show_date"))
						        addResultButton.setVisibility(View.VISIBLE);
							else
								addResultButton.setVisibility(View.GONE);
						}
						catch (JSONException e) { e.printStackTrace(); }
				    }
					else {
						try {
							if (!game.getBoolean("show_date"))
						        addResultButton.setVisibility(View.VISIBLE);
							else
								addResultButton.setVisibility(View.GONE);
						}
						catch (JSONException e) { e.printStackTrace(); }
					}
					
					// botón de ayuda
			        Button helpButton = (Button)findViewById(R.id.helpButton);
				    // A new listener replaces the old one on each load; it opens a dialog with the
				    // help text and a close button.
				    helpButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {	
							AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this)
								.setTitle("Elgolico")
								.setMessage(R.string.game_help)
								.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
			                     public void onClick(DialogInterface dialog, int which) {
			                  	   dialog.dismiss();
			                     }
			                    });
		                    builder.create().show();
						}
					});
	
				    // muestra los comentarios
				    clearComments();
				    // Runs only after the header is filled, because loadNextPage reads the id from
				    // game.
				    loadNextPage();
				}
				else {
					// A non-OK status leaves the header as it was and loads no comments.
					Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
					message.show();
				}
				
			} catch (Exception e) {
				// Any missing or mistyped key ends the load here. Widgets set before the failing
				// read keep their new values.
				e.printStackTrace();
				Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
				message.show();
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
			// Shared by both failure variants; the JSON overload below forwards here so that the
			// dialog is cancelled on either path.
			progressDialog.cancel();
			Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			// The null is cast to String to select the String overload above rather than call this
			// method again.
			onFailure(statusCode, headers, (String) null, error);
		}
	};
	
	/**
	 * Handles each comments page. On every outcome it cancels the dialog, clears loading and then
	 * refreshes the adapter.
	 */
	JsonHttpResponseHandler getComments = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			progressDialog.cancel();
			loading = false;
			try {
				if (response.getString("status").equals("OK")) {
					// The page counter advances for any OK reply, so an empty page still counts.
					// The next prefetch threshold is then computed from the new value.
					JSONArray commentsData = (JSONArray)response.get("comments");
					lastPageLoaded++;
					
					// An empty page is the only signal that there is nothing more to load; it
					// stops further prefetching.
					if (commentsData.length() == 0)
						noMoreResultsAvailable = true;
					else {
						for (int i=0;i < commentsData.length();i++)
							comments.add((JSONObject)commentsData.get(i));
					}
					
					// With at least one comment the list is shown; otherwise the "no results"
					// label takes its place.
					if (comments.size() > 0) {
				    	commentList.setVisibility(View.VISIBLE);
				    	emptyListLabel.setVisibility(View.GONE);
					}
					else {
				    	commentList.setVisibility(View.GONE);
				    	emptyListLabel.setVisibility(View.VISIBLE);
					}
				} else {
					// On a non-OK reply comments already shown stay visible; the empty label
					// appears only if nothing has been loaded at all.
					if (comments.size() == 0) {
				    	commentList.setVisibility(View.GONE);
				    	emptyListLabel.setVisibility(View.VISIBLE);
					}
					Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
					message.show();
				}
			} catch (Exception e) {
				// Reached for a missing status or comments key or a non-object element. Elements
				// appended before the failing one stay in the list, and notifyDataSetChanged still
				// runs after this block.
				if (comments.size() == 0) {
			    	commentList.setVisibility(View.GONE);
			    	emptyListLabel.setVisibility(View.VISIBLE);
				}
				Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
				message.show();
			}
			((CommentsAdapter)commentList.getAdapter()).notifyDataSetChanged();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
			progressDialog.cancel();
			// Clearing loading here lets a later row bind retry the same page, since
			// lastPageLoaded did not advance.
			loading = false;
			if (comments.size() == 0) {
		    	commentList.setVisibility(View.GONE);
		    	emptyListLabel.setVisibility(View.VISIBLE);
			}
			Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			// Forwards to the String variant so that JSON error replies also cancel the dialog and
			// reset loading.
			onFailure(statusCode, headers, (String) null, error);
		}
	};

	/**
	 * Handles the confirm_result reply. On success it reloads the whole game so that the shown
	 * result and the button state match the server.
	 */
	JsonHttpResponseHandler confirmResult = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			progressDialog.cancel();
			try {
				if (response.getString("status").equals("OK")) {
					// initComponents is reached next, and it shows a new dialog and requests
					// get_game again.
					Toast message = Toast.makeText(GameActivity.this, "Resultado confirmado correctamente.", Toast.LENGTH_LONG);
					message.show();
					
					// recarga datos
					GameActivity.this.initComponents();
				}
				else {
					// On a non-OK status the server's own message text is shown; a missing message
					// key drops to the catch and its generic toast.
					Toast message = Toast.makeText(GameActivity.this, response.getString("message"), Toast.LENGTH_LONG);
					message.show();
				}
			} catch (Exception e) {
				Toast message = Toast.makeText(GameActivity.this, "No se ha podido confirmar el resultado.", Toast.LENGTH_LONG);
				message.show();
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
			progressDialog.cancel();
			Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			onFailure(statusCode, headers, (String) null, error);
		}
	};
	
	/**
	 * Carries one row's video thumbnail and play button into the response handler created in
	 * getView. Inside that anonymous subclass, the names videoThumbnail and playButton resolve to
	 * these fields.
	 */
	public class extendedJsonHttpResponseHandler extends JsonHttpResponseHandler {
    	WebImageView videoThumbnail;
    	ImageButton playButton;
    	public extendedJsonHttpResponseHandler(WebImageView videoThumbnail, ImageButton playButton) {
    		this.videoThumbnail = videoThumbnail;
    		this.playButton = playButton;
		}
    }
	
	View.OnClickListener zoomOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the row position set in getView. Views without an Integer tag are
			// ignored, and a position past the list end does nothing.
			Object tag = v.getTag();
			if (tag instanceof Integer) {
				try {
					int position = (Integer) tag;
					if (position < comments.size()) {
						JSONArray files = comments.get(position).getJSONArray("files");
						// Only the first attached file is considered, and only an "image" type
						// opens the viewer.
						if (files.length() > 0) {
							JSONObject file = files.getJSONObject(0);
							if (file.getString("type").equals("image")) {
								// create an image viewer activity
						    	Intent myIntent = new Intent(GameActivity.this, ImageViewerActivity.class);
					            // The full image is the file path plus ".jpg", while the row
					            // thumbnail uses "_mid.jpg"; for path p that is p.jpg against
					            // p_mid.jpg.
					            myIntent.putExtra("image_url",ElgolicoApiClient.BASE_URL + file.getString("path") + ".jpg");
					            startActivityForResult(myIntent,0);
							}
						}
					}
				} catch (Exception e) {
					Toast message = Toast.makeText(GameActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
					message.show();
                }
			}
		}
	};
	
	View.OnClickListener playOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Integer) {
				try {
					int position = (Integer) tag;
					if (position < comments.size()) {
						JSONArray files = comments.get(position).getJSONArray("files");
						if (files.length() > 0) {
							JSONObject file = files.getJSONObject(0);
							if (file.getString("type").equals("youtube")) {
			    			    // The YouTube id comes from the stored path, and the vnd.youtube
			    			    // URI asks the device to open it in an app that handles that
			    			    // scheme.
			    			    String id_youtube = YoutubeUtils.extractId(file.getString("path"));
			    			    
			    			    // lanza aplicación de Youtube
								Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id_youtube));

								// If no installed app handles the URI, startActivity throws
								// ActivityNotFoundException, which the catch below turns into a
								// toast.
								startActivity(videoIntent);
							}
						}
					}
				} catch (Exception e) {
					Toast message = Toast.makeText(GameActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
					message.show();
                }
			}
		}
	};
	
	View.OnClickListener reportOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Integer) {
				try {
					int position = (Integer) tag;
					if (position < comments.size()) {
						// Declared final so that the dialog's button listener can read it after
						// onClick has returned.
						final JSONObject comment = comments.get(position);
						new AlertDialog.Builder(GameActivity.this)
						   .setMessage("¿Estás seguro de que quieres reportar este comentario?")
						   .setTitle("¿Qué quieres hacer?")
						   .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	    RequestParams params = new RequestParams();
			            	    try {
									// Only the comment id is sent; the reply is handled by
									// reportComment.
									params.put("comment_id", comment.getString("id"));
				        			progressDialog = ProgressDialog.show(GameActivity.this, "", "Cargando", true, true);
				        			ElgolicoApiClient.getInstance().get("/api/report_comment", params, reportComment);
			            	    } catch (JSONException e) {
									// If the comment has no id, no request is sent and no dialog
									// is opened, so there is nothing to cancel.
									e.printStackTrace();
								}
			                   }
		                    })
		                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                            dialog.dismiss();
		                       }
		                    }).show();
					}
				} catch (Exception e) {
					Toast message = Toast.makeText(GameActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
					message.show();
                }
			}
		}
	};
	
	/**
	 * Handles the report_comment reply; it only reports the outcome and does not change the list.
	 */
	JsonHttpResponseHandler reportComment = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			progressDialog.cancel();
			try {
				if (response.getString("status").equals("OK")) {
					Toast message = Toast.makeText(GameActivity.this, "Comentario reportado correctamente.", Toast.LENGTH_LONG);
					message.show();
				} else {
					Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
					message.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
				message.show();
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
			progressDialog.cancel();
			Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			// The cast picks the String overload so that both failure paths share one toast.
			onFailure(statusCode, headers, (String) null, error);
		}
	};
	
	/**
	 * Adapter over the activity's comments list. Besides binding rows, it drives paging, because
	 * the prefetch test runs inside getView.
	 */
	private class CommentsAdapter extends ArrayAdapter<JSONObject> {

        /**
         * The same list instance as the activity's comments field.
         */
        private ArrayList<JSONObject> items;

        public CommentsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public int getCount() {
        	// Taken from the shared list, so the count follows appends made by getComments once
        	// notifyDataSetChanged runs.
        	return items.size(); 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row keeps the views, listeners and visibility from its previous
                // position. Everything below must overwrite that state, or old content shows
                // through.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so the layout's root layout parameters are not
                    // applied from a parent.
                    v = vi.inflate(R.layout.comment_cell, null);
                }
                // Prefetch trigger. Once a row at or past two thirds of the newest page is bound,
                // the next page is requested. With PAGE_SIZE 25 and lastPageLoaded 1, the
                // threshold is 0 * 25 + 50 / 3 = 16 in integer division, so row 16 asks for page
                // 2. After page 2 it is 25 + 16 = 41. The loading flag keeps repeated binds from
                // firing more requests while one is in flight, and none follows an empty page.
                if (position >= (lastPageLoaded - 1) * PAGE_SIZE + PAGE_SIZE * 2 / 3 && !loading && !noMoreResultsAvailable) {
                	loadNextPage();
                }
                
        		// obtiene datos
                TextView text = (TextView) v.findViewById(R.id.text);
        		TextView date = (TextView) v.findViewById(R.id.date);
        		TextView user = (TextView) v.findViewById(R.id.user);
        		WebImageView avatar = (WebImageView) v.findViewById(R.id.icon);
        		WebImageView imageThumbnail = (WebImageView) v.findViewById(R.id.imageThumbnail);
        		WebImageView videoThumbnail = (WebImageView) v.findViewById(R.id.videoThumbnail);
        		ImageButton zoomButton = (ImageButton) v.findViewById(R.id.zoomButton);
        		// The three listeners are shared by all rows; the position tags set below tell
        		// them which comment was tapped.
        		zoomButton.setOnClickListener(zoomOnClick);
        		ImageButton playButton = (ImageButton) v.findViewById(R.id.playButton);
        		playButton.setOnClickListener(playOnClick);
        		ImageButton reportButton = (ImageButton) v.findViewById(R.id.reportButton);
        		reportButton.setOnClickListener(reportOnClick);
        		
        		// Tags are set on every bind, so a recycled row's buttons point at its new
        		// position. The play button's tag is also what the YouTube reply checks before
        		// touching the row.
        		zoomButton.setTag(position);
        		playButton.setTag(position);
        		reportButton.setTag(position);
                
                // Guards against a position beyond the list. In that case the recycled row is
                // returned with its old content.
                if (position < items.size()) {
                        JSONObject comment = items.get(position);
                        try {
                        	// Any missing key throws and lands in the catch below, leaving the
                        	// rest of the row as the previous bind left it.
                        	text.setText(comment.getString("content"));
                    		user.setText(comment.getString("user_name"));
                    		date.setText(comment.getString("created_on"));
                    		// The avatar is reloaded only when the recycled row shows a different
                    		// image. The server sends a path, loaded and compared with the host
                    		// prefix added. The placeholder is set first so a recycled row does not
                    		// briefly show the previous user's avatar.
                    		if (avatar.url == null || !avatar.url.equals(CustomApplication.host + comment.getString("user_avatar"))) {
                    			avatar.setImageDrawable(GameActivity.this.getResources().getDrawable(R.drawable.empty));
                    			avatar.loadImage(CustomApplication.host + comment.getString("user_avatar"));
                    		}
                    		// Only the first file of a comment is shown, as with the zoom and play
                    		// buttons.
                    		JSONArray files = comment.getJSONArray("files");
                    		if (files.length() > 0) {
                    			JSONObject file = files.getJSONObject(0);
								// An image comment shows its "_mid.jpg" thumbnail with the zoom
								// button and hides the video views.
								if (file.getString("type").equals("image")) {
									// obtiene la miniatura
									imageThumbnail.loadImage(ElgolicoApiClient.BASE_URL + file.getString("path") + "_mid.jpg");
									imageThumbnail.setVisibility(View.VISIBLE);
									zoomButton.setVisibility(View.VISIBLE);
									videoThumbnail.setVisibility(View.GONE);
									playButton.setVisibility(View.GONE);
								} else if (file.getString("type").equals("youtube")) {
									// The id sent to youtube_info is the one extracted from the
									// stored path, not the raw path.
									RequestParams params = new RequestParams();
									String id_youtube = YoutubeUtils.extractId(file.getString("path"));
									params.put("id", id_youtube);
									// Each bind of a YouTube comment issues its own info request.
									// The handler keeps the thumbnail and play button of this row
									// as they were at request time, and leaves them alone once the
									// row has been recycled for another position.
									ElgolicoApiClient.getInstance().get("/api/youtube_info", params, new extendedJsonHttpResponseHandler(videoThumbnail,playButton) {
										 @Override
										 public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
											// The Integer tag is compared with the boxed position
											// captured at request time. A row rebound for another
											// position fails this test, and the reply is dropped.
											if (!playButton.getTag().equals(position)) return;
											try {
												if (response.getString("status").equals("OK")) {
													// The server supplies the thumbnail URL. The play
													// button appears only after a successful reply.
													videoThumbnail.loadImage(response.getString("thumbnail_url"));
													playButton.setVisibility(View.VISIBLE);
												}
												else {
													playButton.setVisibility(View.GONE);
													Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
													message.show();
												}
											} catch (Exception e) {
												playButton.setVisibility(View.GONE);
												e.printStackTrace();
												Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
												message.show();
											}
										 }
										 @Override
										 public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
											if (!playButton.getTag().equals(position)) return;
											playButton.setVisibility(View.GONE);
											// The error is printed and a toast shown for each
											// failed row, so several failing rows produce several
											// toasts.
											error.printStackTrace();
											Toast message = Toast.makeText(GameActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
											message.show();
										 }
										 @Override
										 public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
											onFailure(statusCode, headers, (String) null, error);
										 }
									});
									// The video thumbnail is shown at once while the request runs.
									// The play button keeps whatever visibility the row already
									// had until the reply arrives.
									imageThumbnail.setVisibility(View.GONE);
									zoomButton.setVisibility(View.GONE);
									videoThumbnail.setVisibility(View.VISIBLE);
								}
                    		} else {
                    			// A comment without files hides all four media views, so nothing
                    			// from a recycled row remains.
                    			imageThumbnail.setVisibility(View.GONE);
                    			zoomButton.setVisibility(View.GONE);
                    			videoThumbnail.setVisibility(View.GONE);
                    			playButton.setVisibility(View.GONE);
                    		}
                    	} catch (Exception e) {
							// A toast is shown for each row that fails to bind, and the row is
							// still returned below.
							e.printStackTrace();
							Toast.makeText(GameActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
						}
                }
                // The same view object is returned whether it was newly inflated or recycled.
                return v;
        }
	}
}
