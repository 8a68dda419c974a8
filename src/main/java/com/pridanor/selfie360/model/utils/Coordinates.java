/*
 * Holds one fixed latitude/longitude pair in two forms: signed decimal degrees, and unsigned
 * degrees, minutes and seconds. In the second form the hemisphere N/S and the direction E/W carry
 * the sign. Each constructor takes one form and works out the other, so every field is final once
 * it is built. fromStrings parses two text layouts into the decimal constructor. The
 * getLatitude/getLongitude(ToStringMode) overloads format the stored parts, rounding seconds to
 * two places through Utils.round.
 */
package com.pridanor.selfie360.model.utils;

public class Coordinates {

    public static enum HEMISPHERE {
        // North or South
        N, S
    }

    public static enum DIRECTION {
        // East or West
        E, W
    }

    public static enum ToStringMode {
        DECIMAL_DEGREES_SIGNED,
        DECIMAL_DEGREES_HEMISPHERE_DIRECTION,
        DEGREES_MINUTES_SECONDS_SIGNED,
        DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION
    }

    /**
     * _latitude and _longitude are signed. The unsigned values are their absolute values, and the
     * degree, minute and second parts describe those absolute values.
     */
    private final double _latitude;
    private final double _longitude;
    private final double _unsignedLatitude;
    private final double _unsignedLongitude;
    private final int _latitudeDegrees;
    private final int _latitudeMinutes;
    private final double _latitudeSeconds;
    private final int _longitudeDegrees;
    private final int _longitudeMinutes;
    private final double _longitudeSeconds;
    private final HEMISPHERE _hemisphere;
    private final DIRECTION _direction;

    /**
     * Splits each absolute value by truncation. For example, 48.8566 gives degrees 48, then
     * 0.8566*60 = 51.396 gives minutes 51, then 0.396*60 = 23.76 gives seconds. An input of
     * exactly 0 counts as S or W, because only a value above 0 gives N or E.
     */
    public Coordinates(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
        _unsignedLatitude = Math.abs(latitude);
        _unsignedLongitude = Math.abs(longitude);
        _latitudeDegrees = (int) _unsignedLatitude;
        _latitudeMinutes = (int) ((_unsignedLatitude - _latitudeDegrees) * 60);
        _latitudeSeconds = (((_unsignedLatitude - _latitudeDegrees) * 60) - _latitudeMinutes) * 60;
        _longitudeDegrees = (int) _unsignedLongitude;
        _longitudeMinutes = (int) ((_unsignedLongitude - _longitudeDegrees) * 60);
        _longitudeSeconds = (((_unsignedLongitude - _longitudeDegrees) * 60) - _longitudeMinutes) * 60;
        _hemisphere = (latitude > 0) ? HEMISPHERE.N : HEMISPHERE.S;
        _direction = (longitude > 0) ? DIRECTION.E : DIRECTION.W;
    }

    /**
     * Only the sign of the degrees picks the hemisphere and direction. Minutes and seconds are
     * stored as given. Degrees of 0 therefore mean S or W, and the rebuilt value comes out
     * negative: 0, 30, 0 gives -0.5. The unsigned values are derived last, from the rebuilt signed
     * ones.
     */
    public Coordinates(int latitudeDegrees, int latitudeMinutes, double latitudeSeconds, int longitudeDegrees, int longitudeMinutes, double longitudeSeconds) {
        _latitudeDegrees       = latitudeDegrees > 0 ? latitudeDegrees : latitudeDegrees * -1;
        _latitudeMinutes       = latitudeMinutes;
        _latitudeSeconds       = latitudeSeconds;
        _longitudeDegrees      = longitudeDegrees > 0 ? longitudeDegrees : longitudeDegrees * -1;
        _longitudeMinutes      = longitudeMinutes;
        _longitudeSeconds      = longitudeSeconds;
        _hemisphere = latitudeDegrees > 0 ? HEMISPHERE.N : HEMISPHERE.S;
        _direction  = longitudeDegrees > 0 ? DIRECTION.E : DIRECTION.W;
        if (_hemisphere.equals(HEMISPHERE.N)) {
            _latitude = _latitudeDegrees + ((double) _latitudeMinutes / 60) + (_latitudeSeconds / 3600);
        } else {
            _latitude = -(_latitudeDegrees + ((double) _latitudeMinutes / 60) + (_latitudeSeconds / 3600));
        }
        if (_direction.equals(DIRECTION.E)) {
            _longitude = _longitudeDegrees + ((double) _longitudeMinutes / 60) + (_longitudeSeconds / 3600);
        } else {
            _longitude = -(_longitudeDegrees + ((double) _longitudeMinutes / 60) + (_longitudeSeconds / 3600));
        }
        _unsignedLatitude = _latitude < 0 ? _latitude * -1 : _latitude;
        _unsignedLongitude = _longitude < 0 ? _longitude * -1 : _longitude;
    }

    /**
     * Both strings must use the same layout, or the result is null. The first layout is a letter
     * followed by decimal degrees, which must contain a dot: "S33.5" gives -33.5. The second
     * layout is letter, degrees and decimal minutes, separated by commas: "N,48,51.396" gives 48 +
     * 51.396/60 = 48.8566. A null string also yields null.
     */
    public static Coordinates fromStrings(String inLatitude, String inLongitude) {
        Coordinates coordinates = null;
        if ((inLatitude != null) && (inLongitude != null)) {
            if (inLatitude.matches("[NS][0-9]*\\.[0-9]*") && inLongitude.matches("[EW][0-9]*\\.[0-9]*")) {
                String latitudeHemisphere = inLatitude.substring(0, 1);
                String longitudeDirection = inLongitude.substring(0, 1);
                int factorLatitude = latitudeHemisphere.equals("N") ? 1 : -1;
                int factorLongitude = longitudeDirection.equals("E") ? 1 : -1;
                double latitude = Double.parseDouble(inLatitude.substring(1)) * factorLatitude;
                double longitude = Double.parseDouble(inLongitude.substring(1)) * factorLongitude;
                coordinates = new Coordinates(latitude, longitude);
            } else {
                String[] splited;
                if (inLatitude.matches("[NS],[0-9]{1,3},[0-9]{1,3}.[0-9]{1,5}") && inLongitude.matches("[EW],[0-9]{1,3},[0-9]{1,3}.[0-9]{1,5}")) {
                    splited = inLatitude.split(",");
                    String latitudeHemisphere = splited[0];
                    int latitudeDegrees = Integer.parseInt(splited[1]);
                    double latitudeMinutes = Double.parseDouble(splited[2]);
                    int factorLatitude = latitudeHemisphere.equals("N") ? 1 : -1;
                    double latitude = (latitudeDegrees + latitudeMinutes / 60) * factorLatitude;
                    splited = inLongitude.split(",");
                    String longitudeDirection = splited[0];
                    int longitudeDegrees = Integer.parseInt(splited[1]);
                    double longitudeMinutes = Double.parseDouble(splited[2]);
                    int factorLongitude = longitudeDirection.equals("E") ? 1 : -1;
                    double longitude = (longitudeDegrees + longitudeMinutes / 60) * factorLongitude;
                    coordinates = new Coordinates(latitude, longitude);
                }
            }

        }
        return coordinates;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public double getUnsignedLatitude() {
        return _unsignedLatitude;
    }

    public double getUnsignedLongitude() {
        return _unsignedLongitude;
    }

    public int getLatitudeDegrees() {
        return _latitudeDegrees;
    }

    public int getLatitudeMinutes() {
        return _latitudeMinutes;
    }

    public double getLatitudeSeconds() {
        return _latitudeSeconds;
    }

    public int getLongitudeDegrees() {
        return _longitudeDegrees;
    }

    public int getLongitudeMinutes() {
        return _longitudeMinutes;
    }

    public double getLongitudeSeconds() {
        return _longitudeSeconds;
    }

    public HEMISPHERE getHemisphere() {
        return _hemisphere;
    }

    public DIRECTION getDirection() {
        return _direction;
    }

    /**
     * mode must not be null, because switching on a null enum throws NullPointerException. The two
     * DMS modes print whole degrees and minutes, then seconds rounded to two places. For 48.8566
     * that is 48° 51' followed by about 23.76 seconds.
     */
    public String getLatitude(ToStringMode mode) {
        String text = "";
        switch (mode) {
            case DECIMAL_DEGREES_SIGNED:
                text = _latitude + "";
                break;
            case DECIMAL_DEGREES_HEMISPHERE_DIRECTION:
                text = (_hemisphere == HEMISPHERE.N ? "N " : "S ") + _unsignedLatitude;
                break;
            case DEGREES_MINUTES_SECONDS_SIGNED:
                text = (_hemisphere == HEMISPHERE.N ? "" : "-") + _latitudeDegrees + "\u00b0 " + _latitudeMinutes + "' " + Utils.round(_latitudeSeconds, 2) + "''";
                break;

            case DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION:
                text = (_hemisphere == HEMISPHERE.N ? "N " : "S ") + _latitudeDegrees + "\u00b0 " + _latitudeMinutes + "' " + Utils.round(_latitudeSeconds, 2) + "''";
                break;
            default:
                text = _latitude + "";
                break;
        }
        return text;
    }

    public String getLongitude(ToStringMode mode) {
        String text = "";
        switch (mode) {
            case DECIMAL_DEGREES_SIGNED:
                text = _longitude + "";
                break;
            case DECIMAL_DEGREES_HEMISPHERE_DIRECTION:
                text = (_direction == DIRECTION.E ? "E " : "W ") + _unsignedLongitude;
                break;
            case DEGREES_MINUTES_SECONDS_SIGNED:
                text = (_direction == DIRECTION.E ? "" : "-") + _longitudeDegrees + "\u00b0 " + _longitudeMinutes + "' " + Utils.round(_longitudeSeconds, 2) + "''";
                break;
            case DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION:
                text = (_direction == DIRECTION.E ? "E " : "W ") + _longitudeDegrees + "\u00b0 " + _longitudeMinutes + "' " + Utils.round(_longitudeSeconds, 2) + "''";
                break;
            default:
                text = _longitude + "";
                break;
        }
        return text;
    }

    /**
     * Prints the signed decimal values, latitude first, joined by ", ".
     */
    @Override
    public String toString() {
        return _latitude + ", " + _longitude;
    }
}
