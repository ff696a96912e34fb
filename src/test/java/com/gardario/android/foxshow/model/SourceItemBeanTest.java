/*
 * Round-trips a list of source slots through Gson, then checks equality on the result. A filled
 * slot keeps its path, and a newly built item with the same id and path is found by contains.
 * Neither a different file nor a blank item is found.
 */
package com.gardario.android.foxshow.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The source dialog keeps its six slots as JSON and rejects a file that already has a slot. */
public class SourceItemBeanTest {

    /**
     * Builds a filled slot; an empty slot is a plain new SourceItem() with no id or path set.
     */
    public static SourceItem file(int id, String path) {
        SourceItem item = new SourceItem();
        item.setId(id);
        item.setPath(path);
        return item;
    }

    @Test
    public void savedSlotsComeBackAndRepeatsAreFound() {
        List<SourceItem> slots = new ArrayList<>();
        slots.add(file(1234, "/sdcard/DCIM/clip.mp4"));
        slots.add(new SourceItem());
        slots.add(new SourceItem());
        SourceItemBean bean = new SourceItemBean();
        bean.setSourceItems(slots);

        Gson gson = new Gson();
        // Serialises with the explicit bean class and parses it back, so the asserts below run on
        // fresh objects, not on those in slots.
        List<SourceItem> loaded = gson.fromJson(gson.toJson(bean, SourceItemBean.class), SourceItemBean.class).getSourceItems();

        assertEquals(3, loaded.size());
        assertEquals("/sdcard/DCIM/clip.mp4", loaded.get(0).getPath());
        // Passes only because equality compares content: the loaded item and this new one are
        // distinct objects.
        assertTrue(loaded.contains(file(1234, "/sdcard/DCIM/clip.mp4")));
        assertFalse(loaded.contains(file(1235, "/sdcard/DCIM/other.mp4")));
        // empty slots are not "the same file"
        assertFalse(loaded.contains(new SourceItem()));
    }
}
