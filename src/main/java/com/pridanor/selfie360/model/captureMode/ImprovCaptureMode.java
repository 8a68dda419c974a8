/*
 * Free-form capture mode that ignores device orientation: each photo's key is simply its index,
 * from 0 to 49. It only shows or hides the activity's capture button, uses no countdown or capture
 * circle, and never reports a finished circle. The capture button is hidden once fifty photos are
 * taken.
 */
package com.pridanor.selfie360.model.captureMode;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;

import java.util.ArrayList;
import java.util.TreeMap;

public class ImprovCaptureMode extends AbstractCaptureMode {
    public ImprovCaptureMode(PhotoCaptureActivity context) {
        // Initialize defaults
        this.name = context.getResources().getString(R.string.capture_mode_select_activity_improv);
        this.counterClockwiseKeys = new ArrayList<Double>();
        this.clockwiseKeys = new ArrayList<Double>();
        this.chosenOrderKeys = null;
        this.photos = new TreeMap<Double, Boolean>();
        this.maxAngle = 360;
        this.numberPhotos = 50;
        this.numberPhotosTaken = 0;
        this.currentPossiblePicture = null;
        this.tolerenceBefore = 1;
        this.tolerenceAfter = 7;
        this.tolerenceCurrent = tolerenceBefore;
        this.context = context;
        this.photoCountDownIsRunning = false;
        this.photoCountDownTime = 0;

        this.usingCamera = CameraEnum.BACK_CAMERA;

        this.rotationLeftImages = new ArrayList<Integer>();

        this.rotationRightImages = new ArrayList<Integer>();

        this.tutoVideoResourceName = "";
        // No countdown, no rotation images and no tutorial video for this mode.
        this.countDownStart = 0;
        this.showCaptureCircleView = false;

    }

    /**
     * With 3 photos taken this returns 3.0 and shows the button; at 50 it returns null and hides
     * it. The yaw argument is never read.
     */
    @Override
    public Double canTakePictureAtPosition(Double yaw) {

        // position is ignored: the key is simply the index of the next photo
        Double returnVal = (numberPhotosTaken >= numberPhotos) ? null : Double.valueOf(numberPhotosTaken);
        if (returnVal!=null)
            context.showCaptureButton();
       else
            context.hideCaptureButton();
        return returnVal;
    }

    @Override
    public boolean is360() {
        //In improvmode, go until user stops
        return false;
    }

    /**
     * Ignores the recalibrated position and fills both lists with the same indexes, so either
     * direction gives the order 0, 1, 2 and so on.
     */
    @Override
    public void initPhotosMap(Double recalibratedCurrentPosition) {
        // keys are the photo indexes, same in both directions
        for (int i = 0; i < numberPhotos; i++) {
            this.clockwiseKeys.add((double)i);
            this.counterClockwiseKeys.add((double)i);
        }

        System.out.println("clockwise: " + clockwiseKeys);
    }

    @Override
    public Double getCurrentPossiblePicture(){
         // Derived from the photo count rather than the stored field, so it always matches what
         // canTakePictureAtPosition returns.
         return (numberPhotosTaken >= numberPhotos) ? null : Double.valueOf(numberPhotosTaken);

    }
}
