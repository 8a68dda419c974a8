/*
 * Shows a profile screen: a header with a picture and a name sits above a grid of that person's
 * selfies. onCreate builds the views and reads an optional "user" extra. When that extra is
 * present, that user is shown and the drawer is removed; otherwise the signed-in user's profile is
 * fetched with the stored access token. Each onResume runs loadUser, which either shows the login
 * button or fills the header through showProfileInfos, and showProfileInfos then fetches the grid
 * through loadSelfies. The selfies list and currentProfile are set by network callbacks and read
 * by the click and menu handlers.
 */
package com.pridanor.selfie360.view.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RoundedNetworkImageView;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.User;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.view.SelfieViewerActivity;
import com.pridanor.selfie360.view.custom.HeaderGridView;
import com.pridanor.selfie360.view.custom.SelfieLoginButton;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.pridanor.selfie360.view.main.AbstractMainView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends AbstractMainView{

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics tracking for this screen; onStop ends it, so the two calls always come
        // in pairs.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private HeaderGridView selfiesGridView;
    private View header;
    private RoundedNetworkImageView profilePicImageView;
    private TextView usernameTextView;
    private SelfieLoginButton loginButton;
    private TextView noSelfieTextView;
    private RequestQueue requestQueue;
    private Gson gson;
    private List<Selfie> selfies;
    private User user;
    private Profile currentProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class runs with this content view
        // already in place.
        setContentView(R.layout.user_profile_activity);
        super.onCreate(savedInstanceState);

        selfiesGridView = (HeaderGridView) findViewById(R.id.selfiesGridView);

        header = View.inflate(this, R.layout.user_profile_view, null);
        // Pushes the header content down by the top bar height, so the picture and name start
        // below the bar instead of under it.
        header.setPadding(header.getPaddingLeft(), (int) (header.getPaddingTop() + getResources().getDimension(R.dimen.top_bar_height)), header.getPaddingRight(), header.getPaddingBottom());
        profilePicImageView = (RoundedNetworkImageView) header.findViewById(R.id.profile_picture);
        usernameTextView = (TextView) header.findViewById(R.id.usernameTextView);
        noSelfieTextView = (TextView) findViewById(R.id.noSelfieTextView);

        loginButton = (SelfieLoginButton) findViewById(R.id.buttonLogin);
        
        // Top margin
        int loginButtonTopMargin = ((RelativeLayout.LayoutParams) loginButton.getLayoutParams()).topMargin;
        ((RelativeLayout.LayoutParams) loginButton.getLayoutParams()).topMargin = (int) (loginButtonTopMargin + getResources().getDimension(R.dimen.top_bar_height));

        // After login the activity comes back to the front, and onResume runs loadUser again,
        // which picks up the new token.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, LoginFragmentActivity.class);
                intent.putExtra("OpenFeedAfterConnect", false);
                startActivity(intent);
            }
        });

        // The header is a scrolling part of the grid, so hideUserData and showUserData must toggle
        // it on its own as well as the grid.
        selfiesGridView.addHeaderView(header);

        selfiesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                //creating a new intent to go to the selfie viewer activity
                Intent intent = new Intent(UserProfileActivity.this, SelfieViewerActivity.class);
                //pulling the selected selfie from the feed
                if (selfies.get(pos) != null) {
                    // selfies is the list last given to the adapter, by either loadSelfies or
                    // hideUserData, so the click reads the same data the grid shows.
                    intent.putExtra("selfie", selfies.get(pos));
                }
                if (currentProfile != null) {
                    intent.putExtra("profile", currentProfile);
                }
                startActivity(intent);
            }
        });
        selfiesGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection events are only logged; opening a selfie is handled by the click
                // listener above.
                System.out.println("select");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                System.out.println("nothing selected");
            }
        });

        // Requests go through the app-wide Volley queue from the singleton rather than a queue
        // owned by this activity.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        gson = new Gson();

        // A missing intent, missing extras or missing key all leave user null, and null user means
        // "show my own profile" everywhere below.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getSerializable("user") != null){
            user = (User) getIntent().getExtras().getSerializable("user");
        }

        // Viewing someone else: the drawer panel is taken out of the layout and the home icon acts
        // as Up; only the own-profile case builds the drawer menu.
        if(user != null) {
            // In this case we destroy the menudrawer
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            RelativeLayout drawerRoot = (RelativeLayout) findViewById(R.id.drawer_root);

            drawerLayout.removeView(drawerRoot);

            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        else
            createDrawerMenu();
    }

	@Override
	public void onResume() {
		super.onResume();

        // Reloading on every resume refreshes the screen after returning from login, logout or the
        // profile editor; invalidateOptionsMenu reruns onCreateOptionsMenu so the menu matches the
        // current login state.
        loadUser();
        invalidateOptionsMenu();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The edit and logout menu appears only on one's own profile while a token is stored; the
        // visibility loop then hides any items while the drawer is open.
        if(user == null && LoginHelper.getCurrentAccessTokenParameter(this) != null) {
            getMenuInflater().inflate(R.menu.user_profile_activity_menu, menu);
        }
        // Hide the menu items while the drawer is open
        for( int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(!isDrawerVisible);
        }

        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first, and its answer is kept unless a case below
        // overrides it.
        boolean retour = super.onOptionsItemSelected(item);
        // Own-profile actions are allowed when no user was passed in, or when the passed user's id
        // matches the loaded profile, and a token exists. With a passed user of id 5 and
        // currentProfile still null, the id is compared with -1, so the else branch runs.
        if((user == null || user.getId() == (currentProfile != null ? currentProfile.getId() : -1)) && LoginHelper.getCurrentAccessTokenParameter(this) != null){
            switch (item.getItemId()) {
                case R.id.action_edit_profile:
                    // Open the profile editor
                    Intent intent = new Intent(this, EditUserProfileActivity.class);
                    intent.putExtra("profile", currentProfile);
                    startActivity(intent);
                    retour = true;
                    break;


                case R.id.action_logout:
                    // logout current user
                    LoginHelper.logoutUser(this);
                    // With the token gone, loadUser takes the no-token branch: the login button
                    // shows and the grid is emptied.
                    loadUser();
                    retour = true;
                    break;
            }
        }else{
            retour = true;
            if (item.getItemId() == android.R.id.home) {
                // When mDrawerToggle is null, the home button closes this screen and returns to
                // the previous one.
                if(mDrawerToggle == null) finish();
            }
        }

        return retour;
	}

    public void loadUser(){
        // The login button starts hidden on every load and is shown again only in the no-token
        // branch.
        loginButton.setVisibility(View.GONE);
        if(user == null) {
            String token = LoginHelper.getCurrentAccessTokenParameter(this);
            System.out.println("token = " + (token != null ? "present" : "none"));
            if (token != null) {

                // Get own username and profile url
                String url = "https://api.example/profile?" + LoginHelper.getCurrentAccessTokenParameter(this);
                // The cast to JSONObject picks the constructor overload that takes a request body;
                // the GET request sends none.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // Display the profile infos
                                System.out.println(response.toString());
                                // The whole JSON response is mapped onto Profile by Gson, and the
                                // header and menu logic later reads it.
                                currentProfile = gson.fromJson(response.toString(), Profile.class);


                                // Show the header, then the profile picture and name
                                showUserData();
                                // The display name falls back to the username when the name is
                                // null or empty; for example, a name of "" with username "bob"
                                // shows "bob".
                                String username = currentProfile.getName() != null && !currentProfile.getName().equals("") ? currentProfile.getName() : currentProfile.getUsername();
                                showProfileInfos(currentProfile.getProfile_url(), username, currentProfile.getId());
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.err.println("Error: " + error.getMessage());
                        // A failed profile request hides the header and grid, the same as having
                        // no data.
                        hideUserData();
                    }
                });

                // Caching is off, so each resume fetches fresh data rather than reusing an earlier
                // response.
                request.setShouldCache(false);
                requestQueue.add(request);
                requestQueue.start();
            }
            else {
                loginButton.setVisibility(View.VISIBLE);
                hideUserData();
            }

        }
        else{
            // Another user's picture, name and id come from the intent object with no profile
            // request, so currentProfile is not set in this path.
            showProfileInfos(user.getProfile_url(), user.getUsername(), user.getId());
            showUserData();
        }
    }

    public void hideUserData(){
        // Hides the header and grid, then installs an empty adapter and empty list, so no earlier
        // user's selfies stay visible or clickable.
        selfiesGridView.getHeaderView().view.setVisibility(View.GONE);
        selfiesGridView.setVisibility(View.GONE);

        // Set empty adapter
        selfies = new ArrayList<>();
        ProfileGridViewAdapter newAdapter = new ProfileGridViewAdapter(this, selfies);
        selfiesGridView.setAdapter(newAdapter);
        selfiesGridView.invalidateViews();
        // Alpha 0 keeps the "no selfie" text invisible whatever visibility loadSelfies last gave
        // it; showUserData restores alpha 1.
        noSelfieTextView.setAlpha(0);
        invalidateOptionsMenu();
    }

    public void showUserData(){
        selfiesGridView.getHeaderView().view.setVisibility(View.VISIBLE);
        selfiesGridView.setVisibility(View.VISIBLE);
        noSelfieTextView.setAlpha(1);
        invalidateOptionsMenu();
    }

    public void showProfileInfos(String profilePictureUrl, String name, int userId){
        // The picture is only replaced when a URL is given; with a null or empty URL the image
        // view keeps whatever it showed before.
        if(profilePictureUrl != null && !profilePictureUrl.equals("")){
            profilePicImageView.setImageUrl(profilePictureUrl, VolleySingleton.getInstance(this).getImageLoader());
        }
        usernameTextView.setText(name);

        loadSelfies(userId);
    }

    public void loadSelfies(int userId) {

        String userSelfiesUrl = "https://api.example/selfies?user_id=" + userId;

        JsonArrayRequest request = new JsonArrayRequest(userSelfiesUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // An empty array skips Gson and yields a fresh empty list, which puts up the "no
                // selfie" text below.
                if (response.length() > 0) {
                    Type type = new TypeToken<List<Selfie>>() {
                    }.getType();
                    selfies = gson.fromJson(response.toString(), type);
                } else {
                    selfies = new ArrayList<>();
                }

                if (selfies != null && selfies.size() > 0) {

                    noSelfieTextView.setVisibility(View.GONE);

                    // Collect the images urls
                    List<String> urls = new ArrayList<>();
                    for (Selfie s : selfies) {
                        urls.add(s.getUrls().getUrls().get(0));
                    }
                } else {
                    noSelfieTextView.setVisibility(View.VISIBLE);
                }

                // A new adapter is built on each response, and the click listener reads the same
                // selfies list that it is given.
                ProfileGridViewAdapter adapter = new ProfileGridViewAdapter(UserProfileActivity.this, selfies);
                selfiesGridView.setAdapter(adapter);
                selfiesGridView.invalidateViews();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.err.println("Error: " + error.getMessage());
            }
        });

        request.setShouldCache(false);
        requestQueue.add(request);

        requestQueue.start();
    }

    /*
     * The profile is already shown here, so just close the drawer
     */
    @Override
    public void openUserProfile() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }
}
