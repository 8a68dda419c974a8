/*
 * Shows one selfie, passed through the launching intent, as an animation loaded from its image
 * URLs. It lets the user share the selfie as a link or as a GIF, and delete it when the viewer's
 * profile owns it. The action-bar items stay disabled until the image view's delegate reports the
 * animation loaded. That flag is also set by the GIF encoder callbacks and the cancel button, and
 * each change is applied by rebuilding the menu through invalidateOptionsMenu. Sharing a GIF
 * reuses the selfie's GIF file when it exists. Otherwise createGif writes the loaded bitmaps to
 * temporary JPEGs, encodes them on a GifEncoderAsyncTask while an overlay shows progress, deletes
 * the JPEGs and then opens the share chooser. While an encoder task is set, back and the cancel
 * button ask for confirmation before cancelling it and deleting its partial output.
 */
package com.pridanor.selfie360.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.AnimatedNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.Selfie360App;
import com.pridanor.selfie360.model.AnimationLoadedDelegate;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.GifEncoderAsyncTask;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.model.utils.Utils;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelfieViewerActivity extends Activity {

	/**
	 * Plays the frames, and is also the source of the loaded bitmaps that createImageFiles turns
	 * into JPEGs.
	 */
	private AnimatedNetworkImageView imageView;

	private Selfie selfie;
	private Profile profile;

	private ProgressBar animationProgressBar;
	private RelativeLayout waitingLayout;
	private ProgressBar progressBar;
	private ImageButton cancelGif;

	/**
	 * Read by onCreateOptionsMenu to enable or dim every item. It starts false, becomes true when
	 * the animation has loaded, goes false when encoding starts and back to true when encoding
	 * finishes or is cancelled.
	 */
	private boolean actionBarButtonsEnabled;

	/**
	 * Non-null exactly while an encoding started by createGif has not finished or been cancelled.
	 * Back and the cancel button test it to decide whether to ask for confirmation.
	 */
	private GifEncoderAsyncTask gifEncoderTask;

	/**
	 * Target GIF taken from the selfie; null when no selfie extra was passed.
	 */
	private File outputGif;
	/**
	 * Null until createGif first needs frames; createImageFiles then fills it with the JPEGs it
	 * managed to write.
	 */
	private List<File> imageFiles;

	/**
	 * Request code for the login activity started from deleteSelfieAction.
	 */
	private final int LOGIN_ACTIVITY_RESULT = 1;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker sees each visible period of
		// this screen.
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

		setContentView(R.layout.selfie_viewer_activity);

		// Load selfie & profile extra
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getSerializable("selfie") != null) {
			// Both extras are optional; a missing one leaves its field null, and a null selfie
			// skips the whole animation setup below.
			selfie = (Selfie) getIntent().getExtras().getSerializable("selfie");
		}
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getSerializable("profile") != null) {
			profile = (Profile) getIntent().getExtras().getSerializable("profile");
		}

		// Get Views
		imageView = (AnimatedNetworkImageView) findViewById(R.id.imageView);
		animationProgressBar = (ProgressBar) findViewById(R.id.animationProgressBar);
		waitingLayout = (RelativeLayout) findViewById(R.id.waitingLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		cancelGif = (ImageButton) findViewById(R.id.cancelGifButton);

		actionBarButtonsEnabled = false;
		
		gifEncoderTask = null;

		outputGif = selfie != null ? selfie.getGifFile() : null;
		
		// The third argument to setImageUrls is true only for the type "selfie"; frame timing
		// comes from the selfie itself.
		if(selfie != null){
			
			// Fill selfie info
			imageView.setImageUrls(selfie.getUrls().getUrls(), VolleySingleton.getInstance(this).getImageLoader(),
					selfie.getSelfie_type().equals("selfie"), selfie.getFrameDuration());
	
			// The first loaded frame shows the small spinner, and the full animation hides it and
			// enables the menu. invalidateOptionsMenu is needed because the enabled state is only
			// applied when onCreateOptionsMenu runs again.
			imageView.setDelegate(new AnimationLoadedDelegate() {
				
				@Override
				public void firstImageLoaded() {
					animationProgressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void animationLoaded() {
					animationProgressBar.setVisibility(View.GONE);
					actionBarButtonsEnabled = true;
					invalidateOptionsMenu();
				}
			});
			
		}
		

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		Utils.setColorFilterOnTouch(cancelGif);
		
		// With an encoder running, the overlay's cancel button confirms first; without one it just
		// restores the menu and hides the overlay.
		cancelGif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(SelfieViewerActivity.this.gifEncoderTask != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(SelfieViewerActivity.this);
					builder.setMessage(R.string.post_activity_dialog_cancel_gif_message)
							.setTitle(R.string.post_activity_dialog_quit_cancel_gif_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.post_activity_dialog_cancel_gif_positive_button, new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if(SelfieViewerActivity.this.gifEncoderTask != null){
										// The output file is read before the task is cancelled and
										// the field is cleared, so the partial GIF can still be
										// deleted afterwards.
										final File gif = SelfieViewerActivity.this.gifEncoderTask.getOutputFile();
										SelfieViewerActivity.this.gifEncoderTask.cancel(true);
										gif.delete();
										actionBarButtonsEnabled = true;
										SelfieViewerActivity.this.gifEncoderTask = null;
										invalidateOptionsMenu();
										waitingLayout.setVisibility(View.GONE);
										
									}else{
										actionBarButtonsEnabled = true;
										SelfieViewerActivity.this.gifEncoderTask = null;
										invalidateOptionsMenu();
										waitingLayout.setVisibility(View.GONE);
									}
								}
							}).setNegativeButton(R.string.post_activity_dialog_cancel_gif_negative_button, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int id) {
									//Dismiss
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}else{
					actionBarButtonsEnabled = true;
					SelfieViewerActivity.this.gifEncoderTask = null;
					invalidateOptionsMenu();
					waitingLayout.setVisibility(View.GONE);
				}
				
			}
		});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.selfie_viewer_activity_menu, menu);

		// The delete item is dropped unless isMySelfie holds, so viewers of other users' selfies
		// never see it.
		if (!isMySelfie()) {
			menu.removeItem(menu.findItem(R.id.action_delete).getItemId());
		}
		
		// Disabled icons get alpha (int)(255 * 0.3) = 76, about 30% opacity, while enabled ones
		// stay fully opaque.
		final int alpha = actionBarButtonsEnabled ? 255:(int)(255 * 0.3);
		
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setEnabled(this.actionBarButtonsEnabled);
			if(menu.getItem(i).getIcon() != null){
				menu.getItem(i).getIcon().setAlpha(alpha);	
			}
			
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Shares a copy placed in the app temp folder under the same file name, not the stored GIF
	 * itself, using a file Uri and the image/gif type.
	 */
	private void openShareGifIntent(final File outputGif){
		File tempFile = null;
		try {
			tempFile = new File(Selfie360App.getTempFolder(), outputGif.getName());
			Utils.copy(outputGif, tempFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// An IOException from the copy is only printed; the chooser opens only when the copy
		// target exists.
		if(tempFile != null && tempFile.exists()){
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("image/gif");
			sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.post_activity_menu_share_intent)));
		}else{
			System.err.println("Error: temp file is null or doesn't exist");
		}
		
	}
	
	private void openShareLinkIntent(){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		// The shared text is the fixed host prefix followed by the selfie's share path, so a
		// selfie must be present.
		shareIntent.putExtra(Intent.EXTRA_TEXT, "http://photoshare.example".concat(selfie.getShare_path()));
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.selfie_viewer_activity_menu_share_link_intent)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			ret = true;
			break;
		}
		case R.id.action_share_gif:{
			// An existing GIF is shared at once; otherwise createGif(true) encodes it first and
			// opens the chooser only if the file was written.
			if(outputGif != null && outputGif.exists()){
				openShareGifIntent(outputGif);
			}else{
				createGif(true);
			}
			ret = true;
			break;
		}
		case R.id.action_share_link:{
			openShareLinkIntent();
			ret = true;
			break;
		}
		case R.id.action_delete:{
			showDeleteSelfieDialog();
			ret = true;
			break;
		}
		default: {
			ret = super.onOptionsItemSelected(item);
			break;
		}
		}
		return ret;
	}

	/**
	 * The confirmation appears only when a non-empty access-token parameter exists; without one
	 * this method does nothing.
	 */
	public void showDeleteSelfieDialog() {
		final String tokenParam = LoginHelper.getCurrentAccessTokenParameter(this);
		if (tokenParam != null && !tokenParam.equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(SelfieViewerActivity.this);
			builder.setMessage(R.string.selfie_viewer_activity_dialog_delete_message)
					.setTitle(R.string.selfie_viewer_activity_dialog_delete_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.selfie_viewer_activity_dialog_delete_positive_button, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int id) {
							deleteSelfie();
						}
					})
					.setNegativeButton(android.R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	public void deleteSelfieAction() {
		final String tokenParam = LoginHelper.getCurrentAccessTokenParameter(this);
		if (tokenParam != null && !tokenParam.equals("")){
			// A logged-in user goes straight to the confirmation; otherwise a dialog offers to
			// open the login screen.
			showDeleteSelfieDialog();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(SelfieViewerActivity.this);
			builder.setMessage(R.string.post_activity_dialog_login_message)
					.setTitle(R.string.post_activity_dialog_login_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.post_activity_dialog_login_positive_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(SelfieViewerActivity.this, LoginFragmentActivity.class);
							intent.putExtra("OpenFeedAfterConnect", false);
							// onActivityResult only calls super, so a successful login does not
							// continue on to the delete by itself.
							startActivityForResult(intent, LOGIN_ACTIVITY_RESULT);	
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							//Dismiss
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	public void deleteSelfie() {
		// One error dialog builder serves both failure paths: a negative server answer and a
		// network error.
		final AlertDialog.Builder builder = new AlertDialog.Builder(SelfieViewerActivity.this);
		builder.setMessage(R.string.selfie_viewer_activity_dialog_delete_error_message)
				.setTitle(R.string.selfie_viewer_activity_dialog_delete_error_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, null);
		selfie.deleteSelfie(VolleySingleton.getInstance(SelfieViewerActivity.this).getRequestQueue(), LoginHelper.getCurrentAccessTokenParameter(SelfieViewerActivity.this), 
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						// Boolean.valueOf accepts "true" in any letter case; any other body, such
						// as "1" or "false", is treated as a failed delete and shows the error
						// dialog.
						if(Boolean.valueOf(response).equals(Boolean.TRUE)){
							finish();
						}else{
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
	}

	public void createGif(){
		// Encodes without opening the share chooser afterwards.
		createGif(false);
	}
	
	public void createGif(final boolean openShareIntent){
		// Requires a selfie, since exists() is called on this file. The local copy is what the
		// callbacks below capture.
		final File outputGif = this.outputGif;

		// Encoding runs only when the GIF is absent; otherwise the existing file is shared if
		// sharing was requested.
		if(!outputGif.exists()){
			this.gifEncoderTask = new GifEncoderAsyncTask(outputGif, 0, new GifEncoderAsyncTask.GifEncoderDelegate() {

				@Override
				public void startedEncoding() {
					// The view and menu updates in these callbacks are posted to the main thread
					// rather than applied directly.
					System.out.println("started gif creation");
					actionBarButtonsEnabled = false;
					SelfieViewerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidateOptionsMenu();
						}
					});
					
					progressBar.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(0);
						}
					});
					
					waitingLayout.post(new Runnable() {
						@Override
						public void run() {
							waitingLayout.setVisibility(View.VISIBLE);
						}
					});
					
				}

				@Override
				public void progressUpdate(final int progressPercent) {
					progressBar.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(progressPercent);
						}
					});
				}

				@Override
				public void finishedEncoding(boolean written) {
					// The task field is cleared before the UI is updated, so back and the cancel
					// button stop asking for confirmation.
					actionBarButtonsEnabled = true;
					SelfieViewerActivity.this.gifEncoderTask = null;
					if(written){
						Toast.makeText(SelfieViewerActivity.this, R.string.post_activity_gif_generated, Toast.LENGTH_SHORT).show();
					}
					System.out.println("gif saved at " + outputGif.getAbsolutePath());
					SelfieViewerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidateOptionsMenu();
						}
					});
					
					waitingLayout.post(new Runnable() {
						@Override
						public void run() {
							waitingLayout.setVisibility(View.GONE);
						}
					});
					
					// The intermediate JPEGs from createImageFiles are removed once encoding
					// ends.
					if(imageFiles != null){
						for (File file : imageFiles) {
							file.delete();
						}
					}
					
					// Sharing follows only when requested and when the encoder reports the file as
					// written.
					if(openShareIntent && written){
						openShareGifIntent(outputGif);
					}
				}
			});

			// Frames come from the bitmaps the image view holds at this moment.
			if(this.imageFiles == null){
				createImageFiles();
			}
			// The copy lets the reversed frames be appended without changing imageFiles itself.
			ArrayList<File> imageFilesForGif = new ArrayList<File>(this.imageFiles);
			// For types other than "360" the frames are played forward and then back. With 5 files
			// (indices 0 to 4) the sequence is 0,1,2,3,4,4,3,2,1. The loop stops before index 0, so
			// index 0 is not appended again.
			if (!selfie.getSelfie_type().equals("360")) {
				// Append the frames in reverse order so the animation plays back and forth
				for (int i = this.imageFiles.size() - 1; i > 0; i--) {
					imageFilesForGif.add(this.imageFiles.get(i));
				}
			}
			// The encoder receives the frames as an array in playback order.
			this.gifEncoderTask.execute(imageFilesForGif.toArray(new File[imageFilesForGif.size()]));
		}else{
			if(openShareIntent){
				openShareGifIntent(outputGif);
			}
		}
		
	}

	/**
	 * Writes each loaded frame as a JPEG at quality 100, in URL order. A frame whose bitmap is
	 * missing or recycled is skipped without leaving a gap, so the list can be shorter than the
	 * URL list.
	 */
	public void createImageFiles() {

		final Map<String, ImageLoader.ImageContainer> mapContainers = imageView
				.getLoadedContainers();
		List<String> imageUrls = imageView.getImageUrls();
		
		// An existing list is cleared and refilled, so repeated calls never accumulate entries.
		if(this.imageFiles != null){
			this.imageFiles.clear();
		}else{
			this.imageFiles = new ArrayList<File>();
		}
			

		if (imageUrls.size() != 0) {
			for (int i = 0; i < imageUrls.size(); i++) {
				if (mapContainers != null
						&& mapContainers.get(imageUrls.get(i)) != null
						&& mapContainers.get(imageUrls.get(i)).getBitmap() != null
						&& !mapContainers.get(imageUrls.get(i)).getBitmap().isRecycled()) {
					try {
						// createTempFile puts the file in the default temp directory and adds its
						// own unique part to the "selfie_<id>_<index>" prefix.
						File currentFile = File.createTempFile("selfie_"
								+ selfie.getId() + "_" + i,
								".jpg");
						FileOutputStream out = new FileOutputStream(currentFile);
						mapContainers
								.get(imageUrls.get(i))
								.getBitmap()
								.compress(
										Bitmap.CompressFormat.JPEG,
										100,
										out);
						out.close();
						this.imageFiles.add(currentFile);
					} catch (FileNotFoundException e) {
						// A frame that fails to write is logged and left out of the list.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * This is false whenever no profile or no selfie was passed. Ids are compared with ==.
	 */
	public boolean isMySelfie() {
		// Used by onCreateOptionsMenu to decide whether the delete item stays.
		return profile != null && selfie != null && profile.getId() == selfie.getUser().getId();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		// Back only asks for confirmation while an encoding is running; otherwise it behaves as
		// usual.
		if(gifEncoderTask != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(SelfieViewerActivity.this);
			builder.setMessage(R.string.post_activity_dialog_quit_cancel_gif_message)
					.setTitle(R.string.post_activity_dialog_quit_cancel_gif_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.post_activity_dialog_quit_cancel_gif_positive_button, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if(gifEncoderTask != null){
								gifEncoderTask.cancel(true);
								gifEncoderTask.getOutputFile().delete(); //delete the unfinished gif
							}
							// The qualified super call skips this override, so confirming does not
							// reopen the dialog.
							SelfieViewerActivity.super.onBackPressed();
						}
					})
					.setNegativeButton(R.string.post_activity_dialog_quit_cancel_gif_negative_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							//Dismiss
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();	
		}else{
			super.onBackPressed();
		}
		
	}
}
