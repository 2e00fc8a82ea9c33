/*
 * Signs a user in, either with an email and password that the server checks or by handing one of
 * three social providers over to SplashScreenActivity. On the email path, the two fields are
 * posted to /api/login behind a progress dialog, and the login handler acts on the reply. An OK
 * status stores the credentials with regType "email" in the LoggedUser preferences, sets
 * CustomApplication.loggedIn and closes the screen. Any other reply shows a toast. The username
 * and password fields are read again when the response arrives.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import org.apache.http.Header;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.json.JSONObject;

public class LoginActivity extends ElGolicoActivity {

    EditText username;
    EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
	}
	
	public void initComponents() {
		super.initComponents();

        username = (EditText)findViewById(R.id.username);
        password = (EditText)findViewById(R.id.password);

        Button btnEnter = (Button)findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(btnEnterOnClick);

        Button btnRegister = (Button)findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(btnRegisterOnClick);

        // Each social button gets its own listener bound to one provider, so the three buttons
        // differ only in the regType value they save.
        findViewById(R.id.btn_facebook).setOnClickListener(socialLoginOnClick(Provider.FACEBOOK));
        findViewById(R.id.btn_twitter).setOnClickListener(socialLoginOnClick(Provider.TWITTER));
        findViewById(R.id.btn_googleplus).setOnClickListener(socialLoginOnClick(Provider.GOOGLEPLUS));
	}

    // Saves the chosen provider as the account's type and lets SplashScreenActivity sign in with
    // it, as it does at every start.
    View.OnClickListener socialLoginOnClick(final Provider provider) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("LoggedUser", MODE_PRIVATE).edit().putString("regType", provider.toString()).commit();
                startActivity(new Intent(LoginActivity.this, SplashScreenActivity.class));
                finish();
            }
        };
    }

	public void setupActionBar() {
		super.setupActionBar();
		
	    // None of the action bar's login, notifications or profile buttons is shown on this
	    // screen.
	    loginButton.setVisibility(View.GONE);
	    notificationsButton.setVisibility(View.GONE);
	    profileButton.setVisibility(View.GONE);
	}

    View.OnClickListener btnEnterOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RequestParams params = new RequestParams();
            // The username box's text is sent as the "email" parameter.
            params.put("email", username.getText().toString());
            params.put("password", password.getText().toString());
            // The last argument makes the dialog cancelable. Cancelling it does not stop the
            // request, so the handler still runs and calls cancel on it.
            progressDialog = ProgressDialog.show(LoginActivity.this, "", "Cargando", true, true);
            ElgolicoApiClient.getInstance().post("/api/login", params, login);
        }
    };

    JsonHttpResponseHandler login = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                // Expects a JSON body with a "status" string. Any value other than "OK" is a
                // rejection, and its "message" text is shown as it is. A missing key throws a
                // JSONException, which lands in the catch and shows the generic server error
                // toast.
                if(response.getString("status").equals("OK")) {
                    CustomApplication.loggedIn = true;

                    // These are the same LoggedUser preferences that the social buttons write
                    // regType to, so an email login replaces a social regType and the reverse.
                    SharedPreferences settings = getSharedPreferences("LoggedUser", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("username", username.getText().toString());
                    editor.putString("password", password.getText().toString());
                    editor.putString("regType", "email");
                    editor.commit();

                    CustomApplication.loggedIn = true;

                    // Only finish is called, so the user returns to whichever screen opened the
                    // login.
                    LoginActivity.this.finish();
                } else {
                    Toast message = Toast.makeText(LoginActivity.this, response.getString("message"), Toast.LENGTH_LONG);
                    message.show();
                }
            } catch (Exception e) {
                Toast message = Toast.makeText(LoginActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
                message.show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            progressDialog.cancel();
            Toast message = Toast.makeText(LoginActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
            message.show();
        }
        // Failures that carry a JSON body are routed to the string variant, so both kinds cancel
        // the dialog and show the same toast.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, error);
        }
    };

    View.OnClickListener btnRegisterOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivityForResult(myIntent, 0);
        }
    };
}
