/*
 * Starts KxspVideoThemeActivty with the intent the base theme list built, keeping its extras.
 */
package com.rd.kx;

import android.content.Intent;

import com.rd.activity.ListThemeActivity;

public class KxspListThemeActivity extends ListThemeActivity {
    @Override
    protected void openTheme(Intent data) {
        data.setClass(this, KxspVideoThemeActivty.class);
        startActivity(data);
    }
}
