/*
 * A dashboard distance-to-home widget that uses the same layout as the altitude widget but leaves
 * the title at its layout default. Each update copies the widget's value string into the value
 * text, and an exact "NaN" value shows as "0.0".
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import dji.keysdk.DJIKey;
import dji.ux.widget.dashboard.DistanceHomeWidget;

public class CustomDjiDistanceView extends DistanceHomeWidget {
    private TextView valueText;

    public CustomDjiDistanceView(Context context) {
        this(context, (AttributeSet)null);
    }

    public CustomDjiDistanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDjiDistanceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initView(Context context, AttributeSet attrs, int defStyle) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_dji_custom_distance, this);
        this.valueText = (TextView)rootView.findViewById(R.id.dji_param_value);
    }

    @Override
    public void updateWidget(DJIKey djiKey) {

        if (this.valueText != null){
            if (getValue().equals("NaN")){
                this.valueText.setText("0.0");
            } else {
                this.valueText.setText(this.getValue());
            }
        }

    }
}
