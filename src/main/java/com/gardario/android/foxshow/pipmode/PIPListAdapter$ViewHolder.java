/*
 * Holds the radio button of one list row, filled in by its view binding.
 */
package com.gardario.android.foxshow.pipmode;

import android.widget.RadioButton;

class PIPListAdapter$ViewHolder {
    RadioButton pipCheck;
}
