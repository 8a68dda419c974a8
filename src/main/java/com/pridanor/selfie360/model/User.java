/*
 * Holds a selfie's author as Gson reads it from the backend's JSON. It has getters only, and Gson
 * fills the fields directly.
 */
package com.pridanor.selfie360.model;

import java.io.Serializable;

/**
 * A selfie's author as the backend gives it; field names are the JSON keys.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String username;
    private String profile_url;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getProfile_url() {
        return profile_url;
    }
}
