/*
 * One Robolectric test of PlayVideoActivity playing a local file full screen with a simulated 6000
 * ms player. It checks autoplay in landscape, the seek bar and time label after 3 s, the controls
 * hiding, a tap that shows them and a second tap that pauses, a drag that seeks, resuming, and the
 * release of the player on back. Time passes only through idle, which advances the main looper's
 * clock, so playback progress needs no real waiting.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.res.ResIds;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

/** A local file played full screen, as the video list's expand button opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesSeeksAndStopsOnBack() throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			// 1024 zero bytes are enough for the path to exist; PlayerDevice provides the
			// duration.
			out.write(new byte[1024]);
		}
		PlayerDevice.install(6000);
		PlayVideoActivity screen = Host.start(PlayVideoActivity.class, new Intent().putExtra("localpath", video.getPath())
				.putExtra("width", PlayerDevice.WIDTH).putExtra("height", PlayerDevice.HEIGHT));
		TextureViewPlayer player = (TextureViewPlayer) screen.findViewById(ResIds.ViewIds.video_player);
		View controls = screen.findViewById(ResIds.ViewIds.control_bar);
		SeekBar seekBar = (SeekBar) screen.findViewById(ResIds.ViewIds.seek_bar);
		PlayerDevice.showSurfaces(player);
		idle(100);
		assertTrue(player.isPlaying());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());

		// the bar follows playback in percent; the controls hide after 3 s
		idle(3000);
		// 3100 ms of a 6000 ms clip is about 52 percent; the tolerance of 2 takes in the first 100
		// ms and the timing of the updates.
		assertEquals(50, seekBar.getProgress(), 2);
		assertEquals("00:03", ((TextView) screen.findViewById(ResIds.ViewIds.current_time_text)).getText().toString());
		assertEquals(View.GONE, controls.getVisibility());

		// a tap shows them, a second one pauses
		player.performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		player.performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(ResIds.ViewIds.play_button).getVisibility());

		// dragging to a quarter seeks to 1.5 s
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 25, true);
		// The 300 ms idle gives the seek time to reach the player before the position is read.
		idle(300);
		assertEquals(1500, player.getCurrentPosition());

		screen.findViewById(ResIds.ViewIds.play_button).performClick();
		assertTrue(player.isPlaying());
		screen.findViewById(ResIds.ViewIds.back_button).performClick();
		// Back releases the media player and finishes the screen.
		assertFalse(player.hasMediaPlayer());
		assertTrue(screen.isFinishing());
	}
}
