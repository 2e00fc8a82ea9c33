/*
 * Lets the user search YouTube through the backend and pick a video, which is returned to the
 * calling activity as the result. The search button hides the keyboard, shows a cancelable
 * progress dialog and sends the query text. getVideos fills the shared videos list and attaches a
 * YoutubeAdapter and the click listener. A click puts the chosen video's id and thumbnail URL into
 * the result Intent with RESULT_OK and finishes. The adapter and the click listener share the same
 * list, so list positions match video entries.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.WebImageView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeSearchActivity extends ElGolicoActivity {
	
	ListView videoList;
	/**
	 * Results of the latest search; each reply clears it first, and the adapter holds this same
	 * list instance.
	 */
	ArrayList<JSONObject> videos = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_search);
		
		ImageButton btnSearch = (ImageButton) this.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(btnSearchOnClick);
		
		videoList = (ListView) this.findViewById(R.id.list);
	}
	
	@Override
	public void initComponents() {
		super.initComponents();
	}
	
	//Oculta el teclado del dispositivo
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	EditText query = (EditText) findViewById(R.id.query);
    	// The keyboard is hidden through the query field's window token.
    	imm.hideSoftInputFromWindow(query.getWindowToken(), 0);
    }
	
	View.OnClickListener btnSearchOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard();
			
			// progressDialog is an inherited field; the dialog is indeterminate and cancelable,
			// and both callbacks close it.
			progressDialog = ProgressDialog.show(YoutubeSearchActivity.this, "", "Buscando...", true, true);
			
			RequestParams params = new RequestParams();
    		// The query text is sent as typed; an empty query is still sent.
    		params.put("query",((EditText) YoutubeSearchActivity.this.findViewById(R.id.query)).getText().toString());
    		ElgolicoApiClient.getInstance().get("/api/youtube_search", params, getVideos);
		}
	};
	
	JsonHttpResponseHandler getVideos = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        	// Clearing before parsing means a non-OK or unparsable reply leaves the old adapter
        	// showing an empty list.
        	videos.clear();
        	try{
        		if(response.getString("status").equals("OK")) {
        			JSONArray videosData = (JSONArray) response.get("videos");
        			
        			for(int i=0;i<videosData.length();i++) {
        				videos.add((JSONObject) videosData.get(i));
           			}
        			
        			// Each successful search attaches a new adapter over the refreshed list.
        			videoList.setAdapter(new YoutubeAdapter(YoutubeSearchActivity.this, R.layout.youtube_cell, videos));
        			videoList.setOnItemClickListener(videoOnClick);
            	} else {
                	Toast message = Toast.makeText(YoutubeSearchActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
                    message.show();
            	}
            } catch(Exception e) {
            	Toast message = Toast.makeText(YoutubeSearchActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
                message.show();
            } finally {
            	// Runs on every outcome of onSuccess: it closes the dialog and redraws whatever
            	// adapter is attached.
            	progressDialog.cancel();
            	if (videoList.getAdapter() != null) ((YoutubeAdapter) videoList.getAdapter()).notifyDataSetChanged();
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        	// On a failure the list is not cleared, so the previous results stay visible.
        	progressDialog.cancel();
        	
        	Toast message = Toast.makeText(YoutubeSearchActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
            message.show();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        	onFailure(statusCode, headers, (String) null, error);
        }
    };
    
    AdapterView.OnItemClickListener videoOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// position indexes the same videos list that the adapter displays.
				JSONObject video = videos.get(position);
				
				Intent intent = new Intent();
				intent.putExtra("id", video.getString("id"));
				intent.putExtra("thumbnail_url", video.getString("thumbnail_url"));
				// setResult comes before finish, so the caller receives RESULT_OK with the "id"
				// and "thumbnail_url" extras.
				setResult(RESULT_OK,intent);
				finish();
				
			} catch(Exception e) {
				Toast message = Toast.makeText(YoutubeSearchActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
				message.show();
			}
		}
	};
	
	private class YoutubeAdapter extends ArrayAdapter<JSONObject> {

	    private ArrayList<JSONObject> items;

	    public YoutubeAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
	            super(context, textViewResourceId, items);
	            // Keeps a reference to the list it was built with, so getView reads the activity's
	            // current videos.
	            this.items = items;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject video = items.get(position);
				
				View v = convertView;
				
				// Recycled rows are reused, and a new row is inflated only when none is given.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                v = vi.inflate(R.layout.youtube_cell, null);
				}
				
				if (video != null) {
					try {
						TextView title = (TextView) v.findViewById(R.id.title);
						title.setText(video.getString("title"));
						
						WebImageView thumbnail = (WebImageView) v.findViewById(R.id.thumbnail);
						// The thumbnail reloads only when the row's WebImageView URL differs, so a
						// recycled row showing the same video skips the download; otherwise the
						// empty placeholder is shown first so no stale image remains.
						if(thumbnail.url==null || !thumbnail.url.equals(video.getString("thumbnail_url"))) {
							thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.empty));
							thumbnail.loadImage(video.getString("thumbnail_url"));
						}
					} catch(Exception e) {
						Toast message = Toast.makeText(YoutubeSearchActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
						message.show();
					}
				}
	            
				return v;
	    }
	}
	
	//Base para crear los meunes superiores de cada actividad
	@Override
    public void setupActionBar() {
		super.setupActionBar();
		
		//no mostramos la opcion de login (ni notificaciones ni datos de perfil)
		//en la pagina "Youtube"
		loginButton.setVisibility(View.GONE);
		notificationsButton.setVisibility(View.GONE);
		profileButton.setVisibility(View.GONE);
		
		//Ocultamos tambien el boton web
		webButton.setVisibility(View.GONE);
    }
}
