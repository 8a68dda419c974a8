/*
 * Guided capture mode with 12 back-camera shots spaced 360/12 = 30 degrees apart. Unlike the
 * automatic modes, its position check only reports the matching angle; it neither starts nor
 * cancels a countdown in the activity.
 */
package com.pridanor.selfie360.model.captureMode;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;

import java.util.ArrayList;
import java.util.TreeMap;

public class GuidedCaptureMode extends AbstractCaptureMode {
    public GuidedCaptureMode(PhotoCaptureActivity context) {
        // Initialize defaults
        this.name = context.getResources().getString(R.string.capture_mode_select_activity_full);
        this.counterClockwiseKeys = new ArrayList<Double>();
        this.clockwiseKeys = new ArrayList<Double>();
        this.chosenOrderKeys = null;
        this.photos = new TreeMap<Double, Boolean>();
        this.maxAngle = 360;
        this.numberPhotos = 12;
        this.numberPhotosTaken = 0;
        this.currentPossiblePicture = null;
        this.tolerenceBefore = 1;
        // Once a key is in range, the search window grows from plus or minus 1 to plus or minus 8
        // whole degrees, so the match holds while the user settles.
        this.tolerenceAfter = 8;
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

    @Override
    public Double canTakePictureAtPosition(Double yaw) {

        // Returns null when no key lies within the current tolerance window; a hit also widens the
        // window for the next call.
        return keyExistsInMap(yaw);
    }

    @Override
    public boolean is360() {
        // True after the twelfth captured still.
        return numberPhotosTaken == numberPhotos;
    }
}
