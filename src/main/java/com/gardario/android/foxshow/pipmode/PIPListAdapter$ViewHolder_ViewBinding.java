/*
 * Binds the pip_check radio button of a row view into the holder's pipCheck field when the binding
 * is built; unbind leaves it in place.
 */
package com.gardario.android.foxshow.pipmode;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public class PIPListAdapter$ViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public PIPListAdapter$ViewHolder_ViewBinding(PIPListAdapter$ViewHolder holder, View view) {
        // Throws when the view has no such id or the view found is not a RadioButton.
        holder.pipCheck = Utils.findRequiredViewAsType(view, R.id.pip_check, "field 'pipCheck'", RadioButton.class);
    }

    @Override
    public void unbind() {
    }

}
