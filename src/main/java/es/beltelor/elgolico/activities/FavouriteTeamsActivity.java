/*
 * Shows the signed-in user's favourite teams as a list and lets the user open a team's league or
 * remove it from favourites. initComponents shows a progress dialog and asks the server for the
 * favourites; loadTeams copies the returned teams into the favourites list, which the adapter also
 * reads, and toggles the list against the empty-state label. Each row's remove button opens a
 * confirmation dialog, sends an unset request, and on an "OK" status calls initComponents again so
 * the whole list is fetched anew. Tapping a row opens LeagueActivity for that team's group.
 */
package es.beltelor.elgolico.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteTeamsActivity extends ElGolicoActivity
{
  FavouritesAdapter favouriteAdapter;
  /**
   * The one backing list for the screen: the adapter is built around this same instance, so
   * loadTeams fills it in place and the click listeners index into it by row position.
   */
  ArrayList<JSONObject> favourites=new ArrayList<JSONObject>();
  ListView favouriteList;
  TextView emptyListLabel;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.favourite_teams);    
    favouriteList = (ListView) findViewById(R.id.favouriteList);
    emptyListLabel = (TextView) findViewById(R.id.emptyListLabel);
    
  }
  
  @Override
  public void initComponents()
  {
    super.initComponents();
    
    // A new adapter is made on every call, which happens again after each successful removal; it
    // wraps the same favourites list, so rows change when that list changes and
    // notifyDataSetChanged is called.
    favouriteAdapter = new FavouritesAdapter(this, R.layout.favourite_cell, favourites);
    favouriteList.setAdapter(favouriteAdapter);
    favouriteList.setOnItemClickListener(favouriteOnClick);
    
    
    Button helpButton = (Button) findViewById(R.id.helpButton);
    helpButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FavouriteTeamsActivity.this)
        .setTitle("Elgolico") 
        .setMessage(R.string.favourite_help)
        .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
        });
        builder.create().show();
      }
     
    }); 
    
    
    // The dialog is cancelable, and the success, failure and exception paths of loadTeams all
    // close it.
    progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
    
    RequestParams params = new RequestParams();
    ElgolicoApiClient.getInstance().get("/api/get_favourite_teams", params, loadTeams);
  }
  
  JsonHttpResponseHandler loadTeams=new JsonHttpResponseHandler() {
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        progressDialog.cancel();
        try
        {
          // A missing "status" or "teams" key, or a value of the wrong type, throws here or at the
          // cast below and lands in the catch block, which shows the empty state and a toast.
          String connectionStatus=response.getString("status");
          if(connectionStatus.equals("OK"))
          {
            JSONArray receivedTeams=(JSONArray) response.get("teams");
            // Clearing first makes a reload replace the old rows rather than add to them.
            favourites.clear();
            for(int index=0;index<receivedTeams.length();index++)
            {
              JSONObject favourite=(JSONObject)receivedTeams.get(index);
              favourites.add(favourite);
            }
            
            // For example, {"status":"OK","teams":[]} leaves the list empty, so the list is hidden
            // and the empty-list label is shown instead.
            if(favourites.size()> 0)
            {
              favouriteList.setVisibility(View.VISIBLE);
              emptyListLabel.setVisibility(View.GONE);
            }
            else
            {
              favouriteList.setVisibility(View.GONE);
              emptyListLabel.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            // A reply whose status is anything other than "OK" is treated like a failed load: no
            // rows are shown and the user is told the data could not be fetched.
            favouriteList.setVisibility(View.GONE);
            emptyListLabel.setVisibility(View.VISIBLE);
            Toast.makeText(FavouriteTeamsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
          }
        }
        catch(Exception e)
        {
          progressDialog.cancel();
          favouriteList.setVisibility(View.GONE);
          emptyListLabel.setVisibility(View.VISIBLE);
          e.printStackTrace();
          Toast.makeText(FavouriteTeamsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
        ((FavouritesAdapter) favouriteList.getAdapter()).notifyDataSetChanged();
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error)
    {
      progressDialog.cancel();
      favouriteList.setVisibility(View.GONE);
      emptyListLabel.setVisibility(View.VISIBLE);
      progressDialog.cancel();
      Toast.makeText(FavouriteTeamsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
    {
      // An error reply that came back as JSON is handled exactly like a plain-text failure by
      // delegating with a null body.
      onFailure(statusCode, headers, (String) null, error);
    }
  }; 
  
  /**
   * Draws one favourite_cell per favourite, filling the name, federation, category, league and
   * group fields from the team's JSON object.
   */
  private class FavouritesAdapter extends ArrayAdapter<JSONObject> {
    private ArrayList<JSONObject> items;
    
    public FavouritesAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    
    @Override
    public int getCount() { 
      // The count comes from the same list the activity fills, so adding or clearing favourites
      // changes the number of rows once the view is refreshed.
      return items.size(); 
    }
        
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // A recycled row view is reused and only inflated when the list has none to give.
      if (v == null) {
          LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.favourite_cell, null);
      }
      TextView name=(TextView) v.findViewById(R.id.name);
      TextView federation=(TextView) v.findViewById(R.id.federation);
      TextView category=(TextView) v.findViewById(R.id.category);
      TextView league=(TextView) v.findViewById(R.id.league);
      TextView group=(TextView) v.findViewById(R.id.group);
      ImageButton remove_favourite=(ImageButton) v.findViewById(R.id.remove_favourite); 
      // Rows are recycled, so the position tag and listener are set again on every bind; the
      // shared remove listener learns which row was tapped only from this tag.
      remove_favourite.setTag(Integer.valueOf(position));
      remove_favourite.setOnClickListener(removeFavouriteClickListener);
      if(position <items.size())
      {
        JSONObject team=items.get(position);
        try
        {
          name.setText(team.getString("name"));
          name.setTextColor(Color.BLACK);
          name.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
          federation.setText(team.getString("federation"));
          category.setText(team.getString("category"));
          league.setText(team.getString("league"));
          group.setText(team.getString("group"));
          remove_favourite.setVisibility(View.VISIBLE);
        }
        catch(Exception e)
        {
          // If a key is missing, the fields before it already hold this team's values while the
          // ones after keep what the reused view showed before, and a toast is shown.
          Toast.makeText(FavouriteTeamsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        name.setText("No hay más equipos favoritos.");
        name.setTextColor(Color.GRAY);
        federation.setText("");
        category.setText("");
        league.setText("");
        group.setText("");
        remove_favourite.setVisibility(View.GONE);
      }
      return v;
    }
  }; 
  
  /**
   * One listener serves every row's remove button: it reads the row position from the button's
   * tag, asks for confirmation, and only on "Sí" sends the unset request.
   */
  View.OnClickListener removeFavouriteClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v) {
      Object tag=v.getTag();
      if (tag instanceof Integer ) {
        final int position = (Integer) tag;
        // The position is checked again because the list may have been reloaded after the row was
        // drawn.
        if(position <favourites.size()){
          new AlertDialog.Builder(FavouriteTeamsActivity.this)
          .setMessage("¿Estás seguro de que quieres borrar este equipo de tus favoritos?")
          .setTitle("¿Qué quieres hacer?")
          .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                
                // The team is read when the user confirms, not when the button was tapped, so it
                // is whatever sits at that position then.
                JSONObject favourite = favourites.get(position);
                
                RequestParams params = new RequestParams();
                try
                {
                  // The team's "id" is sent as team_id; if the key is missing, no dialog is shown
                  // and no request is sent.
                  params.put("team_id", favourite.getString("id"));
                  progressDialog = ProgressDialog.show(FavouriteTeamsActivity.this, "", "Cargando", true, true);
                  ElgolicoApiClient.getInstance().get("/api/unset_favourite_team", params, unsetFavouriteTeam);
                }
                catch (JSONException e) {
                  e.printStackTrace();
                }
              }
          })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  //user cancelled the dialog
                  dialog.dismiss();
              }
          })
          .show();
        }
      }
    }
    
  };
  
  /**
   * Handles the reply to a removal: on an "OK" status it reloads everything through
   * initComponents, which shows a new progress dialog and fetches the list again.
   */
  JsonHttpResponseHandler unsetFavouriteTeam=new JsonHttpResponseHandler() {
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        progressDialog.cancel(); 
        try
        {
          String status=response.getString("status");                    
          if(status.equals("OK"))
          {
          // The removed team is not taken out of favourites locally; the list changes only when
          // the reload's reply arrives.
          initComponents();
          }
          else
          {
            Toast.makeText(FavouriteTeamsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          Toast.makeText(FavouriteTeamsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
      ((FavouritesAdapter) favouriteList.getAdapter()).notifyDataSetChanged();
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error)
    {
      progressDialog.cancel();
      Toast.makeText(FavouriteTeamsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();      
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
    {
      onFailure(statusCode, headers, (String) null, error);
    }
  }; 
  
  /**
   * Opens LeagueActivity for the tapped team, passing its "group_id" string; a row whose JSON
   * lacks that key shows a toast instead.
   */
  AdapterView.OnItemClickListener favouriteOnClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
       try
       {
          if(position <favourites.size())
          {
          JSONObject favourite = favourites.get(position);
          
          Intent myIntent = new Intent(FavouriteTeamsActivity.this, LeagueActivity.class);
          myIntent.putExtra("group_id", favourite.getString("group_id"));
          FavouriteTeamsActivity.this.startActivityForResult(myIntent, 0);
          }
       }
        catch(Exception e)
       {
         e.printStackTrace();
         Toast.makeText(FavouriteTeamsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
       }
    }
  };
  
  @Override
  public void setupActionBar()
  {
    super.setupActionBar();
    
    // Signed-in users see the notifications and profile buttons; everyone else sees only the login
    // button.
    if(CustomApplication.loggedIn)
    {
      loginButton.setVisibility(View.GONE);
      notificationsButton.setVisibility(View.VISIBLE);
      profileButton.setVisibility(View.VISIBLE);
    }
    else
    {
      loginButton.setVisibility(View.VISIBLE);
      notificationsButton.setVisibility(View.GONE);
      profileButton.setVisibility(View.GONE);
    }
  }
}
