/*
 * AudioRecord position listener whose marker and periodic callbacks both do nothing when the
 * events arrive.
 */
package com.gardario.android.foxshow.recorder;

import android.media.AudioRecord;

class RecordPositionListener implements AudioRecord.OnRecordPositionUpdateListener {
    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
    }
}
