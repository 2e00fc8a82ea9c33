/*
 * Creates an email account: the save button checks the form and posts email, password and nickname
 * to /api/register. When the server answers OK, the credentials are saved in the "LoggedUser"
 * preferences with regType "email", the global logged-in flag is set and the home screen is
 * opened. Otherwise the server's message or a generic error is shown.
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
import org.json.JSONObject;

public class RegisterActivity extends ElGolicoActivity {
  
  EditText email;
  EditText nickname;
  EditText password;
  EditText repeatedPassword;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
    setContentView(R.layout.register);
  
    email = (EditText) findViewById(R.id.email);
    nickname = (EditText) findViewById(R.id.nickname);
    password = (EditText) findViewById(R.id.password);
    repeatedPassword = (EditText) findViewById(R.id.repeat_password);
  }
  
  @Override
  public void initComponents() {
    super.initComponents();
  
    Button btnSave = (Button)findViewById(R.id.btn_save);
    btnSave.setOnClickListener(btnSaveOnClick);
  }
  
  @Override
  public void setupActionBar() {
    super.setupActionBar();
    loginButton.setVisibility(View.GONE);
    notificationsButton.setVisibility(View.GONE);
    profileButton.setVisibility(View.GONE);
    webButton.setVisibility(View.GONE);
  }


  /*    VIEW LISTENERS    */
  
  View.OnClickListener btnSaveOnClick = new View.OnClickListener() {
    public void onClick(View v) {
      // Checks run in order: mismatched passwords first, then email and password must be non-blank
      // after trimming, and nickname is not checked. For example, "abc" and "abd" show the
      // mismatch message, while two blank passwords match and then fail the required-field check.
      if(!password.getText().toString().equals(repeatedPassword.getText().toString())) {
        Toast message = Toast.makeText(RegisterActivity.this, "Las dos contraseñas introducidas no coinciden.", Toast.LENGTH_LONG);
        message.show();
      }else if(!email.getText().toString().trim().equals("") && !password.getText().toString().trim().equals("")) {
        progressDialog = ProgressDialog.show(RegisterActivity.this, "", "Guardando...", true, true);
        RequestParams params = new RequestParams();
        // Values are sent untrimmed, exactly as typed.
        params.put("email", email.getText().toString());
        params.put("password", password.getText().toString());
        params.put("nickname", nickname.getText().toString());
        ElgolicoApiClient.getInstance().post("/api/register", params, register);
      } else {
        Toast message = Toast.makeText(RegisterActivity.this, "Hay datos obligatorios sin rellenar.", Toast.LENGTH_LONG);
        message.show();
      }
    }
  };


  /*    NETWORK REQUESTS HANDLERS   */

  JsonHttpResponseHandler register = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      progressDialog.cancel();
      try {
        if(response.getString("status").equals("OK")) {
          // These are the keys NotificationsActivity.tryAutomaticLogin reads to sign in again
          // through /api/login; the values are read back from the form fields when the reply
          // arrives.
          SharedPreferences.Editor settings = getSharedPreferences("LoggedUser", MODE_PRIVATE).edit();
          settings.putString("username", email.getText().toString());
          settings.putString("password", password.getText().toString());
          settings.putString("regType", "email");
          // commit writes the preferences synchronously, before the home screen is started.
          settings.commit();

          CustomApplication.loggedIn = true;
          Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
          // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing HomeActivity in the
          // task, so that instance comes to the front.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        } else {
          // Shows the server's own message; if the reply has no message key, getString throws and
          // the generic message below appears instead.
          Toast message = Toast.makeText(RegisterActivity.this, response.getString("message"), Toast.LENGTH_LONG);
          message.show();
        }
      } catch (Exception e) {
        e.printStackTrace();
        Toast message = Toast.makeText(RegisterActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
        message.show();
      }
    }
    
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      progressDialog.cancel();
      error.printStackTrace();
      Toast message = Toast.makeText(RegisterActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
      message.show();
    }
    // JSON error bodies are handled like text failures: the dialog is cancelled and the same
    // message is shown.
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
      onFailure(statusCode, headers, (String) null, error);
    }
  };
  
}
