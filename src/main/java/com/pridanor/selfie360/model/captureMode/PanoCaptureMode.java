/*
 * Panorama capture mode that uses the front camera and takes 24 shots at 15-degree steps. It
 * triggers the activity's capture automatically when the yaw reaches the next key and cancels a
 * running countdown when the yaw drifts away. Left and right guidance uses five arrow images each.
 */
package com.pridanor.selfie360.model.captureMode;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;

import java.util.ArrayList;
import java.util.TreeMap;

public class PanoCaptureMode extends AbstractCaptureMode {
    public PanoCaptureMode(PhotoCaptureActivity context) {
        // Initialize defaults
        this.name = context.getResources().getString(R.string.capture_mode_select_activity_panorama);
        this.counterClockwiseKeys = new ArrayList<Double>();
        this.clockwiseKeys = new ArrayList<Double>();
        this.chosenOrderKeys = null;
        this.photos = new TreeMap<Double, Boolean>();
        this.maxAngle = 360;
        this.numberPhotos = 24;
        this.numberPhotosTaken = 0;
        this.currentPossiblePicture = null;
        this.tolerenceBefore = 1;
        // The window widens from 1 to 7 whole degrees after a match, wider than the 3 used by the
        // full automatic mode.
        this.tolerenceAfter = 7;
        this.tolerenceCurrent = tolerenceBefore;
        this.context = context;
        this.photoCountDownIsRunning = false;
        this.photoCountDownTime = 0;

        this.usingCamera = CameraEnum.FRONT_CAMERA;

        this.rotationLeftImages = new ArrayList<Integer>();
        rotationLeftImages.add(R.drawable.arrowsleft1);
        rotationLeftImages.add(R.drawable.arrowsleft2);
        rotationLeftImages.add(R.drawable.arrowsleft3);
        rotationLeftImages.add(R.drawable.arrowsleft4);
        rotationLeftImages.add(R.drawable.arrowsleft5);

        this.rotationRightImages = new ArrayList<Integer>();
        rotationRightImages.add(R.drawable.arrowsright1);
        rotationRightImages.add(R.drawable.arrowsright2);
        rotationRightImages.add(R.drawable.arrowsright3);
        rotationRightImages.add(R.drawable.arrowsright4);
        rotationRightImages.add(R.drawable.arrowsright5);

        tutoVideoResourceName = "tuto_pano";
    }

    @Override
    public Double canTakePictureAtPosition(Double yaw) {

        // A hit with no countdown running calls takePicture with delay 0; a miss while a countdown
        // runs cancels it; a hit during a countdown leaves it running.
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
        // maxAngle is 360 here, so completion means all 24 shots spanning a full turn.
        return numberPhotosTaken == numberPhotos;
    }


}
