/*
 * Host set-up, not app code: Robolectric's own TabHost shadow adds each tab's indicator to the TabHost
 * instead of its TabWidget. These shadows, named in robolectric.properties, take the place of it and of
 * its TabSpec shadow and implement nothing, so TabHost runs as Android's own code.
 */
package stubhost;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
