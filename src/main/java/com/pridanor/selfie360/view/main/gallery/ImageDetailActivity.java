/*
 * Shows a vertically paged feed of selfies loaded from the backend, with an action-bar spinner
 * that picks which feed to show: editors' picks, latest, or an undecided list for admins. Picking
 * a feed or pulling to refresh replaces the list from the first page through
 * getLoadSelfiesRequest. Coming near the end of the loaded pages calls loadMoreSelfies, which
 * appends the next page and moves offset forward. The isLoadingImages flag and the activity tag on
 * list requests keep pager-driven loads from overlapping and let a reload cancel them. The profile
 * is fetched when an access token exists; it switches admins to the longer spinner and is handed
 * to each page fragment.
 */
package com.pridanor.selfie360.view.main.gallery;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.custom.VerticalViewPager;
import com.pridanor.selfie360.view.main.AbstractMainView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the list-navigation listener in onResume, and again after an admin profile
 * replaces the spinner adapter.
 */
public class ImageDetailActivity extends AbstractMainView
  implements ActionBar.OnNavigationListener
{
  private static final String EDITORS_PICKS_URL = "/selfies/editors-picks";
  private static final String LATEST_URL = "/selfies";
  /**
   * Spinner indices handled by onNavigationItemSelected; index 2 is the extra entry of the admin
   * array.
   */
  private static final int EDITORS_PICKS_POSITION = 0;
  private static final int LATEST_POSITION = 1;
  private static final int ADMIN_POSITION = 2;

  private ImagePagerAdapter mAdapter;
  private VerticalViewPager mPager;
  private SwipeRefreshLayout mSwipeLayout;
  private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
  {
    public void onRefresh() {
      // Restart from the first page so later paging continues from there. A list load still
      // running is cancelled, so it neither drops this reload nor adds its page afterwards.
      ImageDetailActivity.this.offset = 0;
      ImageDetailActivity.this.requestQueue.cancelAll(ImageDetailActivity.this);
      ImageDetailActivity.this.isLoadingImages = false;

      ImageDetailActivity.this.loadSelfies();
    }
  };

  private RequestQueue requestQueue;
  /**
   * Set when loadSelfies or loadMoreSelfies starts a request, and cleared by their success and
   * error handlers and by the reload paths. While it is set, selecting a page near the end fetches
   * nothing.
   */
  private boolean isLoadingImages;
  private String loadSelfiesUrl;
  /**
   * Offset of the last page appended. It goes back to 0 on reload and grows by limit only when a
   * non-empty page arrives: with limit 20, two successful page loads give 40, and the next request
   * asks for offset=60.
   */
  private int offset;
  private int limit;
  /**
   * How many items before the end trigger the next page; with 20 items loaded, reaching index 15
   * fetches more.
   */
  private int buffer;
  /**
   * Backs the pager adapter: a reload replaces it and a page load appends to it.
   */
  private List<Selfie> selfies;
  private Gson gson;
  /**
   * Stays null until the profile response arrives; fragments created before then receive null.
   */
  private Profile profile;
  private SpinnerAdapter mSpinnerAdapter;
  public static final String EXTRA_IMAGE = "extra_image";

  public void onStart()
  {
    super.onStart();

    // Paired with activityStop in onStop so analytics sees the activity's visible span.
    EasyTracker.getInstance(this).activityStart(this);
  }

  public void onStop()
  {
    super.onStop();

    EasyTracker.getInstance(this).activityStop(this);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_detail_pager);

    createDrawerMenu();

    ActionBar actionBar = getActionBar();
    actionBar.show();
    actionBar.setDisplayShowTitleEnabled(false);
    // List mode shows the feed spinner.
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

    this.mSwipeLayout = ((SwipeRefreshLayout)findViewById(R.id.swipe_container));
    this.mSwipeLayout.setOnRefreshListener(this.mRefreshListener);
    this.mSwipeLayout.setColorScheme(R.color.selfie_blue1, R.color.selfie_blue2, R.color.selfie_blue3, R.color.selfie_blue2);

    // Non-admin spinner entries; the profile handler swaps in the admin array.
    this.mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.feed_activity_action_list, android.R.layout.simple_spinner_dropdown_item);
    this.offset = 0;
    this.limit = 20;
    this.buffer = 5;
    // Starts on editors' picks, matching spinner index 0.
    this.loadSelfiesUrl = "https://app-backend.example/selfies/editors-picks";
    this.selfies = new ArrayList<Selfie>();
    this.gson = new Gson();

    // Shared queue, so cancelAll(this) removes only requests tagged with this activity.
    this.requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

    this.mAdapter = new ImagePagerAdapter(getSupportFragmentManager());

    this.mPager = ((VerticalViewPager)findViewById(R.id.pager));
    this.mPager.setAdapter(this.mAdapter);
    this.mPager.setPageMargin((int)getResources().getDimension(R.dimen.image_detail_pager_margin));
    // Keeps one page on each side alive next to the visible one.
    this.mPager.setOffscreenPageLimit(1);
    this.mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      public void onPageSelected(int page)
      {
        int itemIndex = ImageDetailActivity.this.mPager.getCurrentItem();
        int numItems = ImageDetailActivity.this.mPager.getAdapter().getCount();

        System.out.println("item " + itemIndex + " / " + numItems);

        // Example: with 20 selfies and buffer 5, selecting index 15 (15 >= 20 - 5) fetches the
        // next page, but index 14 does not.
        if ((!ImageDetailActivity.this.isLoadingImages) && (itemIndex >= numItems - ImageDetailActivity.this.buffer)) {
          ImageDetailActivity.this.loadMoreSelfies();
        }

        // Pull-to-refresh is only enabled on the first page, so at other positions a downward
        // swipe moves the vertical pager.
        if (itemIndex == 0)
          ImageDetailActivity.this.mSwipeLayout.setEnabled(true);
        else
          ImageDetailActivity.this.mSwipeLayout.setEnabled(false);
      }

      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
        // Guards the getItem call, which indexes into selfies by position.
        if (ImageDetailActivity.this.mPager.getAdapter().getCount() > position) {
          ImageDetailFragment imgFragment = (ImageDetailFragment)((FragmentStatePagerAdapter)ImageDetailActivity.this.mPager.getAdapter()).getItem(position);
          imgFragment.cancelRequests();
        }
      }

      public void onPageScrollStateChanged(int state)
      {
      }
    });
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onPause()
  {
    super.onPause();

    // The index is -1 when nothing is selected, for example in standard navigation mode while the
    // drawer is open, so the stored value is kept.
    if (getActionBar().getSelectedNavigationIndex() != -1)
      PreferencesUtils.setIntPreference(this, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
  }

  public void onResume()
  {
    super.onResume();

    // Re-registers the current adapter, which may already be the admin one from an earlier profile
    // load.
    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    getActionBar().setListNavigationCallbacks(this.mSpinnerAdapter, this);

    // While the drawer is open the spinner is hidden; onCreateOptionsMenu restores the selection
    // once it closes.
    if (this.isDrawerVisible) {
      getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    else
      selectLastSelectedNavigationItem();
  }

  /**
   * Reads the stored index and clamps an out-of-range value to 0 (with three entries, a stored 5
   * becomes 0). Selecting the item fires onNavigationItemSelected, which loads that feed. Nothing
   * happens when the item is already selected.
   */
  private void selectLastSelectedNavigationItem()
  {
    int lastNavigationItem = PreferencesUtils.getIntPreference(this, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM);

    if ((lastNavigationItem >= getActionBar().getNavigationItemCount()) || (lastNavigationItem < 0)) {
      lastNavigationItem = 0;
    }

    if ((getActionBar().getSelectedNavigationIndex() != lastNavigationItem) && (getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) && (lastNavigationItem >= 0) && (lastNavigationItem < getActionBar().getNavigationItemCount()))
    {
      getActionBar().setSelectedNavigationItem(lastNavigationItem);
    }
  }

  /**
   * Runs each time the menu is rebuilt. When the drawer opens it saves the spinner index before
   * switching to standard mode, and when the drawer closes it goes back to list mode and restores
   * that index.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.feed_activity_menu, menu);

    if (this.isDrawerVisible) {
      PreferencesUtils.setIntPreference(this, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());

      getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    else
    {
      getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

      selectLastSelectedNavigationItem();
    }

    getActionBar().setDisplayShowTitleEnabled(this.isDrawerVisible);

    // While the drawer is visible, every item except capture is hidden.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getItemId() != R.id.action_capture) {
        menu.getItem(i).setVisible(!this.isDrawerVisible);
      }
    }

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean stopPropagation = false;
    switch (item.getItemId()) {
    // Capture is handled here; all other items go to the base class, and its result decides
    // whether the event is consumed.
    case R.id.action_capture:
      openCamera();
      stopPropagation = true;
      break;
    default:
      stopPropagation = super.onOptionsItemSelected(item);
    }

    return stopPropagation;
  }

  /**
   * With no token, only the selfies request is sent. Otherwise the profile request is queued ahead
   * of the selfies request, so the admin spinner can be set up.
   */
  public void loadProfileAndSelfies()
  {
    JsonArrayRequest loadSelfies = getLoadSelfiesRequest();

    String tokenParam = LoginHelper.getCurrentAccessTokenParameter(this);
    // A null or empty token parameter skips the profile request.
    if ((tokenParam == null) || (tokenParam.equals(""))) {
      loadSelfies.setShouldCache(false);
      this.requestQueue.add(loadSelfies);
      this.requestQueue.start();
    }
    else {
      String url = "https://app-backend.example/profile?" + tokenParam;
      // The profile is parsed with Gson from the raw JSON text.
      JsonObjectRequest loadProfile = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>()
      {
        public void onResponse(JSONObject jsonObject) {
          ImageDetailActivity.this.profile = ImageDetailActivity.this.gson.fromJson(jsonObject.toString(), Profile.class);
          System.out.println("profile loaded: " + ImageDetailActivity.this.profile.getUsername());

          // For admins the spinner gets the admin entries. Re-registering resets the spinner, so
          // the stored index is restored, and the admin index 2 may only now be in range.
          if (ImageDetailActivity.this.profile.isAdmin()) {
            ImageDetailActivity.this.mSpinnerAdapter = ArrayAdapter.createFromResource(ImageDetailActivity.this, R.array.feed_activity_action_list_admin, android.R.layout.simple_spinner_dropdown_item);
            ImageDetailActivity.this.getActionBar().setListNavigationCallbacks(ImageDetailActivity.this.mSpinnerAdapter, ImageDetailActivity.this);

            int lastNavigationItem = PreferencesUtils.getIntPreference(ImageDetailActivity.this, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM);

            // Same checks as selectLastSelectedNavigationItem, but an out-of-range index is
            // skipped here instead of being clamped to 0.
            if ((ImageDetailActivity.this.getActionBar().getSelectedNavigationIndex() != lastNavigationItem) && (ImageDetailActivity.this.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) && (lastNavigationItem >= 0) && (lastNavigationItem < ImageDetailActivity.this.getActionBar().getNavigationItemCount()))
            {
              ImageDetailActivity.this.getActionBar().setSelectedNavigationItem(lastNavigationItem);
            }
          }
        }
      }
      , new Response.ErrorListener()
      {
        // A failed profile load is only logged; profile stays null, so the next feed selection
        // calls loadProfileAndSelfies again.
        public void onErrorResponse(VolleyError volleyError)
        {
          System.err.println("Error: " + volleyError.getMessage());
        }
      });
      loadSelfies.setShouldCache(false);
      loadProfile.setShouldCache(false);

      this.requestQueue.add(loadProfile);
      this.requestQueue.add(loadSelfies);
      this.requestQueue.start();
    }
  }

  /**
   * Skipped while a load is running; the refresh listener clears the flag first so a refresh
   * always sends a request.
   */
  public void loadSelfies()
  {
    if (!this.isLoadingImages) {
      this.isLoadingImages = true;

      JsonArrayRequest request = getLoadSelfiesRequest();
      request.setShouldCache(false);

      this.requestQueue.add(request);
      this.requestQueue.start();
    }
  }

  /**
   * Builds a first-page request and always asks for offset 0, whatever the offset field holds.
   * Callers add it to the queue.
   */
  public JsonArrayRequest getLoadSelfiesRequest()
  {
    // Example: "/selfies" gets "?offset=0&limit=20", while the admin URL, which already has
    // "?status=undecided", gets "&offset=0&limit=20".
    String appender = this.loadSelfiesUrl.contains("?") ? "&" : "?";
    String url = this.loadSelfiesUrl + appender + "offset=0&limit=" + this.limit;

    JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>()
    {
      public void onResponse(JSONArray response) {
        Type listType = new TypeToken<List<Selfie>>()
        {
        }
        .getType();
        // Replaces the list instead of appending; the pager rebuilds its pages because
        // getItemPosition returns POSITION_NONE.
        ImageDetailActivity.this.selfies = ImageDetailActivity.this.gson.fromJson(response.toString(), listType);
        ImageDetailActivity.this.mPager.getAdapter().notifyDataSetChanged();
        ImageDetailActivity.this.isLoadingImages = false;

        ProgressBar progressBar = (ProgressBar)ImageDetailActivity.this.findViewById(R.id.progressBarSelfies);
        TextView noSelfieTextView = (TextView)ImageDetailActivity.this.findViewById(R.id.noSelfieTextView);

        // An empty or null result hides the progress bar and shows the no-selfie text.
        if ((ImageDetailActivity.this.selfies == null) || (ImageDetailActivity.this.selfies.isEmpty())) {
          progressBar.setVisibility(View.GONE);
          noSelfieTextView.setVisibility(View.VISIBLE);
        } else {
          progressBar.setVisibility(View.VISIBLE);
          noSelfieTextView.setVisibility(View.GONE);
        }

        // Returns to the first page and ends the pull-to-refresh animation.
        ImageDetailActivity.this.mPager.setCurrentItem(0);
        ImageDetailActivity.this.mSwipeLayout.setRefreshing(false);
      }
    }
    , new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError volleyError) {
        System.err.println("Error: " + volleyError.getMessage());

        // On failure the feed is cleared to an empty list, so the pager shows no pages.
        ImageDetailActivity.this.selfies = new ArrayList<Selfie>();
        ImageDetailActivity.this.mPager.getAdapter().notifyDataSetChanged();
        ImageDetailActivity.this.isLoadingImages = false;
        ImageDetailActivity.this.mSwipeLayout.setRefreshing(false);
      }
    });
    // Tagged so a reload or another feed can cancel it.
    request.setTag(this);
    return request;
  }

  /**
   * Computes the next offset from the current one but stores it only after a non-empty page
   * arrives. Example: offset 0 with limit 20 requests offset=20; if that page is empty, offset
   * stays 0 and a later selection near the end asks for 20 again.
   */
  public void loadMoreSelfies() {
    if (!this.isLoadingImages) {
      this.isLoadingImages = true;
      final int newOffset = this.offset + this.limit;
      String appender = this.loadSelfiesUrl.contains("?") ? "&" : "?";
      String url = this.loadSelfiesUrl + appender + "offset=" + newOffset + "&limit=" + this.limit;

      JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>()
      {
        public void onResponse(JSONArray response) {
          Type listType = new TypeToken<List<Selfie>>()
          {
          }
          .getType();
          List<Selfie> pageSelfies = ImageDetailActivity.this.gson.fromJson(response.toString(), listType);
          // An empty page leaves both the list and offset unchanged.
          if (pageSelfies.size() > 0) {
            ImageDetailActivity.this.offset = newOffset;
            ImageDetailActivity.this.selfies.addAll(pageSelfies);
            ImageDetailActivity.this.mPager.getAdapter().notifyDataSetChanged();
          }

          ImageDetailActivity.this.isLoadingImages = false; }  } , new Response.ErrorListener() {
        // On failure only the flag is cleared, so the next selection near the end retries the same
        // offset.
        public void onErrorResponse(VolleyError volleyError) {
          System.err.println("Error: " + volleyError.getMessage());
          ImageDetailActivity.this.isLoadingImages = false; }
      });
      // Tagged so a reload or another feed can cancel it.
      request.setTag(this);
      this.requestQueue.add(request);
      this.requestQueue.start();
    }
  }

  public void openGallery() {
    // Only closes the drawer and stays on this feed.
    this.mDrawerLayout.closeDrawer(Gravity.START);
  }

  /**
   * Entries are matched by id, so the passed object may be a different instance from the one in
   * the list. The pager is not notified. A selfie no longer in the list is not stored.
   */
  public void updateSelfie(Selfie selfie) {
    // If no id matches, the loop ends with position equal to the list size. Example: with 3
    // selfies and no match, position is 3, which is not < 3, so nothing is stored.
    int position = 0;
    for (Selfie sf : this.selfies) {
      if (sf.getId() == selfie.getId()) {
        break;
      }

      position++;
    }

    System.out.println("selfie updated, now " + selfie.getLikes().size() + " likes");
    if (position < this.selfies.size())
      this.selfies.set(position, selfie);
  }

  public boolean onNavigationItemSelected(int itemPosition, long itemId)
  {
    // An unknown position keeps the current URL.
    switch (itemPosition)
    {
    case EDITORS_PICKS_POSITION:
      this.loadSelfiesUrl = "https://app-backend.example/selfies/editors-picks";
      break;
    case LATEST_POSITION:
      this.loadSelfiesUrl = "https://app-backend.example/selfies";
      break;
    case ADMIN_POSITION:
      this.loadSelfiesUrl = "https://app-backend.example/selfies/editors-picks?status=undecided";
    }

    // The previous index is read before the new one is stored, so the two can be compared below.
    int lastSelectedItem = PreferencesUtils.getIntPreference(this, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM);

    PreferencesUtils.setIntPreference(this, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());

    // Reloads when the feed changed or the pager is on its first page (including an empty pager).
    // Selecting the same feed again while deep in it keeps the current position.
    if ((lastSelectedItem != getActionBar().getSelectedNavigationIndex()) || (this.mPager.getCurrentItem() <= 0)) {
      this.offset = 0;
      // A list load of the previous feed still running is cancelled, so its page is not shown.
      this.requestQueue.cancelAll(this);
      this.isLoadingImages = false;

      // With no profile yet, the profile request is tried again along with the selfies.
      if (this.profile == null) {
        loadProfileAndSelfies();
      } else {
        JsonArrayRequest newRequest = getLoadSelfiesRequest();
        newRequest.setShouldCache(false);
        this.requestQueue.add(newRequest);
        this.requestQueue.start();
      }
    }

    return true;
  }

  /**
   * Sends a thumbs-up PUT with the access token and shows a toast for success or failure.
   */
  public void thumbUpSelfie(int selfieId) {
    String tokenParam = LoginHelper.getCurrentAccessTokenParameter(this);
    String url = "https://app-backend.example/selfies/" + selfieId + "/thumbs-up?" + tokenParam;
    // The pager moves to the next selfie right away, without waiting for the response.
    StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>()
    {
      public void onResponse(String response) {
        Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.feed_activity_thumb_up), Toast.LENGTH_SHORT).show();
      }
    }
    , new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError volleyError) {
        System.err.println("Error: " + volleyError.getClass());

        Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
      }
    });
    request.setShouldCache(false);

    this.requestQueue.add(request);
    this.requestQueue.start();

    // Advances only when a next page exists; on the last page the pager stays.
    if (this.mPager.getCurrentItem() + 1 < this.mPager.getAdapter().getCount())
      this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
  }

  /**
   * Same flow as thumbUpSelfie against the thumbs-down endpoint, and it advances the pager the
   * same way.
   */
  public void thumbDownSelfie(int selfieId)
  {
    String tokenParam = LoginHelper.getCurrentAccessTokenParameter(this);
    String url = "https://app-backend.example/selfies/" + selfieId + "/thumbs-down?" + tokenParam;
    StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>()
    {
      public void onResponse(String response) {
        Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.feed_activity_thumb_down), Toast.LENGTH_SHORT).show();
      }
    }
    , new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError volleyError) {
        System.err.println("Error: " + volleyError.getClass());

        Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
      }
    });
    request.setShouldCache(false);

    this.requestQueue.add(request);
    this.requestQueue.start();

    if (this.mPager.getCurrentItem() + 1 < this.mPager.getAdapter().getCount())
      this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
  }

  public void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Syncs the drawer toggle after the activity's state has been restored.
    this.mDrawerToggle.syncState();
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Passes the new configuration on to the drawer toggle.
    this.mDrawerToggle.onConfigurationChanged(newConfig);
  }

  public Profile getProfile()
  {
    // Null until the profile response has been parsed, and also when no token was available.
    return this.profile;
  }

  /**
   * Reads selfies directly, so any change to the list needs notifyDataSetChanged before the pager
   * shows it.
   */
  private class ImagePagerAdapter extends FragmentStatePagerAdapter
  {
    public ImagePagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    public int getCount()
    {
      return ImageDetailActivity.this.selfies.size();
    }

    public Fragment getItem(int position)
    {
      // Each fragment receives its selfie and the profile as they are when it is created.
      return ImageDetailFragment.newInstance(ImageDetailActivity.this.selfies.get(position), ImageDetailActivity.this.profile);
    }

    // Pages are rebuilt whenever the data set changes.
    public int getItemPosition(Object object)
    {
      return POSITION_NONE;
    }
  }
}
