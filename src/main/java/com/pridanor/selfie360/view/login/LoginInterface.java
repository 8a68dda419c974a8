/*
 * Callbacks the login fragments use to reach their host activity: storing the username, email and
 * password, swapping screens, and starting account creation, login, logout or skip.
 */
package com.pridanor.selfie360.view.login;

import android.app.Fragment;

import com.android.volley.Response;

public interface LoginInterface {
    public void replaceForFragment(Fragment fragment);
    public void setUsername(String username);
    public void setEmail(String email);
    public void setPassword(String password);

    public void createUser();
    public void loginUser(Response.ErrorListener errorListener);
    public void logoutUser();

    public void skipLogin();

}
