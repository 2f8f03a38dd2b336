/*
 * Checks, in a Robolectric activity, that the manifest gives the app the expected package name,
 * label, icon and theme, and that both generated R classes resolve the same label text and a
 * loadable icon.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import com.ixtatia.rescueassist.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void activityShowsTheAppsLabelIconAndTheme() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals("com.ixtatia.rescueassist.android", activity.getPackageName());
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.drawable.app_icon, app.icon);
        assertEquals(R.style.UnityThemeSelector, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("Mini Capture", activity.getTitle().toString());
        // Reading the label through the other generated R class as well checks that its ids point
        // at the same resources as the app's own.
        assertEquals("Mini Capture", activity.getString(de.fraunhofer.igd.vrar.vlsdk.R.string.app_name));
        assertNotNull(activity.getDrawable(de.fraunhofer.igd.vrar.vlsdk.R.drawable.app_icon));
    }
}
