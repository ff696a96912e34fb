/*
 * Reports that the view at a list position was selected.
 */
package com.gardario.android.foxshow.localparse;

import android.view.View;

public interface ItemSelectListener {
    void onItemSelect(View v, int position);
}
