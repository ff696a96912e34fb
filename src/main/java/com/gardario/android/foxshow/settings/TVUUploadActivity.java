/*
 * Lists the .mp4 files of the app folder by name and, on a tap, opens MetadataConfiguration for
 * that file with its absolute path and a flag naming this screen as the caller. clips and the
 * adapter's names are filled in the same sorted order, so a list position indexes straight into
 * clips.
 */
package com.gardario.android.foxshow.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.MetadataConfiguration;

import java.io.File;
import java.util.Arrays;

/**
 * The upload screen ("android.intent.action.FOX_TVU_UPLOAD", "android.intent.action.TVU_UPLOAD"): the clips
 * recorded in the app folder; a clip opens its metadata for editing.
 */
public class TVUUploadActivity extends ListActivity {

    private File[] clips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listFiles returns null when the folder is missing or unreadable; the empty array below
        // then gives an empty list instead of a crash.
        clips = new File(TvuUtils.appDirPath).listFiles((dir, name) -> name.endsWith(".mp4"));
        if (clips == null) {
            clips = new File[0];
        }
        // All files share one folder, so sorting by path orders them by file name.
        Arrays.sort(clips);
        String[] names = new String[clips.length];
        for (int i = 0; i < clips.length; i++) {
            names[i] = clips[i].getName();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, MetadataConfiguration.class);
        intent.putExtra("TVUUploadActivity", true);
        intent.putExtra("selectFile", clips[position].getAbsolutePath());
        startActivity(intent);
    }
}
