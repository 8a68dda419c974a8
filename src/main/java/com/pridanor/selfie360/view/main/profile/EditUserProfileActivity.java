/*
 * Lets the user edit the profile passed in the "profile" intent extra: it pre-fills the fields,
 * checks username and email on every keystroke (first a local format check, then a server lookup),
 * and lets a new photo come from the camera or the gallery. Every check result goes through
 * setDoneButtonEnabled, which stores mDoneButtonEnabled and rebuilds the options menu, so the save
 * item follows the latest outcome. A chosen photo is written as a JPEG into the app temp folder
 * and held in mNewProfileImage. Saving first re-checks the current password by logging in again
 * when one was typed, then sends the edited fields and that file in one request, and finishes the
 * activity on success.
 */
package com.pridanor.selfie360.view.main.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RoundedNetworkImageView;
import com.android.volley.toolbox.SelfieUserEditRequest;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.Selfie360App;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.ExifUtils;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.model.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity allowing to edit the user's profile: photo, name, username, email
 * and password
 * 
 */
public class EditUserProfileActivity extends Activity implements
		PopupMenu.OnMenuItemClickListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell a camera
	 * result from a gallery result.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int REQUEST_IMAGE_PICK = 2;

	private Profile mProfile;
	private ProgressDialog mProgressDialogUpdate;
	/**
	 * Read only by onCreateOptionsMenu to enable or dim the save item; after onCreate it changes
	 * only through setDoneButtonEnabled, so the menu is rebuilt each time.
	 */
	private boolean mDoneButtonEnabled;
	/**
	 * JPEG written from the last photo taken or picked, or null when there is none or writing it
	 * failed; sendUpdateProfileRequest passes it as is to SelfieUserEditRequest.
	 */
	private File mNewProfileImage;
	
	private EditText mNameEditText;
	private EditText mUsernameEditText;
	private EditText mEmailEditText;
	private EditText mCurrentPasswordEditText;
	private EditText mNewPasswordEditText;
	private EditText mNewPasswordConfirmEditText;
	private RoundedNetworkImageView mProfileImageView;
	private RequestQueue mRequestQueue;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.edit_user_profile_activity);
		super.onCreate(savedInstanceState);

		// Auto size padding for action bar
		LinearLayout editLinearLayout = (LinearLayout) findViewById(R.id.editProfileLinearLayout);
		// Adds the top bar height to the existing top padding, for example 16 px plus 48 px gives
		// 64 px; getDimension returns a float, so the sum is truncated by the int cast.
		editLinearLayout.setPadding(editLinearLayout.getPaddingLeft(),
				(int) (editLinearLayout.getPaddingTop() + getResources()
						.getDimension(R.dimen.top_bar_height)),
				editLinearLayout.getPaddingRight(),
				editLinearLayout.getPaddingBottom());

		// Get passed object when opening activity. If object is missing, exit
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getSerializable("profile") != null) {
			mProfile = (Profile) getIntent().getExtras().get("profile");
		}

		// Leaving early matters because every watcher, the menu and the save path read mProfile
		// without null checks.
		if (mProfile == null) {
			finish();
			return;
		}

		// Various view configurations
		mProfileImageView = (RoundedNetworkImageView) findViewById(R.id.profileImageView);
		mNameEditText = (EditText) findViewById(R.id.editTextName);
		mUsernameEditText = (EditText) findViewById(R.id.editTextUsername);
		mEmailEditText = (EditText) findViewById(R.id.editTextEmail);
		mCurrentPasswordEditText = (EditText) findViewById(R.id.editTextCurrentPassword);
		mNewPasswordEditText = (EditText) findViewById(R.id.editTextNewPassword);
		mNewPasswordConfirmEditText = (EditText) findViewById(R.id.editTextNewPasswordConfirm);
		
		mUsernameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		
		// The watchers are attached before the setText calls below, so pre-filling username and
		// email fires their format checks and server lookups right away.
		mUsernameEditText.addTextChangedListener(mUsernameTextWatcher);
		mEmailEditText.addTextChangedListener(mEmailTextWatcher);
		mCurrentPasswordEditText.addTextChangedListener(mCurrentPasswordTextlWatcher);
		mNewPasswordEditText.addTextChangedListener(mNewPasswordTextlWatcher);
		mNewPasswordConfirmEditText.addTextChangedListener(mNewPasswordConfirmTextlWatcher);

		mProfileImageView.setDefaultImageResId(R.drawable.tab_bar_gallery);

		if (mProfile.getProfile_url() != null
				&& !mProfile.getProfile_url().isEmpty()) {
			mProfileImageView.setImageUrl(mProfile.getProfile_url(),
					VolleySingleton.getInstance(this).getImageLoader());
		}

		// Missing values become empty strings; an empty username or email then fails its format
		// check through the watcher and sets an error.
		mNameEditText.setText(mProfile.getName() != null ? mProfile.getName()
				: "");
		mUsernameEditText.setText(mProfile.getUsername() != null ? mProfile
				.getUsername() : "");
		mEmailEditText.setText(mProfile.getEmail() != null ? mProfile.getEmail()
				: "");

		// Enable done button
		mDoneButtonEnabled = true;
		
		// Hide password update fields if connected with Facebook
		if (LoginHelper.isConnectedWithFacebook(this)){
			// With these fields hidden the current password stays empty, so updateProfile skips
			// the password re-check and goes straight to the update request.
			TextView passwordSeparator = (TextView)findViewById(R.id.passwordListSeparator);
			passwordSeparator.setVisibility(View.GONE);
			mCurrentPasswordEditText.setVisibility(View.GONE);
			mNewPasswordEditText.setVisibility(View.GONE);
			mNewPasswordConfirmEditText.setVisibility(View.GONE);
		}
		
		// This queue is used only by sendUpdateProfileRequest; the username and email checks fetch
		// the queue themselves.
		mRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		mNewProfileImage = null;
	}
	
	/**
	 * Anchors the photo source popup on the tapped view; because the activity is the listener, the
	 * choice comes back to onMenuItemClick.
	 */
	public void onClickImage(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.edit_user_profile_activity_photo_context_menu);
		popup.show();
	}
	
	/**
	 * Returns false for any id other than the two photo actions, so the item counts as not
	 * handled.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		
		case R.id.action_take_photo:
			dispatchTakePictureIntent();
			break;
			
		case R.id.action_choose_photo:
			dispatchPickPhotoIntent();
			break;
			
		default:
			result = false;
			break;
			
		}

		return result;
	}

	private void dispatchPickPhotoIntent() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// When no app can handle the intent, resolveActivity returns null and nothing happens,
		// with no message to the user.
		if (pickPhoto.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(pickPhoto, REQUEST_IMAGE_PICK);
		}
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// No EXTRA_OUTPUT is given, so the camera app returns only a small bitmap in the "data"
		// extra, which onActivityResult reads.
		takePictureIntent.putExtra(
				"android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT); 

		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, which keeps any photo chosen earlier in
		// mNewProfileImage.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_IMAGE_CAPTURE) {
				
				Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
				
				if (imageBitmap != null) {
					
					mProfileImageView.setImageBitmap(imageBitmap);				
					
					// The millisecond timestamp gives each capture a fresh name; earlier files
					// stay in the temp folder until onDestroy deletes it.
					mNewProfileImage = new File(Selfie360App.getTempFolder(), 
							"profile_picture_" + System.currentTimeMillis());
					
			        // try-with-resources closes the stream; if writing fails the reference is
			        // cleared, so no image is uploaded even though the preview already shows the
			        // new bitmap.
			        try (FileOutputStream out = new FileOutputStream(mNewProfileImage)) {
			        	imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			        } catch (IOException e) {
						e.printStackTrace();
						mNewProfileImage = null;
						Toast.makeText(this,
								R.string.edit_user_profile_activity_error_import_photo,
								Toast.LENGTH_LONG).show();
			        }
					
				} else {
					Toast.makeText(this,
							R.string.edit_user_profile_activity_error_import_photo,
							Toast.LENGTH_LONG).show();

				}
				
			} else if (requestCode == REQUEST_IMAGE_PICK) {
				
				// The result intent can be null for a pick, so the URI stays null and the block
				// below is skipped.
				Uri selectedImageUri = null;
				if (data != null) {
					selectedImageUri = data.getData();
				}
								
				if (selectedImageUri != null) {
					// When the URI cannot be turned into a file path, the result is dropped with
					// no toast.
					String selectedImagePath = Utils.getPath(this,selectedImageUri);
					if (selectedImagePath != null) {
						
						// Compute rotation angle from exif metadata
						int rotationAngle = ExifUtils.getExifOrientationAngle(selectedImagePath);
						
						// Load image 
						Bitmap selectedImageBitmap = Utils
								.decodeSampledBitmapFromFile(selectedImagePath,
										200, 200);
						
						if (selectedImageBitmap != null) {
							// Rotating before writing makes the uploaded JPEG and the preview
							// upright, for example a photo tagged 90 degrees is turned by that
							// angle.
							selectedImageBitmap = Utils.rotateBitmap(selectedImageBitmap, rotationAngle);
							// Write the thumbnail to a temp file, leaving the picked photo untouched
							mNewProfileImage = new File(Selfie360App.getTempFolder(),
									"profile_picture_" + System.currentTimeMillis());
					        try (FileOutputStream out = new FileOutputStream(mNewProfileImage)) {
					        	selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					        } catch (IOException e) {
								e.printStackTrace();
								// Unlike the camera path no toast is shown here; the preview still
								// updates but nothing is uploaded.
								mNewProfileImage = null;
					        }
							mProfileImageView.setImageBitmap(selectedImageBitmap);	
						} else {
							Toast.makeText(this,
									R.string.edit_user_profile_activity_error_import_photo,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_user_profile_activity_menu, menu);

		// Set done button enabled/disabled
		int doneButtonOpacity = mDoneButtonEnabled ? 255 : 76;
		// The opacity above is 255 when enabled and 76, about 30 percent of 255, when disabled;
		// this method reruns after each invalidateOptionsMenu call.
		MenuItem doneMenuItem = menu.findItem(R.id.action_save);
		doneMenuItem.setEnabled(mDoneButtonEnabled);
		// The alpha is applied only when the save item has an icon.
		if (doneMenuItem.getIcon() != null) {
			doneMenuItem.getIcon().setAlpha(doneButtonOpacity);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_cancel:
			result = true;
			// Cancel closes without sending anything; photo files written so far are removed in
			// onDestroy.
			finish();
			break;
		case R.id.action_save:
			result = true;
			// Selecting save is possible only while the item is enabled, so the last username and
			// email checks must have passed.
			updateProfile();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onDestroy(){
		// Deleting the temp folder removes every JPEG written in onActivityResult for this screen.
		super.onDestroy();
		
		// Delete temp folder
		Utils.delete(Selfie360App.getTempFolder());
	}

	
	/**
	 * Each change runs the local format check and, only when it passes, one server lookup, so
	 * typing sends one request per keystroke.
	 */
	TextWatcher mUsernameTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (usernameFormatIsCorrect(s.toString()))
				usernameIsAvailable(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void usernameIsAvailable(String username) {
		checkUsernameRequest(username, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// Starts from enabled unless the email shows an error, then disables only when the
				// server returns a user. An empty array means free, and a match on the current user's
				// own username is accepted.
				setDoneButtonEnabled(mEmailEditText.getError() == null);
				mUsernameEditText.setError(null);
				if (response.length() != 0) {
					String responseUsername = null;
					try {
						responseUsername = response.getJSONObject(0)
								.getString("username");
					} catch (JSONException e) {
						// A first element without a "username" field is treated as a taken name.
						e.printStackTrace();
						setDoneButtonEnabled(false);
						mUsernameEditText
								.setError(getString(R.string.login_activity_username_already_used));
					}
					/* Check if username is same as current user */
					if (responseUsername != null && !responseUsername.equals(mProfile.getUsername())) {
						// The name is taken only when the server returns a user whose username
						// differs from the current profile's, so keeping your own name passes.
						setDoneButtonEnabled(false);
						mUsernameEditText
								.setError(getString(R.string.login_activity_username_already_used));
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed lookup blocks saving and shows a network error on the field until a
				// later keystroke gets a response.
				System.err.println("Error: " + error.getMessage());
				setDoneButtonEnabled(false);
				mUsernameEditText
						.setError(getString(R.string.login_activity_network_error));
			}
		});
	}

	/**
	 * On failure it disables save and sets the field error; on success it leaves the error alone,
	 * and the server response in usernameIsAvailable clears it. For example "john.doe_1" passes,
	 * while "john doe" fails on the space.
	 */
	private boolean usernameFormatIsCorrect(String username) {
		boolean result = false;
		if (username.isEmpty()) {
			setDoneButtonEnabled(false);
			mUsernameEditText
					.setError(getString(R.string.login_activity_username_empty));
		} else if (username.length() > 50) {
			setDoneButtonEnabled(false);
			mUsernameEditText.setError(getString(
					R.string.login_activity_username_too_long, 50));
		} else if (!username.matches("[A-Za-z0-9\\-\\_\\.]+")) {
			setDoneButtonEnabled(false);
			mUsernameEditText
					.setError(getString(R.string.login_activity_username_incorrect));
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Looks up profiles by exact username; the array comes back to usernameIsAvailable's
	 * listeners.
	 */
	private void checkUsernameRequest(String username,
			Response.Listener<JSONArray> responseListener,
			Response.ErrorListener errorListener) {
		RequestQueue queue = VolleySingleton.getInstance(this)
				.getRequestQueue();
		String url = "https://profiles-api.example/profiles?username=" + username;
        JsonArrayRequest request = new JsonArrayRequest(url, responseListener,
				errorListener);
		// Caching is off so every keystroke's lookup reflects the server's current state.
		request.setShouldCache(false);
		queue.add(request);
		queue.start();
	}

	/**
	 * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which reads this flag
	 * to enable or dim the save item.
	 */
	private void setDoneButtonEnabled(boolean enabled) {
		this.mDoneButtonEnabled = enabled;
		invalidateOptionsMenu();
	}

	/**
	 * Same flow as the username watcher: format check, then a server lookup only when the format
	 * is valid.
	 */
	TextWatcher mEmailTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (emailFormatIsCorrect(s.toString()))
				emailIsAvailable(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void emailIsAvailable(String email) {
		checkEmailRequest(email, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// Enabled only if the username shows no error.
				setDoneButtonEnabled(mUsernameEditText.getError() == null);
				// The match below compares the returned record's username, not its email, with the
				// current profile, so the user's own email is accepted.
				mEmailEditText.setError(null);
				if (response.length() != 0) {
					String responseUsername = null;
					try {
						responseUsername = response.getJSONObject(0)
								.getString("username");
					} catch (JSONException e) {
						e.printStackTrace();
						// A first element without a "username" field is treated as an email
						// already in use.
						setDoneButtonEnabled(false);
						mEmailEditText
								.setError(getString(R.string.login_activity_email_already_used));
					}
					/* Check if username is same as current user */
					if (responseUsername != null && !responseUsername.equals(mProfile.getUsername())) {
						setDoneButtonEnabled(false);
						mEmailEditText
								.setError(getString(R.string.login_activity_email_already_used));
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				System.err.println("Error: " + error.getMessage());
				// A failed lookup blocks saving and shows a network error on the email field.
				setDoneButtonEnabled(false);
				mEmailEditText
						.setError(getString(R.string.login_activity_network_error));
			}
		});
	}

	private boolean emailFormatIsCorrect(String email) {
		boolean result = false;
		if (email.isEmpty()) {
			setDoneButtonEnabled(false);
			mEmailEditText
					.setError(getString(R.string.login_activity_email_empty));
		} else if (!Patterns.EMAIL_ADDRESS
				.matcher(email).matches()) {
			setDoneButtonEnabled(false);
			mEmailEditText
					.setError(getString(R.string.login_activity_email_incorrect));
		} else {
			result = true;
		}
		return result;
	}

	private void checkEmailRequest(String email,
			Response.Listener<JSONArray> responseListener,
			Response.ErrorListener errorListener) {
		RequestQueue queue = VolleySingleton.getInstance(this)
				.getRequestQueue();
		// Encode the email so characters like '+' or '&' survive in the query
		String url = "https://profiles-api.example/profiles?email=" + Uri.encode(email);
		JsonArrayRequest request = new JsonArrayRequest(url, responseListener,
				errorListener);
		request.setShouldCache(false);
		queue.add(request);
		queue.start();
	}

	/**
	 * The password watchers only set field errors; they never change the save button.
	 */
	TextWatcher mCurrentPasswordTextlWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!passwordFormatIsCorrect(s.toString())) {
				mCurrentPasswordEditText
						.setError(getString(R.string.login_activity_password_too_short));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher mNewPasswordTextlWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!passwordFormatIsCorrect(s.toString())) {
				mNewPasswordEditText
						.setError(getString(R.string.login_activity_password_too_short));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Compares the whole two texts only when the confirm field changes; editing the new password
	 * afterwards does not re-run this check.
	 */
	TextWatcher mNewPasswordConfirmTextlWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!mNewPasswordEditText.getText().toString()
					.equals(mNewPasswordConfirmEditText.getText().toString()))
				mNewPasswordConfirmEditText
						.setError(getString(R.string.edit_user_profile_activity_password_confirm_doesnt_match));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Length only: "abc12" (5 characters) fails and "abc123" (6) passes.
	 */
	private boolean passwordFormatIsCorrect(String password) {
		return password.length() >= 6;
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, then either checks the current password by
	 * logging in again or sends the update directly when the password field is empty.
	 */
	public void updateProfile() {
		mProgressDialogUpdate = new ProgressDialog(this);
		mProgressDialogUpdate
				.setTitle(R.string.edit_user_profile_activity_progress_dialog_update_title);
		mProgressDialogUpdate
				.setMessage(getResources()
						.getText(
								R.string.edit_user_profile_activity_progress_dialog_update_message));
		mProgressDialogUpdate.setIndeterminate(true);
		mProgressDialogUpdate.setCancelable(false);
		mProgressDialogUpdate.show();

		// Test password of this user to verify if he can edit profile
		if (!mCurrentPasswordEditText.getText().toString().isEmpty()) {
			// Logs in with the stored email, not the edited one, so the check uses the account as
			// it is now.
			LoginHelper.loginUser(
					this,
					mProfile.getEmail(),
					mCurrentPasswordEditText.getText().toString(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Gson gson = new Gson();
							Profile profile = gson.fromJson(
									response.toString(), Profile.class);

							// Check if response has access token, and it is the
							// same as current user
							if (profile != null && profile.getAccess_token() != null
									&& profile.getAccess_token().equals(
											mProfile.getAccess_token())) {
								sendUpdateProfileRequest();
							} else {
								// A wrong password closes the dialog and leaves the screen open
								// for another try.
								mProgressDialogUpdate.dismiss();
								mCurrentPasswordEditText
										.setError(getString(R.string.edit_user_profile_activity_wrong_password));
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network or authentication failures are reported as a wrong password.
							if (mProgressDialogUpdate.isShowing())
								mProgressDialogUpdate.hide();
							mCurrentPasswordEditText
									.setError(getString(R.string.edit_user_profile_activity_wrong_password));
						}
					});
		} else {
			// Don't test password of this user if not editing it
			sendUpdateProfileRequest();
		}
	}

	/**
	 * Builds the request body from a new Profile made from mProfile, then overwrites the editable
	 * fields; mProfile itself is not changed.
	 */
	public void sendUpdateProfileRequest() {

		final Profile updateProfile = new Profile(mProfile);
		
		// An empty name is sent as null; the password fields are sent as typed, possibly empty.
		updateProfile.setName(mNameEditText.getText().toString().isEmpty() ? null : mNameEditText.getText()
				.toString());
		updateProfile.setUsername(mUsernameEditText.getText().toString());
		updateProfile.setEmail(mEmailEditText.getText().toString());
		updateProfile.setPassword(mNewPasswordEditText.getText().toString());
		updateProfile.setPassword_confirmation(mNewPasswordConfirmEditText
				.getText().toString());
				
		// The current access token goes into the query string to authorise the update.
		String url = "https://profiles-api.example/profile?" + LoginHelper.getCurrentAccessTokenParameter(this);

		// Send update profile request
		SelfieUserEditRequest request = new SelfieUserEditRequest(url, updateProfile, mNewProfileImage, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Log the updated profile
							JSONObject updatedProfile = new JSONObject(response);
							// The server reply is printed with an indent of 4 only for logging.
							System.err.println("Profile updated: "
									+ updatedProfile.toString(4));

						} catch (JSONException e) {
							e.printStackTrace();
						} finally {

							// Dismiss progress dialog, as the activity closes
							if (mProgressDialogUpdate.isShowing())
								mProgressDialogUpdate.dismiss();

							// Exit activity
							EditUserProfileActivity.this.finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure only the error class is printed; the dialog is hidden and the
						// activity stays open so the user can retry.
						System.err.println(error.getClass());
						if (mProgressDialogUpdate.isShowing()) {
							mProgressDialogUpdate.hide();
						}
					}
				});
		// Caching is off so the update is always sent to the server.
		request.setShouldCache(false);
		mRequestQueue.add(request);
		mRequestQueue.start();
	}
}
