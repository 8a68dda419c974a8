package com.pridanor.selfie360.model.captureMode;

import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Tracks which yaw angles still need a photo. The first photo must be at startingRoll. The second
 * picks a direction by matching the head of either key list, and every later photo must follow
 * that direction.
 */
public abstract class AbstractCaptureMode {

    /**
     * Half-degree window around a key; an integer probe angle inside it counts as reaching that
     * key.
     */
    public static final Double TOLERANCE = 0.5;

    /**
     * Maps each choice to the android.hardware.Camera facing constant.
     */
    public enum CameraEnum {
        BACK_CAMERA(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK),
        FRONT_CAMERA(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);

        final int cameraID;

        CameraEnum(int cameraID) {
            this.cameraID = cameraID;
        }

        public int getID() {
            return cameraID;
        }
    }

    // which photos have been taken
    protected TreeMap<Double, Boolean> photos;

    // angles still to capture, in each rotation direction
    protected List<Double> clockwiseKeys, counterClockwiseKeys;

    protected String name;

    /**
     * Null until the second photo picks a direction, and every method reads null as "no direction
     * yet". The top of the stack is the next key.
     */
    protected Stack<Double> chosenOrderKeys;

    protected Double startingRoll;
    /**
     * Must be non-zero, since it divides maxAngle in initPhotosMap and getDistanceBetweenPhotos.
     */
    protected int numberPhotos;

    protected int maxAngle;

    // number of photos taken
    protected int numberPhotosTaken;

    // angle of current point to possible picture point
    protected Double currentPossiblePicture;

    // amount of tolerance for taking photos
    protected int tolerenceBefore, tolerenceAfter, tolerenceCurrent;
    protected PhotoCaptureActivity context;

    protected String tutoVideoResourceName;

    protected boolean photoCountDownIsRunning;

    //Timer time before capture
    protected int photoCountDownTime;

    protected List<Integer> rotationLeftImages;

    protected List<Integer> rotationRightImages;

    protected CameraEnum usingCamera;

    protected int countDownStart = 4;

    protected boolean showCaptureCircleView = true;

    /**
     * Initialize the photosMap by calculating the needed keys which we will match against in the real photoMap
     *
     * @param recalibratedCurrentPosition
     */
    public void initPhotosMap(Double recalibratedCurrentPosition) {
        // setup default starting keys
        Double currentPhotoAngle = recalibratedCurrentPosition;

        // counterclockwise
        for (int i = 0; i < numberPhotos; i++) {
            // One wrap per step keeps keys in 0..360 while the start is within one turn of that
            // range; exactly 360 is left as is.
            currentPhotoAngle = (currentPhotoAngle > 360) ? (currentPhotoAngle - 360) : currentPhotoAngle;
            currentPhotoAngle = (currentPhotoAngle < 0) ? (currentPhotoAngle + 360) : currentPhotoAngle;
            // Index 0 of both lists is the start position itself; stillImageCaptured removes it
            // from both after the first photo.
            counterClockwiseKeys.add(currentPhotoAngle);
            // Integer division: 360/24 = 15 and 360/12 = 30, but 360/50 = 7, so with 50 photos the
            // last key is 343 degrees from the start.
            currentPhotoAngle += maxAngle / numberPhotos;
        }

        // clockwise
        currentPhotoAngle = recalibratedCurrentPosition;
        // Same walk in the other direction, subtracting the step each time.
        for (int i = 0; i < numberPhotos; i++) {
            currentPhotoAngle = (currentPhotoAngle > 360) ? (currentPhotoAngle - 360) : currentPhotoAngle;
            currentPhotoAngle = (currentPhotoAngle < 0) ? (currentPhotoAngle + 360) : currentPhotoAngle;
            clockwiseKeys.add(currentPhotoAngle);
            currentPhotoAngle -= maxAngle / numberPhotos;
        }

        System.out.println("counter clockwise: " + counterClockwiseKeys);
        System.out.println("clockwise: " + clockwiseKeys);
    }

    /**
     * Look if a key exists with some tolerance
     *
     * @param yaw
     * @return The next picture angle taken, or null if one isn't reached
     */
    protected Double keyExistsInMap(Double yaw) {

        Double nextPictureKey = null;

        // Probes integer angles from (int)(yaw - tolerenceCurrent) up to yaw + tolerenceCurrent;
        // the cast truncates toward zero. Example: yaw 44.6 with tolerance 1 probes 43, 44 and 45,
        // so a key of 45.0 matches.
        for (int i = (int) (yaw - tolerenceCurrent); i <= yaw + tolerenceCurrent; i++) {

            // Three phases. Before the first photo only startingRoll counts, and it must be set or
            // unboxing throws. Before a direction exists, either list head counts. After that,
            // only the stack top counts.
            if (numberPhotosTaken <= 0) {
                // first entry, look if startingRoll is in range
                if (i >= startingRoll - TOLERANCE && i <= startingRoll + TOLERANCE) {
                    nextPictureKey = startingRoll; // close enough
                    break;
                }
            } else if (numberPhotosTaken > 0 && chosenOrderKeys == null) {
                // next entry give bidrectional ability
                if (i >= counterClockwiseKeys.get(0) - TOLERANCE && i <= counterClockwiseKeys.get(0) + TOLERANCE) {
                    nextPictureKey = counterClockwiseKeys.get(0); // close enough
                    break;
                } else if (i >= clockwiseKeys.get(0) - TOLERANCE && i <= clockwiseKeys.get(0) + TOLERANCE) {
                    nextPictureKey = clockwiseKeys.get(0); // close enough
                    break;
                }
            } else {
                // Must continue taking in same direction, don't allow going between directions
                if (i >= chosenOrderKeys.peek() - TOLERANCE && i <= chosenOrderKeys.peek() + TOLERANCE) {
                    nextPictureKey = chosenOrderKeys.peek(); // close enough
                    break;
                }
            }

        }

        // Adjust tolerence
        if (nextPictureKey != null) {
            // Give the user a bit more slack now we know where to go
            tolerenceCurrent = tolerenceAfter;
        } else {
            // A hit widens the probe to tolerenceAfter so small drift does not lose the target,
            // and a miss shrinks it back. Either width only affects the next call, because this
            // call's probe range is already done.
            tolerenceCurrent = tolerenceBefore;
        }

        return nextPictureKey;
    }

    /**
     * Check whether a picture can be taken at the given position.
     * @param yaw
     * @return the angle of the picture to take, or null if none
     */
    public abstract Double canTakePictureAtPosition(Double yaw);

    /**
     * Call to update data structures after still has been captured
     */
    public void stillImageCaptured() {
        // Does nothing unless currentPossiblePicture holds the key just shot; the field is read
        // directly, not through its getter.
        if (currentPossiblePicture != null) {
            // Remove key to show that we took a photo!
            if (numberPhotosTaken <= 0) {
                // Both lists share the same head here, so the first photo removes it from both.
                clockwiseKeys.remove(0);
                counterClockwiseKeys.remove(0);
            }
            // second photo decides the direction
            else if (numberPhotosTaken > 0 && chosenOrderKeys == null) {

                // picture can't be starting startingRoll and since startingRoll IS a key
                // we know it can't be a value so can only be left or right
                // decide which direction we're going based on if it exists at the end
                // of the keys for either each list

                chosenOrderKeys = new Stack<Double>();

                // Exact Double equality with the CCW head selects CCW, and any other value falls
                // through to the clockwise list. Either list is pushed from its end, so index 0
                // lands on top and peek and pop walk it in its original order.
                if (currentPossiblePicture.equals(counterClockwiseKeys.get(0))) {
                    // Using CCW
                    for (int i = counterClockwiseKeys.size() - 1; i >= 0; i--) {
                        chosenOrderKeys.add(counterClockwiseKeys.get(i));
                    }
                } else {
                    for (int i = clockwiseKeys.size() - 1; i >= 0; i--) {
                        chosenOrderKeys.add(clockwiseKeys.get(i));
                    }
                }

                // the key on top was just taken
                chosenOrderKeys.pop();
            } else {
                // direction already chosen
                // just pop until 0
                chosenOrderKeys.pop();
            }

            // is360 compares this count with numberPhotos, so every accepted capture must pass
            // through here exactly once.
            numberPhotosTaken++;
            currentPossiblePicture = null;
        }
    }

    public abstract boolean is360();

    /**
     * Resets the capture state so a new capture can start.
     */
    public void finishCapture() {
        // Called when everything has finished being captured
        // clear holding maps
        clockwiseKeys.clear();
        // Lists are cleared in place, so initPhotosMap must run again before the next capture.
        // startingRoll and the countdown flag are not reset.
        counterClockwiseKeys.clear();
        // Back to null so the next capture picks its direction again.
        chosenOrderKeys = null;
        photos.clear();

        // Reset variables
        numberPhotosTaken = 0;
        currentPossiblePicture = null;
        tolerenceCurrent = tolerenceBefore;
    }

    /**
     * Before a direction is chosen this returns two candidates, the CCW head then the clockwise
     * head, and one afterwards. Empty lists or an empty stack throw.
     */
    public List<Double> getNextKeys() {
        List<Double> nextKeys = new ArrayList<Double>();

        if (chosenOrderKeys == null) {
            nextKeys.add(counterClockwiseKeys.get(0));
            nextKeys.add(clockwiseKeys.get(0));
        } else {
            nextKeys.add(chosenOrderKeys.peek());
        }

        return nextKeys;
    }

    /**
     * Division happens in int before the widening cast: 360/50 gives 7.0, not 7.2.
     */
    public Double getDistanceBetweenPhotos(){
        return (double) (maxAngle / numberPhotos);

    }

    /** Setters and Getters **/


    public TreeMap<Double, Boolean> getPhotos() {
        return photos;
    }

    public void setPhotos(TreeMap<Double, Boolean> photos) {
        this.photos = photos;
    }

    public List<Double> getClockwiseKeys() {
        return clockwiseKeys;
    }

    public void setClockwiseKeys(List<Double> clockwiseKeys) {
        this.clockwiseKeys = clockwiseKeys;
    }

    public List<Double> getCounterClockwiseKeys() {
        return counterClockwiseKeys;
    }

    public void setCounterClockwiseKeys(List<Double> counterClockwiseKeys) {
        this.counterClockwiseKeys = counterClockwiseKeys;
    }

    public Stack<Double> getChosenOrderKeys() {
        return chosenOrderKeys;
    }

    public void setChosenOrderKeys(Stack<Double> chosenOrderKeys) {
        this.chosenOrderKeys = chosenOrderKeys;
    }

    public int getNumberPhotos() {
        return numberPhotos;
    }

    public void setNumberPhotos(int numberPhotos) {
        this.numberPhotos = numberPhotos;
    }

    public int getMaxAngle() {
        return maxAngle;
    }

    public void setMaxAngle(int maxAngle) {
        this.maxAngle = maxAngle;
    }

    public int getNumberPhotosTaken() {
        return numberPhotosTaken;
    }

    public void setNumberPhotosTaken(int numberPhotosTaken) {
        this.numberPhotosTaken = numberPhotosTaken;
    }

    public Double getCurrentPossiblePicture() {
        return currentPossiblePicture;
    }

    public void setCurrentPossiblePicture(Double currentPossiblePicture) {
        this.currentPossiblePicture = currentPossiblePicture;
    }

    public int getTolerenceBefore() {
        return tolerenceBefore;
    }

    public void setTolerenceBefore(int tolerenceBefore) {
        this.tolerenceBefore = tolerenceBefore;
    }

    public int getTolerenceAfter() {
        return tolerenceAfter;
    }

    public void setTolerenceAfter(int tolerenceAfter) {
        this.tolerenceAfter = tolerenceAfter;
    }

    public int getTolerenceCurrent() {
        return tolerenceCurrent;
    }

    public void setTolerenceCurrent(int tolerenceCurrent) {
        this.tolerenceCurrent = tolerenceCurrent;
    }

    public Double getStartingRoll() {
        return startingRoll;
    }

    public void setStartingRoll(Double startingRoll) {
        this.startingRoll = startingRoll;
    }

    public boolean isPhotoCountDownIsRunning() {
        return photoCountDownIsRunning;
    }

    public void setPhotoCountDownIsRunning(boolean photoCountDownIsRunning) {
        this.photoCountDownIsRunning = photoCountDownIsRunning;
    }

    public CameraEnum getUsingCamera() {
        return usingCamera;
    }

    public List<Integer> getRotationLeftImages() {
        return rotationLeftImages;
    }

    public List<Integer> getRotationRightImages() {
        return rotationRightImages;
    }

    public String getName() {
        return name;
    }

    public String getTutoVideoResourceName() {
        return tutoVideoResourceName;
    }

    public int getCountDownStart() {
        return countDownStart;
    }

    public boolean getShowCaptureCircleView() {
        return showCaptureCircleView;
    }
}
