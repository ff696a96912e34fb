/*
 * Builds the app's alert dialogs and a single waiting dialog from the context it was given. Both
 * alert builders inflate the same message layout, set its text from a resource id and add an OK
 * button; the finishing variant also closes the given activity when OK is tapped. The waiting
 * dialog is kept in a field, so showProgressDialog and dismissProgressDialog act only on the
 * dialog made by the latest createProgressDialog call, and do nothing before the first one.
 */
package com.gardario.android.foxshow.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

public class DialogHelper {

    private Context context;

    private ProgressDialog progressDialog;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public Dialog createAlertDialog(int titleId, int messageId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is null because the view is attached to the dialog later through setView, not
        // to a parent here.
        View messageView = inflater.inflate(R.layout.alert_message, null);
        TextView textMessage = (TextView) messageView.findViewById(R.id.text_alert_message);
        textMessage.setText(messageId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(titleId)
                .setView(messageView)
                .setPositiveButton(R.string.dialog_ok, null);
        return builder.create();
    }

    public Dialog createFinishingAlertDialog(int titleId, int messageId, final Activity activity) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View messageView = inflater.inflate(R.layout.alert_message, null);
        TextView textMessage = (TextView) messageView.findViewById(R.id.text_alert_message);
        textMessage.setText(messageId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(titleId)
                .setView(messageView)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAndRemoveTask exists only from API 21, so older devices fall back
                        // to plain finish.
                        if (Build.VERSION.SDK_INT >= 21)
                            activity.finishAndRemoveTask();
                        else
                            activity.finish();
                    }
                });
        return builder.create();
    }

    public ProgressDialog createProgressDialog() {

        // Each call replaces the stored dialog, so a previously created one that is still showing
        // can no longer be dismissed through this helper.
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(context.getString(R.string.tip_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        progressDialog.setMax(100);
        return progressDialog;
    }

    public void dismissProgressDialog() {
        // The checks make repeated or early calls harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
