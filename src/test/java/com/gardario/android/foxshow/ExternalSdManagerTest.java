/*
 * Exercises the static ExternalSdManager switch and copy. With the switch off, nothing reaches the
 * card path. With it on, the clip ends up there, its source is removed, and a registered screen
 * receives the new path in its added list. The work finishes off the calling thread, so results
 * are polled for.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A clip moved to the removable card is copied, its source deleted, and the screen told to add it to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSdManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StringPairTest.Screen screen;

    @After
    public void unregister() {
        // The switch is static, so it is put back off for whatever test runs next.
        ExternalSdManager.setMediaFileToSd(false);
        EventBusHolder.getInstance().unregisterEventBus(screen);
    }

    @Test
    public void enabledCopyMovesTheClipAndAnnouncesIt() throws Exception {
        screen = Robolectric.buildActivity(StringPairTest.Screen.class).setup().get();
        EventBusHolder.getInstance().registerEventBus(screen);
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[3000]);
        File card = new File(folder.newFolder("tvu-external"), "clip.mp4");

        ExternalSdManager.copyFileToExternalSd(clip.getPath(), card.getPath());
        assertFalse(card.exists());

        ExternalSdManager.setMediaFileToSd(true);
        ExternalSdManager.copyFileToExternalSd(clip.getPath(), card.getPath());
        // Up to 5 s for the screen to hear of the new file through the event bus.
        for (int i = 0; i < 100 && screen.added.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(card.getPath(), screen.added.get(0));
        assertEquals(3000, card.length());
        assertTrue(!clip.exists());
    }

    @Test
    public void failedCopyKeepsTheClip() throws Exception {
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[3000]);
        ExternalSdManager.setMediaFileToSd(true);
        // The gone folder is never created, so the copy has nowhere to write and fails.
        ExternalSdManager.copyFileToExternalSd(clip.getPath(), new File(folder.getRoot(), "gone/clip.mp4").getPath());
        // Waits up to 1 s for a deletion that must not happen, stopping early if the clip does go.
        for (int i = 0; i < 20 && clip.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the clip was deleted though the copy failed", clip.exists());
    }
}
