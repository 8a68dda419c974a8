/*
 * Settings screen that shows its own layout on top of the shared main-view base activity.
 */
package com.pridanor.selfie360.view.main;

import android.os.Bundle;

import com.pridanor.selfie360.R;

public class SettingsActivity extends AbstractMainView {

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base onCreate runs, so it is already in place during the
        // base setup.
        setContentView(R.layout.settings_activity);
        super.onCreate(savedInstanceState);
    }
}
