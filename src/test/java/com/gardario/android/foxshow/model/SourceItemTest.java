package com.gardario.android.foxshow.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J5: a video already in the stored source slots is seen as a repeat when picked again. */
public class SourceItemTest {
    private static SourceItem video(int id, String path) {
        SourceItem item = new SourceItem();
        item.setId(id);
        item.setPath(path);
        return item;
    }

    @Test
    public void storedSlotsRecogniseAVideoPickedAgain() {
        List<SourceItem> slots = new ArrayList<>();
        slots.add(video(42, "/sdcard/DCIM/a.mp4"));
        slots.add(new SourceItem());
        SourceItemBean bean = new SourceItemBean();
        bean.setSourceItems(slots);
        Gson gson = new Gson();
        List<SourceItem> restored = gson.fromJson(gson.toJson(bean), SourceItemBean.class).getSourceItems();

        SourceItem picked = video(42, "/sdcard/DCIM/a.mp4");
        picked.setDuration(12000);
        assertTrue(restored.contains(picked));
        assertFalse(restored.contains(video(43, "/sdcard/DCIM/b.mp4")));
        assertFalse(restored.contains(video(42, "/sdcard/DCIM/b.mp4")));
    }
}
