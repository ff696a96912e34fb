/*
 * Checks that MetadataAdapter renders the item at a row's position, and that the row's delete
 * button removes that item from the very list passed to the constructor, so the list size and
 * getCount drop together.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: a metadata row shows its item, and its delete button removes it from the editor's list. */
@RunWith(RobolectricTestRunner.class)
public class MetadataAdapterTest {
    @Test
    public void deleteButtonRemovesTheRowsItem() {
        Context context = RuntimeEnvironment.getApplication();
        List<MetaDataItem> items = new ArrayList<>();
        items.add(new MetaDataItem("Camera", "A"));
        items.add(new MetaDataItem("Place", "Studio 2"));
        MetadataAdapter adapter = new MetadataAdapter(context, items);

        // Position 1 is the second item. The FrameLayout parent only supplies layout params for
        // inflation.
        View row = adapter.getView(1, null, new FrameLayout(context));
        assertEquals("Studio 2", ((TextView) row.findViewById(R.id.tv_item_content)).getText().toString());
        // The removal is visible in the caller's own items list, as the size check below shows.
        row.findViewById(R.id.delete_metadata_item).performClick();

        assertEquals(1, items.size());
        assertEquals("Camera", items.get(0).getName());
        assertEquals(1, adapter.getCount());
    }
}
