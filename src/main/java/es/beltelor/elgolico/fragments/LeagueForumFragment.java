/*
 * Shows the league forum in a WebView: onCreateView inflates the layout and copies the forum link
 * from the hosting LeagueActivity, and each onResume loads that link and hands the WebView back to
 * the activity.
 */
package es.beltelor.elgolico.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.beltelor.elgolico.R;
import es.beltelor.elgolico.activities.LeagueActivity;

public class LeagueForumFragment extends Fragment {

	View fragmentView;
	
	String forum_link;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fragmentView = inflater.inflate(R.layout.forum, container, false);
		
		getActivity().getIntent();
		
		forum_link = ((LeagueActivity)getActivity()).forum_link;
		
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		initComponents();
	}

	public void initComponents() {
		
		WebView myWebView = (WebView) fragmentView.findViewById(R.id.webview);
		// A WebViewClient keeps followed links inside this WebView instead of handing them to
		// another app.
		myWebView.setWebViewClient(new WebViewClient());
		
		((LeagueActivity)getActivity()).myWebView = myWebView;
		((LeagueActivity)getActivity()).myWebView.loadUrl(forum_link);
		
	}

}
