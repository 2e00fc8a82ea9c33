/*
 * Shows the account screen: links to favourite teams and notifications, a logout button and three
 * notification checkboxes. initComponents restores each checkbox from the "notifications"
 * preferences. It then fetches the nickname and avatar from /api/get_user_data behind a progress
 * dialog, which loadUser dismisses on every outcome. The checkboxes share one listener class that
 * writes the changed box back to those preferences under its own key. logout removes what a login
 * leaves behind: the client's cookies, the LoggedUser preferences and CustomApplication.loggedIn.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;
import es.beltelor.elgolico.ui.WebImageView;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyAccountActivity extends ElGolicoActivity {

    CheckBox resultNotifications;
    CheckBox commentNotifications;
    CheckBox startNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_account);
    }

    public void initComponents(){
        super.initComponents();

        // The button named for favourite leagues opens FavouriteTeamsActivity.
        Button viewFavouriteLeaguesButton = (Button) findViewById(R.id.viewFavouriteLeaguesButton);
        viewFavouriteLeaguesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(MyAccountActivity.this, FavouriteTeamsActivity.class);
                startActivity(intent);
            }
        });

        Button viewNotificationsButton = (Button) findViewById(R.id.viewNotificationsButton);
        viewNotificationsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(MyAccountActivity.this, NotificationsActivity.class);
                startActivity(intent);
            }
        });

        Button logoutButton = (Button) findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                logout();
            }
        });

        resultNotifications = (CheckBox) findViewById(R.id.resultNotifications);
        // Each box gets its own instance of the same listener class. The instance finds out which
        // box changed by comparing references, not from any stored state.
        resultNotifications.setOnCheckedChangeListener(new notificationsCheckBoxChangeClicker());

        commentNotifications = (CheckBox) findViewById(R.id.commentNotifications);
        commentNotifications.setOnCheckedChangeListener(new notificationsCheckBoxChangeClicker());

        startNotifications = (CheckBox) findViewById(R.id.startNotifications);
        startNotifications.setOnCheckedChangeListener(new notificationsCheckBoxChangeClicker());

        // Each flag defaults to false when it is absent, so with no stored values all three boxes
        // show unchecked.
        SharedPreferences settings = getSharedPreferences("notifications", MODE_PRIVATE);

        Boolean acceptsResultNotifications = settings.getBoolean("resultNotifications", false);
        Boolean acceptsCommentNotifications = settings.getBoolean("commentNotifications", false);
        Boolean acceptsStartNotifications = settings.getBoolean("startNotifications", false);

        // The listeners are already attached at this point. So setChecked(true) on an unchecked
        // box fires the listener and writes back the value just read, while setChecked(false) on a
        // box that is already unchecked fires nothing.
        if(acceptsResultNotifications) {
            resultNotifications.setChecked(true);
        } else {
            resultNotifications.setChecked(false);
        }

        if(acceptsCommentNotifications) {
            commentNotifications.setChecked(true);
        } else {
            commentNotifications.setChecked(false);
        }

        if(acceptsStartNotifications) {
            startNotifications.setChecked(true);
        } else {
            startNotifications.setChecked(false);
        }

        progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);

        // No parameters are sent, so the server has to recognise the user from the request itself.
        RequestParams params = new RequestParams();

        ElgolicoApiClient.getInstance().get("/api/get_user_data", params, loadUser);
    }

    JsonHttpResponseHandler loadUser = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                // The reply is used only when "status" is "OK" and it holds a "user_data" object
                // with "nickname" and "avatar" strings. Any missing key throws a JSONException and
                // ends in the same toast as a non-OK status.
                if (response.getString("status").equals("OK")) {
                    JSONObject user_data = response.getJSONObject("user_data");
                    TextView nickname = (TextView)findViewById(R.id.nickname);
                    nickname.setText(user_data.getString("nickname"));

                    WebImageView avatar = (WebImageView)findViewById(R.id.avatar);
                    // The avatar value is handed to WebImageView.loadImage as the address of the
                    // picture to show.
                    avatar.loadImage(user_data.getString("avatar"));
                } else {
                    Toast message = Toast.makeText(MyAccountActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
                    message.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast message = Toast.makeText(MyAccountActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
                message.show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            progressDialog.cancel();
            Toast message = Toast.makeText(MyAccountActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
            message.show();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, error);
        }
    };

    public void logout() {
        ElgolicoApiClient.getInstance().clearCookies();

        SharedPreferences settings = getSharedPreferences("LoggedUser", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clear removes every key in LoggedUser, including the username, password and regType that
        // LoginActivity stores there.
        editor.clear();
        editor.commit();

        CustomApplication.loggedIn = false;

        Intent intent = new Intent(this, HomeActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a HomeActivity is already in the task, every activity
        // above it, this one included, is finished. Otherwise a new HomeActivity starts on top and
        // this screen stays below it, since finish is not called here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void setupActionBar(){
        super.setupActionBar();

        notificationsButton.setVisibility(View.GONE);
        profileButton.setVisibility(View.GONE);

        // The login button shows only while CustomApplication.loggedIn is false, as it is right
        // after logout.
        if(CustomApplication.loggedIn) {
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener class serves all three notification checkboxes. Each box's state is stored
     * under a key with the same name as its field.
     */
    class notificationsCheckBoxChangeClicker implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            SharedPreferences settings = getSharedPreferences("notifications", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Only the check whose field is the box that fired matches, and that key is set to
            // isChecked. The commit then writes synchronously before returning.
            if(buttonView == resultNotifications) {
                if(isChecked) {
                    editor.putBoolean("resultNotifications", true);
                } else {
                    editor.putBoolean("resultNotifications", false);
                }
            }

            if(buttonView == commentNotifications) {
                if(isChecked) {
                    editor.putBoolean("commentNotifications", true);
                } else {
                    editor.putBoolean("commentNotifications", false);
                }
            }

            if(buttonView == startNotifications) {
                if(isChecked) {
                    editor.putBoolean("startNotifications", true);
                } else {
                    editor.putBoolean("startNotifications", false);
                }
            }

            editor.commit();
        }
    }
}
