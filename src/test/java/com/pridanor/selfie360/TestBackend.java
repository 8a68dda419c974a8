/*
 * Starts one BackendServer lazily and records its URL in the selfie360.server system property;
 * every helper goes through get(), so any of them starts it. call speaks HTTP to the server
 * directly. postSelfie goes through the app's Volley queue and uses idleUntil to run the main
 * looper until the answer arrives. signUp returns the server's JSON profile with its access_token,
 * which logIn stores and the tests pass on.
 */
package com.pridanor.selfie360;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import backend.BackendServer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultipartSelfieRequest;
import com.google.gson.Gson;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.PreferencesUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * One backend stand-in per test run, on a free port of 127.0.0.1, with "admin" as its admin
 * username; the app reaches it through the setting selfie360.server. Also what tests need to
 * set it up: accounts, a logged-in user, posted selfies, and waiting for the network.
 */
public final class TestBackend {
    /**
     * Static, so one server and its accounts last for the whole test JVM; this is why each test
     * signs up distinct usernames.
     */
    private static BackendServer server;

    private TestBackend() {
    }

    /**
     * Synchronized, so callers on several threads still start only one server.
     */
    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port.
                server = BackendServer.start(0, "admin");
            } catch (IOException e) {
                // Turns the checked failure into an unchecked one, so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
            // Set only once, right after the first start.
            System.setProperty("selfie360.server", server.getUrl());
        }
        return server;
    }

    /** Points the app at the given server, or back at the stand-in when null. */
    public static void server(String url) {
        // Passing null restores the started server's URL.
        System.setProperty("selfie360.server", url == null ? get().getUrl() : url);
    }

    /** Runs the main looper until the condition holds (answers come from other threads), 10 s at most. */
    public static void idleUntil(Callable<Boolean> condition) {
        // Deadline of 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before any idling, so a condition that already holds
            // returns at once.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Runs the tasks posted to the main looper, where Volley delivers responses and UI
                // updates.
                shadowOf(Looper.getMainLooper()).idle();
                // The pause gives background threads time to post their results.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An AssertionError is an Error, not an Exception, so a timeout passes through
            // unwrapped; runtime exceptions are rethrown as they are, and checked ones are
            // wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** Sends a request straight to the stand-in and returns its status and body as "CODE BODY". */
    public static String call(String method, String pathAndQuery, String form) throws IOException {
        // pathAndQuery must begin with "/" and may carry a query string.
        HttpURLConnection connection = (HttpURLConnection) new URL(get().getUrl() + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        // A null form sends no body, as GET and DELETE calls do; an empty string still sends an
        // empty form.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // Reading the code sends the request and waits for the answer.
        int code = connection.getResponseCode();
        // For codes of 400 and up, getInputStream would throw, so the error stream is read
        // instead.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter reads the whole stream as one token; an empty body gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // For example, status 200 with body [] gives "200 []".
            return code + " " + (scanner.hasNext() ? scanner.next() : "");
        }
    }

    /** Creates an account (email USERNAME@mail.test, password "secret1") and returns its profile with its token. */
    public static JSONObject signUp(String username) throws Exception {
        // The username is placed into the JSON as it is, so it must contain no quote or backslash.
        String user = "{\"username\":\"" + username + "\",\"email\":\"" + username + "@mail.test\",\"password\":\"secret1\"}";
        // The whole JSON goes urlencoded in the single form field user.
        String answer = call("POST", "/profiles", "user=" + URLEncoder.encode(user, "UTF-8"));
        // Drops the three-digit status and the space that call puts in front.
        return new JSONObject(answer.substring(4));
    }

    /** Keeps the account's token as the app does after a login. */
    public static void logIn(Context context, JSONObject profile) throws Exception {
        // No request is made; only the token preference changes.
        PreferencesUtils.setStringPreference(context, PreferencesUtils.PreferencesEnum.ACCESS_TOKEN,
                profile.getString("access_token"));
    }

    /** Posts a selfie of the given frames (solid JPEGs) through the app's own upload request. */
    public static Selfie postSelfie(Context context, JSONObject owner, String selfieJson, int frames) throws Exception {
        final List<File> images = new ArrayList<File>();
        // Each frame is a solid 8x8 colour with red at 40 * i, for example rgb(0, 90, 200) for
        // frame 0 and rgb(40, 90, 200) for frame 1.
        for (int i = 0; i < frames; i++) {
            File file = File.createTempFile("frame" + i, ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 90, 200));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            images.add(file);
        }
        final String[] answer = new String[1];
        // The given JSON supplies the selfie's fields, such as selfie_type.
        Selfie selfie = new Gson().fromJson(selfieJson, Selfie.class);
        // This constructor takes the error listener before the success listener.
        VolleySingleton.getInstance(context).getRequestQueue().add(new MultipartSelfieRequest(
                "https://api.example/selfies?access_token=" + owner.getString("access_token"),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        answer[0] = "error " + error;
                    }
                }, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        answer[0] = response;
                    }
                }, images, selfie));
        // Waits for either outcome, since both listeners fill answer.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        // Parses the server's answer as the created selfie, with the id, user and URLs that the
        // tests use.
        return new Gson().fromJson(answer[0], Selfie.class);
    }
}
