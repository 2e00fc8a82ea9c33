/*
 * Shows the league classification table for the group whose id comes from the hosting activity's
 * "group_id" intent extra. Each resume rebuilds the list and help button and asks the shared API
 * client for "/api/get_classification". The response handler refills the teams list, which the
 * adapter wraps directly, and then notifies the adapter. Tapping a team row calls the set or unset
 * favourite endpoint according to its current "is_favourite" flag, and a successful reply runs
 * initComponents again, which fetches the table anew. The adapter adds one ad row after the team
 * rows whenever at least one team is present.
 */
package es.beltelor.elgolico.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

public class LeagueTableFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    LeagueTableFragment self = this;
    ListView teamList;
    TeamsAdapter teamAdapter;
    View fragmentView;
    ProgressDialog progressDialog;
    Button helpButton;

    String groupId;
    /**
     * Set to true once a response with status "OK" has been copied into teams.
     */
    Boolean teamsLoaded = false;

    /**
     * The same list instance is handed to TeamsAdapter, so changes here and changes made through
     * the adapter affect one shared list.
     */
    ArrayList<JSONObject> teams = new ArrayList<JSONObject>();

    String day;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.table, container, false);
        // Read once per view creation; if the extra is missing this stays null and is still sent
        // as the group_id parameter.
        groupId = getActivity().getIntent().getStringExtra("group_id");

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this fragment always rebuilds the adapter and
        // fetches the table again.
        initComponents();
    }

    public void initComponents() {

        teamList = (ListView)fragmentView.findViewById(R.id.teamList);
        teamList.setClickable(false);
        teamList.setItemsCanFocus(false);

        teamAdapter = new TeamsAdapter(getActivity(),R.layout.team_cell,teams);
        teamList.setAdapter(teamAdapter);
        teamList.setOnItemClickListener(teamOnClick);

        helpButton = (Button) fragmentView.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("Elgolico")
                        .setMessage(R.string.table_help)
                        .setPositiveButton("Visitar la web", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // Opens the application's host address in whatever app handles
                                // ACTION_VIEW, normally a browser.
                                i.setData(Uri.parse(CustomApplication.host));
                                startActivity(i);
                            }
                        })
                        .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }

        });

        // Actualizar pantalla
        reloadTeams();
    }

    public void reloadTeams() {
        // Clearing through the adapter empties the shared teams list, so getCount drops to 0 and
        // old rows vanish while the request is pending.
        teamAdapter.clear();

        // Any dialog left from an earlier reload is cancelled first, so repeated reloads never
        // stack progress dialogs.
        if (progressDialog != null) progressDialog.cancel();
        progressDialog = ProgressDialog.show(getActivity(), "", "Cargando", true);
        RequestParams rp = new RequestParams();
        rp.put("group_id", groupId);
        // The request runs asynchronously; the teams list is filled only later, inside loadTeams.
        ElgolicoApiClient.getInstance().get("/api/get_classification", rp, loadTeams);
        ((TeamsAdapter)teamList.getAdapter()).notifyDataSetChanged();
    }

    JsonHttpResponseHandler loadTeams = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                progressDialog.cancel();
                // Only status "OK" replaces the rows; a missing "status" or "teams" key throws,
                // and the catch below shows the error toast.
                if(response.getString("status").equals("OK")) {
                    JSONArray receivedTeams = (JSONArray)response.get("teams");
                    // Clearing before adding keeps repeated responses from duplicating rows.
                    teams.clear();
                    for(int i = 0; i < receivedTeams.length(); i++) {
                        teams.add((JSONObject)receivedTeams.get(i));
                    }
                    teamsLoaded = true;

                } else {
                    Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.",
                            Toast.LENGTH_LONG);
                    message.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.",
                        Toast.LENGTH_LONG);
                message.show();
            }
            ((TeamsAdapter)teamList.getAdapter()).notifyDataSetChanged();

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            progressDialog.cancel();
            Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.",
                    Toast.LENGTH_LONG);
            message.show();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            // A JSON error body is routed to the string-based failure path, so both failure kinds
            // close the dialog and show the same toast.
            onFailure(statusCode, headers, (String) null, error);
        }
    };

    AdapterView.OnItemClickListener teamOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Positions at or past teams.size() belong to the trailing ad row. For example,
                // with 10 teams, positions 0 to 9 are teams and position 10 is the ad, so a tap on
                // the ad does nothing.
                if(position < teams.size()) {

                    final JSONObject team = teams.get(position);

                    RequestParams rp = new RequestParams();
                    try {
                        rp.put("team_id", team.getString("id"));
                        // The team's current flag picks the opposite endpoint, which makes each
                        // tap a toggle.
                        if(team.getBoolean("is_favourite")) {
                            ElgolicoApiClient.getInstance().get("/api/unset_favourite_team", rp, toggleFavouriteTeam);
                        } else {
                            ElgolicoApiClient.getInstance().get("/api/set_favourite_team", rp, toggleFavouriteTeam);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.",
                        Toast.LENGTH_LONG);
                message.show();
            }
        }
    };

    JsonHttpResponseHandler toggleFavouriteTeam = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                progressDialog.cancel();
                if(response.getString("status").equals("OK")) {
                    // Rebuilding everything refetches the table, so the star reflects what the
                    // server now stores, not a local guess.
                    initComponents();
                } else {
                    // On a non-OK status the server's own "message" text is shown; if that key is
                    // missing, the catch shows the generic toast.
                    Toast message = Toast.makeText(getActivity(), response.getString("message"),
                            Toast.LENGTH_LONG);
                    message.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.",
                        Toast.LENGTH_LONG);
                message.show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            progressDialog.cancel();
            Toast message = Toast.makeText(getActivity(), "No se han podido obtener los datos del servidor.",
                    Toast.LENGTH_LONG);
            message.show();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, error);
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private class TeamsAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> items;

        public TeamsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            super(context, textViewResourceId, items);
            // A private reference to the shared list is kept so getCount and getView read the list
            // directly.
            this.items = items;
        }

        /**
         * An empty list yields 0, so no lone ad row appears; 5 teams yield 6 rows.
         */
        @Override
        public int getCount() {
            // One extra row at the end for the ad
            return (items.size()>0)?items.size()+1:0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows before items.size() get a team cell, and the row at items.size() falls through
            // to the ad branch.
            if (items.size() == 0 || (position != items.size())) {
                if (position < items.size()) {
                    // A recycled view is reused only if it is a team cell; a recycled ad cell,
                    // recognised by its listAdTable view, is replaced by a freshly inflated
                    // team_cell.
                    if (v == null || convertView.findViewById(R.id.listAdTable) != null) {


                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.team_cell, null);

                    }
                    TextView pos = (TextView) v.findViewById(R.id.pos);
                    TextView name = (TextView) v.findViewById(R.id.name);
                    TextView played = (TextView) v.findViewById(R.id.played);
                    TextView won = (TextView) v.findViewById(R.id.won);
                    TextView lost = (TextView) v.findViewById(R.id.lost);
                    TextView tied = (TextView) v.findViewById(R.id.tied);
                    TextView pf = (TextView) v.findViewById(R.id.gf);
                    TextView pc = (TextView) v.findViewById(R.id.gc);
                    TextView ptos = (TextView) v.findViewById(R.id.ptos);
                    TextView ps = (TextView) v.findViewById(R.id.ps);

                    ImageButton isFavourite = (ImageButton) v.findViewById(R.id.favourite);

                    JSONObject team = items.get(position);

                    try {
                        // The rank shown is the 1-based list position, so the order the server
                        // sends decides the ranking.
                        pos.setText(String.valueOf(position+1));
                        name.setText(team.getString("name"));
                        name.setTextColor(Color.BLACK);
                        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ptos.setText(team.getString("ptos"));
                        played.setText(team.getString("played"));
                        won.setText(team.getString("won"));
                        lost.setText(team.getString("lost"));
                        tied.setText(team.getString("tied"));
                        pf.setText(team.getString("pf"));
                        pc.setText(team.getString("pc"));
                        ps.setText(team.getString("ps"));
                        // Visibility and star image are set on every bind, because a recycled cell
                        // may still show another team's state.
                        isFavourite.setVisibility(View.VISIBLE);
                        if(team.getBoolean("is_favourite")) {
                            isFavourite.setImageResource(R.drawable.btn_rating_star_enabled);
                        } else {
                            isFavourite.setImageResource(R.drawable.btn_rating_star_disabled);
                        }
                    } catch (Exception e) {
                        // A missing or non-boolean key stops the filling of that row's remaining
                        // fields and shows a toast each time the row is bound.
                        e.printStackTrace();
                        Toast message = Toast.makeText(getActivity(), "No se han podido mostrar los datos por pantalla.",
                                Toast.LENGTH_LONG);
                        message.show();
                    }

                }
            } else {

                // Si es el ultimo elemento, pintamos un ad
                if (v == null || convertView.findViewById(R.id.listAdTable) == null) {

                    // A new ad cell is inflated, and its ad requested, only when no recycled ad
                    // cell is available, so scrolling back onto a reused ad cell does not request
                    // the ad again.
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.ad_cell_table, null);

                    // Admob
                    AdView listAd = (AdView) v.findViewById(R.id.listAdTable);

                    // The request registers one test device id alongside the normal ad request.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("45A14396901A2B28FCA1657DACF0C761")
                            .build();

                    // Start loading the ad in the background.
                    listAd.loadAd(adRequest);
                }

            }
            return v;
        }
    }
}
