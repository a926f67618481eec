/*
 * An activity that only inflates the video picker layout when created.
 */
package com.rd.kx;

import android.app.Activity;
import android.os.Bundle;

public class VideoPickerActivity extends Activity
{
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.video_picker);
  }
}
