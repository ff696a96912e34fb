/*
 * Checks the clip upload screen against a temporary app directory. Both upload actions must
 * resolve to TVUUploadActivity, and the screen must list only the .mp4 files found in the
 * directory. Clicking a clip must start MetadataConfiguration with a flag and that clip's absolute
 * path. TvuUtils.appDirPath is the shared static that points the screen at the folder, so it is
 * set before any file is made or the screen is built.
 */
package com.gardario.android.foxshow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.MetadataConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Both upload actions open the clip list; a clip opens its metadata editor for that file. */
@RunWith(RobolectricTestRunner.class)
public class TVUUploadActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadListsClipsAndOpensTheChosenOnesMetadata() throws Exception {
        TvuUtils.appDirPath = folder.getRoot().getPath();
        // Three files are made, but only the two .mp4 clips are expected in the list; the .xml
        // file beside one of them is left out.
        File second = folder.newFile("20261215_1200.mp4");
        folder.newFile("20261215_1100.mp4");
        folder.newFile("20261215_1100.xml");
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{"android.intent.action.FOX_TVU_UPLOAD", "android.intent.action.TVU_UPLOAD"}) {
            // Each action is resolved through the package manager, so this checks the manifest's
            // routing, not a direct class start.
            assertEquals(TVUUploadActivity.class.getName(),
                    app.getPackageManager().resolveActivity(new Intent(action), 0).activityInfo.name);
        }

        TVUUploadActivity screen = Robolectric.buildActivity(TVUUploadActivity.class,
                new Intent("android.intent.action.TVU_UPLOAD")).setup().get();
        assertEquals(2, screen.getListAdapter().getCount());
        // The 1200 clip comes second, after the 1100 one, and it is the one clicked at position 1
        // below.
        assertEquals("20261215_1200.mp4", screen.getListAdapter().getItem(1));
        shadowOf(screen.getListView()).performItemClick(1);

        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(MetadataConfiguration.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("TVUUploadActivity", false));
        // The path must be the absolute one of the clicked file in the temporary folder, not just
        // the name shown in the list.
        assertEquals(second.getAbsolutePath(), edit.getStringExtra("selectFile"));
    }
}
