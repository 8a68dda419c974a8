/*
 * Shows one selfie on a detail screen. newInstance stores a Selfie and a Profile in the fragment
 * arguments, and onCreateView reads them back and finds the views. When the host is
 * ImageDetailActivity, onActivityCreated fills in the animated image, author, relative time,
 * description, like count and a reverse-geocoded place. Likes toggle at once on screen and are
 * then sent as Volley POST or DELETE requests, and a login dialog appears when there is no access
 * token. onResume shows admin thumb buttons, onStop cancels a running address lookup, and
 * onDestroy releases the image view.
 */
package com.pridanor.selfie360.view.main.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.AnimatedNetworkImageView;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.Selfie360App;
import com.pridanor.selfie360.model.AnimationLoadedDelegate;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.GetAddressTask;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.view.SelfieViewerActivity;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.pridanor.selfie360.view.main.profile.UserProfileActivity;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements AnimationLoadedDelegate so the image view can tell it when frames finish loading, and
 * View.OnClickListener to handle taps on the info strip, like button and admin buttons.
 */
public class ImageDetailFragment extends Fragment implements AnimationLoadedDelegate, View.OnClickListener {

	/**
	 * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them
	 * back.
	 */
	private static final String PROFILE_DATA_EXTRA = "extra_profile_data";
	private static final String SELFIE_DATA_EXTRA = "extra_selfie_data";
	
	private View mRootView;
	private RequestQueue mRequestQueue;
	private Gson mGson;
	private ArrayList<String> mImageUrls;
	private AnimatedNetworkImageView mImageView;
	private TextView mUsernameTextView;
	private TextView mDescriptionTextView;
	private TextView mLocationTextView;
	private TextView mTimeTextView;
	private TextView mNumberLikesTextView;
	private ImageView mLikeSmileyBigImageView;
	private Animation mLikeSmileyAnimation;
	private ImageButton mLikeButton;
	private ImageButton mThumbUpButton;
	private ImageButton mThumbDownButton;
	private RelativeLayout mSelfieInfosLayout;
	private LinearLayout mAdminBar;
	private GetAddressTask mGetAddressTask;
	private GestureDetector mGestureDetector;
	private ProgressBar mAnimationProgressBar;
	
	private Selfie mSelfie;
	private Profile mProfile;
	
	private final int LOGIN_ACTIVITY_RESULT = 1;
	
	/**
	 * Values go into the arguments Bundle rather than fields, so they survive when the framework
	 * recreates the fragment. Both objects are stored with putSerializable.
	 */
	public static ImageDetailFragment newInstance(Selfie selfie, Profile profile) {
		ImageDetailFragment f = new ImageDetailFragment();

		Bundle args = new Bundle();
		args.putSerializable(SELFIE_DATA_EXTRA, selfie);
		args.putSerializable(PROFILE_DATA_EXTRA, profile);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed so that onOptionsItemSelected receives the share action.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		mGson = new Gson();
		
		mRootView = inflater.inflate(R.layout.image_detail_fragment, container, false);
		
		// Without arguments both fields become null.
		mSelfie = (Selfie)(getArguments() != null ? getArguments().getSerializable(SELFIE_DATA_EXTRA) : null);
		mProfile = (Profile)(getArguments() != null ? getArguments().getSerializable(PROFILE_DATA_EXTRA) : null);
		// The selfie's URL list is used only when it is present and non-empty. Otherwise an empty
		// list is used, so mImageUrls is never null. The cast requires the runtime list to be an
		// ArrayList.
		if (mSelfie != null && mSelfie.getUrls() != null && mSelfie.getUrls().getUrls() != null && mSelfie.getUrls().getUrls().size() > 0) {
			mImageUrls = (ArrayList<String>) mSelfie.getUrls().getUrls();
		}
		else
			mImageUrls = new ArrayList<String>();
		
		mSelfieInfosLayout = (RelativeLayout)mRootView.findViewById(R.id.selfieInfosLayout);
		// Tapping the info strip opens the author's profile through onClick.
		mSelfieInfosLayout.setOnClickListener(this);
		mImageView = (AnimatedNetworkImageView)mRootView.findViewById(R.id.imageView);
		mUsernameTextView = (TextView)mRootView.findViewById(R.id.usernameTextView);
		mDescriptionTextView = (TextView)mRootView.findViewById(R.id.descriptionTextView);
		mTimeTextView = (TextView)mRootView.findViewById(R.id.timeTextView);
		mNumberLikesTextView = (TextView)mRootView.findViewById(R.id.numberLikesTextView);
		mLocationTextView = (TextView)mRootView.findViewById(R.id.locationTextView);
		mAnimationProgressBar = (ProgressBar)mRootView.findViewById(R.id.animationProgressBar);
		mLikeSmileyBigImageView = (ImageView)mRootView.findViewById(R.id.likeSmileyBigImageView);
		mLikeButton = (ImageButton)mRootView.findViewById(R.id.likeButton);
		mLikeButton.setOnClickListener(this);
		
		// The touch listener installed in onActivityCreated feeds this detector, and
		// GestureListener turns taps into actions.
		mGestureDetector = new GestureDetector(getActivity(), new GestureListener());
		mLikeSmileyAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.like_animation);
        
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Views are bound only inside ImageDetailActivity. In other hosts they keep their layout
		// defaults, but the touch listener below is still installed.
		if (ImageDetailActivity.class.isInstance(getActivity())) {
			mImageView.setDelegate(this);
			// Besides the URLs and image loader, the view receives whether selfie_type is exactly
			// "selfie" and the frame duration. It calls firstImageLoaded and animationLoaded
			// through the delegate.
			mImageView.setImageUrls(mImageUrls, VolleySingleton.getInstance(getActivity()).getImageLoader(), mSelfie.getSelfie_type().equals("selfie"), mSelfie.getFrameDuration());
			mUsernameTextView.setText(mSelfie.getUser().getUsername());

			//Formating relative time
			long createdAtMilliseconds = 0;
			try {
				// created_at is parsed in UTC with Locale.US, so the instant does not depend on
				// the device's locale or time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat(Selfie360App.ISO_DATE_FORMAT, Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = dateFormat.parse(mSelfie.getCreated_at());
				createdAtMilliseconds = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(createdAtMilliseconds != 0){
				// Produces an abbreviated phrase relative to now. For example, a selfie created
				// three hours ago gets a short "3 hours ago" style text.
				CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString(createdAtMilliseconds, (new Date()).getTime(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
				mTimeTextView.setText(timeSpanString);
			}

			if (mSelfie.getDescription() != null && !mSelfie.getDescription().equals("")) {
				// The info strip's height is switched between two dimensions, so it is shorter
				// when there is no description.
				mSelfieInfosLayout.getLayoutParams().height = (int) getResources().getDimension(R.dimen.selfie_infos_layout_height);
				mDescriptionTextView.setText(mSelfie.getDescription());
			}
			else {
				mSelfieInfosLayout.getLayoutParams().height = (int) getResources().getDimension(R.dimen.selfie_infos_layout_height_no_description);
				mDescriptionTextView.setText("");
			}
			// A null likes list shows "0". onClickLikeButton later parses this text as an int, so
			// it must stay a plain integer.
			mNumberLikesTextView.setText(mSelfie.getLikes() != null ? mSelfie.getLikes().size() + "" : "0");
			// The selected state means "the current user likes this". With no profile the selfie
			// starts as not liked.
			if (mProfile != null)
				mLikeButton.setSelected(mProfile.likesSelfie(mSelfie));
			else
				mLikeButton.setSelected(false);

			// Both coordinates must be non-zero. A point with exactly 0 latitude or 0 longitude
			// gets no place name.
			if (mSelfie.getLatitude() != 0 && mSelfie.getLongitude() != 0) {	
				// The Location object only carries the coordinates into the geocoding task.
				Location selfieLocation = new Location(LocationManager.PASSIVE_PROVIDER);
				selfieLocation.setLatitude(mSelfie.getLatitude());
				selfieLocation.setLongitude(mSelfie.getLongitude());
				
				mGetAddressTask = new GetAddressTask(getActivity(), new GetAddressTask.GetAddressDelegate() {
					
					@Override
					public void addressFound(Address address) {
						if (address != null) {
							// Text is set only when both locality and country are known. Otherwise
							// the location view keeps what it had.
							if (address.getLocality() != null && address.getCountryName() != null) {
								mLocationTextView.setText(getString(R.string.feed_activity_location, address.getLocality(), address.getCountryName()));
							}
						}
						else {
			            	System.out.println("address is null");
			            }
					}
				});
				// The task is kept in a field so onStop can cancel it.
				mGetAddressTask.execute(selfieLocation);
			}
		}
		
	    // Returning true consumes every event, so the detector sees complete sequences, which
	    // double-tap detection needs.
	    mImageView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            mGestureDetector.onTouchEvent(event);
	            return true;
	        }
	    });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The views are looked up again on each resume, and the admin bar's visibility follows the
		// current profile.
		mAdminBar = (LinearLayout) mRootView.findViewById(R.id.adminBar);
		mThumbUpButton = (ImageButton) mRootView.findViewById(R.id.imageButtonThumbUp);
		mThumbDownButton = (ImageButton) mRootView.findViewById(R.id.imageButtonThumbDown);
		
		// Click listeners on the thumb buttons are attached only for admins.
		if (mProfile != null && mProfile.isAdmin()) {
			mAdminBar.setVisibility(View.VISIBLE);
			mThumbUpButton.setOnClickListener(this);
			mThumbDownButton.setOnClickListener(this);
		}
		else {
			mAdminBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonThumbUp: {
			if (getActivity() instanceof ImageDetailActivity)
				((ImageDetailActivity)getActivity()).thumbUpSelfie(mSelfie.getId());
			break;
		}
		case R.id.imageButtonThumbDown: {
			if (getActivity() instanceof ImageDetailActivity)
				((ImageDetailActivity)getActivity()).thumbDownSelfie(mSelfie.getId());
			break;
		}
		case R.id.selfieInfosLayout:
			// Opens the profile unless the host is ImageDetailActivity and its drawer is visible.
			// Any other host always opens it.
			if (!(getActivity() instanceof ImageDetailActivity) || !((ImageDetailActivity)getActivity()).isDrawerVisible()) {
				Intent intent = new Intent(getActivity(), UserProfileActivity.class);
				if (mSelfie != null)
					intent.putExtra("user", mSelfie.getUser());
				startActivity(intent);
			}
			break;
		case R.id.likeButton: {
			onClickLikeButton();
			break;
		}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The share action opens SelfieViewerActivity and adds the selfie and profile as extras
		// only when they are non-null.
		case R.id.action_share:
			Intent intent = new Intent(getActivity(), SelfieViewerActivity.class);
			if (mSelfie != null)
				intent.putExtra("selfie", mSelfie);
			if (mProfile != null)
				intent.putExtra("profile", mProfile);
			startActivity(intent);
			
			return true;
		}
		
		// Returning false lets other handlers process items this fragment does not know.
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// After onDestroy the field is null, which turns cancelRequests into a no-op.
		if(mImageView != null){
			mImageView.clean();
			mImageView.setImageDrawable(null);
			mImageView = null;
		}
	}
	
	@Override
	public void onStop() {		
		// Only a running task is cancelled, with interruption allowed. Pending or finished tasks
		// are left alone.
		if (mGetAddressTask != null && mGetAddressTask.getStatus().equals(AsyncTask.Status.RUNNING))
			mGetAddressTask.cancel(true);
		
		super.onStop();
	}
	
	/**
	 * Lets the host stop the image view's outstanding loads.
	 */
	public void cancelRequests() {
		if (mImageView != null)
			mImageView.cancelRequests();
	}
	
	public void onClickLikeButton() {
		// The token comes back as a ready-made query parameter, which is appended after the "?".
		String accessToken = LoginHelper.getCurrentAccessTokenParameter(getActivity());
		if (accessToken != null && !accessToken.equals("")) {
			String urlString = "https://backend.example/selfies/" + mSelfie.getId() + "/likes?" + accessToken;
			
			// The count is read back from the view, so it includes earlier on-screen changes. For
			// example, "4" becomes 5 on a like. numberLikesBefore is final so the error listeners
			// can restore it.
			int numberLikes = Integer.parseInt(mNumberLikesTextView.getText().toString());
			final int numberLikesBefore = numberLikes;
			
			// The button state and count change immediately; the server response later replaces
			// mSelfie, and a failure puts them back.
			if (!mLikeButton.isSelected()) {
				// The large smiley animation plays only when liking, not when unliking.
				mLikeSmileyBigImageView.setVisibility(View.VISIBLE);
				mLikeSmileyBigImageView.startAnimation(mLikeSmileyAnimation);
				mLikeButton.setSelected(true);
				mNumberLikesTextView.setText(++numberLikes + "");
				
				JsonObjectRequest postLikeRequest = new JsonObjectRequest(Request.Method.POST, urlString, (JSONObject) null,
				        new Response.Listener<JSONObject>() {
				            @Override
				            public void onResponse(JSONObject response) {	   
				            	// The server's selfie replaces mSelfie and is passed to the host
				            	// through updateSelfie. The button and count on screen are not
				            	// recomputed from it.
				            	mSelfie = mGson.fromJson(response.toString(), Selfie.class);
				            	if (getActivity() instanceof ImageDetailActivity)
				            		((ImageDetailActivity)getActivity()).updateSelfie(mSelfie);
				            	System.out.println("liked selfie " + mSelfie.getId() + " (" + mSelfie.getLikes().size() + ")");
				            }
				        }, new Response.ErrorListener() {
				            @Override
				            public void onErrorResponse(VolleyError error) {
				            	System.err.println("Error: " + error.getMessage());
				            	// Rolls back the early change. For example, 4 shown as 5 returns
				            	// to 4 and the button becomes unselected.
				            	mLikeButton.setSelected(false);
				            	mNumberLikesTextView.setText(numberLikesBefore + "");
				            }
				        });

				// The response is kept out of Volley's cache. start() is called after add so the
				// queue dispatches the request.
				postLikeRequest.setShouldCache(false);
				mRequestQueue.add(postLikeRequest);
				mRequestQueue.start();
			}
			else {
				// Unliking lowers the count, for example from 5 to 4. On error the listener
				// reselects the button and restores 5.
				mLikeButton.setSelected(false);				
				mNumberLikesTextView.setText(--numberLikes + "");
				
				JsonObjectRequest deleteLikeRequest = new JsonObjectRequest(Request.Method.DELETE, urlString, (JSONObject) null,
				        new Response.Listener<JSONObject>() {
				            @Override
				            public void onResponse(JSONObject response) {	   
				            	mSelfie = mGson.fromJson(response.toString(), Selfie.class);
				            	if (getActivity() instanceof ImageDetailActivity)
				            		((ImageDetailActivity)getActivity()).updateSelfie(mSelfie);
				            	System.out.println("unliked selfie " + mSelfie.getId() + " (" + mSelfie.getLikes().size() + ")");
				            }
				        }, new Response.ErrorListener() {
				            @Override
				            public void onErrorResponse(VolleyError error) {
				            	System.err.println("Error: " + error.getMessage());
				            	mLikeButton.setSelected(true);
				            	mNumberLikesTextView.setText(numberLikesBefore + "");
				            }
				        });

				deleteLikeRequest.setShouldCache(false);
				mRequestQueue.add(deleteLikeRequest);
				mRequestQueue.start();
			}
		}
		else {
			// Without a token nothing is sent. The dialog offers to start LoginFragmentActivity
			// for a result with LOGIN_ACTIVITY_RESULT, and Cancel only dismisses it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setMessage(R.string.feed_activity_dialog_login_message)
		           .setTitle(R.string.feed_activity_dialog_login_title)
		           .setIcon(android.R.drawable.ic_dialog_info)
		           .setPositiveButton(R.string.feed_activity_dialog_login_positive_button, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   Intent intent = new Intent(getActivity(), LoginFragmentActivity.class);
							intent.putExtra("OpenFeedAfterConnect", false);
		            	   	startActivityForResult(intent, LOGIN_ACTIVITY_RESULT);
		               }
		           })
		           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {

		               }
		           });
		    
		    	AlertDialog dialog = builder.create();
		    	dialog.show();
		}
	}
	
	@Override
	public void firstImageLoaded() {
		// The progress bar appears once the first frame is shown and stays visible while the
		// remaining frames load.
		mAnimationProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void animationLoaded() {
		// Hidden when the whole animation has loaded.
		mAnimationProgressBar.setVisibility(View.GONE);
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener { 
        @Override
        public boolean onDoubleTap(MotionEvent e) {                
        	// A double tap only likes. On a selfie that is already liked it does nothing, and it
        	// never unlikes.
        	if (!mLikeButton.isSelected())
        		onClickLikeButton();
            return true;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// A single tap is forwarded to the host activity as a click on the root view. The cast
        	// requires the host to implement View.OnClickListener.
        	if (ImageDetailFragment.this.getActivity() != null)
        		((View.OnClickListener)ImageDetailFragment.this.getActivity()).onClick(mRootView);
            return true;
        }
    }
}
