/*
 * Automatic capture mode that takes 24 back-camera shots around a full circle. It fires the
 * activity's capture as soon as the yaw lines up with the next expected angle. It reuses the base
 * class's key lists and direction tracking and only adds the calls that trigger or cancel a
 * capture in the activity.
 */
package com.pridanor.selfie360.model.captureMode;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;

import java.util.ArrayList;
import java.util.TreeMap;

public class FullAutoCaptureMode extends AbstractCaptureMode {
    /**
     * With 24 photos over 360 degrees the key step is 360/24 = 15 degrees; the search window
     * widens from 1 to 3 whole degrees once a key is in range.
     */
    public FullAutoCaptureMode(PhotoCaptureActivity context) {
        // Initialize defaults
        this.name = context.getResources().getString(R.string.capture_mode_select_activity_full);
        this.counterClockwiseKeys = new ArrayList<Double>();
        this.clockwiseKeys = new ArrayList<Double>();
        this.chosenOrderKeys = null;
        this.photos = new TreeMap<Double, Boolean>();
        this.maxAngle = 360;
        this.numberPhotos = 24;
        this.numberPhotosTaken = 0;
        this.currentPossiblePicture = null;
        this.tolerenceBefore = 1;
        this.tolerenceAfter = 3;
        this.tolerenceCurrent = tolerenceBefore;
        this.context = context;
        this.photoCountDownIsRunning = false;
        this.photoCountDownTime = 0;

        this.usingCamera = CameraEnum.BACK_CAMERA;

        this.rotationLeftImages = new ArrayList<Integer>();
        rotationLeftImages.add(R.drawable.rotatestart);
        rotationLeftImages.add(R.drawable.rotateleft1);
        rotationLeftImages.add(R.drawable.rotateleft2);
        rotationLeftImages.add(R.drawable.rotateleft3);
        rotationLeftImages.add(R.drawable.rotateleft4);

        this.rotationRightImages = new ArrayList<Integer>();
        rotationRightImages.add(R.drawable.rotatestart);
        rotationRightImages.add(R.drawable.rotateright1);
        rotationRightImages.add(R.drawable.rotateright2);
        rotationRightImages.add(R.drawable.rotateright3);
        rotationRightImages.add(R.drawable.rotateright4);

        tutoVideoResourceName = "tuto_full";
    }

    /**
     * Example: with tolerance 1, startingRoll 100.2 and yaw 100.4, the scan checks whole degrees
     * 99, 100 and 101. 100 lies within 0.5 of 100.2, so 100.2 is returned and a capture starts
     * with delay 0, unless a countdown is already running.
     */
    @Override
    public Double canTakePictureAtPosition(Double yaw) {

        Double returnVal = keyExistsInMap(yaw);

        if (returnVal != null) {
            if (!photoCountDownIsRunning) {
                context.takePicture(photoCountDownTime);
            }
        } else if (photoCountDownIsRunning) {
            // If we're currently running a timer, cancel it since we've strayed too far
            context.cancelPhotoCountDown();
        }
        return returnVal;
    }

    @Override
    public boolean is360() {
        // Complete only when exactly all 24 keys have been captured.
        return numberPhotosTaken == numberPhotos;
    }
}
