/*
 * Shows a splash screen, tries to log the user in again from what is saved in the "LoggedUser"
 * preferences, and then opens HomeActivity. With no saved login, a timer opens home after a delay.
 * With "email", the saved credentials are posted and automaticLogin handles the reply. With a
 * provider name, the SocialAuthAdapter reauthorizes, ProfileDataListener sends the tokens, and
 * socialLogin handles the reply. A successful login chains getNotifications, then
 * startGCMServices, then sendRegistrationIdToBackend, and registerAndroidDevice opens home. Most
 * failure branches go straight to startHomeActivity. CustomApplication.loggedIn and
 * numNotifications are shared static state, and the token fields carry data from
 * ProfileDataListener to socialLogin.
 */
package es.beltelor.elgolico.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends SherlockFragmentActivity {
	
	/**
	 * Milliseconds the splash stays up before HomeActivity opens when no saved login exists; 2000
	 * is two seconds.
	 */
	private static final long SPLASH_SCREEN_DELAY = 2000;
	
	// Google cloud messaging key info
	public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Sender ID passed to GoogleCloudMessaging.register in registerInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TAG = "elgolico GCM";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /**
     * GCM client set in startGCMServices; the background registration gets an instance itself if
     * this is still null.
     */
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    Context context;
    
    /**
     * Current GCM registration ID; an empty string means none was stored or registration failed,
     * and startGCMServices and onPostExecute both branch on that.
     */
    String regid;
    
  //Social networks structures
    SocialAuthAdapter adapter;
    /**
     * Provider ID, tokens and display name set by ProfileDataListener.onExecute and read later by
     * socialLogin to persist them; they hold values only after a profile fetch has succeeded.
     */
    String regType;
    String accessToken;
    String accessTokenSecret;
    String screenName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Window features must be requested before setContentView, otherwise Android throws, so
		// this order is required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.splash_screen);
        
        // The login path chosen here decides when HomeActivity opens and whether the user counts
        // as logged in.
        tryAutomaticLogin();
    }
    
    //Obtiene los datos del login automatico del usuario
    protected void tryAutomaticLogin() {
        // All three providers are registered whatever the saved type is, so authorize can be
        // called for any of them; ResponseListener receives the dialog outcome.
        adapter = new SocialAuthAdapter(new ResponseListener());
        adapter.addProvider(Provider.FACEBOOK, R.drawable.facebook);
        adapter.addProvider(Provider.TWITTER, R.drawable.twitter);
        adapter.addCallBack(Provider.TWITTER, "http://www.sportsapp.example/common/twitter_backend");
        adapter.addProvider(Provider.GOOGLEPLUS, R.drawable.googleplus);
        adapter.addCallBack(Provider.GOOGLEPLUS, "http://www.sportsapp.example/common/google_backend");
        
        // "LoggedUser" holds the saved login: regType plus either the email credentials or the
        // tokens written by socialLogin.
        SharedPreferences settings = getSharedPreferences("LoggedUser", MODE_PRIVATE);
        // This local variable shadows the regType field; the field is only set later, by
        // ProfileDataListener.
        String regType = settings.getString("regType",null);
        
        if(regType != null) {
		    // "email" means a plain credential login; a missing username or password is sent as an
		    // empty string.
		    if(regType.equals("email")) {
		        RequestParams params = new RequestParams();
		        params.put("email",settings.getString("username", ""));
		        params.put("password",settings.getString("password",""));
		        ElgolicoApiClient.getInstance().post("/api/login", params, automaticLogin);
		    } else {
                // The saved regType is compared with each provider's toString() to pick which
                // authorization dialog to open.
                if(regType.equals(Provider.FACEBOOK.toString())) {
                    adapter.authorize(this, Provider.FACEBOOK);
                } else if(regType.equals(Provider.TWITTER.toString())) {
                    adapter.authorize(this, Provider.TWITTER);
                } else if(regType.equals(Provider.GOOGLEPLUS.toString())) {
                    adapter.authorize(this, Provider.GOOGLEPLUS);
                }
		    }
        } else {
        	// No saved login, so the only work is waiting SPLASH_SCREEN_DELAY before opening home;
        	// the task runs on the Timer's own thread.
        	TimerTask task = new TimerTask() {
				@Override
				public void run() {
					startHomeActivity();
				}
         	};
            
            Timer timer = new Timer();
            timer.schedule(task, SPLASH_SCREEN_DELAY);
        }
    }

    /**
     * Receives the outcome of the authorization dialog: success moves on to fetching the profile,
     * while cancel or error skips login and opens home.
     */
    final class ResponseListener implements DialogListener {
		
		@Override
		public void onComplete(Bundle values) {
			// The profile is fetched asynchronously; the result arrives in ProfileDataListener.
			adapter.getUserProfileAsync(new ProfileDataListener());
		}

    	/**
    	 * Back in the dialog is ignored here; only cancel and error navigate away.
    	 */
    	@Override
    	public void onBack() {
    	}

    	@Override
    	public void onCancel() {
    		startHomeActivity();
    	}

    	@Override
    	public void onError(SocialAuthError error) {
    		startHomeActivity();
    	}

    }
    
    /**
     * Turns the fetched profile into a backend login request for whichever provider is current.
     */
    private final class ProfileDataListener implements SocialAuthListener<Profile> {
        
        @Override
        public void onError(SocialAuthError error) {
        	// Marks the user as logged out before falling back to home.
        	CustomApplication.loggedIn = false;
        	startHomeActivity();
        }

        @Override
        public void onExecute(String provider, Profile profile) {
            // The key and secret come from the current provider's access grant; they are kept in
            // fields because socialLogin reads them later, in the HTTP callback.
            regType = adapter.getCurrentProvider().getProviderId();
            accessToken = adapter.getCurrentProvider().getAccessGrant().getKey();
            accessTokenSecret = adapter.getCurrentProvider().getAccessGrant().getSecret();
            screenName = profile.getDisplayName();
            
            // The same three parameters go to every provider; only the endpoint path differs.
            RequestParams params = new RequestParams();
        	params.put("access_token", accessToken);
        	params.put("access_token_secret", accessTokenSecret);
        	params.put("screen_name", screenName);
            
            if(regType.equals(SocialAuthAdapter.Provider.FACEBOOK.toString())) {
            	ElgolicoApiClient.getInstance().get("/api/facebook_login", params, socialLogin);
            } else if(regType.equals(SocialAuthAdapter.Provider.TWITTER.toString())) {
            	ElgolicoApiClient.getInstance().get("/api/twitter_login", params, socialLogin);
            } else if(regType.equals(SocialAuthAdapter.Provider.GOOGLEPLUS.toString())) {
            	ElgolicoApiClient.getInstance().get("/api/google_login", params, socialLogin);
            }
            
        }
    }
    
    /**
     * Handles the backend's reply to a social login: status "OK" persists the tokens and continues
     * to notifications, and any other status shows the server's message and opens home.
     */
    JsonHttpResponseHandler socialLogin = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        	try{
        		if(response.getString("status").equals("OK")) {
        			CustomApplication.loggedIn=true;
        			
        			// Writes the same "LoggedUser" file that tryAutomaticLogin reads, so the next
        			// launch reauthorizes with this provider.
        			SharedPreferences settings = getSharedPreferences("LoggedUser", MODE_PRIVATE);
        			SharedPreferences.Editor editor = settings.edit();
                    editor.putString("accessToken",accessToken.toString());
                    // The secret and screen name are saved only for Twitter; other providers store
                    // just the token and type.
                    if(regType.equals(Provider.TWITTER.toString())) {
            		    editor.putString("accessTokenSecret",accessTokenSecret.toString());
            		    editor.putString("screenName",screenName.toString());
            	    }
                    editor.putString("regType",regType.toString());
                    // commit writes synchronously before the chain continues.
                    editor.commit();
                    
        			// Login is done; the chain continues with notifications and GCM before home
        			// opens.
        			getNotifications();
            	} else {
            		CustomApplication.loggedIn = false;
            		
            		Toast message = Toast.makeText(SplashScreenActivity.this, response.getString("message"), Toast.LENGTH_LONG);
                	message.show();
                	
                	startHomeActivity();
            	}
            } catch(Exception e) {
            	// Any exception, such as a missing "status" or "message" key, is treated as a
            	// failed login.
            	CustomApplication.loggedIn = false;
            	e.printStackTrace();
            	
            	Toast message = Toast.makeText(SplashScreenActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
                message.show();
                
                startHomeActivity();
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        	error.printStackTrace();
        	
        	Toast message = Toast.makeText(SplashScreenActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG);
            message.show();
            
        	startHomeActivity();
        }
        // The JSON error-body variant delegates to the string variant, so both failure kinds
        // behave the same.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        	onFailure(statusCode, headers, (String) null, error);
        }
    };
    
    //Comprueba el login automatico
    JsonHttpResponseHandler automaticLogin = new JsonHttpResponseHandler() {
	    // Reply to the email and password login: status "OK" marks the user logged in and
	    // continues the chain, and anything else shows the saved-credentials failure message and
	    // opens home.
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	try{
	    		if(response.getString("status").equals("OK")) {
	    			CustomApplication.loggedIn=true;
	    			
	    			getNotifications();
	        	} else {
	        		CustomApplication.loggedIn=false;
	        		
	        		Toast message = Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG);
	            	message.show();
	            	
	            	startHomeActivity();
	        	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		
	    		CustomApplication.loggedIn=false;
	        	
	        	Toast message = Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG);
	            message.show();
	            
	            startHomeActivity();
	    	}
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
	    	// A network failure is treated like a rejected login: logged out, message shown, home
	    	// opened.
	    	CustomApplication.loggedIn=false;
	    	
	    	error.printStackTrace();
	    	
	    	Toast message = Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG);
	        message.show();
	        
	        startHomeActivity();
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
	    	onFailure(statusCode, headers, (String) null, error);
	    }
	};
	    
	/**
	 * Requests the notification list after a successful login, with no parameters;
	 * loadNotifications handles the reply.
	 */
	public void getNotifications() {
    	RequestParams params = new RequestParams();
    	ElgolicoApiClient.getInstance().get("/api/get_notifications", params, loadNotifications);
	}
	
	JsonHttpResponseHandler loadNotifications = new JsonHttpResponseHandler() {
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    	// GCM setup starts first, so it runs whether or not the notification body parses; the
	    	// code below only updates the shared counter.
	    	startGCMServices();
	    	
	    	try {
	    		if(response.getString("status").equals("OK")) {
	    			JSONArray receivedNotifications = (JSONArray) response.get("notifications");
	    			
	    			// The count is the array length, so a reply with 3 notifications sets 3; a
	    			// parse error silently keeps the previous value.
	    			CustomApplication.numNotifications = receivedNotifications.length();
	    		}
	    	} catch(Exception e) {}
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
	    	// A failed notification fetch still continues to GCM, so it does not stop home from
	    	// opening.
	    	startGCMServices();
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
	    	onFailure(statusCode, headers, (String) null, error);
	    }
	};
	
	/**
	 * Last step of the chain: it opens home first whatever the body says, and success is only
	 * logged.
	 */
	JsonHttpResponseHandler registerAndroidDevice = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        	startHomeActivity();
        	
        	try{
        		if(response.getString("status").equals("OK")) {
        			Log.d("DEBUG","Success registration");
            	}
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        	startHomeActivity();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        	onFailure(statusCode, headers, (String) null, error);
        }
    };
    
    //Registers the device with GCM (or reuses the stored registration ID)
    //and sends the ID to the backend.
    public void startGCMServices() {
    	// When Play Services are missing, home opens at once, even if a recoverable-error dialog
    	// was just shown.
    	if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);
            // An empty ID means none is stored, so register asynchronously; otherwise the stored
            // ID is reused and just sent again.
            if (regid.equals("")) {
                registerInBackground();
            } else {
            	sendRegistrationIdToBackend();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            startHomeActivity();
        }
    }
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors show Google's dialog with PLAY_SERVICES_RESOLUTION_REQUEST; both
            // branches return false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
	
    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // getGcmPreferences ignores the given context and uses this activity's preferences.
        final SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.commit();
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Reads from the same preferences file that storeRegistrationId writes.
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the application's shared preferences
     * and then sends it to the backend.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // msg is only the text returned; onPostExecute decides from regid, not from msg.
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register does network I/O, hence the AsyncTask; on IOException, regid keeps
                    // the empty value set in startGCMServices.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	// Runs on the UI thread; an empty ID ends the chain at home, otherwise the new ID
            	// is sent to the backend first.
            	if (regid.equals("")) startHomeActivity();
            	else sendRegistrationIdToBackend();
            }
        }.execute(null, null, null);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The GCM ID lives in preferences named after LoginActivity's simple class name, separate
        // from "LoggedUser".
        return getSharedPreferences(LoginActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
	
    /**
     * Sends the registration ID to the backend.
     */
    private void sendRegistrationIdToBackend() {
    	RequestParams params = new RequestParams();
    	// The backend reply goes to registerAndroidDevice, which then opens home.
    	params.put("registration_id", regid);
    	ElgolicoApiClient.getInstance().get("/api/register_android_device", params, registerAndroidDevice);
    }
    
    //Comienza la actividad Home de la aplicacion
	public void startHomeActivity() {
		Intent mainIntent = new Intent().setClass(SplashScreenActivity.this, HomeActivity.class);
        
        startActivity(mainIntent);
        
		// finish removes the splash from the back stack, so Back from home does not return here.
		SplashScreenActivity.this.finish();
	}
}
