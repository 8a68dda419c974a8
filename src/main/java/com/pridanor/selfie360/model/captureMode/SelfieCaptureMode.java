/*
 * Configures a front-camera capture mode that aims for 12 photos within a 90 maximum angle. At
 * each position it passes in, it decides whether to start or cancel a photo countdown on the
 * PhotoCaptureActivity. The constructor fills the inherited state, and canTakePictureAtPosition
 * reads that state on every call.
 */
package com.pridanor.selfie360.model.captureMode;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;

import java.util.ArrayList;
import java.util.TreeMap;

public class SelfieCaptureMode extends AbstractCaptureMode {



    /**
     * The name is read from the activity's resources, so the context must already be usable.
     * photos starts as an empty TreeMap, so its keys stay sorted. tolerenceCurrent starts at
     * tolerenceBefore (1), not at tolerenceAfter (4).
     */
    public SelfieCaptureMode(PhotoCaptureActivity context) {
        this.name = context.getResources().getString(R.string.capture_mode_select_activity_portrait);
        this.counterClockwiseKeys = new ArrayList<>();
        this.clockwiseKeys = new ArrayList<>();
        this.chosenOrderKeys = null;
        this.photos = new TreeMap<>();
        this.maxAngle = 90;
        this.numberPhotos = 12;
        this.numberPhotosTaken = 0;
        this.currentPossiblePicture = null;
        this.tolerenceBefore = 1;
        this.tolerenceAfter = 4;
        this.tolerenceCurrent = this.tolerenceBefore;
        this.context=context;
        this.photoCountDownIsRunning = false;
        this.photoCountDownTime = 0;
        this.usingCamera = CameraEnum.FRONT_CAMERA;
        // Each side gets five arrow drawables, kept in the order 1 to 5 so they can be picked by
        // index.
        this.rotationLeftImages = new ArrayList<>();
        this.rotationLeftImages.add(R.drawable.arrowsleft1);
        this.rotationLeftImages.add(R.drawable.arrowsleft2);
        this.rotationLeftImages.add(R.drawable.arrowsleft3);
        this.rotationLeftImages.add(R.drawable.arrowsleft4);
        this.rotationLeftImages.add(R.drawable.arrowsleft5);
        this.rotationRightImages = new ArrayList<>();
        this.rotationRightImages.add(R.drawable.arrowsright1);
        this.rotationRightImages.add(R.drawable.arrowsright2);
        this.rotationRightImages.add(R.drawable.arrowsright3);
        this.rotationRightImages.add(R.drawable.arrowsright4);
        this.rotationRightImages.add(R.drawable.arrowsright5);
        this.tutoVideoResourceName = "tuto_portrait";
    }


    /**
     * Returns whatever keyExistsInMap finds, or null. A match starts takePicture only while no
     * countdown runs, so repeated calls at the same position do not restart it. A miss cancels
     * only a running countdown. This method never sets photoCountDownIsRunning itself.
     */
    @Override
    public Double canTakePictureAtPosition(Double currentPosition){
        Double pictureAt = keyExistsInMap(currentPosition);

        if (pictureAt != null) {
            if (!photoCountDownIsRunning) {
                context.takePicture(photoCountDownTime);
            }
        } else if (photoCountDownIsRunning) {
            context.cancelPhotoCountDown();
        }

        return pictureAt;
    }

    @Override
    public boolean is360(){
        return false;
    }

}
