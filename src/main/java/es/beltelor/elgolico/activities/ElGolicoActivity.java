/*
 * Gives each screen an action bar with four buttons (login, notifications, profile and web) and
 * keeps the notifications button in step with CustomApplication.numNotifications. onResume
 * rebuilds the bar and then calls the initComponents hook, which subclasses override to load their
 * data. It then registers a receiver for the "notifications_received" broadcast, and onPause
 * unregisters it, so the count refreshes only while the screen is in front. Three buttons open
 * other screens, and the web button opens CustomApplication.host in a viewer.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.HitBuilders;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;

/**
 * Base of every screen but the splash. On each resume it shows the action bar buttons and then
 * lets the screen load its data, and while resumed it keeps the notification count up to date.
 */
public class ElGolicoActivity extends SherlockFragmentActivity {

	ProgressDialog progressDialog;

	Button loginButton;
	Button notificationsButton;
	Button profileButton;
	Button webButton;

	/**
	 * Runs on the main thread for each "notifications_received" broadcast and only rereads the
	 * static count, so the number shown is whatever CustomApplication.numNotifications holds when
	 * the broadcast arrives.
	 */
	BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNumNotifications();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The bar is built before initComponents, so subclass code run from that hook finds the
		// button fields already set. It is rebuilt on every resume, which also refreshes the
		// count.
		setupActionBar();
		initComponents();
		registerReceiver(notificationsReceiver, new IntentFilter("notifications_received"));
	}

	@Override
	protected void onPause() {
		// Runs before super.onPause to pair with the register in onResume; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(notificationsReceiver);
		super.onPause();
	}

	public void initComponents() {
	}

	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Inflated with a null parent, so each call makes a new view that replaces the previous
		// custom view.
		View buttons = getLayoutInflater().inflate(R.layout.action_bar, null);
		actionBar.setCustomView(buttons);
		actionBar.setDisplayShowCustomEnabled(true);

		loginButton = (Button) buttons.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(openOnClick(LoginActivity.class));
		notificationsButton = (Button) buttons.findViewById(R.id.notificationsButton);
		notificationsButton.setOnClickListener(openOnClick(NotificationsActivity.class));
		profileButton = (Button) buttons.findViewById(R.id.profileButton);
		profileButton.setOnClickListener(openOnClick(MyAccountActivity.class));
		webButton = (Button) buttons.findViewById(R.id.webButton);
		webButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CustomApplication.host)));
			}
		});
		showNumNotifications();
	}

	private View.OnClickListener openOnClick(final Class<?> activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ElGolicoActivity.this, activity));
			}
		};
	}

	void showNumNotifications() {
		// Needs notificationsButton, which setupActionBar sets just before calling this; a
		// broadcast can only arrive after that, because the receiver is registered after the bar
		// is built.
		notificationsButton.setText("Avisos (" + CustomApplication.numNotifications + ")");
	}

	public void trackEvent(String label) {
		((CustomApplication) getApplication()).getTracker(CustomApplication.TrackerName.APP_TRACKER)
				.send(new HitBuilders.EventBuilder().setCategory("elgolico").setAction("view").setLabel(label).build());
	}
}
