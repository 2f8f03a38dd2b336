/*
 * Checks that PermissionRequester collects permissions added one at a time, asks the activity only
 * for those not yet granted, and makes no request at all once every one is granted.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    @Test
    public void asksForTheMissingPermissionsOnlyAndNothingWhenAllAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is added twice, yet the request below lists it once, so duplicates are
        // expected to be dropped.
        PermissionRequester.addPermissionToRequest(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.setupActivity(Activity.class);
        PermissionRequester.requestPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // CAMERA was granted above, so only RECORD_AUDIO is left to ask for.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A fresh activity keeps the earlier request out of getLastRequestedPermission, so null
        // here means no request was made; the permissions added above are still the ones checked.
        Activity granted = Robolectric.setupActivity(Activity.class);
        PermissionRequester.requestPermissions(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
