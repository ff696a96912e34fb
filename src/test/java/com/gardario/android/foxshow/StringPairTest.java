/*
 * Registers a small Activity as an EventBus subscriber and checks that a gallery request carried
 * as a StringPair reaches it only after it is registered with the bus that EventBusHolder hands
 * out. The @After step unregisters the same screen, so the shared bus keeps no reference to it
 * between tests.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A copy to the external SD card tells the recorder screen to add the file to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class StringPairTest {

    public static class Screen extends Activity {
        final List<String> added = new ArrayList<>();

        @Subscribe
        public void getMessage(StringPair stringPair) {
            // String.matches tests the whole string as a regular expression, so only a first value
            // of exactly "add_gallary" is collected.
            if (stringPair.getFirst().matches("add_gallary")) {
                added.add(stringPair.getSecond());
            }
        }
    }

    private Screen screen;

    @After
    public void unregister() {
        EventBusHolder.getInstance().unregisterEventBus(screen);
    }

    @Test
    public void galleryEventReachesTheRegisteredScreenOnly() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        StringPair pair = new StringPair();
        pair.setPair("add_gallary", "/sdcard/clip.mp4");

        // This dispatch happens before registration, so it must not be delivered. The size check
        // below expects exactly one entry, from the second dispatch.
        StringPair.DEFAULT.dispatch(pair);
        EventBusHolder.getInstance().registerEventBus(screen);
        StringPair.DEFAULT.dispatch(pair);

        assertEquals(1, screen.added.size());
        assertEquals("/sdcard/clip.mp4", screen.added.get(0));
    }
}
