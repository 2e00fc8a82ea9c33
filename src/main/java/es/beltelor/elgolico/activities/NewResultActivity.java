/*
 * Lets the user enter the final score of one game and send it to the server. onCreate reads the
 * game id and both team names from the launching intent's extras, shows the names and wires the
 * save button. Pressing save posts the game id, both scores and the suspended flag to
 * /api/change_result, and the changeResult handler closes the screen once the server answers with
 * status OK.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class NewResultActivity extends ElGolicoActivity {
  
  String game_id;
  String home_team;
  String away_team;
  EditText home_score;
  EditText away_score;
  CheckBox suspendedCheckBox;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
    setContentView(R.layout.new_result);
  
    // getExtras() returns null when the intent carries no extras, so this screen must be launched
    // with the id, home_team and away_team extras.
    Bundle extras = getIntent().getExtras(); 
    game_id = extras.getString("id");
    home_team = extras.getString("home_team");
    away_team = extras.getString("away_team");
    
    home_score = (EditText) findViewById(R.id.home_score);
    away_score = (EditText) findViewById(R.id.away_score);
    suspendedCheckBox = (CheckBox) findViewById(R.id.suspendedCheckBox);
    
    TextView homeTeam = (TextView) findViewById(R.id.home);
    homeTeam.setText(home_team);
    homeTeam.setInputType(InputType.TYPE_CLASS_NUMBER);
    TextView awayTeam = (TextView) findViewById(R.id.away);
    awayTeam.setText(away_team);
    awayTeam.setInputType(InputType.TYPE_CLASS_NUMBER);
    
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
  
  View.OnClickListener btnSaveOnClick = new View.OnClickListener() {
    public void onClick(View v) {
      RequestParams params = new RequestParams();
      params.put("game_id", game_id);
      // The checkbox state is sent as the text "true" or "false".
      params.put("suspended", String.valueOf(suspendedCheckBox.isChecked()));
      // Scores go out exactly as typed; they are not trimmed or checked for being empty here.
      params.put("home_score", home_score.getText().toString());
      params.put("away_score", away_score.getText().toString());
      
      // Stored in the inherited progressDialog field so the response handler can cancel it; the
      // final true lets the user cancel the dialog.
      progressDialog = ProgressDialog.show(NewResultActivity.this, "", "Cargando", true, true);
      ElgolicoApiClient.getInstance().post("/api/change_result", params, changeResult);
    }
  };
  
  JsonHttpResponseHandler changeResult = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      progressDialog.cancel();
      try {
        // getString throws when the reply has no status key; that case lands in the catch below
        // and shows the same message as a non-OK status.
        if(response.getString("status").equals("OK")) {
          Toast message = Toast.makeText(NewResultActivity.this, "Resultado guardado correctamente.", Toast.LENGTH_LONG);
          message.show();
          finish();
        } else {
          Toast message = Toast.makeText(NewResultActivity.this, "No se ha podido guardar el resultado.", Toast.LENGTH_LONG);
          message.show();  
        }
      } catch (Exception e) {
        Toast message = Toast.makeText(NewResultActivity.this, "No se ha podido guardar el resultado.", Toast.LENGTH_LONG);
        message.show();
      }
    }
    
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      progressDialog.cancel();
      Toast message = Toast.makeText(NewResultActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
      message.show();
  }
    // Failures that carry a JSON body are routed to the text variant, so both cancel the dialog
    // and show the same message.
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
      onFailure(statusCode, headers, (String) null, error);
    }
  };
  
  
}
