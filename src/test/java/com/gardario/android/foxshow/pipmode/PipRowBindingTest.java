/*
 * Builds a row view by hand holding a RadioButton with id pip_check. It binds a fresh
 * PIPListAdapter$ViewHolder to that row through ButterKnife and checks that pipCheck is that very
 * button.
 */
package com.gardario.android.foxshow.pipmode;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.gardario.android.tvutalkshow.R;

import butterknife.ButterKnife;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: a PiP row's radio button is bound into its holder by the runtime's view binding. */
@RunWith(RobolectricTestRunner.class)
public class PipRowBindingTest {
    @Test
    public void rowRadioButtonIsBound() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout row = new FrameLayout(context);
        RadioButton check = new RadioButton(context);
        check.setId(R.id.pip_check);
        row.addView(check);

        PIPListAdapter$ViewHolder holder = new PIPListAdapter$ViewHolder();
        ButterKnife.bind(holder, row);
        // Uses assertSame, so binding must find this view by id in the row rather than supply
        // another one.
        assertSame(check, holder.pipCheck);
    }
}
