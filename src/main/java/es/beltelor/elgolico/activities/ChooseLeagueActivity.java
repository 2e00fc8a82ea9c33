/*
 * Lets the user drill down through four server-loaded levels (federation, category, league, group)
 * and then opens LeagueActivity for the chosen group. initComponents attaches adapters and
 * listeners once and requests the federations. Choosing a real entry at one level clears every
 * level below it, shows the progress dialog and requests the next level. Each response handler
 * refills its own list, putting a placeholder entry at position 0, and enables its spinner. The
 * four lists are shared by the listeners, the handlers and the adapters built on them, and the
 * handlers share the progressDialog field with the listeners that open it.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.utils.ElgolicoSpinner;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLeagueActivity extends ElGolicoActivity {
	
	Spinner	federationSpinner;
	Spinner	categorySpinner;
	Spinner	leagueSpinner;
	ElgolicoSpinner	groupSpinner;
	
	/**
	 * Each list is the backing list of the adapter of the same level, because ArrayAdapter keeps
	 * the list it is given. Adding or clearing through either one changes what that spinner shows.
	 */
	ArrayList<JSONObject>	federations	= new ArrayList<JSONObject>();
	ArrayList<JSONObject>	categories	= new ArrayList<JSONObject>();
	ArrayList<JSONObject>	leagues		= new ArrayList<JSONObject>();
	ArrayList<JSONObject>	groups		= new ArrayList<JSONObject>();
	
	JsonAdapter				federationAdapter;
	JsonAdapter				categoryAdapter;
	JsonAdapter				leagueAdapter;
	JsonAdapter				groupAdapter;
	
	/**
	 * Guards initComponents so that adapters, listeners and the first request are set up only
	 * once, however often it is called.
	 */
	Boolean					initialized = false;

	/**
	 * Only finds the spinners here, so initComponents must run after this method because it uses
	 * these fields.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_league);
        
        this.federationSpinner = (Spinner)this.findViewById(R.id.federationSpinner);
        this.categorySpinner = (Spinner)this.findViewById(R.id.categorySpinner);
        this.leagueSpinner = (Spinner)this.findViewById(R.id.leagueSpinner);
        this.groupSpinner = (ElgolicoSpinner)this.findViewById(R.id.groupSpinner);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void initComponents()
	{		
		super.initComponents();

		// Spinners start disabled and stay so until their handler receives a non-empty list.
		if (!this.initialized)
		{
			this.initialized = true;
			
			this.federationSpinner.setEnabled(false);
			this.categorySpinner.setEnabled(false);
			this.leagueSpinner.setEnabled(false);
			this.groupSpinner.setEnabled(false);
			
			this.federationAdapter = new JsonAdapter(this, android.R.layout.simple_spinner_item, this.federations);
			this.federationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			this.federationSpinner.setAdapter(federationAdapter);
			
			this.categoryAdapter = new JsonAdapter(this, android.R.layout.simple_spinner_item, this.categories);
			this.categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			this.categorySpinner.setAdapter(categoryAdapter);
			
			this.leagueAdapter = new JsonAdapter(this, android.R.layout.simple_spinner_item, this.leagues);
			this.leagueAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			this.leagueSpinner.setAdapter(leagueAdapter);
			
			this.groupAdapter = new JsonAdapter(this, android.R.layout.simple_spinner_item, this.groups);
			this.groupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			this.groupSpinner.setAdapter(groupAdapter);
			
			// These clears run after the adapters exist, because each empty method also calls its
			// adapter.
			emptyFederationAdapter();
			emptyCategoryAdapter();
			emptyLeagueAdapter();
			emptyGroupAdapter();
			
			// Each selection clears the dependent spinners and loads the next level
			this.federationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					
					String itemValue = "";
					
					try {
						// For the placeholder at position 0 this yields the empty id, and that
						// entry is never sent.
						itemValue = federations.get(position).getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Position 0 is the placeholder, and a Spinner also reports its initial
					// selection there when items arrive, so no request is made by itself. Example:
					// with the list [placeholder, A, B], picking position 2 sends B's id as
					// federation_id.
					if (position != 0) {
						// Lower levels are cleared before the request so that choices from the
						// previous federation can't be picked while the new categories load.
						emptyCategoryAdapter();
						emptyLeagueAdapter();
						emptyGroupAdapter();
						progressDialog = ProgressDialog.show(ChooseLeagueActivity.this, "", "Cargando", true, true);
						RequestParams params = new RequestParams();
						params.put("federation_id", itemValue);
						ElgolicoApiClient.getInstance().get(
								"/api/get_categories",
								params,
								loadCategories);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
			
			this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					
					String itemValue = "";
					
					try {
						itemValue = categories.get(position).getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// As with federations, the placeholder at 0 starts nothing; a real category
					// clears leagues and groups and then loads leagues.
					if (position != 0) {
						emptyLeagueAdapter();
						emptyGroupAdapter();
						progressDialog = ProgressDialog.show(ChooseLeagueActivity.this, "", "Cargando", true, true);
						RequestParams params = new RequestParams();
						params.put("category_id", itemValue);
						ElgolicoApiClient.getInstance().get(
								"/api/get_leagues",
								params,
								loadLeagues);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
			
			this.leagueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					
					String itemValue = "";
					
					try {
						itemValue = leagues.get(position).getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Only the group level lies below a league, so only groups are cleared before
					// get_groups is requested.
					if (position != 0) {
						emptyGroupAdapter();
						progressDialog = ProgressDialog.show(ChooseLeagueActivity.this, "", "Cargando", true, true);
						RequestParams params = new RequestParams();
						params.put("league_id", itemValue);
						ElgolicoApiClient.getInstance().get(
								"/api/get_groups",
								params,
								loadGroups);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
			
			AdapterView.OnItemSelectedListener changeListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					
					String itemValue = "";
					
					try {
						itemValue = groups.get(position).getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Picking a real group sends no request; it opens LeagueActivity with the
					// group's id as the "group_id" extra.
					if (position != 0) {
						
						Intent	intent = new Intent(ChooseLeagueActivity.this, LeagueActivity.class);
						intent.putExtra("group_id", itemValue);
						startActivity(intent);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			};
			
			// Fires even when the same group is selected again
			this.groupSpinner.setOnItemSelectedEvenIfUnchangedListener(changeListener);
			
			// The first load sends no parameters. Its handler cancels this dialog, and the dialog
			// can be cancelled by the user as well.
			progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
			RequestParams params = new RequestParams();
			ElgolicoApiClient.getInstance().get(
					"/api/get_federations",
					params,
					loadFederations);
		}
	}

	/**
	 * Shows each JSONObject by its "name" value, both in the closed spinner and in the dropdown.
	 */
	private class JsonAdapter extends ArrayAdapter<JSONObject> {

		private ArrayList<JSONObject> items;

		public JsonAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
            // A new view is inflated on every call, and convertView is not reused.
            final TextView	textView = (TextView) LayoutInflater.from(ChooseLeagueActivity.this).inflate(
                        R.layout.spinner_item, parent, false);
            
            // For a position past the end of the list the view is returned with no text.
            if (position < items.size()) {
                JSONObject object = items.get(position);
    			
    			try {
    				// An entry without "name" only logs the exception and leaves the view blank.
    				textView.setText(object.getString("name"));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
            
            return textView;
		}
		
		 @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
			 
			final TextView textView = (TextView)LayoutInflater.from(ChooseLeagueActivity.this).inflate(
                       R.layout.spinner_dropdown_item, parent, false);
            
            if (position < items.size()) {
                JSONObject	object = items.get(position);
    			
    			try {
    				textView.setText(object.getString("name"));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
           
            // Allow long names to wrap in the dropdown
            textView.post(new Runnable() {
				
				@Override
				public void run() {
					textView.setSingleLine(false);
					
				}
			});
            
            return textView;

        }
	}

	/**
	 * Clears the shared list through both references, tells the spinner to redraw, and disables
	 * it. Each empty method below does the same for its own level.
	 */
	public void emptyFederationAdapter() {
		this.federations.clear();
		this.federationAdapter.clear();
		this.federationAdapter.notifyDataSetChanged();
		this.federationSpinner.setEnabled(false);
	}
	
	public void emptyCategoryAdapter() {
		this.categories.clear();
		this.categoryAdapter.clear();
		this.categoryAdapter.notifyDataSetChanged();
		this.categorySpinner.setEnabled(false);
	}
	
	public void emptyLeagueAdapter() {
		this.leagues.clear();
		this.leagueAdapter.clear();
		this.leagueAdapter.notifyDataSetChanged();
		this.leagueSpinner.setEnabled(false);
	}
	
	public void emptyGroupAdapter() {
		this.groups.clear();
		this.groupAdapter.clear();
		this.groupAdapter.notifyDataSetChanged();
		this.groupSpinner.setEnabled(false);
	}
	
	/**
	 * All four handlers follow one shape: cancel the dialog, empty their own level, and on
	 * "status" "OK" fill it. A status that isn't OK, a missing key, or a wrong type shows the same
	 * toast.
	 */
	JsonHttpResponseHandler	loadFederations = new JsonHttpResponseHandler() {
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	
	    	progressDialog.cancel();
	    	
	    	// The level is emptied before it is filled, so a repeated response replaces the
	    	// entries instead of adding duplicates.
	    	emptyFederationAdapter();
	    	
	    	try {
	    		if (response.getString("status").equals("OK")) {
	    			JSONArray	federations = (JSONArray) response.get("federations");
	    			
	    			// The placeholder is added only when there are entries, so an empty result
	    			// leaves the spinner disabled and blank. Example: two federations give
	    			// [placeholder, F1, F2].
	    			if (federations.length() > 0) {
		    			federationSpinner.setEnabled(true);
		    			// Added through the adapter before the loop, so it sits at position 0
		    			// ahead of the server entries.
		    			federationAdapter.add(new JSONObject("{\"name\":\"Seleccionar federación\", \"id\":\"\"}"));
	    			}
	    			
	    			for (int i = 0; i < federations.length(); i++) {
	    				ChooseLeagueActivity.this.federations.add(federations.getJSONObject(i));
	    			}

	    			// The loop adds straight to the backing list, which the adapter doesn't notice
	    			// by itself, so it must be told here.
	    			federationAdapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
	    			message.show();
	    		}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    		
	    		Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
    			message.show();
	    	}
	    }

	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	    	progressDialog.cancel();
	    	
	    	Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    	// The JSON-error callback forwards to the string variant, so both failure paths cancel
	    	// the dialog and show the toast.
	    	onFailure(statusCode, headers, (String) null, throwable);
	    }
	};
	
	JsonHttpResponseHandler	loadCategories = new JsonHttpResponseHandler() {
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	
	    	progressDialog.cancel();
	    	
	    	// Only categories are emptied here, because the federation listener already cleared
	    	// leagues and groups before this request.
	    	emptyCategoryAdapter();
	    	
	    	try {
	    		if (response.getString("status").equals("OK")) {
	    			JSONArray	categories = (JSONArray) response.get("categories");
	    			
	    			if (categories.length() > 0) {
		    			categorySpinner.setEnabled(true);
		    			// As with federations, the placeholder goes in at position 0 with an empty
		    			// id, and only when categories were returned.
		    			categoryAdapter.add(new JSONObject("{\"name\":\"Seleccionar categoría\", \"id\":\"\"}"));
	    			}
	    			
	    			for (int i = 0; i < categories.length(); i++) {
	    				ChooseLeagueActivity.this.categories.add(categories.getJSONObject(i));
	    			}
	    			
	    			categoryAdapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
	    			message.show();
	    		}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    		
	    		Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
    			message.show();
	    	}
	    }

	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	    	progressDialog.cancel();
	    	
	    	Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    	onFailure(statusCode, headers, (String) null, throwable);
	    }
	};
	
	JsonHttpResponseHandler	loadLeagues = new JsonHttpResponseHandler() {
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	
	    	progressDialog.cancel();
	    	
	    	// Leagues are refilled only after being emptied, and groups stay empty until a league
	    	// is chosen.
	    	emptyLeagueAdapter();
	    	
	    	try {
	    		if (response.getString("status").equals("OK")) {
	    			JSONArray	leagues = (JSONArray) response.get("leagues");
	    			
	    			if (leagues.length() > 0) {
		    			leagueSpinner.setEnabled(true);
		    			leagueAdapter.add(new JSONObject("{\"name\":\"Seleccionar liga\", \"id\":\"\"}"));
	    			}
	    			
	    			for (int i = 0; i < leagues.length(); i++) {
	    				ChooseLeagueActivity.this.leagues.add(leagues.getJSONObject(i));
	    			}
	    			
	    			leagueAdapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
	    			message.show();
	    		}
	    	}
	    	catch(Exception e) {
	    		progressDialog.cancel();
	    		e.printStackTrace();
	    		
	    		Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
    			message.show();
	    	}
	    }

	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	    	progressDialog.cancel();
	    	
	    	Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    	onFailure(statusCode, headers, (String) null, throwable);
	    }
	};	
	
	JsonHttpResponseHandler	loadGroups = new JsonHttpResponseHandler() {
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	
	    	progressDialog.cancel();
	    	
	    	// Groups are the last level, so a reply here enables the spinner whose selection opens
	    	// LeagueActivity.
	    	emptyGroupAdapter();
	    	
	    	try {
	    		if (response.getString("status").equals("OK")) {
	    			JSONArray	groups = (JSONArray) response.get("groups");
	    			
	    			if (groups.length() > 0) {
		    			groupSpinner.setEnabled(true);
		    			// The group listener skips this entry at position 0, so only a real group
		    			// opens the next screen.
		    			groupAdapter.add(new JSONObject("{\"name\":\"Seleccionar grupo\", \"id\":\"\"}"));
	    			}
	    			
	    			for (int i = 0; i < groups.length(); i++) {
	    				ChooseLeagueActivity.this.groups.add(groups.getJSONObject(i));
	    			}
	    			
	    			groupAdapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
	    			message.show();
	    		}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    		
	    		Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
    			message.show();
	    	}
	    }

	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	    	progressDialog.cancel();
	    	
	    	Toast message = Toast.makeText(ChooseLeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
			message.show();
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    	// As in the other handlers, a JSON error body is treated like any other failure.
	    	onFailure(statusCode, headers, (String) null, throwable);
	    }
	};
	
	@Override
	public void setupActionBar()
	{
		super.setupActionBar();
		
		// Login is shown only to logged-out users; notifications and profile are shown only to
		// logged-in ones, as read from the shared loggedIn flag.
		if (CustomApplication.loggedIn)
		{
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
}
