/*
 * Shows the camera settings screen by filling a preference list from the camera_setting XML
 * resource and playing custom enter and exit animations.
 */
package com.rd.kx;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class CameraSettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.camera_setting);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

}
