/*
 * Shows the games of one league group by day. On each resume it asks /api/get_games for the group,
 * and the first response fills both a day spinner and the current day's games; later responses
 * replace only the games. The games list holds the parsed JSON rows and is shared by the adapter
 * and every click handler. The adapter inserts one ad row, so handlers convert a list position
 * back to a games index. Row buttons open comment and result screens, share a game, or post a
 * result confirmation whose success reloads the list, while the daysLoaded and firstClick flags,
 * reset in onResume, decide whether a response rebuilds the days and whether a spinner event
 * starts a fetch.
 */
package es.beltelor.elgolico.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.activities.GameActivity;
import es.beltelor.elgolico.activities.NewCommentActivity;
import es.beltelor.elgolico.activities.NewResultActivity;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.WebImageView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueGamesFragment extends Fragment {
	View fragmentView;
	/**
	 * groupId comes from the hosting activity's intent and is sent with every games request.
	 */
	String groupId, day;
	Spinner daySpinner;
	ListView gameList;
	ArrayAdapter<String> dayAdapter;
	GamesAdapter gameAdapter;
	/**
	 * Day objects kept in the same order as the spinner labels, so a spinner position indexes this
	 * list directly.
	 */
	ArrayList<JSONObject> days = new ArrayList<JSONObject>(); //Array de jornadas
	/**
	 * Also the backing list of gameAdapter, so clearing or filling it changes what the list shows
	 * once the adapter is notified.
	 */
	ArrayList<JSONObject> games = new ArrayList<JSONObject>(); //Array de partidos
	/**
	 * One dialog reference shared by all requests; each response handler cancels whichever dialog
	 * was stored last.
	 */
	ProgressDialog progressDialog; //Cargador de la actividad
	/**
	 * daysLoaded decides whether a response rebuilds the spinner and whether getGames sends a day;
	 * firstClick makes the spinner listener ignore its first selection event.
	 */
	Boolean daysLoaded = false, firstClick = true; //Flag para indicar que ya se han cargado las jornadas a través de la primera llamada
	/**
	 * Screen density, used to turn the 20-unit size of rating icons into pixels.
	 */
	float scale;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Recuperamos la vista
		fragmentView = inflater.inflate(R.layout.games, container, false);
		
		//Recuperamos los parámetros pasados desde la pantalla anterior
		groupId = getActivity().getIntent().getStringExtra("group_id");
		scale = getActivity().getResources().getDisplayMetrics().density;
		
		return fragmentView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		//Inicialización de componentes pertenecientes a la pantalla
		daysLoaded = false;
		firstClick = true;
		
		// Runs after both flags are reset, so the request sent from initComponents carries no day
		// and its response refills the spinner.
		initComponents();
	}
	
	/**
	 * Rebuilds adapters and listeners on every resume; the spinner and list stay disabled until a
	 * response with data enables them.
	 */
	public void initComponents() {
		//Recuperamos los componentes de la pantalla
		daySpinner = (Spinner) fragmentView.findViewById(R.id.daySpinner);
		gameList = (ListView) fragmentView.findViewById(R.id.gameList);

		//Deshabilitar los componentes
		daySpinner.setEnabled(false);
		gameList.setEnabled(false);
		
		//Cargar adaptadores
		dayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		daySpinner.setAdapter(dayAdapter);
		
		// The adapter wraps the shared games list itself, so later games.add calls appear after
		// notifyDataSetChanged.
		gameAdapter = new GamesAdapter(getActivity(), R.layout.game_cell, games);
		gameList.setAdapter(gameAdapter);
			
		//Asignación de eventos
		daySpinner.setOnItemSelectedListener(dayOnClick);
		gameList.setOnItemClickListener(gameOnClick);

		//Obtención de los datos desde el servidor
		getGames();
	}
	
	/**
	 * Before days are loaded only the group is sent, and the response's current_day picks the
	 * spinner selection; afterwards the selected day's number is sent too.
	 */
	public void getGames() {
		//Cargamos los datos desde el servidor (jornadas y partidos)
		progressDialog = ProgressDialog.show(getActivity(), "", "Cargando", false, true);
		
		//Asignación de parámetros
		RequestParams params = new RequestParams();
		params.put("group_id", groupId);
		
		if (daysLoaded) {
			try {
				// The spinner position indexes days directly because labels and day objects are
				// added in the same loop.
				params.put("day", days.get(daySpinner.getSelectedItemPosition()).getString("number"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//Llamada a la API
		ElgolicoApiClient.getInstance().get("/api/get_games", params, loadGames);
	}
	
	/**
	 * Shared by the first load, day changes and refreshes after a confirmation; on an OK status it
	 * rebuilds the spinner only while daysLoaded is false and rebuilds games every time.
	 */
	JsonHttpResponseHandler loadGames = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {    		
			//Ocultamos el diálogo de carga
			progressDialog.cancel();
			
			try {
				// Any status other than OK only shows a toast and leaves the lists as they are at
				// that moment.
				if (response.getString("status").equals("OK")) {
					//Obtenemos las jornadas disponibles en este grupo, y las asignamos al spinner
					if (!daysLoaded) {
						// Clears earlier days before refilling, so a repeated rebuild never
						// duplicates spinner entries.
						emptyDayAdapter();
						
						daysLoaded = true;
				
						JSONArray receivedDays = (JSONArray) response.get("days");
						// current_day is compared as a string with each day's number to choose the
						// default selection.
						String currentDay = response.getString("current_day");
						
						//Habilitamos el combo para que pueda ser cambiado el día de disputa de los partidos
						if (receivedDays.length() > 0) daySpinner.setEnabled(true);
						
						// Example: days numbered 1, 2 and 3 with current_day "2" add three labels
						// such as "Jornada 2: " followed by the date, and select position 1.
						for (int i=0; i<receivedDays.length(); i++) {				  	    	
							days.add((JSONObject) receivedDays.get(i));
							
							JSONObject day = (JSONObject) receivedDays.get(i);
							dayAdapter.add("Jornada " + day.getString("number") + ": " + day.getString("date"));
							
							//Seleccionar la jornada por defecto
							if (day.getString("number").equals(currentDay)) daySpinner.setSelection(i);
						}
						
						dayAdapter.notifyDataSetChanged();
					}
					
					//Obtenemos los partidos disponibles en esta jornada, y los asignamos a la lista
					emptyGameAdapter();
					
					// Games are rebuilt from scratch on each OK response, and the list is enabled
					// only when at least one game arrived.
					JSONArray receivedGames = (JSONArray) response.get("games");
					
					//Habilitamos la lista para que pueda ser seleccionado el partido
					if (receivedGames.length() > 0) gameList.setEnabled(true);
					
					for (int i=0; i<receivedGames.length(); i++) {				  	    	
						games.add((JSONObject) receivedGames.get(i));
					}
					
					((GamesAdapter) gameList.getAdapter()).notifyDataSetChanged();
				}
				else {
					Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
				    message.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			
				//Mostramos un mensaje de error
				Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			    message.show();
			}
		}
		
		 // The JSONObject overload below forwards to this one, so both failure kinds close the
		 // dialog and show the same toast.
		 @Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
			//Ocultamos el diálogo de carga
			progressDialog.cancel();
			
			//Mostramos un mensaje de error
			error.printStackTrace();
			
			Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
		    message.show();
	     }
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			onFailure(statusCode, headers, (String) null, error);
		}
	};
	
	/**
	 * Clears the day objects and the spinner labels together so positions keep matching; the
	 * spinner stays disabled until new days arrive.
	 */
	public void emptyDayAdapter() {
		days.clear();
		dayAdapter.clear();
		dayAdapter.notifyDataSetChanged();
		daySpinner.setEnabled(false);
	}
	
	/**
	 * games is also the adapter's backing list; the list stays disabled until a response with
	 * games enables it.
	 */
	public void emptyGameAdapter() {
		games.clear();
		gameAdapter.clear();
		gameAdapter.notifyDataSetChanged();
		gameList.setEnabled(false);
	}
	
	/**
	 * Fetches games for the chosen day through loadGames; since daysLoaded is already true by
	 * then, the response replaces only the games.
	 */
	AdapterView.OnItemSelectedListener dayOnClick = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// The first event after a resume is consumed only to clear firstClick, so the
			// selection applied while filling the spinner does not fetch the games that response
			// already carried.
			if (position < days.size() && !firstClick) {
				JSONObject day = days.get(position);
				// Games are cleared before the request, so a failed request leaves the list empty.
				emptyGameAdapter();
				
				//Cargamos los datos desde el servidor (ListaPartidos)
				progressDialog = ProgressDialog.show(getActivity(), "", "Cargando", false, true);

				//Asignamos parámetros
				RequestParams params = new RequestParams();
				params.put("group_id", groupId);
				try {
					params.put("day", day.getString("number"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				//Llamada a la API
				ElgolicoApiClient.getInstance().get("/api/get_games", params, loadGames);
			}
			else {
				firstClick = false;
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	};

	/**
	 * Opens the detail screen for a tapped game row.
	 */
	AdapterView.OnItemClickListener gameOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The ad row is skipped, and rows after it sit one position past their game.
				// Example: with 8 games the ad is at row 5, so row 7 opens games index 6.
				if (position < gameAdapter.getCount() && position != gameAdapter.getAdPosition()) {
					JSONObject game;
					
					if (position < gameAdapter.getAdPosition()) game = games.get(position);
					else game = games.get(position-1);
					
					//Crear intent
					Intent myIntent = new Intent(getActivity(), GameActivity.class);
					// GameActivity receives the game id and is started through the activity, so
					// any result goes to the activity's onActivityResult rather than this
					// fragment.
					myIntent.putExtra("game_id", game.getString("id"));

					//Iniciar intent
					getActivity().startActivityForResult(myIntent, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				//Mostramos un mensaje de error
				Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
			    message.show();
			}
		}		
	};
	
	View.OnClickListener commentOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos la información de usuario logueado
			SharedPreferences sharedPrefs = getActivity().getSharedPreferences("LoggedUser", Context.MODE_PRIVATE);
			String regType = sharedPrefs.getString("regType", null);
			
			// Only a saved regType of facebook, twitter or googleplus allows commenting; any other
			// value, or none, only shows a toast.
			if (regType != null && (regType.equals("facebook") || regType.equals("twitter") || regType.equals("googleplus"))) {
				Object tag = v.getTag();
			    
				// The tag is the row position set in getView, mapped back to a games index around
				// the ad row just as row clicks do.
				if (tag instanceof Integer) {
					int position = (Integer) tag;
					try {
						if (position < gameAdapter.getCount()) {
							JSONObject game;
							
							if (position < gameAdapter.getAdPosition()) game = games.get(position);
							else game = games.get(position-1);
							
							//Crear intent
							Intent newCommentIntent = new Intent(getActivity(), NewCommentActivity.class);
							newCommentIntent.putExtra("id", game.getString("id"));
			
							//Iniciar intent
							getActivity().startActivityForResult(newCommentIntent, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						//Mostramos un mensaje de error
						Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
					    message.show();
					}
					
				}
			}
			else {
				Toast message = Toast.makeText(getActivity(), "Para completar esta acción, es necesario entrar con una cuenta de usuario de Facebook, Twitter o Google+.", Toast.LENGTH_LONG);
			    message.show();
			}
		}
	};
	
	/**
	 * Either opens the result form or offers to confirm or change an existing result, depending on
	 * the game's no_score flag.
	 */
	View.OnClickListener resultOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
		    
			if (tag instanceof Integer) {
				int position = (Integer) tag;
				try {
					if (position < gameAdapter.getCount()) {
						JSONObject game;
						
						if (position < gameAdapter.getAdPosition()) game = games.get(position);
						else game = games.get(position-1);
						
						//Si el resultado no ha sido especificado para este partido, mostramos el diálogo directamente
						//Si ya ha sido definido, mostraaremos otro mensaje que pida al usuario si quiere (1) confirmar el resultado (2) proponer un nuevo resultado
						Boolean no_score = game.getBoolean("no_score");
						// no_score true opens the result form directly; otherwise a dialog asks
						// whether to confirm the stored result or propose another.
						if (no_score) {
							Intent newResultIntent = new Intent(getActivity(), NewResultActivity.class);
							newResultIntent.putExtra("id", game.getString("id"));
							newResultIntent.putExtra("home_team", game.getString("home_team"));
							newResultIntent.putExtra("away_team", game.getString("away_team"));
				
							getActivity().startActivityForResult(newResultIntent, 0);
						}
						else {
							//Mostrar opciones para el resultado del partido
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
						     alertDialog.setMessage("¿Qué quieres hacer?").setTitle("Resultado del partido").setPositiveButton("Confirmar resultado", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id)
						        {
						        	// Confirmation posts game_id with suspended set to "false" to
						        	// /api/confirm_result, and confirmResult closes the dialog
						        	// shown here.
						        	RequestParams params = new RequestParams();
									try {
										params.put("game_id", game.getString("id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									params.put("suspended", "false");
									
									//Mostramos diálogo
									progressDialog = ProgressDialog.show(getActivity(), "", "Cargando", true, true);
									
									//Llamada a la API
									ElgolicoApiClient.getInstance().post("/api/confirm_result", params, confirmResult);
						        }
						     }).setNegativeButton("Modificar resultado", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id)
						        {
						        	// The change path opens the same form as the no_score case,
						        	// with the same id and team extras.
						        	Intent newResultIntent = new Intent(getActivity(), NewResultActivity.class);
									try {
										newResultIntent.putExtra("id", game.getString("id"));
										newResultIntent.putExtra("home_team", game.getString("home_team"));
										newResultIntent.putExtra("away_team", game.getString("away_team"));
										
										getActivity().startActivityForResult(newResultIntent, 0);
									} catch (JSONException e) {
										e.printStackTrace();
									}
						        }
						     }).show();
						}
					}
				} catch (Exception e) {
					//Mostramos un mensaje de error
					Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
				    message.show();
				}
				
			}
		}
	};
	
	/**
	 * Builds a plain-text share message for the tapped game and offers it through a chooser.
	 */
	View.OnClickListener shareOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
		    
			if (tag instanceof Integer) {
				int position = (Integer) tag;
				try {
					if (position < gameAdapter.getCount()) {
						JSONObject game;
						
						if (position < gameAdapter.getAdPosition()) game = games.get(position);
						else game = games.get(position-1);
						
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

					    String sharetitle = "Elgolico";
					    // The link joins the application host, the game details path and the game
					    // id.
					    String shareURL = CustomApplication.host + "/game/details?id=" + game.getString("id");
					    String shareDescription;
					    // Scores are compared as strings: a 2-0 game shares "Partido A 2 - 0 B",
					    // while a 0-0 game shares only the team names.
					    if (!game.getString("home_score").equals("0") || !game.getString("away_score").equals("0")) {
					    	shareDescription = "Partido " + game.getString("home_team") + " " + game.getString("home_score") + " - " + game.getString("away_score") + " " + game.getString("away_team");
						}
					    else {
					    	shareDescription = "Partido " + game.getString("home_team") + " - " + game.getString("away_team");
					    }
					    
					    // The subject carries the title, and the text holds the description
					    // followed by the link on a new line.
					    intent.putExtra(Intent.EXTRA_SUBJECT, sharetitle);
					    intent.putExtra(Intent.EXTRA_TEXT, shareDescription + "\n" + shareURL);
			    
					    startActivity(Intent.createChooser(intent, "Compartir via"));
					}
				} catch (Exception e) {
					//Mostramos un mensaje de error
					Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
				    message.show();
				}
				
			}
		}
	};
	
	/**
	 * On OK it toasts and calls getGames, which, with days already loaded, re-requests the
	 * selected day and rebuilds only the games; otherwise it shows the server's message.
	 */
	JsonHttpResponseHandler confirmResult = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {    		
			//Cerrar diálogo
			progressDialog.cancel();
			
			try {
				if (response.getString("status").equals("OK")) {
					//Mostrar mensaje
					Toast message = Toast.makeText(getActivity(), "Resultado confirmado correctamente.", Toast.LENGTH_LONG);
				    message.show();
				    
				    //Actualizar la lista
				    getGames();
				}
				else {
					//Mostramos un mensaje de error
					Toast message = Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG);
				    message.show();
				}
			} catch (Exception e) {
				//Mostramos un mensaje de error
				Toast message = Toast.makeText(getActivity(), "No se ha podido confirmar el resultado.", Toast.LENGTH_LONG);
			    message.show();
			}
		}
		
		 @Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
			//Cerrar diálogo
			progressDialog.cancel();
			 
			//Mostramos un mensaje de error
			Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
		    message.show();
	     }
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			onFailure(statusCode, headers, (String) null, error);
		}
	};
		
	/**
	 * Presents the games list with one ad row inserted, so list positions and games indices differ
	 * by one after the ad.
	 */
	private class GamesAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> items;
        /**
         * Number of ad rows added to the row count.
         */
        private final int AD_SIZE = 1;

        public GamesAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        /**
         * The ad follows the first five games, or sits at the end when there are fewer. Example: 3
         * games put the ad at row 3, the last of 4 rows.
         */
        public int getAdPosition() {
        	return (items.size() < 5 ? items.size() : 5);
        }
        
        @Override
        public int getCount() {
        	// An empty games list yields no rows at all, so no ad is shown either.
        	return (items.size() > 0 ? items.size()+AD_SIZE : 0);
        }

        /**
         * Binds either the ad cell or a game cell, depending on whether the row is the ad
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	
        	Log.d("DEBUG", getCount() + "-" + getAdPosition());
        	
        	// A recycled view is reused for the ad row only if it already holds the ad view;
        	// otherwise a fresh ad cell is inflated and a new ad request is loaded.
        	if (getCount() != 0 && position == getAdPosition()) {
        		if (convertView == null || convertView.findViewById(R.id.listAdGames) == null) {
        			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.ad_cell_games, null);
                    
                    //Cargar AdMob
                	AdView listAd = (AdView) v.findViewById(R.id.listAdGames);
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("45A14396901A2B28FCA1657DACF0C761").build();
                    listAd.loadAd(adRequest);
        		}
        	}
        	else if (getCount() != 0 && position < getCount()) {
	            // An ad cell cannot host the game fields, so a game cell is inflated when there is
	            // no view to reuse or the offered one is an ad cell.
	            if (v == null || convertView.findViewById(R.id.listAdGames) != null) {
	                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.game_cell, null);
	            }
	           
	            //Campos de cada partido
	            TextView home_team = (TextView) v.findViewById(R.id.home_team);
	            TextView away_team = (TextView) v.findViewById(R.id.away_team);
	            TextView home_score = (TextView) v.findViewById(R.id.home_score);
	            TextView away_score = (TextView) v.findViewById(R.id.away_score);
	            TextView date = (TextView) v.findViewById(R.id.date);
	            LinearLayout scoreRating = (LinearLayout) v.findViewById(R.id.scoreRating);
	            TextView total_comments = (TextView) v.findViewById(R.id.total_comments);
	            TextView total_pictures = (TextView) v.findViewById(R.id.total_pictures);
	            TextView total_videos = (TextView) v.findViewById(R.id.total_videos);
	            
	            JSONObject game;
				
	            // Same ad offset as in the click handlers: rows after the ad read the previous
	            // games index.
	            if (position < getAdPosition()) game = items.get(position);
	            else game = items.get(position-1);
	            
	            try {
		            //Cargamos datos en los campos
		            home_team.setText(game.getString("home_team"));
		        	away_team.setText(game.getString("away_team"));
		        	
		        	//Inicialización de los campos de tanteo
		            Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/scoreboard.ttf");
		            
		            // The scoreboard font is loaded from assets on each bind and applied to both
		            // scores.
		            home_score.setText(game.getString("home_score"));
		            home_score.setTypeface(face);
		            
		            away_score.setText(game.getString("away_score"));
		            away_score.setTypeface(face);
					
					date.setText(game.getString("played_on"));				
					total_comments.setText(game.getString("total_comments") + " comentarios");
					total_pictures.setText(game.getString("total_pictures") + " fotos");
					total_videos.setText(game.getString("total_videos") + " vídeos");
				            
		            //Puntuación
		            scoreRating.removeAllViews();
		            
		            // Draws one football icon per rating point, at most 10, after old icons were
		            // removed so a recycled row keeps none; each icon is 20 times the density in
		            // pixels, e.g. 40 px at density 2.0, with a 1 px left margin.
		            for (int i=0; i<Math.min(game.getInt("score_rating"), 10); i++) {
		            	ImageView imageView = new ImageView(getActivity());
		            	imageView.setImageResource(R.drawable.icon_football);
		            	
		            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(20*scale), (int)(20*scale));
		            	lp.setMargins(1, 0, 0, 0);
		            	
		            	imageView.setLayoutParams(lp);
		            
		            	scoreRating.addView(imageView);
		            }
		            
		            //Botones
		            Button addResultButton = (Button) v.findViewById(R.id.addResultButton);
		            Button addCommentButton = (Button) v.findViewById(R.id.addCommentButton);
		            Button shareButton = (Button) v.findViewById(R.id.shareButton);
		            
		            // Each button's tag is this row's list position, which the shared click
		            // listeners read to find the game.
		            addResultButton.setOnClickListener(resultOnClick);
		            addResultButton.setTag(Integer.valueOf(position));
		            
		            addCommentButton.setOnClickListener(commentOnClick);
		            addCommentButton.setTag(Integer.valueOf(position));
		            
		            shareButton.setOnClickListener(shareOnClick);
		            shareButton.setTag(Integer.valueOf(position));
		            
		            //Último comentario
		            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.first_comment);
		            TextView text = (TextView)v.findViewById(R.id.text);
		            TextView comment_date = (TextView)v.findViewById(R.id.comment_date);
		            TextView user = (TextView)v.findViewById(R.id.user);
		            WebImageView avatar = (WebImageView)v.findViewById(R.id.icon);
		            
		            // isNull is true when the key is absent or holds JSON null; the placeholder
		            // text and arrow icon then replace whatever a recycled row showed.
		            if (!game.isNull("comment_content")) {
						try {
							text.setText(game.getString("comment_content"));
							user.setText(game.getString("comment_user_name"));
				            comment_date.setText(game.getString("comment_created_on"));
				            
				            // The avatar is reloaded only when the row's avatar URL changes, so
				            // recycled rows showing the same user keep their image. The server sends
				            // a path, loaded and compared with the host prefix added.
				            if (avatar.url == null || !avatar.url.equals(CustomApplication.host + game.getString("comment_user_avatar"))) {
				            	avatar.setImageDrawable(getResources().getDrawable(R.drawable.empty));
				            	avatar.loadImage(CustomApplication.host + game.getString("comment_user_avatar"));
				            }
						} catch (Exception e) {
							e.printStackTrace();
							
							//Mostramos un mensaje de error
							Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
						    message.show();
						}
		            }
		            else {
		            	text.setText("Sin mensajes en el chat del partido. ¡Sé el primero!");
		            	user.setText("");
			            comment_date.setText("");
			            avatar.setImageResource(R.drawable.arrow);
		            }
		            
		            //Mostramos el botón de resultado según el campo show_date
		            if (CustomApplication.loggedIn) {
		            	// In both login states the result button is visible only when show_date is
		            	// false.
		            	try {
							if (game.getBoolean("show_date") == false) {
								addResultButton.setVisibility(View.VISIBLE);
							}
							else {
								addResultButton.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		            else {
		            	try {
							if (game.getBoolean("show_date") == false) {
								addResultButton.setVisibility(View.VISIBLE);
							}
							else {
								addResultButton.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
	            } catch (Exception e) {
	            	// A JSON error anywhere in the row shows a toast and returns the view as far
	            	// as it was filled.
	            	e.printStackTrace();
					
					//Mostramos un mensaje de error
					Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
	            }
        	}
            
            return v;
    	}
	}
}
