/*
 * Reads and writes GPS latitude/longitude, and reads orientation, in image EXIF data through
 * Android's ExifInterface. getLatLng parses the rational strings with getDmsFromExifCoordinates,
 * applies the S/W reference sign and converts through Coordinates to floats. setLatLng goes the
 * other way, splitting a float pair into Coordinates DMS parts. Every entry point opens its own
 * ExifInterface per call. An IOException only gets printed, and the call then gives null, writes
 * nothing, or falls back to a default code.
 */
package com.pridanor.selfie360.model.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /**
     * Returns {latitude, longitude}, or null when the file cannot be read or lacks any of the four
     * GPS tags.
     */
    public static Float[] getLatLng(String filename) {
        Float[] latLng = null;
        ExifInterface exifInterface = getExifInterface(filename);
        if (exifInterface != null) {
            String dmsLatitudeString = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String refLatitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String dmsLongitudeString = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String refLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // Images without GPS data have no location
            if ((dmsLatitudeString != null) && (refLatitude != null) && (dmsLongitudeString != null) && (refLongitude != null)) {
                Double[] dmsLatitude = getDmsFromExifCoordinates(dmsLatitudeString);
                Double[] dmsLongitude = getDmsFromExifCoordinates(dmsLongitudeString);
                // The sign goes on the degrees only (as -0.0 when they are 0); minutes and seconds
                // stay positive.
                if (refLatitude.equals(Coordinates.HEMISPHERE.S.name())) {
                    dmsLatitude[0] = -dmsLatitude[0];
                }
                if (refLongitude.equals(Coordinates.DIRECTION.W.name())) {
                    dmsLongitude[0] = -dmsLongitude[0];
                }
                // Every part keeps its fraction, so minutes stored as "51396/1000" count as 51.396,
                // and copySign moves the sign of the degrees, even of 0, to the whole value.
                Coordinates coordinates = new Coordinates(Math.copySign(Math.abs(dmsLatitude[0]) + dmsLatitude[1] / 60 + dmsLatitude[2] / 3600, dmsLatitude[0]), Math.copySign(Math.abs(dmsLongitude[0]) + dmsLongitude[1] / 60 + dmsLongitude[2] / 3600, dmsLongitude[0]));
                // Narrowing to float keeps about seven significant digits, so results near 48°
                // resolve to a few millionths of a degree.
                latLng = new Float[] { (float) coordinates.getLatitude(), (float) coordinates.getLongitude() };
            }
        }
        return latLng;
    }

    /**
     * Writes each part as a rational, e.g. "48/1,51/1,23760/1000". Nothing is written unless
     * latLng has exactly two entries; a failed save is only printed.
     */
    public static void setLatLng(String filename, Float[] latLng) {
        ExifInterface exifInterface = getExifInterface(filename);
        if ((exifInterface != null) && (latLng != null) && (latLng.length == 2)) {
            // Each Float is unboxed, so a null entry throws NullPointerException here. The written
            // refs come from Coordinates, so a latitude of exactly 0 is tagged S and a longitude
            // of 0 is tagged W.
            Coordinates coordinates = new Coordinates(latLng[0], latLng[1]);
            String dmsLatitude = coordinates.getLatitudeDegrees() + "/1," +  coordinates.getLatitudeMinutes() + "/1," + Math.round(coordinates.getLatitudeSeconds() * 1000) + "/1000";
            String dmsLongitude = coordinates.getLongitudeDegrees() + "/1," + coordinates.getLongitudeMinutes() + "/1," + Math.round(coordinates.getLongitudeSeconds() * 1000) + "/1000";
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dmsLatitude);
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, coordinates.getHemisphere().name());
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dmsLongitude);
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, coordinates.getDirection().name());
            try {
                exifInterface.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ExifInterface getExifInterface(String filename) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ei;
    }

    /**
     * Expects comma-separated "numerator/denominator" parts: "48/1,51/1,23760/1000" gives [48.0,
     * 51.0, 23.76]. More than three parts, or a part without "/", throws
     * ArrayIndexOutOfBoundsException. Fewer parts leave trailing nulls, which getLatLng would fail
     * to unbox. A zero denominator yields Infinity or NaN rather than an exception.
     */
    public static Double[] getDmsFromExifCoordinates(String exifCoords) {
        Double[] dms = new Double[3];
        String[] splited = exifCoords.split(",");
        for (int i = 0; i < splited.length; i++) {
            String[] splitedPart = splited[i].split("/");
            double numerator = Double.parseDouble(splitedPart[0]);
            double denominator = Double.parseDouble(splitedPart[1]);
            dms[i] = numerator / denominator;
        }
        return dms;
    }


    /**
     * The two failure cases return different codes. A missing tag returns the fallback -1, while
     * an unreadable file returns ORIENTATION_UNDEFINED.
     */
    public static int getExifOrientationCode(String filename) {
        ExifInterface exifReader = null;
        try {
            exifReader = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int orientationCode = ExifInterface.ORIENTATION_UNDEFINED;
        if (exifReader != null) {
            orientationCode = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }

        return orientationCode;
    }

    /**
     * Only normal and the three pure rotations map to angles. Flipped or transposed codes, the -1
     * fallback and undefined all give 0.
     */
    public static int getExifOrientationAngle(String filename) {
        int orientation = 0;
        int orientationCode = getExifOrientationCode(filename);
        switch (orientationCode) {
            case ExifInterface.ORIENTATION_NORMAL:
                orientation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }
}
