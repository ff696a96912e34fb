/*
 * Shows a non-focusable popup, built from the double_vertical_seekbar layout, with two seek bars,
 * a value label for each and a reset button. While either bar is dragged, both labels become
 * visible and each one moves along its bar to follow its progress; on release both hide again.
 * Reset sets both bars to 0 and calls the onLeftProgress and onRightProgress hooks. Those hooks
 * are empty here, so a subclass overrides them to act on the reset.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

public class DoubleVerticalSeekBarPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TextView leftProgressText;
    private TextView rightProgressText;
    private SeekBar leftSeekBar;
    private SeekBar rightSeekBar;
    private Button resetButton;
    private Context context;

    public DoubleVerticalSeekBarPopup(Context context) {
        super(context);

        this.context = context;

        initViews();
    }


    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.double_vertical_seekbar, null, false);

        resetButton = view.findViewById(R.id.btn_reset_double_progress);
        leftProgressText = view.findViewById(R.id.tv_left_progress);
        rightProgressText = view.findViewById(R.id.tv_right_progress);
        leftSeekBar = view.findViewById(R.id.left_vertical_seekbar);
        rightSeekBar = view.findViewById(R.id.right_vertical_seekbar);

        resetButton.setOnClickListener(this);

        leftSeekBar.setOnSeekBarChangeListener(this);
        rightSeekBar.setOnSeekBarChangeListener(this);

        setContentView(view);

        // Outside touches reach the popup and, with the background set below, dismiss it;
        // setFocusable(false) leaves key input with the window underneath.
        setOutsideTouchable(true);
        setFocusable(false);

        // A transparent drawable gives the popup a background without drawing one, which
        // PopupWindow needs for outside-touch dismissal on older platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Hook for subclasses. In this class it is called only from the reset click, with 0, and not
     * when a bar is dragged.
     */
    public void onLeftProgress(int progress) {
    }

    public void onRightProgress(int progress) {
    }

    @Override
    public void onClick(View v) {
        // The hooks run before the bars are reset. setProgress(0) then fires onProgressChanged for
        // any bar that was not at 0, which moves its label back to the start.
        onLeftProgress(0);
        onRightProgress(0);
        leftSeekBar.setProgress(0);
        rightSeekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.left_vertical_seekbar:
                leftProgressText.setText(String.valueOf(progress));
                // Moves the label up by progress/max of the bar's width minus half the label
                // height, where the half uses integer division. With width 400, label height 40,
                // max 100 and progress 50 this gives -50*(400-20)/100 = -190 px.
                leftProgressText.setTranslationY(-(float) progress * (seekBar.getWidth() - leftProgressText.getHeight() / 2) / seekBar.getMax());
                break;
            case R.id.right_vertical_seekbar:
                rightProgressText.setText(String.valueOf(progress));
                rightProgressText.setTranslationY(-(float) progress * (seekBar.getWidth() - rightProgressText.getHeight() / 2) / seekBar.getMax());
                break;
        }
        Log.d("DoubleVerticalSeekBar", "onProgressChanged: progress = " + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("DoubleVerticalSeekBar", "onStartTrackingTouch: ");
        // Both labels show, whichever bar is touched.
        leftProgressText.setVisibility(View.VISIBLE);
        rightProgressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("DoubleVerticalSeekBar", "onStopTrackingTouch: ");
        leftProgressText.setVisibility(View.INVISIBLE);
        rightProgressText.setVisibility(View.INVISIBLE);
    }

}
