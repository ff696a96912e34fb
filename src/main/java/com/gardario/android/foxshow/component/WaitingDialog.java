package com.gardario.android.foxshow.component;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

/**
 * Shows a non-cancelable progress dialog with a text prompt. The layout is inflated in onCreate,
 * which runs on the first show, so promptView stays null until then: showWithMessage sets the text
 * only after show, and getPromptText returns null before the first show.
 */
public class WaitingDialog extends AlertDialog {

    private Context context;
    private TextView promptView;

    public WaitingDialog(Context context) {
        super(context);
        this.context = context;
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.waiting_progressbar, null);
        promptView = view.findViewById(R.id.prompt);
        setContentView(view);
    }

    public void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void showWithMessage(String prompt) {
        // A call while the dialog is already showing is ignored, so the prompt text is not
        // updated.
        if (!isShowing()) {
            show();
            promptView.setText(prompt);
        }
    }

    public String getPromptText() {
        if (promptView != null) {
            return promptView.getText().toString();
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
    }
}
