/*
 * Checks that FileManager returns the context's external files and cache folders as strings,
 * creating each again when it has been deleted.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Test
    public void foldersAreTheAppsAndMadeIfMissing() {
        Platform.context = RuntimeEnvironment.getApplication();
        File data = Platform.context.getExternalFilesDir(null);
        File cache = Platform.context.getExternalCacheDir();
        // Both folders are deleted first so the calls below have to recreate them; the assertion
        // fails if either delete does not succeed.
        assertTrue(data.delete() && cache.delete());
        assertEquals(data.toString(), FileManager.dataDir());
        assertEquals(cache.toString(), FileManager.cacheDir());
        assertTrue(data.isDirectory() && cache.isDirectory());
    }
}
