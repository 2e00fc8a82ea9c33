/*
 * Shows a league group as swipeable tabs ("Partidos", "Clasificación" and, when the server returns
 * a forum link, "Foro"). The group_id extra drives a get_league request whose reply sets the
 * title, adds the forum tab and, if a game_id extra was passed, opens that game once. Action-bar
 * tabs and ViewPager pages are kept in step in both directions, and the selected index is
 * recorded. onBackPressed uses that index to send Back to the forum WebView first. An interstitial
 * ad is loaded on creation and shown at most once through displayInterstitial.
 */
package es.beltelor.elgolico.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;
import es.beltelor.elgolico.R;
import es.beltelor.elgolico.adapters.TabsPagerAdapter;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class LeagueActivity extends ElGolicoActivity implements ActionBar.TabListener
{ 
  private ViewPager viewPager;
  private TabsPagerAdapter mAdapter;
  private ActionBar actionBar;
  // Tab titles
  private ArrayList<String> tabs=new ArrayList<String>();
  public String forum_link=null;
  
  String group_id;
  String game_id;
  /**
   * Makes sure the requested game is opened only on the first successful league load, even if the
   * league is fetched again.
   */
  Boolean gameLoaded=false;
  Boolean adShown = false;
  
  JSONObject group;
  TextView leagueName;

  /**
   * Kept up to date by onTabSelected; onBackPressed compares it with 2 to detect the forum tab.
   */
  int selectedTabPosition;
  public WebView myWebView;
  
  InterstitialAd adView;
  
  @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.league);
      adView = new InterstitialAd(this);
      // Loading starts here so the ad may already be ready by the time displayInterstitial checks
      // isLoaded.
      adView.loadAd(new AdRequest.Builder().build());
      viewPager = (ViewPager) findViewById(R.id.pager);
      actionBar = getSupportActionBar();
      mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      viewPager.setAdapter(mAdapter);
      leagueName=(TextView) findViewById(R.id.league_name);
      Bundle extras = getIntent().getExtras();
      
      // group_id is sent with the league request; game_id is optional, and when it is absent no
      // game screen is opened.
      group_id=extras.getString("group_id");
          
      game_id=extras.getString("game_id");
      
      tabs.add("Partidos");
      tabs.add("Clasificación");
     
      // Adding Tabs
      for (String tab_name : tabs) {
        // Tabs are added in list order, so their positions match the pager pages the adapter
        // already holds.
        actionBar.addTab(actionBar.newTab().setText(tab_name).setTag(tab_name)
            .setTabListener(this));
      }
      
      /**
       * on swiping the viewpager make respective tab selected
       * */
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
 
        @Override
        public void onPageSelected(int position) {
          // on changing the page
          // make respected tab selected
          actionBar.setSelectedNavigationItem(position);
        }
    
       @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
  }
  
    /**
     * Shows the interstitial at most once per activity instance, and only if it has finished
     * loading. adView is created and loaded in onCreate.
     */
    public void displayInterstitial() {
    	  // If Ads are loaded, show Interstitial else show nothing.
    	  if (adView.isLoaded() && !adShown) {
    	    adView.show();
    	    adShown = true;
    	    }
    	}
    	
	@Override
    public void onDestroy() {
            super.onDestroy();

    }

  @Override
  public void initComponents()
  {  
    super.initComponents();
    
    RequestParams params =new RequestParams();
    
    params.put("group_id", group_id);
    
    progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
    // The reply is handled by loadLeague, which also closes this dialog on success and on failure.
    ElgolicoApiClient.getInstance().get("/api/get_league", params, loadLeague);
  }
  
  JsonHttpResponseHandler loadLeague=new JsonHttpResponseHandler() {
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        progressDialog.cancel();    
        try
        {
          String connectionStatus=response.getString("status");
          if(connectionStatus.equals("OK"))
          {
            // Kept in a field so the league data stays available after this callback returns.
            group=response.getJSONObject("league");
            
            if(group.has("forum_link"))
            {
                  forum_link=group.getString("forum_link");
              
            }
            
            // The size check stops a repeated load from adding a second forum tab, because after
            // the first one the list holds three names.
            if(forum_link!=null && tabs.size()==2)
            {
              
              String tab_name="Foro";
              
              tabs.add(tab_name);
              
              // The page is added to the pager adapter before its action-bar tab, and
              // notifyDataSetChanged makes the pager pick up the new page.
              mAdapter.addTab(tab_name);
              mAdapter.notifyDataSetChanged();

            // Adding Tabs
            actionBar.addTab(actionBar.newTab().setText(tab_name).setTag(tab_name)
                      .setTabListener(LeagueActivity.this));
            
            }
            
            // Tracked as "federation - name"; the title below uses "name - group".
            trackEvent(group.getString("federation")+" - "+group.getString("name"));
                      
            leagueName.setText(group.getString("name")+" - "+group.getString("group"));
            
            if(game_id!=null && !gameLoaded)
            {
              gameLoaded=true;
              Intent myIntent = new Intent(LeagueActivity.this, GameActivity.class);
              myIntent.putExtra("game_id", game_id);
              LeagueActivity.this.startActivity(myIntent);
            }
          }
          else
          {
            Toast.makeText(LeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          Toast.makeText(LeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
        
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error)
    {
      progressDialog.cancel();
      Toast.makeText(LeagueActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();      
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
    {
      onFailure(statusCode, headers, (String) null, error);
    }
  }; 
  
  @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
      viewPager.setCurrentItem(tab.getPosition());
      // Recorded for onBackPressed, which has no other way to know which tab is showing.
      selectedTabPosition=tab.getPosition();
    }
 
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
 
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
  
  
  @Override
  public void setupActionBar()
  {
    super.setupActionBar();
    
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setLogo(null);
    
    int homeId=0;
    // Obtenemos y ocultamos el logo de la home
    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      homeId = android.R.id.home;
    }
    else
    {
      homeId = R.id.abs__home;
    }
    
    View home = this.findViewById(homeId);

    // The parent of the home view is hidden too, so neither the home icon nor its container takes
    // space in the bar.
    View up=(View)home.getParent();

    up.setVisibility(View.GONE);    
    home.setVisibility(View.GONE);   
    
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
  
  @Override
  public void onBackPressed()
  {
    // On the forum tab, Back first steps back through the WebView's history and leaves the
    // activity only when there is none. The forum fragment sets myWebView when it resumes.
    if(selectedTabPosition==2)
    {
      if(myWebView.canGoBack())
      {
        // Each press steps back one page in the forum until the WebView has no history left.
        myWebView.goBack();
      }
      else
      {
        super.onBackPressed();
      }
    }
    else
    {
      super.onBackPressed();
    }
  }
}
