/*
 * Models a selfie for Gson and adds three helpers: the frame duration taken from speed, the local
 * file of the selfie's GIF, and a DELETE on the backend sent through a given Volley queue. The
 * boxed fields such as speed and filesize can be null, and Gson leaves them out of the JSON when
 * unset.
 */
package com.pridanor.selfie360.model;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.pridanor.selfie360.Selfie360App;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * A selfie as the backend gives and takes it; field names are the JSON keys. likes holds the ids
 * of the users who like it, speed is in frames per second.
 */
public class Selfie implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private User user;
    private Urls urls;
    /**
     * Holds the ids of the users who like the selfie. Profile.likesSelfie reads it, and it stays
     * null when the JSON has no such key.
     */
    private List<Integer> likes;
    private String selfie_type;
    private int num_photos;
    private float latitude;
    private float longitude;
    private String description;
    private Integer filesize;
    private String date_taken;
    private String created_at;
    private Float speed;
    private List<String> tags;
    private String share_path;

    /** Milliseconds per frame from the speed, null when there is no speed. */
    public Integer getFrameDuration() {
        // The division is done in float, then rounded: speed 12 gives 1000 / 12 = 83.33, so 83 ms.
        // A speed of 0 or below also gives null, so the code never divides by zero.
        return speed == null || speed <= 0 ? null : Math.round(1000 / speed);
    }

    /** The GIF of this selfie in the pictures folder, named as PostActivity names a posted one. */
    public File getGifFile() {
        // The name depends only on id, so every call gives the same path. A selfie whose id was
        // never set gives selfie_0.gif.
        return new File(Selfie360App.getPicturesFolder(), "selfie_" + id + ".gif");
    }

    /** Deletes this selfie on the backend; the body "true" means deleted. */
    public void deleteSelfie(RequestQueue queue, String tokenParameter, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // tokenParameter is appended after the question mark as it stands. It must already be a
        // query string, like the one LoginHelper.getCurrentAccessTokenParameter returns.
        StringRequest request = new StringRequest(Request.Method.DELETE,
                "https://api.example/selfies/" + id + "?" + tokenParameter, listener, errorListener);
        // This keeps the reply to a delete out of Volley's cache.
        request.setShouldCache(false);
        queue.add(request);
    }

    public int getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Urls getUrls() {
        return urls;
    }

    public List<Integer> getLikes() {
        return likes;
    }

    public String getSelfie_type() {
        return selfie_type;
    }

    public void setSelfie_type(String selfie_type) {
        this.selfie_type = selfie_type;
    }

    public void setNum_photos(int num_photos) {
        this.num_photos = num_photos;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    public void setDate_taken(String date_taken) {
        this.date_taken = date_taken;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getShare_path() {
        return share_path;
    }
}
