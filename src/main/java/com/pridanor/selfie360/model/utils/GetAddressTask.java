/*
 * Looks up an address for a location off the main thread. doInBackground asks the Geocoder for at
 * most one address, and onPostExecute passes the result, or null, to the delegate on the main
 * thread. A missing geocoder, an I/O error or an empty result all become null rather than an
 * exception.
 */
package com.pridanor.selfie360.model.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a location with the Geocoder and hands the first one (or null) to the
 * delegate.
 */
public class GetAddressTask extends AsyncTask<Location, Void, Address> {

    private final Context context;
    private final GetAddressDelegate delegate;

    public GetAddressTask(Context context, GetAddressDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    protected Address doInBackground(Location... locations) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // Only locations[0] is used, so execute must be given at least one location.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        delegate.addressFound(address);
    }

    /** Told the address found, or null. */
    public interface GetAddressDelegate {
        public void addressFound(Address address);
    }
}
