/*
 * Registers itself as the holder's callback in the constructor, and only surfaceChanged acts. It
 * stops the preview, sets the display orientation from getDisplayOrientation, attaches the surface
 * and starts the preview again. The camera and its id come from the caller and are never opened or
 * released here.
 */
package com.pridanor.selfie360.view.main.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Shows a camera's preview on its surface, turned to stand upright on the display. The activity
 * opens and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final int mCameraId;
	private final Camera mCamera;

	public CameraPreview(Context context, int cameraId, Camera camera) {
		super(context);
		mCameraId = cameraId;
		mCamera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Called at least once after the surface is created: (re)start the preview on it.
		try {
			// Stopping first lets the preview restart cleanly each time the surface changes, with
			// the display attached while the preview is stopped.
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(getDisplayOrientation());
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// The camera may already be released, or the surface gone.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** The clockwise turn for the preview, from the camera's mounting and the display's rotation. */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
		int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's preview is mirrored.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// A back camera at 90 gives 90 with the display at 0, and 0 with the display at 90. Adding
		// 360 keeps the result from going negative.
		return (info.orientation - degrees + 360) % 360;
	}
}
