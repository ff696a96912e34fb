/*
 * Reports clicks and long clicks on a view at a list position.
 */
package com.gardario.android.foxshow.localparse;

import android.view.View;

public interface ItemActionListener {
    void onItemClick(View v, int position);

    void onItemLongClick(View v, int position);
}
