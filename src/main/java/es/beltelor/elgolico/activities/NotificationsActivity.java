/*
 * Shows the signed-in user's notifications and opens the related league screen when one is tapped.
 * initComponents wires the list and help button, then either loads notifications with a GET to
 * /api/get_notifications or, if the app is not logged in, tries once to sign in again from saved
 * credentials. A successful sign-in sets the global logged-in flag and calls setupActionBar and
 * initComponents again, which then load the list. loadNotifications refills the list the adapter
 * shares, updates the global notification count and then fires /api/update_activity.
 */
package es.beltelor.elgolico.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.WebImageView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends ElGolicoActivity {
  ListView notificationList;
  TextView emptyListLabel;
  
  String regType;
  String screenName;
  String accessToken;
  String accessTokenSecret;
  /**
   * The same list object is handed to the adapter, so handlers clear and refill it in place;
   * assigning a new list would leave the adapter showing the old one.
   */
  ArrayList<JSONObject> notifications = new ArrayList<JSONObject>();
  SocialAuthAdapter adapter;
  NotificationsAdapter notificationsAdapter;
  /**
   * Set before the first attempt so automatic login runs at most once per activity instance, even
   * if initComponents runs again while still logged out.
   */
  Boolean hasTriedLogin = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notifications);
    
    notificationList = (ListView) findViewById(R.id.notificationList);
    emptyListLabel = (TextView) findViewById(R.id.emptyListLabel);
  }
  
  @Override
  public void initComponents() {
    super.initComponents();

    // Initialize adapters
    notificationsAdapter = new NotificationsAdapter(NotificationsActivity.this, R.layout.notification_cell, notifications);
    notificationList.setAdapter(notificationsAdapter);
    notificationList.setOnItemClickListener(notificationOnClick);
    
    Button helpButton = (Button)findViewById(R.id.helpButton);
    helpButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsActivity.this)
        .setTitle("Elgolico")
        .setMessage(R.string.notification_help)
        .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
  
        builder.create().show();
      }
    });
    
    // The logged-out branch starts no notification request; a successful automatic login re-enters
    // this method with loggedIn true and takes the else branch.
    if (!CustomApplication.loggedIn) {
      if (!hasTriedLogin) {
        hasTriedLogin = true;
        tryAutomaticLogin();
      }
    } else {
      progressDialog = ProgressDialog.show(NotificationsActivity.this, "", "Cargando", true, true);
      RequestParams params = new RequestParams();
      ElgolicoApiClient.getInstance().get("/api/get_notifications", params, loadNotifications);
    }
  }
  
  @Override
  public void setupActionBar() {
    super.setupActionBar();
    notificationsButton.setVisibility(View.GONE);
    profileButton.setVisibility(View.GONE);
    // The login button shows only while logged out; after automatic login succeeds this method
    // runs again and hides it.
    if (CustomApplication.loggedIn) {
      loginButton.setVisibility(View.GONE);
    } else {
      loginButton.setVisibility(View.VISIBLE);
    }
  }
  
  // Signs in again with the account saved in "LoggedUser": the email account through
  // /api/login, a social one with its saved token through its provider's login path.
  void tryAutomaticLogin() {
    // regType, username and password are the keys RegisterActivity writes for an email account;
    // the token and screen name entries default to null when absent.
    SharedPreferences settings = getSharedPreferences("LoggedUser", MODE_PRIVATE);
    regType = settings.getString("regType", "");
    accessToken = settings.getString("accessToken", null);
    accessTokenSecret = settings.getString("accessTokenSecret", null);
    screenName = settings.getString("screenName", null);

    RequestParams params = new RequestParams();
    String path;
    if (regType.equals("email")) {
      params.put("email", settings.getString("username", ""));
      params.put("password", settings.getString("password", ""));
      path = "/api/login";
    } else {
      params.put("access_token", accessToken);
      params.put("access_token_secret", accessTokenSecret);
      params.put("screen_name", screenName);
      // The social path is picked by comparing regType with each provider's string form; a saved
      // regType equal to FACEBOOK's toString() goes to /api/facebook_login.
      if (regType.equals(SocialAuthAdapter.Provider.FACEBOOK.toString())) {
        path = "/api/facebook_login";
      } else if (regType.equals(SocialAuthAdapter.Provider.TWITTER.toString())) {
        path = "/api/twitter_login";
      } else if (regType.equals(SocialAuthAdapter.Provider.GOOGLEPLUS.toString())) {
        path = "/api/google_login";
      } else {
        // Any other regType ends here before a dialog is opened, so there is nothing to cancel.
        Toast.makeText(this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
        return;
      }
    }
    progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
    // Email login is a POST, while the social logins are sent as GET requests with the token
    // parameters.
    if (regType.equals("email")) ElgolicoApiClient.getInstance().post(path, params, automaticLogin);
    else ElgolicoApiClient.getInstance().get(path, params, automaticLogin);
  }

  JsonHttpResponseHandler automaticLogin = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      progressDialog.cancel();
      // optString returns an empty string instead of throwing when status is missing, so a
      // malformed reply just shows the failure message.
      if (response.optString("status").equals("OK")) {
        CustomApplication.loggedIn = true;
        // Rebuilding the bar hides the login button, and initComponents now takes the logged-in
        // branch and requests the notifications; it also builds a new adapter over the same
        // notifications list.
        setupActionBar();
        initComponents();
      } else {
        Toast.makeText(NotificationsActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      progressDialog.cancel();
      Toast.makeText(NotificationsActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
      onFailure(statusCode, headers, (String) null, error);
    }
  };

   /*   INTERNAL CLASSES   */
  
  private class NotificationsAdapter extends ArrayAdapter<JSONObject> {

    /**
     * The same instance as the activity's notifications field, so getCount follows every refill
     * made by loadNotifications.
     */
    private ArrayList<JSONObject> items;

    public NotificationsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
      super(context, textViewResourceId, items);
      this.items = items;
    }
    
    @Override
    public int getCount() {
      return items.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = 
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.notification_cell, null);
      }
      TextView text = (TextView) v.findViewById(R.id.text);
      TextView date = (TextView) v.findViewById(R.id.date);
      WebImageView avatar = (WebImageView) v.findViewById(R.id.icon);
      
      if(position < items.size()) {
        JSONObject notification = items.get(position);
        
        try {
          text.setText(notification.getString("text"));
          date.setText(notification.getString("date"));
          
          // The avatar is reset and reloaded only when the row's current URL differs from host
          // plus the notification's user_avatar path; a recycled row already showing that avatar
          // keeps its image and is not fetched again.
          if (avatar.url == null || !avatar.url.equals(CustomApplication.host + notification.getString("user_avatar"))) {
            avatar.setImageDrawable(getResources().getDrawable(R.drawable.empty));
            avatar.loadImage(CustomApplication.host + notification.getString("user_avatar"));
          }
        } catch (Exception e) {
          // A missing text, date or user_avatar key throws and shows this message; fields set
          // before the failing one keep their new values.
          Toast message = Toast.makeText(NotificationsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
          message.show();
        } 
      } else {
        text.setText("No hay más notificaciones.");
        text.setTextColor(Color.GRAY);
      }

      return v;
    }
  }
  

  /*   NETWORK REQUESTS HANDLERS */
  
  JsonHttpResponseHandler loadNotifications = new JsonHttpResponseHandler() {
    @SuppressWarnings("deprecation")
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      // The adapter is notified after the try block, so the list redraws on every success path,
      // including a non-OK status, where the items from a previous load are kept but the list is
      // hidden.
      progressDialog.cancel();
        try {
          if(response.getString("status").equals("OK")) {
            
            // The cast expects notifications to be a JSON array; any other type throws
            // ClassCastException, which the catch handles like a bad reply.
            JSONArray receivedNotifications = (JSONArray) response.get("notifications");
            notifications.clear();
            for(int i=0; i<receivedNotifications.length(); i++) {
              notifications.add((JSONObject) receivedNotifications.get(i));
            }
            // The global count becomes the number received; for example, 3 notifications set it to
            // 3 and an empty array sets it to 0.
            CustomApplication.numNotifications = receivedNotifications.length();
            if(notifications.size() > 0 ) {
              notificationList.setVisibility(View.VISIBLE);
              emptyListLabel.setVisibility(View.GONE);
            } else {
              notificationList.setVisibility(View.GONE);
              emptyListLabel.setVisibility(View.VISIBLE);
            }
            // update activity
            RequestParams params = new RequestParams();
            // Sent only after a successful load; loadActivity ignores its success and only prints
            // a text failure.
            ElgolicoApiClient.getInstance().get("/api/update_activity", params, loadActivity);
          } else {
            notificationList.setVisibility(View.GONE);
            emptyListLabel.setVisibility(View.VISIBLE);
            Toast message = Toast.makeText(NotificationsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
           message.show();
          }
        } catch (Exception e) {
          notificationList.setVisibility(View.GONE);
          emptyListLabel.setVisibility(View.VISIBLE);
          e.printStackTrace();
          Toast message = Toast.makeText(NotificationsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
          message.show();
        }
        ((NotificationsAdapter) notificationList.getAdapter()).notifyDataSetChanged();
    }
    
    // Hides the list and shows the empty label, but leaves the items from any earlier load in the
    // list.
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      progressDialog.cancel();
      notificationList.setVisibility(View.GONE);
      emptyListLabel.setVisibility(View.VISIBLE);
      Toast message = Toast.makeText(NotificationsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
      message.show();
    }
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
      onFailure(statusCode, headers, (String) null, error);
    }
  };

  JsonHttpResponseHandler loadActivity = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      error.printStackTrace();
    }
  };


  /*   VIEW LISTENERS/HANDLERS */
  
  AdapterView.OnItemClickListener notificationOnClick = new AdapterView.OnItemClickListener() {
    // Opens LeagueActivity for the tapped notification's game and group; getString throws if
    // either id is missing, and the catch turns that into a message.
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      try {
        if(position < notifications.size()) {
          JSONObject notification = notifications.get(position);
         
          Intent myIntent = new Intent(NotificationsActivity.this, LeagueActivity.class);
          myIntent.putExtra("game_id", notification.getString("game_id"));
          myIntent.putExtra("group_id", notification.getString("group_id"));
          startActivityForResult(myIntent, 0);
        } 
      } catch (Exception e) {
        e.printStackTrace();
        Toast message = Toast.makeText(NotificationsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG);
        message.show();
      }
    }
  };
}
