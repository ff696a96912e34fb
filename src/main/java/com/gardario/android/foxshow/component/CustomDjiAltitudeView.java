/*
 * A dashboard altitude widget with its own layout and an "H:" title. Each update copies the
 * widget's value string into the value text, and an exact "NaN" value shows as "0.0".
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import dji.keysdk.DJIKey;
import dji.ux.widget.dashboard.AltitudeWidget;

public class CustomDjiAltitudeView extends AltitudeWidget {
    private TextView valueText;

    public CustomDjiAltitudeView(Context context) {
        this(context, (AttributeSet)null);
    }

    public CustomDjiAltitudeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDjiAltitudeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initView(Context context, AttributeSet attrs, int defStyle) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_dji_custom_distance, this);

        TextView titleText = (TextView)rootView.findViewById(R.id.dji_param_title);
        titleText.setText("H:");

        this.valueText = (TextView)rootView.findViewById(R.id.dji_param_value);
    }

    @Override
    public void updateWidget(DJIKey djiKey) {

        // valueText stays null until initView has assigned it, so updates before then are skipped.
        if (this.valueText != null){
            if (getValue().equals("NaN")){
                this.valueText.setText("0.0");
            } else {
                this.valueText.setText(this.getValue());
            }
        }

    }
}
