/*
 * Shows four looping animated previews, one per capture mode, and lets the user pick a mode or
 * open a tutorial video for three of them. onCreate builds each AnimationDrawable through
 * addImagesInAnimation and attaches it to its image view, and the animations are started later in
 * onWindowFocusChanged. Picking a mode stores the mode class name in preferences. Then, depending
 * on the "openCaptureView" flag from the launching intent, it either opens PhotoCaptureActivity or
 * returns the class to the caller as the "result" extra. EasyTracker is notified between onStart
 * and onStop.
 */
package com.pridanor.selfie360.view;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.captureMode.FullAutoCaptureMode;
import com.pridanor.selfie360.model.captureMode.ImprovCaptureMode;
import com.pridanor.selfie360.model.captureMode.PanoCaptureMode;
import com.pridanor.selfie360.model.captureMode.SelfieCaptureMode;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.model.utils.Utils;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class CaptureModeSelectActivity extends FragmentActivity {
	private ImageView portraitImageView;
	private ImageView panoImageView;
	private ImageView fullImageView;
	private ImageView improvImageView;
	/**
	 * Each frame shows for 70 ms. At this rate the 24 pano frames take 1680 ms per cycle and the
	 * 29 full frames take 2030 ms.
	 */
	final private int ANIMATION_FRAME_DURATION = 70;
	/**
	 * Read once in onCreate and consulted in selectMode to choose between launching capture
	 * directly and handing the choice back to the caller.
	 */
	private boolean openCaptureView;

	private AnimationDrawable portraitAnimationDrawable;
	private AnimationDrawable panoAnimationDrawable;
	private AnimationDrawable fullAnimationDrawable;
	private AnimationDrawable improvAnimationDrawable;
	/**
	 * Only three about buttons are held, and the improv layout gets no tutorial handler in this
	 * class.
	 */
	private ImageButton portraitAboutButton;
	private ImageButton panoAboutButton;
	private ImageButton fullAboutButton;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees the activity only while it is
		// started.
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
		setContentView(R.layout.capture_mode_select_activity);
		// Defaults to false when the launching intent carries no such extra, which makes the
		// result-returning path the default.
		openCaptureView = this.getIntent().getBooleanExtra("openCaptureView", false);

		RelativeLayout layoutPortrait = (RelativeLayout) findViewById(R.id.layoutPortrait);
		RelativeLayout layoutPanorama = (RelativeLayout) findViewById(R.id.layoutPanorama);
		RelativeLayout layoutFull = (RelativeLayout) findViewById(R.id.layoutFull);
		RelativeLayout layoutImprov = (RelativeLayout) findViewById(R.id.layoutImprov);

		portraitImageView = (ImageView) findViewById(R.id.imageViewPortrait);
		panoImageView = (ImageView) findViewById(R.id.imageViewPanorama);
		fullImageView = (ImageView) findViewById(R.id.imageViewFull);
		improvImageView = (ImageView) findViewById(R.id.imageViewImprov);
		portraitAboutButton = (ImageButton) findViewById(R.id.aboutPortraitButton);
		panoAboutButton = (ImageButton) findViewById(R.id.aboutPanoramaButton);
		fullAboutButton = (ImageButton) findViewById(R.id.aboutFullButton);

		// New drawables are built on every onCreate, and all their frames are loaded before any of
		// them is shown.
		portraitAnimationDrawable = new AnimationDrawable();
		panoAnimationDrawable = new AnimationDrawable();
		fullAnimationDrawable = new AnimationDrawable();
		improvAnimationDrawable = new AnimationDrawable();

		// Portrait and improv pass backForth as true so they swing back and forth. Pano and full
		// pass false, so after their last frame they jump straight back to frame 0.
		addImagesInAnimation(
				portraitAnimationDrawable,
				new int[] {
						R.drawable.portrait_00, R.drawable.portrait_01, R.drawable.portrait_02,
						R.drawable.portrait_03, R.drawable.portrait_04, R.drawable.portrait_05,
						R.drawable.portrait_06, R.drawable.portrait_07, R.drawable.portrait_08,
						R.drawable.portrait_09, R.drawable.portrait_10, R.drawable.portrait_11 }, true);

		addImagesInAnimation(
				panoAnimationDrawable,
				new int[] {
						R.drawable.pano_00, R.drawable.pano_01, R.drawable.pano_02,
						R.drawable.pano_03, R.drawable.pano_04, R.drawable.pano_05,
						R.drawable.pano_06, R.drawable.pano_07, R.drawable.pano_08,
						R.drawable.pano_09, R.drawable.pano_10, R.drawable.pano_11,
						R.drawable.pano_12, R.drawable.pano_13, R.drawable.pano_14,
						R.drawable.pano_15, R.drawable.pano_16, R.drawable.pano_17,
						R.drawable.pano_18, R.drawable.pano_19, R.drawable.pano_20,
						R.drawable.pano_21, R.drawable.pano_22, R.drawable.pano_23 }, false);

		addImagesInAnimation(
				fullAnimationDrawable,
				new int[] {
						R.drawable.full_00, R.drawable.full_01, R.drawable.full_02,
						R.drawable.full_03, R.drawable.full_04, R.drawable.full_05,
						R.drawable.full_06, R.drawable.full_07, R.drawable.full_08,
						R.drawable.full_09, R.drawable.full_10, R.drawable.full_11,
						R.drawable.full_12, R.drawable.full_13, R.drawable.full_14,
						R.drawable.full_15, R.drawable.full_16, R.drawable.full_17,
						R.drawable.full_18, R.drawable.full_19, R.drawable.full_20,
						R.drawable.full_21, R.drawable.full_22, R.drawable.full_23,
						R.drawable.full_24, R.drawable.full_25, R.drawable.full_26,
						R.drawable.full_27, R.drawable.full_28 }, false);

		addImagesInAnimation(
				improvAnimationDrawable,
				new int[] {
						R.drawable.improv_00, R.drawable.improv_01, R.drawable.improv_02,
						R.drawable.improv_03, R.drawable.improv_04, R.drawable.improv_05,
						R.drawable.improv_06, R.drawable.improv_07, R.drawable.improv_08,
						R.drawable.improv_09 }, true);

		// Attaching a drawable does not start it. Starting is left to onWindowFocusChanged.
		portraitImageView.setImageDrawable(portraitAnimationDrawable);
		panoImageView.setImageDrawable(panoAnimationDrawable);
		fullImageView.setImageDrawable(fullAnimationDrawable);
		improvImageView.setImageDrawable(improvAnimationDrawable);

		// A tap anywhere on a mode's layout selects that mode. Only the about buttons open a video
		// instead.
		layoutPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode(SelfieCaptureMode.class);
			}
		});
		
		Utils.setColorFilterOnTouch(portraitAboutButton);
		portraitAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is resolved to a raw resource id at click time in playVideo.
				playVideo("tuto_portrait");
			}
		});
		
		layoutPanorama.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode(PanoCaptureMode.class);
			}
		});
		Utils.setColorFilterOnTouch(panoAboutButton);
		panoAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo("tuto_pano");
			}
		});
		
		layoutFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode(FullAutoCaptureMode.class);
			}
		});	
		Utils.setColorFilterOnTouch(fullAboutButton);
		fullAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo("tuto_full");
			}
		});
		
		layoutImprov.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode(ImprovCaptureMode.class);
			}
		});
	}

	/**
	 * T is used only to type the Class argument. What is persisted is the fully qualified class
	 * name, for example that of SelfieCaptureMode.
	 */
	private <T> void selectMode(Class<T> modeClass) {
		// save choosen capture mode
		PreferencesUtils.setStringPreference(this,
				PreferencesUtils.PreferencesEnum.CAPTURE_MODE,
				modeClass.getName());

		// With the flag true, capture starts directly and no result is set. Otherwise the Class
		// object itself is returned as a Serializable extra with RESULT_OK.
		if (openCaptureView) {
			startActivity(new Intent(this, PhotoCaptureActivity.class));
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", modeClass);
			setResult(RESULT_OK, returnIntent);
		}
		// Runs on both paths, so this screen closes once a mode is chosen, including when capture
		// was just launched.
		finish();
	}
	
	private void playVideo(String resourceName) {
        Intent videoPlayerIntent = new Intent(CaptureModeSelectActivity.this, VideoPlayerActivity.class);

        // getIdentifier returns 0 when no raw resource has that name, and 0 is still passed to the
        // player as the extra.
        int videoResId = this.getResources().getIdentifier(resourceName, "raw", this.getPackageName());

        videoPlayerIntent.putExtra(VideoPlayerActivity.RESOURCE_ID_EXTRA, videoResId);
        startActivity(videoPlayerIntent);
	}
	
	/**
	 * Adds each image as a looping frame of ANIMATION_FRAME_DURATION ms. With backForth, it then
	 * adds the middle frames in reverse so the loop swings back toward the start. Every frame is loaded up
	 * front, so a long list holds all its drawables in memory at once.
	 */
	public void addImagesInAnimation(AnimationDrawable animationDrawable, int[] images, boolean backForth) {
		// A non-one-shot drawable restarts from its first frame after the last, which produces the
		// continuous loop.
		animationDrawable.setOneShot(false);

		for (int imageRessouce : images) {
			try {
				animationDrawable.addFrame(getResources().getDrawable(imageRessouce), ANIMATION_FRAME_DURATION);
			} catch (OutOfMemoryError e) {
				System.gc();
				animationDrawable.addFrame(getResources().getDrawable(imageRessouce), ANIMATION_FRAME_DURATION);
			}
		}
		// Only the true case adds the reversed middle frames. With false, the frame count equals
		// the image count.
		if (backForth) {
			// Walks back from the second-to-last index down to index 1. Neither end frame is
			// repeated. With 12 portrait frames that gives 0..11 then 10..1, which is 22 frames or
			// 1540 ms per cycle. With 10 improv frames it gives 18 frames.
			for (int i = images.length - 2; i > 0; i--) {
				try {
					animationDrawable.addFrame(getResources().getDrawable(images[i]), ANIMATION_FRAME_DURATION);
				} catch (OutOfMemoryError e) {
					System.gc();
					animationDrawable.addFrame(getResources().getDrawable(images[i]), ANIMATION_FRAME_DURATION);
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The animations start on every focus gain, for example when returning from the video
		// player. Losing focus does not stop them.
		if (hasFocus) {
			if (portraitAnimationDrawable != null) {
				portraitAnimationDrawable.start();
			}
			if (panoAnimationDrawable != null) {
				panoAnimationDrawable.start();
			}
			if (fullAnimationDrawable != null) {
				fullAnimationDrawable.start();
			}
			if (improvAnimationDrawable != null) {
				improvAnimationDrawable.start();
			}
		}
	}
}
