/*
 * Runs a guided multi-photo selfie session: it opens the camera chosen by the current capture
 * mode, sizes the preview to the screen width, and turns rotation-vector sensor events into a roll
 * angle in degrees. On each reading it asks the capture mode whether a photo may be taken at that
 * angle, and otherwise shows arrows and the capture circle pointing toward the next allowed
 * position. Photos are grabbed from the next preview frame and saved asynchronously into a
 * per-session folder, and the saver reports back through the started/finished callbacks that keep
 * two counters. Ending a session waits until both counters match and then opens the post screen.
 * The capture mode must be set in onCreate before onResume opens the camera and registers the
 * sensor, and the capture button then starts the session.
 */
package com.pridanor.selfie360.view.main.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.Selfie360App;
import com.pridanor.selfie360.model.captureMode.AbstractCaptureMode;
import com.pridanor.selfie360.model.captureMode.PanoCaptureMode;
import com.pridanor.selfie360.model.utils.ImageSaverAsyncTask;
import com.pridanor.selfie360.model.utils.MyLocationListener;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.model.utils.Utils;
import com.pridanor.selfie360.view.CaptureModeSelectActivity;
import com.pridanor.selfie360.view.PostActivity;
import com.pridanor.selfie360.view.VideoPlayerActivity;
import com.pridanor.selfie360.view.custom.CaptureCircleView;
import com.pridanor.selfie360.view.main.AbstractMainView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.io.File;
import java.util.List;

/**
 * Acts as the sensor listener, the image saver delegate and the location client callback, so
 * sensor, saving and location events all arrive here and update shared fields.
 */
@SuppressLint("NewApi")
public class PhotoCaptureActivity extends AbstractMainView implements SensorEventListener, ImageSaverAsyncTask.ImageSaverDelegate, GooglePlayServicesClient.ConnectionCallbacks {

	/**
	 * Opened in onResume through safeCameraOpen and released in onPause; onResume treats null as
	 * no camera available.
	 */
	private Camera mCamera;
	private CameraPreview mPreview;

	private FrameLayout previewLayout;
	/**
	 * Native preview size read from the camera parameters, used only to derive the preview layout
	 * height.
	 */
	private int mCameraPreviewSizeWidth;
	private int mCameraPreviewSizeHeight;

	private CaptureCircleView captureCircleView;
	private ImageButton captureButton;
	private ImageButton finishCaptureButton;
	private ImageButton closeButton;
	private ImageButton helpButton;
	private ImageButton changeModeButton;
	
	private Sensor mRotationVectorSensor;
	/**
	 * Row-major 3x3 rotation matrix, overwritten on every rotation-vector event and reused to
	 * avoid an allocation per event.
	 */
	private final float[] mRotationMatrix = new float[9];
	private SensorManager mSensorManager;

	private AbstractCaptureMode captureMode;
	
	// saving the current roll of the first picture of the session
	private Double startingRoll; 
	/**
	 * Latest roll in degrees, shifted into the range 0 to 360 before it is used.
	 */
	private Double currentRoll;

	// number of photos that started and finished saving to the disk
	private volatile int numberImagesStartSaving;
	/**
	 * Volatile because a background task polls both counters while the saver callbacks change
	 * them.
	 */
	private volatile int numberImagesFinishedSaving;

	// the folder of the current selfie session
	private File currentSelfieFolder;

	// if we're currently taking photos
	private boolean captureInProgress;

	// UI
	private TextView numberPhotosTextView;
	private TextView degreeTextView;
	private TextView countdownTextView; 
	private TextView currentModeTextView;
	private ImageView rotationLeftImageView;
	private ImageView rotationRightImageView;
	private View flashingView;
	private RelativeLayout waitingLayout;
	/**
	 * Reused for every flash; fill-after keeps the flash view in its faded end state between
	 * shots.
	 */
	Animation fadeOutAnimation;
	private AnimationDrawable rotationLeftImagesAnimationDrawable;
	private AnimationDrawable rotationRightImagesAnimationDrawable;

	private OrientationEventListener mOrientationListener;   
	/**
	 * Rotation in degrees (0, 90, 180 or 270) handed to the image saver so each saved photo gets
	 * the device orientation at shot time.
	 */
	private int mCameraOrientation = 0;

	// location listener
	private MyLocationListener locationListener;
	// latitude and longitude position of the selfie
	private Float[] latLng;

	// for playing the sounds for taking pictures
	private MediaActionSound mediaActionSound;

	// starts timer that gives the user time to get ready to slowly move around the camera
	private CountDownTimer timerStartCapture;
	/**
	 * Seconds still shown in the start countdown, decremented once per timer tick.
	 */
	private int countdownStartCurrent;
	
	// count down before taking a photo
	private CountDownTimer photoCountDown;

	/**
	 * Milliseconds each frame of the rotation arrow animations stays on screen.
	 */
	private final int ROTATION_IMAGES_FRAME_DURATION = 200;

	/**
	 * Request codes that tell apart the mode picker result and the post screen result in
	 * onActivityResult.
	 */
	private final int SET_CAPTURE_MODE = 1;
	private final int EXIT_CODE = 2;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setNavigationBarLowProfile() {
		// Low profile dims the system navigation bar while the camera is shown; older versions
		// skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_capture_activity);

		setNavigationBarLowProfile();

		// Counters start at zero so the wait in finishCapture does not block on saves from a
		// previous instance.
		numberImagesStartSaving = 0;
		numberImagesFinishedSaving = 0;

		captureStarted = false;

		rotationLeftImageView = (ImageView) this.findViewById(R.id.rotationLeftImageView);
		rotationRightImageView = (ImageView) this.findViewById(R.id.rotationRightImageView);

		waitingLayout = (RelativeLayout) this.findViewById(R.id.waitingLayout);

		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeOutAnimation.setFillAfter(true);

		flashingView = findViewById(R.id.flashing_view);

		this.helpButton = (ImageButton) this.findViewById(R.id.button_help);
		this.captureButton = (ImageButton) this.findViewById(R.id.button_capture);
		this.finishCaptureButton = (ImageButton) this.findViewById(R.id.button_finish_capture);
		this.closeButton = (ImageButton) this.findViewById(R.id.button_close);
		this.changeModeButton = (ImageButton) this.findViewById(R.id.button_change_mode);
		this.numberPhotosTextView = (TextView) this.findViewById(R.id.textViewNumberPhotos);

		this.degreeTextView = (TextView) this.findViewById(R.id.degree_textview);
		this.degreeTextView.setText("stopped");

		this.countdownTextView = (TextView) this.findViewById(R.id.countdownTextView);

		currentModeTextView = (TextView) this.findViewById(R.id.capture_mode_textView);

		startingRoll = null;
		captureInProgress = false;

		// get capture mode from preferences
		String captureModeName = PreferencesUtils.getStringPreference(this, PreferencesUtils.PreferencesEnum.CAPTURE_MODE);
		// The preference holds a fully qualified class name; reflection needs a public constructor
		// taking this activity, and any failure leaves captureMode null so the default below
		// applies.
		if (captureModeName != null && !captureModeName.isEmpty()) {
			try {
				captureMode = (AbstractCaptureMode) Class.forName(captureModeName).getConstructor(PhotoCaptureActivity.class).newInstance(this);
			} catch (Exception e) {
				captureMode = null;
			}
		}
		if (captureMode == null) {
			captureMode = new PanoCaptureMode(this); // set default capture mode
		}
		// Primes the countdown display value from the mode before any session starts.
		countdownStartCurrent = captureMode.getCountDownStart();

		// get latitude and longitude of selfie
		locationListener = new MyLocationListener(this, this);

		captureCircleView = (CaptureCircleView) this.findViewById(R.id.capture_circle_view);

		// sound for taking photo
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mediaActionSound = new MediaActionSound();
			mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
		}
		else {
			mediaActionSound = null;
		}

		// apply a color filter to the buttons on touch
		Utils.setColorFilterOnTouch(closeButton);
		Utils.setColorFilterOnTouch(changeModeButton);
		Utils.setColorFilterOnTouch(finishCaptureButton);
		Utils.setColorFilterOnTouch(captureButton);
		Utils.setColorFilterOnTouch(helpButton);

		// Keeps mCameraOrientation in step with how the device is held, so each photo is saved
		// with the right rotation.
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Camera info is re-read on every event for whichever camera the current mode
				// uses, so a mode change is picked up without re-creating the listener.
				Camera.getCameraInfo(captureMode.getUsingCamera().getID(), info);
				// Rounds to the nearest multiple of 90: 44 gives 0, 50 gives 90, 350 gives 360,
				// which the modulo below turns back into a valid rotation.
				orientation = (orientation + 45) / 90 * 90;
				int rotation = 0;
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// The front camera is mirrored, so the device angle is subtracted; a sensor
					// orientation of 270 held at 90 gives (270 - 90 + 360) % 360 = 180, while a
					// back camera of 90 at 90 gives 180 by addition.
					rotation = (info.orientation - orientation + 360) % 360;
				} else {  // back-facing camera
					rotation = (info.orientation + orientation) % 360;
				}
				mCameraOrientation = rotation;
			}
		};

		mOrientationListener.enable();

		// show video tutorial on help button click
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (captureMode != null && captureMode.getTutoVideoResourceName() != null) {
					// open new activity to display video tutorial
					Intent videoPlayerIntent = new Intent(PhotoCaptureActivity.this, VideoPlayerActivity.class);
					// The mode supplies the video as a resource name, looked up in the raw folder
					// of this package.
					int videoResId = getResources().getIdentifier(captureMode.getTutoVideoResourceName(), "raw", getPackageName());
					videoPlayerIntent.putExtra(VideoPlayerActivity.RESOURCE_ID_EXTRA, videoResId);
					startActivity(videoPlayerIntent);
				}
			}
		});

		Utils.setColorFilterOnTouch(captureButton);
		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click starts a session; clicks during a session take a photo at the
				// current position.
				if (!captureInProgress) {
					// init
					captureInProgress = true;
					// Each session gets its own timestamped folder, which the close button deletes
					// if the session is abandoned.
					currentSelfieFolder = getNewPictureFolder();
					showCapturingViews(true);
					captureStarted = false;
					numberPhotosTextView.setText(
							getString(R.string.photo_capture_activity_number_photos, 
									captureMode.getNumberPhotosTaken(), 
									captureMode.getNumberPhotos()));

					// time before first photo taken
					if (captureMode.getCountDownStart() > 0) {
						countdownStartCurrent = captureMode.getCountDownStart();
						countdownTextView.setVisibility(View.VISIBLE);
						countdownTextView.setText(Integer.toString(countdownStartCurrent));
						// Runs for the mode's countdown in seconds, ticking each second; the shown
						// value is decremented per tick instead of being derived from the
						// remaining time.
						timerStartCapture = new CountDownTimer(captureMode.getCountDownStart() * 1000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								countdownStartCurrent = countdownStartCurrent - 1;
								countdownTextView.setText(Integer.toString(countdownStartCurrent));
							}

							@Override
							public void onFinish() {
								countdownTextView.setVisibility(View.GONE);
								// start capturing when the count down finishes
								captureStarted = true;
							}

						};
						timerStartCapture.start();
					}
					else { // no countdown defined
						countdownTextView.setVisibility(View.GONE);
						// Takes a photo only if the mode already reports a possible picture; with
						// no starting roll yet, this may do nothing.
						takePicture(0);
						captureStarted = true;
					}
				} else { // is capturing, take photos
					takePicture(0);
				}
			}
		});

		finishCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores the click when no session folder exists or no session is running.
				if (currentSelfieFolder != null && captureInProgress) {
					finishCapture();
				}
			}

		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (captureInProgress) {
					if (timerStartCapture != null) {
						timerStartCapture.cancel();
						countdownTextView.setVisibility(View.GONE);
					}
					// Abandoning a session stops the countdown, deletes the session folder and
					// resets state without opening the post screen.
					Utils.delete(currentSelfieFolder);
					finishCapture(false);
				}
				else {
					finish();
				}
			}
		});

		changeModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PhotoCaptureActivity.this, CaptureModeSelectActivity.class);
				// The chosen mode class comes back through onActivityResult and takes effect when
				// onResume rebuilds the mode views.
				startActivityForResult(i, SET_CAPTURE_MODE);
			}
		});
	}

	/** Helper method to display the current mode */
	public void initCurrentMode() {
		// init the rotation images for the current mode
		rotationLeftImagesAnimationDrawable = new AnimationDrawable();
		// Builds a looping frame animation from the mode's drawable resource IDs, each frame shown
		// for ROTATION_IMAGES_FRAME_DURATION milliseconds.
		for (Integer ressourceImage : captureMode.getRotationLeftImages()) {
			rotationLeftImagesAnimationDrawable.addFrame(getResources().getDrawable(ressourceImage), ROTATION_IMAGES_FRAME_DURATION);
		}
		rotationLeftImagesAnimationDrawable.setOneShot(false);
		rotationLeftImageView.setImageDrawable(rotationLeftImagesAnimationDrawable);

		rotationRightImagesAnimationDrawable = new AnimationDrawable();
		for (Integer ressourceImage : captureMode.getRotationRightImages()) {
			rotationRightImagesAnimationDrawable.addFrame(getResources().getDrawable(ressourceImage), ROTATION_IMAGES_FRAME_DURATION);
		}
		rotationRightImagesAnimationDrawable.setOneShot(false);
		rotationRightImageView.setImageDrawable(rotationRightImagesAnimationDrawable);

		// set name of current mode in main activity
		currentModeTextView.setText(captureMode.getName());

		// video tutorial
		if (captureMode.getTutoVideoResourceName().isEmpty()) {
			helpButton.setVisibility(View.GONE);
		}
		else {
			helpButton.setVisibility(View.VISIBLE);
		}
	}

	/** Animates a flash after taking a photo */
	public void flashView() {
		// Makes the flash view visible, and the fade-out animation then hides it again to mimic a
		// shutter flash.
		if (flashingView != null && fadeOutAnimation != null) {
			flashingView.setVisibility(View.VISIBLE);
			flashingView.startAnimation(fadeOutAnimation);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Because the Camera object is a shared resource, it's very
		// important to release it when the activity is paused.
		if (mSensorManager != null) {
			// Stops sensor events while paused, so no roll updates reach the released camera
			// state.
			mSensorManager.unregisterListener(this); 
		}
		if (mCamera != null) {
			releaseCameraAndPreview();
		}
		if (previewLayout != null) {
			// Removes the old preview so onResume can add a fresh one bound to the newly opened
			// camera.
			previewLayout.removeView(mPreview);
		}
		mPreview = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The orientation listener is enabled in onCreate, so it is disabled only here at the end
		// of the lifecycle.
		mOrientationListener.disable();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_CAPTURE_MODE) {
			if (resultCode == RESULT_OK) {
				// The picker returns a Class in the "result" extra; it is instantiated with this
				// activity, and on failure the previous mode stays in place.
				Class<?> result = (Class<?>) data.getExtras().get("result");
				try {
					captureMode = (AbstractCaptureMode) Class.forName(result.getName()).getConstructor(PhotoCaptureActivity.class).newInstance(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == EXIT_CODE) {
			// A successful result from the post screen closes this activity as well.
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// connect to location listener
		System.err.println("start location listener");
		// Location updates run between onStart and onStop; the position arrives later through
		// onConnected.
		locationListener.onStart();

		// Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// disconnect from location listener
		System.err.println("stop location listener");
		locationListener.onStop();

		// Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}	

	@Override
	public void onResume() {
		super.onResume();

		// Create an instance of Camera
		safeCameraOpen(captureMode.getUsingCamera().getID()); 

		// Without a camera the activity shows a non-cancelable dialog whose only button closes the
		// activity.
		if (mCamera == null) {
			// camera not available, show alert
			new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)).setCancelable(false).setTitle(R.string.alert_dialog_no_camera_title)
			.setMessage(R.string.alert_dialog_no_camera_message)
			.setPositiveButton(R.string.alert_dialog_no_camera_close_button,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// User clicked close button
					finish();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}
		else {
			// System display metrics give the full screen width that the preview layout is
			// stretched to.
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

			// set sensors
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

			// Create our Preview view and set it as the content of our activity.
			mPreview = new CameraPreview(this, captureMode.getUsingCamera().getID(), mCamera);
			previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
			previewLayout.addView(mPreview);

			mCameraPreviewSizeWidth = mCamera.getParameters().getPreviewSize().width;
			mCameraPreviewSizeHeight = mCamera.getParameters().getPreviewSize().height;

			// Preview sizes are landscape, so width/height times the portrait screen width gives a
			// matching height: a 640x480 preview gives 1.333, and a 1080-pixel-wide screen gets a
			// 1440-pixel-high preview.
			double previewRatio = (double) mCameraPreviewSizeWidth / (double) mCameraPreviewSizeHeight;

			int previewLayoutWidth = screenWidth;
			int previewLayoutHeight = (int) (previewLayoutWidth * previewRatio);

			ViewGroup.LayoutParams params = previewLayout.getLayoutParams();
			params.width = previewLayoutWidth;
			params.height = previewLayoutHeight;
			previewLayout.setLayoutParams(params);

			// set initial view
			initCurrentMode();

			// start rotation sensor
			mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * True once the start countdown has finished or was skipped; gates recording of the starting
	 * roll.
	 */
	private boolean captureStarted;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		System.out.println("accuracy changed to: " + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// compute the rotation matrix from the rotation vector
			try {
				// Derives the rotation matrix from the rotation vector; if the call rejects the
				// array, the first three components alone are used.
				SensorManager.getRotationMatrixFromVector(mRotationMatrix , event.values);
			} catch (IllegalArgumentException e) {

				if (event.values.length > 3) {
					float[] truncatedRotationVector = new float[3];
					truncatedRotationVector[0] = event.values[0];
					truncatedRotationVector[1] = event.values[1];
					truncatedRotationVector[2] = event.values[2];
					SensorManager.getRotationMatrixFromVector(mRotationMatrix, truncatedRotationVector);
				}
			}
			// Roll is -atan2 of the first two rows' third-column entries, converted to degrees.
			currentRoll = Utils.radiansToDegrees((float) -Math.atan2(mRotationMatrix[2], mRotationMatrix[5]));

			if (currentRoll != null) {
				// modify range to be between 0 and 360
				if (currentRoll < 0) {
					// Shifts negative angles up by a full turn, so -30 becomes 330.
					currentRoll += 360;
				}

				degreeTextView.setText(currentRoll + "°");

				// The first non-zero reading after the countdown becomes the starting roll, which
				// sets up the mode's photo positions around it.
				if (startingRoll == null && currentRoll != 0 && captureStarted) {
					System.out.println("init!");
					startingRoll = currentRoll;
					captureMode.initPhotosMap(startingRoll);
					captureMode.setCurrentPossiblePicture(startingRoll);
					captureMode.setStartingRoll(startingRoll);
				}

				if (startingRoll != null) {
					// while no picture has been taken yet, use the tolerance after
					if(captureMode.getNumberPhotosTaken() <= 0) {
						captureMode.setTolerenceCurrent(captureMode.getTolerenceAfter());
					}

					// The mode returns the position key a photo can be taken at for this roll, or
					// null if none is in tolerance.
					captureMode.setCurrentPossiblePicture(captureMode.canTakePictureAtPosition(currentRoll));

					List<Double> nextKeys = captureMode.getNextKeys();

					if (captureMode.getCurrentPossiblePicture() != null) {
						// Passing (0, 0) hides both arrows because a photo can be taken here.
						showRotationImages(0.0, 0.0);
					}
					else {
						if (nextKeys.size() == 1) {
							// no photo possible here, show animation towards the next photo
							showRotationImages(currentRoll, nextKeys.get(0));
						}
						else if (nextKeys.size() == 2){
							// Chooses between two candidates by distance, with 0.3 added to the
							// second difference before the absolute value: at roll 100 with keys
							// 80 and 120, 20 is not below |-20 + 0.3| = 19.7, so 120 is chosen.
							if (Math.abs(currentRoll - nextKeys.get(0)) < Math.abs((currentRoll - nextKeys.get(1)) + 0.3))
								showRotationImages(currentRoll, nextKeys.get(0));
							else 
								showRotationImages(currentRoll, nextKeys.get(1));
						}
					}
				}
			}
		}
	}

	/** Call takePicture() after a photo countdown if necessary */
	public void takePicture(int countdown) {
		// Does nothing unless the mode currently allows a photo, so callers need not check.
		if (captureMode.getCurrentPossiblePicture() != null) {
			if (countdown != 0) {
				// set a photo countdown before taking a photo
				photoCountDown = new CountDownTimer(countdown * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						System.out.println("seconds remaining: " + millisUntilFinished / 1000);
					}

					@Override
					public void onFinish() {
						takePicture();
					}

				};
				photoCountDown.start();
				captureMode.setPhotoCountDownIsRunning(true);
			}
			else { // no photo countdown
				takePicture(); // take picture immediately
				captureMode.setPhotoCountDownIsRunning(false);
			}
		}
	}

	/** Cancel a running photo countdown */
	public void cancelPhotoCountDown() {
		if (photoCountDown != null) {
			photoCountDown.cancel();
		}
		// Clears the mode's running flag even when no timer exists.
		captureMode.setPhotoCountDownIsRunning(false);
		photoCountDown = null;
	}

	/** Auxiliary method after any possible countdown for taking a photo, the method actually does the taking of the photo */
	private void takePicture() {
		// Uses the next preview frame rather than a full capture, so the saved image has the
		// preview resolution.
		if (mCamera != null && captureMode.getCurrentPossiblePicture() != null) {
			mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// callback for taking a picture
					File outputFile = new File(currentSelfieFolder, currentSelfieFolder.getName() + "_" + captureMode.getNumberPhotosTaken() + ".jpg");
					// The saver gets the current orientation and location and calls back into this
					// activity when it starts and finishes writing.
					ImageSaverAsyncTask async = new ImageSaverAsyncTask(outputFile, mCameraOrientation, camera, latLng, PhotoCaptureActivity.this);
					async.execute(data); // save picture to the selfie folder

					// play sound for taking pictures (only available with API 16+)
					if (mediaActionSound != null) {
						mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);	
					}

					// update visible views
					captureMode.stillImageCaptured();
					flashView();
					numberPhotosTextView.setText(getString(R.string.photo_capture_activity_number_photos, captureMode.getNumberPhotosTaken(), captureMode.getNumberPhotos()));

					// take the correct amount of photos
					if(captureMode.getNumberPhotosTaken() >= captureMode.getNumberPhotos()) {
						finishCapture();
					}
				}
			});
		}
	}

	/** Show arrows to photo taking views depending on the current orientation of the camera */
	public void showRotationImages(Double current, Double end) {

		// round start and end values to 2 decimal places
		current = Utils.round(current, 2);
		end = Utils.round(end, 2);
		Double distance = Utils.round(captureMode.getDistanceBetweenPhotos(), 2);

		Double position = 0.0;
		if (end > current) {  
			// Gives where current lies between end and one spacing before it, as a fraction of the
			// spacing: spacing 30, current 100, end 120 gives -(120 - 30 - 100)/30 = 0.33.
			position = -(end - distance - current)/distance;
		}
		else {
			// Mirror case for an end below current: spacing 30, current 100, end 80 gives (80 + 30
			// - 100)/30 = 0.33.
			position = (end + distance - current)/distance;
		}
		position = Utils.round(position, 2);

		captureCircleView.updateParameters(position, 0.0);

		// (0, 0) is the hide signal used when a photo is possible or when views are reset.
		if (current == 0 && end == 0) {
			rotationLeftImageView.setVisibility(View.GONE);
			rotationRightImageView.setVisibility(View.GONE);
		}
		else {
			boolean showLeftImage;

			// Under half a turn the direct comparison decides; otherwise the shorter path wraps
			// across 0, so current 350 and end 10 give a gap of 340 and show the right arrow.
			if (Math.abs(current - end) < 180) {
				showLeftImage = current > end;
			}
			else {
				showLeftImage = end > current;
			}

			// The front preview is mirrored, so the arrow direction is flipped to match what the
			// user sees.
			if (captureMode.getUsingCamera().equals(AbstractCaptureMode.CameraEnum.FRONT_CAMERA)) {
				showLeftImage = !showLeftImage;
			}
			if (showLeftImage) {
				rotationLeftImageView.setVisibility(View.VISIBLE);
				rotationRightImageView.setVisibility(View.GONE);
			}
			else if (!showLeftImage) {
				rotationLeftImageView.setVisibility(View.GONE);
				rotationRightImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Show the views that are involved in the taking of photos 
	 * @param active - true to show the views, false to hide them
	 */
	public void showCapturingViews(boolean active) {
		// set appropriate visibility
		int visibilityCapturingViews;

		// Views for the capture phase and for the idle phase get opposite visibilities from the
		// same flag.
		if (active) {
			visibilityCapturingViews = View.VISIBLE;
		}
		else {
			visibilityCapturingViews = View.GONE;
		}
		int visibilityBeforeCapturingViews;

		if (active) {
			visibilityBeforeCapturingViews = View.GONE;
		}
		else {
			visibilityBeforeCapturingViews = View.VISIBLE;
		}

		// update views
		changeModeButton.setVisibility(visibilityBeforeCapturingViews);
		currentModeTextView.setVisibility(visibilityBeforeCapturingViews);
		captureButton.setVisibility(visibilityBeforeCapturingViews);
		if (!captureMode.getTutoVideoResourceName().isEmpty()) {
			helpButton.setVisibility(visibilityBeforeCapturingViews);
		}
		else {
			helpButton.setVisibility(View.GONE);
		}

		finishCaptureButton.setVisibility(visibilityCapturingViews);

		// always initialized to "don't show" image
		showRotationImages(0.0, 0.0);

		// The capture circle is shown only for modes that ask for it, and is otherwise kept hidden
		// in both phases.
		if (captureMode.getShowCaptureCircleView()) {
			captureCircleView.setVisibility(visibilityCapturingViews);
		}
		else {
			captureCircleView.setVisibility(View.GONE);	
		}
		numberPhotosTextView.setVisibility(visibilityCapturingViews);
		closeButton.setVisibility(View.VISIBLE);

		rotationLeftImageView.setVisibility(View.GONE);
		rotationRightImageView.setVisibility(View.GONE);

		// disable button
		Utils.enableButton(finishCaptureButton, false);
	}

	public void openPostActivity() {
		// start the post activity with the selfie id as an extra
		Intent i = new Intent(this, PostActivity.class);
		// The post screen identifies the session by its folder name; coordinates are added only
		// when both values were received.
		i.putExtra("selfieId", currentSelfieFolder.getName());
		i.putExtra("is360", captureMode.is360());
		if (latLng != null && latLng.length == 2) {
			i.putExtra("latitude", latLng[0]);
			i.putExtra("longitude", latLng[1]);
		}
		startActivityForResult(i, EXIT_CODE);
	}

	public void finishCapture() {
		finishCapture(true);
	}

	public void finishCapture(boolean openNextView) {
		// Stops roll updates first so no sensor event can take a photo while the session is being
		// torn down.
		mSensorManager.unregisterListener(this); // stop the rotation sensor

		captureInProgress = false;
		captureStarted = false;
		// Clearing the starting roll makes the next session record a new one once its countdown
		// ends.
		startingRoll = null;

		degreeTextView.setText("stopped");
		numberPhotosTextView.setText("");

		showCapturingViews(false);

		if (openNextView) {
			waitingLayout.setVisibility(View.VISIBLE);

			// wait until images are saved
			AsyncTask<Void, Void, Void> waitForSaved = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Polls the volatile counters until every save that started has finished, so
					// the post screen sees every file.
					while (numberImagesStartSaving > numberImagesFinishedSaving) { 
						// wait until all images are saved
					}
					return null;
				}

				@Override
				public void onPostExecute(Void result) {
					// Runs on the UI thread after the wait, then resets the mode and counters for
					// a possible next session.
					waitingLayout.setVisibility(View.GONE);
					openPostActivity();
					captureMode.finishCapture();
					numberImagesFinishedSaving = 0;
					numberImagesStartSaving = 0;
				}
			};
			waitForSaved.execute();
		}
		else {
			// On cancel the activity stays on the camera screen, so the sensor is registered again
			// for the next session.
			mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
			captureMode.finishCapture();
			numberImagesFinishedSaving = 0;
			numberImagesStartSaving = 0;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	private boolean safeCameraOpen(int id) {
		boolean qOpened = false;

		try {
			// Any camera still held is released first so it can be opened again.
			releaseCameraAndPreview();
			mCamera = Camera.open(id);
			qOpened = (mCamera != null);
		} catch (Exception e) {
			// Failures are logged and leave mCamera null, which onResume checks.
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
		}
		return qOpened;    
	}

	private void releaseCameraAndPreview() {

		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/** Show photo taking button */
	public void showCaptureButton() {
		captureButton.setVisibility(View.VISIBLE);
	}

	/** Hide photo taking button */
	public void hideCaptureButton() {
		captureButton.setVisibility(View.GONE);
	}

	/** Create a new folder for the pictures of a selfie session */
	private static File getNewPictureFolder(){
		File mediaStorageDir = Selfie360App.getPicturesFolder();

		// create the storage directory if it does not exist
		if (!mediaStorageDir.exists()){
			// Returns null if the base pictures folder cannot be created.
			if (!mediaStorageDir.mkdirs()){
				Log.d("Selfie360App", "failed to create directory");
				return null;
			}
		}

		// create a folder named after the current time
		String timeStamp = "" + System.currentTimeMillis();
		// Each session folder is named after the current time in milliseconds, which also becomes
		// the photo file prefix.
		File mediaFile = new File(mediaStorageDir, timeStamp);
		mediaFile.mkdir();

		return mediaFile;
	}

	@Override
	public synchronized void startedSaveImage() {
		// Synchronized so a count made on the saver's thread and one made on the UI thread do not
		// interfere.
		numberImagesStartSaving++;
		System.out.println("started = " + numberImagesStartSaving + " finished = " + numberImagesFinishedSaving);
	}

	@Override
	public synchronized void finishedSaveImage() {
		numberImagesFinishedSaving++;
		System.out.println("started = " + numberImagesStartSaving + " finished = " + numberImagesFinishedSaving);
		// The finish button becomes usable once at least three photos have been saved.
		if (numberImagesFinishedSaving >= 3) {
			Utils.enableButton(finishCaptureButton, true);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Reads the position once the location client connects; photos saved before then get a
		// null location.
		latLng = locationListener.getLocation();
		if (latLng != null) {
			System.err.println("location is " + latLng[0] + " " + latLng[1]);
		}
	}
}
