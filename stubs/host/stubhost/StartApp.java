/*
 * Start runner, not app code: the host's part of starting a program in Robolectric. It starts the stand-in
 * servers, launches the given launcher activity as Android would, lets it run its own way (its timers and
 * the activities that it starts) to its first real screen, then prints that screen's visible views and
 * writes a PNG of it to target/start/. Run as the README says:
 *   mvn -q test -Dtest=StartApp -Dlauncher=<activity class> -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The servers and settings are ready before the app is created (its start sends the editing SDK's key check). */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
		if (System.getProperty("portal.address") == null) {
			System.setProperty("portal.address", "127.0.0.1");
		}
		if (System.getProperty("chat.address") == null) {
			System.setProperty("chat.address", "127.0.0.1");
		}
	}

	@Test
	public void start() throws Exception {
		Class<? extends Activity> launcher = Class.forName(System.getProperty("launcher", "com.rd.kx.LogoActivity"))
				.asSubclass(Activity.class);
		Activity activity = Host.launch(launcher);
		for (int second = 0; second < 10; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(screen, next).setup().get();
			}
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getName());
		print(root, "");
		File out = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
		out.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("picture: " + out.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Resources.NotFoundException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			line.append(" \"").append(text.getText()).append('"');
			if (text.getText().length() == 0 && text.getHint() != null) {
				line.append(" hint \"").append(text.getHint()).append('"');
			}
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
