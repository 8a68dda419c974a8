/*
 * Carries an account between the backend's JSON, which Gson maps onto the fields by name, and the
 * app's screens, which can pass it along because it is Serializable. The copy constructor gives a
 * separate object that can be edited without touching the original. likesSelfie links a profile to
 * a Selfie through the selfie's list of likes.
 */
package com.pridanor.selfie360.model;

import java.io.Serializable;

/**
 * An account as the backend gives and takes it; field names are the JSON keys.
 */
public class Profile implements Serializable {

    /**
     * Fixed, so serialized profiles still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String username;
    private String email;
    /**
     * This is only set, never read here. Gson writes it out with the other fields when the profile
     * is sent.
     */
    private String password;
    private String password_confirmation;
    private String profile_url;
    private String access_token;
    private boolean admin;

    public Profile() {
    }

    /** Copy of every field of the given profile. */
    public Profile(Profile profile) {
        id = profile.id;
        name = profile.name;
        username = profile.username;
        email = profile.email;
        password = profile.password;
        password_confirmation = profile.password_confirmation;
        profile_url = profile.profile_url;
        access_token = profile.access_token;
        admin = profile.admin;
    }

    /** True when this profile's id is among the selfie's likes. */
    public boolean likesSelfie(Selfie selfie) {
        // id is boxed to an Integer, so contains compares by value. A selfie with no like list
        // gives false rather than failing.
        return selfie.getLikes() != null && selfie.getLikes().contains(id);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassword_confirmation(String password_confirmation) {
        this.password_confirmation = password_confirmation;
    }

    public String getProfile_url() {
        return profile_url;
    }

    public String getAccess_token() {
        return access_token;
    }

    public boolean isAdmin() {
        return admin;
    }
}
