/*
 * Checks the first start from Locus's menu before any setup. With no folder stored,
 * Activity_Import toasts that and finishes. With the storage permissions refused, it requests them
 * and builds no buttons.
 */
package cz.taldeno.locusaddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;

/**
 * The add-on started from Locus's menu, before anything is set.
 */
public class StartTest extends AddonTestBase {

    @Test
    public void withNoDatabasesFolderSetItSaysSoAndCloses() {
        Activity activity = locus.open();
        assertTrue(activity instanceof Activity_Import);
        assertEquals(string(R.string.folderWithDbsNotSet), lastToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withPermissionsRefusedItAsksForThemAndBuildsNoScreen() {
        prefs("path_databases", folder.getPath());
        shadowOf(locus.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = locus.open();
        // Unlike the case without a folder, it neither finishes nor toasts while the permission
        // request is pending.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(activity.findViewById(R.id.LL_Buttons));
        assertFalse(activity.isFinishing());
        assertTrue(locus.toasts().isEmpty());
    }
}
