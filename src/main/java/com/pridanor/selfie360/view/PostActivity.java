/*
 * Shows a captured selfie's frames as a looping animation whose speed a seek bar sets, and lets
 * the user save or share it as a GIF or upload the frames to a feed. onCreate reads the selfie id,
 * 360 flag and location from the intent extras, loads the frames from a folder named after the id
 * and sorts them. For non-360 selfies it appends the frames in reverse for a back-and-forth loop.
 * createGif passes the same frame order to a background encoder whose delegate toggles the menu,
 * waiting layout and seek bar, and records the encoded speed so a later save or share at that
 * speed reuses the file. postToFeedAction requires a login token, sending the user to the login
 * screen and retrying on success, and postToFeed builds a Selfie description and sends it with the
 * frames as a multipart request.
 */
package com.pridanor.selfie360.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultipartSelfieRequest;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.Selfie360App;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.GifEncoderAsyncTask;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.model.utils.Utils;
import com.pridanor.selfie360.view.custom.CustomAnimationDrawable;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PostActivity extends Activity {

	private File selfieDirectory;
	private File[] imageFiles;
	private CustomAnimationDrawable backgroundAnimationDrawable;
	private ImageView backgroundImageView;
	private File outputGif;
	/**
	 * Latitude at index 0 and longitude at index 1, from the intent extras; a 0 in either one
	 * means no location is sent with the post.
	 */
	private Float[] latLng;
	private boolean is360;
	private String selfieId;
	private RequestQueue requestQueue;
	private ProgressBar progressBar;
	private RelativeLayout waitingLayout;
	private Button shareButton;
	/**
	 * Read by onCreateOptionsMenu to enable or dim every menu item; it is false only while a GIF
	 * is being encoded.
	 */
	private boolean actionBarButtonsEnabled;
	/**
	 * Non-null only while an encode is running; it is reset to null when encoding finishes or is
	 * cancelled, and the back and cancel dialogs choose their wording and actions from it.
	 */
	private GifEncoderAsyncTask gifEncoderTask;
	/**
	 * Frames per second of the GIF last written to outputGif, or null before any encode finishes;
	 * createGif reuses the file only when this equals the seek bar's current speed.
	 */
	private Integer lastGifSpeedSaved;
	private final int LOGIN_ACTIVITY_RESULT = 1;
	/**
	 * Added to the seek bar progress everywhere the speed is read, so progress 0 means 3 frames
	 * per second and progress 7 means 10.
	 */
	private final int MINIMUM_SELFIE_SPEED = 3;
	private ImageButton cancelGif;
	private EditText descriptionEditText;
	private SeekBar seekBarSpeed;
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so the analytics tracker sees this screen's visible
	    // span.
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView (R.layout.post_activity);

		lastGifSpeedSaved = null;
		shareButton = (Button) findViewById(R.id.shareButton);
		backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
		descriptionEditText = (EditText) findViewById(R.id.editTextDescription);
		waitingLayout = (RelativeLayout) findViewById(R.id.waitingLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		cancelGif = (ImageButton) findViewById(R.id.cancelGifButton);

		backgroundAnimationDrawable = new CustomAnimationDrawable();
		requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		actionBarButtonsEnabled = true;
		gifEncoderTask = null;
		
		//Set up seekbar
		seekBarSpeed = (SeekBar) findViewById(R.id.seekBarSpeed);
		
		//Set default progress to approx. 70ms/frame
		seekBarSpeed.setProgress((int) Utils.millisecondsPerFrameToFramesPerSecond(70));
		
		seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The seek bar is in frames per second; for example, progress 7 becomes 10 fps,
				// which is converted to a per-frame duration for the live preview.
				int newFrameDuration = Utils.framesPerSecondToMillisecondsPerFrame(progress + MINIMUM_SELFIE_SPEED);
				System.out.println("new speed is: " + newFrameDuration + "(progress is: " + (progress+MINIMUM_SELFIE_SPEED) + ")");
				((CustomAnimationDrawable) backgroundImageView.getDrawable()).setDuration(newFrameDuration);
			}
		});

		List<String> pathFiles = new ArrayList<String>();
		List<String> pathFilesWithReverse = new ArrayList<String>();

		//get selfie id and check if it's valid
		selfieId = (getIntent().getExtras() != null) ? getIntent().getExtras().getString("selfieId") : null;
		is360 = (getIntent().getExtras() != null) ? getIntent().getExtras().getBoolean("is360") : false;
		latLng = new Float[2];
		latLng[0] = (getIntent().getExtras() != null) ? getIntent().getExtras().getFloat("latitude") : 0;
		latLng[1] = (getIntent().getExtras() != null) ? getIntent().getExtras().getFloat("longitude") : 0;
		if (selfieId == null) {
			finish();
		}
		selfieDirectory = new File (Selfie360App.getPicturesFolder(),
				selfieId);
		// The GIF is written beside the frame folder, not inside it, so deleting the frame folder
		// when the screen finishes leaves the GIF in place.
		outputGif = new File (Selfie360App.getPicturesFolder(), selfieId + ".gif");

		// listFiles returns null when the folder is missing, in which case the frame lists stay
		// empty and the preview has no frames.
		imageFiles = selfieDirectory.listFiles();
		if (imageFiles != null) {
			// listFiles has no order: frames are "<selfieId>_<n>.jpg", so a shorter name has a
			// smaller n, and names of one length sort as text
			Arrays.sort(imageFiles, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// For example, "id_9.jpg" against "id_10.jpg" gives a length difference of -1,
					// so frame 9 sorts first, whereas a plain text compare would put 10 first.
					int lengths = a.getName().length() - b.getName().length();
					return lengths != 0 ? lengths : a.getName().compareTo(b.getName());
				}
			});
			for (int i = 0; i < imageFiles.length; i++) {
				if (i >= 0 && i < imageFiles.length) {
					pathFiles.add(imageFiles[i].getAbsolutePath());
				}
			}
		}

		//Forward frames
		pathFilesWithReverse.addAll(pathFiles);
		// For frames A, B, C the preview order becomes A, B, C, C, B, and the loop then returns to
		// A.
		if (!is360) {
			//Append frames in reverse order, from the last one down to the second one,
			//for a back-and-forth animation
			for (int i = pathFiles.size() - 1; i > 0; i--) {
				pathFilesWithReverse.add(pathFiles.get(i));
			}
		}
		
		//Create animation frames for default speed (shown to the user in the ImageView)
		int duration = Utils.framesPerSecondToMillisecondsPerFrame(seekBarSpeed.getProgress()+MINIMUM_SELFIE_SPEED);
		for (String path : pathFilesWithReverse) {
			// On an OutOfMemoryError the code asks for garbage collection and retries once; if
			// that also fails, the frame is left out and the animation plays with fewer frames.
			try {
				backgroundAnimationDrawable.addFrame(Drawable.createFromPath(path), duration);
			} catch (OutOfMemoryError e) {
				System.gc();
				try {
					backgroundAnimationDrawable.addFrame(Drawable.createFromPath(path), duration);
				} catch (OutOfMemoryError e2) {
					System.gc();
				}
			}
		}
		backgroundAnimationDrawable.setDuration(duration);
		// Makes the preview loop instead of stopping after the last frame.
		backgroundAnimationDrawable.setOneShot(false);
		backgroundImageView.setImageDrawable(backgroundAnimationDrawable);

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postToFeedAction();
			}
		});

		Utils.setColorFilterOnTouch(cancelGif);
		// While an encode runs, the button asks for confirmation before cancelling it; otherwise
		// it only restores the idle UI: menu enabled, waiting layout hidden and seek bar shown.
		cancelGif.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Only ask for confirmation while a gif is being encoded
				if (gifEncoderTask != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
					builder.setMessage(R.string.post_activity_dialog_cancel_gif_message)
					.setTitle(R.string.post_activity_dialog_quit_cancel_gif_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.post_activity_dialog_cancel_gif_positive_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Checked again because the encode can finish while the dialog is
							// open, and finishedEncoding sets the task to null.
							if (gifEncoderTask != null) {
								File gif = gifEncoderTask.getOutputFile();
								gifEncoderTask.cancel(true);
								gif.delete(); //delete gif that the user cancelled
							}
							actionBarButtonsEnabled = true;
							gifEncoderTask = null;
							invalidateOptionsMenu();
							waitingLayout.setVisibility(View.GONE);
							seekBarSpeed.setVisibility(View.VISIBLE);
						}
					})
					.setNegativeButton(R.string.post_activity_dialog_cancel_gif_negative_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					// Create and show the AlertDialog
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					actionBarButtonsEnabled = true;
					gifEncoderTask = null;
					invalidateOptionsMenu();
					waitingLayout.setVisibility(View.GONE);
					seekBarSpeed.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy: delete directory");
		// Once the screen is finishing, removes the captured frames and the temp folder, which also
		// holds any share copy; a configuration change keeps them for the new screen. The GIF in the
		// pictures folder is kept.
		if (isFinishing()) {
			Utils.delete (selfieDirectory);
			Utils.delete(Selfie360App.getTempFolder());
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// The animation is started each time the window regains focus.
		if (hasFocus) {
			backgroundAnimationDrawable.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.post_activity_menu, menu);
		// Disabled items keep 30% opacity: (255 * 30) / 100 = 76 in integer arithmetic.
		int alpha = actionBarButtonsEnabled ? 255 : (255 * 30) / 100;
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setEnabled(actionBarButtonsEnabled);
			if (menu.getItem(i).getIcon() != null) {
				menu.getItem(i).getIcon().setAlpha(alpha);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:
			createGif(true);
			break;
		case R.id.action_save:
			createGif();
			// Repeats createGif's reuse test, so the toast appears when saving found a GIF already
			// encoded at the current speed and nothing new was encoded.
			if (outputGif.exists() && lastGifSpeedSaved != null && lastGifSpeedSaved.equals(seekBarSpeed.getProgress()+MINIMUM_SELFIE_SPEED)) {
				Toast.makeText(this, R.string.post_activity_gif_already_generated, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_post_feed:
			postToFeedAction();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LOGIN_ACTIVITY_RESULT:
			// A successful login comes back here, and postToFeedAction checks the token again
			// before posting.
			if (resultCode == Activity.RESULT_OK) {
				postToFeedAction();
			}
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 * 
	 * When pressing back, show AlertDialog: if gif is being created, go back to take a picture,
	 * if gif is not being created, it's a delete case: the user wants to delete what he recorded.
	 */
	@Override
	public void onBackPressed() {
		String alertTitle;
		String alertMessage;
		String alertPositiveButton;
		String alertNegativeButton;
		// The dialog text depends on whether an encode is running: cancel the GIF and go back, or
		// discard the recording.
		if (gifEncoderTask != null) {
			alertTitle = getResources().getString(R.string.post_activity_dialog_quit_cancel_gif_title);
			alertMessage = getResources().getString(R.string.post_activity_dialog_quit_cancel_gif_message);
			alertPositiveButton = getResources().getString(R.string.post_activity_dialog_quit_cancel_gif_positive_button);
			alertNegativeButton = getResources().getString(R.string.post_activity_dialog_quit_cancel_gif_negative_button);
		} else {
			alertTitle = getResources().getString(R.string.post_activity_dialog_delete_selfie_title);
			alertMessage = getResources().getString(R.string.post_activity_dialog_delete_selfie_message);
			alertPositiveButton = getResources().getString(R.string.post_activity_dialog_delete_selfie_positive_button);
			alertNegativeButton = getResources().getString(android.R.string.cancel);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertMessage)
		.setTitle(alertTitle)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(alertPositiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Confirming stops any running encode and deletes its partial file before leaving,
				// so no half-written GIF remains.
				if (gifEncoderTask != null) {
					gifEncoderTask.cancel(true);
					gifEncoderTask.getOutputFile().delete(); //delete the unfinished gif
				}
				// Calls Activity's own back handling rather than this override, which would only
				// show the dialog again.
				PostActivity.super.onBackPressed();
			}
		})
		.setNegativeButton(alertNegativeButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	
	/**
	 * The GIF is shared from a copy in the temp folder, with the description as text, so the
	 * pictures-folder file is not handed out directly.
	 */
	private void openShareIntent (File gif) {
		File tempFile = null;
		try {
			tempFile = new File(Selfie360App.getTempFolder(), gif.getName());
			Utils.copy(gif, tempFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the copy threw, tempFile is still set, so the exists check decides whether sharing
		// goes ahead.
		if (tempFile != null && tempFile.exists()) {
			Intent sharingIntent = new Intent (Intent.ACTION_SEND);
			sharingIntent.setType("image/gif");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, descriptionEditText.getText().toString());
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.post_activity_menu_share_intent)));
		} else {
			System.err.println("Error: temp file is null or doesn't exist");
			//TODO: let the user know something is wrong
		}
	}

	public void createGif() {
		createGif(false);
	}

	/**
	 * Reuses outputGif when it exists and was last encoded at the current speed; otherwise it
	 * deletes the stale file and starts a new encode, sharing afterwards when shareWhenFinished is
	 * true.
	 */
	public void createGif (final boolean shareWhenFinished) {
		// A final copy of the field so the delegate's callbacks can reach the output file.
		final File outputGifFinal = outputGif;

		if (outputGifFinal.exists() && lastGifSpeedSaved != null && lastGifSpeedSaved.equals(seekBarSpeed.getProgress()+MINIMUM_SELFIE_SPEED)) {
			//Gif already exists and is of the correct speed
			if (shareWhenFinished) {
				openShareIntent(outputGifFinal);
			}
		} else {
			if (outputGifFinal.exists()) {
				Utils.delete(outputGifFinal);
			}

			// The encoder gets the frames-per-second value, which is the same number stored later
			// in lastGifSpeedSaved.
			gifEncoderTask = new GifEncoderAsyncTask(outputGif, seekBarSpeed.getProgress() + MINIMUM_SELFIE_SPEED, new GifEncoderAsyncTask.GifEncoderDelegate() {
				@Override
				public void startedEncoding() {
					System.out.println("started gif creation");
					//Disable share buttons + show progress
					actionBarButtonsEnabled = false;

					// Each view change in the delegate is posted to the main thread rather than
					// made directly.
					PostActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							PostActivity.this.invalidateOptionsMenu();
						}
					});

					progressBar.post(new Runnable() {
						public void run() {
							progressBar.setProgress(0);
						}
					});
					waitingLayout.post(new Runnable() {
						public void run() {
							waitingLayout.setVisibility(View.VISIBLE);
							seekBarSpeed.setVisibility(View.GONE); //Hide speed progress bar while the gif is being made
						}
					});
				}

				@Override
				public void progressUpdate(final int progressPercent) {
					progressBar.post(new Runnable() {
						public void run() {
							progressBar.setProgress(progressPercent);
						}
					});
				}

				@Override
				public void finishedEncoding(boolean written) {
					//Enable share buttons + hide progress
					actionBarButtonsEnabled = true;
					gifEncoderTask = null;
					// The seek bar is hidden during encoding, so it still holds the speed that was
					// encoded.
					lastGifSpeedSaved = seekBarSpeed.getProgress() + MINIMUM_SELFIE_SPEED;

					PostActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							PostActivity.this.invalidateOptionsMenu();
						}
					});

					waitingLayout.post(new Runnable() {
						public void run() {
							waitingLayout.setVisibility(View.GONE);
							seekBarSpeed.setVisibility(View.VISIBLE); //Show speed progress bar again
						}
					});
					// Sharing starts only when the share path asked for it and the encoder reports
					// that the file was written.
					if (shareWhenFinished && written) {
						openShareIntent(outputGifFinal);
					}
				}
			});

			// Builds the same frame order as the preview: forward, then from the last frame down
			// to the second for non-360 selfies.
			ArrayList<File> imageFilesList = new ArrayList<File>(Arrays.asList(imageFiles));	
			if (!is360) {
				for (int i = imageFiles.length - 1; i > 0; i--) {
					imageFilesList.add(imageFiles[i]);
				}
			}
			// The File[] is wrapped in a File[][] so the varargs call receives it as one parameter
			// instead of spreading it into separate Files.
			gifEncoderTask.execute(new File[][]{imageFilesList.toArray(new File[imageFilesList.size()])});
		}
	}

	public void postToFeedAction() {
		// A non-empty token posts right away; otherwise a dialog offers login, and its result
		// returns through onActivityResult under LOGIN_ACTIVITY_RESULT.
		String tokenParam = LoginHelper.getCurrentAccessTokenParameter(this);
		if (tokenParam != null && !tokenParam.equals("")) {
			//Post to feed
			postToFeed();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.post_activity_dialog_login_message)
			.setTitle(R.string.post_activity_dialog_login_title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.post_activity_dialog_login_positive_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(PostActivity.this, LoginFragmentActivity.class);
					intent.putExtra("OpenFeedAfterConnect", false);
					startActivityForResult(intent, LOGIN_ACTIVITY_RESULT);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			// Create and show the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, builds the Selfie metadata and queues a
	 * multipart upload of the frames. Success renames the GIF and finishes the screen, and an
	 * error shows an alert and leaves the screen open.
	 */
	public void postToFeed () {
		final ProgressDialog progressDialog = new ProgressDialog (this);
		progressDialog.setTitle(R.string.post_activity_progress_dialog_feed_title);
		progressDialog.setMessage(getResources().getText(R.string.post_activity_progress_dialog_feed_message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		progressDialog.show();

		String url = "https://api.example/selfies?" + LoginHelper.getCurrentAccessTokenParameter(this);
		// Only the captured frames are uploaded, in sorted order, without the reversed frames the
		// preview adds.
		List<File> images = new ArrayList<File> (Arrays.asList(imageFiles));
		Selfie currentSelfie = new Selfie();
		
		//Selfie type
		currentSelfie.setSelfie_type((is360) ? "360" : "selfie");
		currentSelfie.setNum_photos(images.size());

		//Location
		if (latLng != null) {
			// Missing extras give 0 for both coordinates, so such a selfie is posted without a
			// location.
			if (latLng.length == 2 && latLng[0] != 0.0 && latLng[1] != 0.0) {
				currentSelfie.setLatitude(latLng[0]);
				currentSelfie.setLongitude(latLng[1]);
			}
		}
		
		//Description
		if (descriptionEditText.getText().length() > 0) {
			currentSelfie.setDescription(descriptionEditText.getText().toString());	
		}

		//Filesize
		int size = 0;
		for (int i = 0; i < imageFiles.length; i++) {
			if (i >= 0 && i < imageFiles.length) {
				size += imageFiles[i].length();
			}
		}
		currentSelfie.setFilesize(size);

		//Date taken
		SimpleDateFormat df = new SimpleDateFormat(Selfie360App.ISO_DATE_FORMAT, Locale.US);
		// The date taken is the moment of posting, formatted with the app's ISO pattern in the US
		// locale.
		String date = df.format(new Date());
		System.out.println("Date is " + date);
		currentSelfie.setDate_taken(date);

		//Speed
		currentSelfie.setSpeed((float)(seekBarSpeed.getProgress()+MINIMUM_SELFIE_SPEED));

		//Tags
		List<String> tags = new ArrayList<String>();
		currentSelfie.setTags(tags);

		MultipartSelfieRequest msr = new MultipartSelfieRequest(url, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The progress dialog is dismissed and an error alert shown; the screen stays
				// open, so the user can post again.
				System.err.println("Error posting: " + error.getClass());
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
				builder.setTitle(R.string.post_activity_dialog_error_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}, new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {
				//rename gif with id
				if (outputGif != null && outputGif.exists()) {
					if (response != null) {
						Gson gson = new Gson();
						Selfie s = gson.fromJson(response, Selfie.class);
						if (s != null && outputGif.getParentFile() != null) {
							outputGif.renameTo(new File (outputGif.getParentFile(), "selfie_" + s.getId() + ".gif"));	
						}
					}
				}
				progressDialog.setTitle(R.string.post_activity_progress_dialog_feed_title_finished);
				progressDialog.dismiss();
				//Return to the caller
				setResult(RESULT_OK);
				PostActivity.this.finish();
			}

		}, images, currentSelfie);

		//Increase timeout
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 1, 2.0F);
		msr.setRetryPolicy(retryPolicy);
		// Not cached, since each post is a one-off upload.
		msr.setShouldCache(false);
		requestQueue.add(msr);
		requestQueue.start();
	}
}
