/*
 * Keeps the login state as an access token in the preferences. loginUser posts the credentials
 * through the shared Volley queue and stores the token from the reply.
 * getCurrentAccessTokenParameter turns the stored token into a query parameter that other requests
 * append, and logoutUser removes it. The Facebook session is checked on its own, and logging out
 * does not touch it.
 */
package com.pridanor.selfie360.model.utils;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.facebook.Session;
import com.pridanor.selfie360.model.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in and out: the backend's access token is kept in the preferences.
 */
public class LoginHelper {

    /**
     * Posts the credentials to the backend; on success stores the returned access_token, then
     * calls the listener with the profile.
     */
    public static void loginUser(final Context context, final String email, final String password,
            final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<JSONObject> request = new Request<JSONObject>(Request.Method.POST, "https://api.example/login", errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these into the POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the Content-Type header. A body that is not a JSON
                    // object becomes a ParseError for the error listener.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                // The token is stored before the listener runs, so the listener already sees the
                // user as logged in. A reply without access_token stores null, which removes any
                // stored token.
                PreferencesUtils.setStringPreference(context, PreferencesUtils.PreferencesEnum.ACCESS_TOKEN,
                        response.optString("access_token", null));
                listener.onResponse(response);
            }
        };
        // Left out of the cache, so every login reaches the backend.
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }

    /** "access_token=&lt;token&gt;" for a URL's query, or null when not logged in. */
    public static String getCurrentAccessTokenParameter(Context context) {
        String token = PreferencesUtils.getStringPreference(context, PreferencesUtils.PreferencesEnum.ACCESS_TOKEN);
        // Uri.encode escapes the token for the query: "a b" becomes access_token=a%20b. An empty
        // token counts as logged out.
        return token == null || token.isEmpty() ? null : "access_token=" + Uri.encode(token);
    }

    public static boolean isConnectedWithSelfie(Context context) {
        return getCurrentAccessTokenParameter(context) != null;
    }

    /** True when a Facebook session is open. */
    public static boolean isConnectedWithFacebook(Context context) {
        Session session = Session.getActiveSession();
        // The context is not used. No active session counts as not connected.
        return session != null && session.isOpened();
    }

    /** Forgets the access token. */
    public static void logoutUser(Context context) {
        PreferencesUtils.setStringPreference(context, PreferencesUtils.PreferencesEnum.ACCESS_TOKEN, null);
    }
}
