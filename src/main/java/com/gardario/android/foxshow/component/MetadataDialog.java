package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gardario.android.tvutalkshow.R;

/**
 * Edit dialog for one metadata name/content pair. Results go to the host activity through
 * MetadataDialogListener.
 */
public class MetadataDialog extends DialogFragment {

    private InputMethodManager inputMethodManager;

    /* The activity that creates an listener instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the listener needs to query its contents.
     */
    public interface MetadataDialogListener {
        void onSave(DialogFragment dialog, String name, String content, int position, boolean newAdd);

        void onCancel(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    MetadataDialogListener listener;

    /**
     * Values travel in the arguments Bundle so they survive fragment re-creation. position and
     * newAdd are handed back unchanged in onSave, letting the host tell an add from an edit.
     */
    public static MetadataDialog newInstance(String name, String content, int position, boolean newAdd) {

        MetadataDialog dialog = new MetadataDialog();
        Bundle params = new Bundle();
        params.putString("metadata_name", name);
        params.putString("metadata_content", content);
        params.putInt("row_position", position);
        params.putBoolean("new_add", newAdd);
        dialog.setArguments(params);
        return dialog;
    }

    private void hideKeyboard() {

        // Does nothing while the input method is inactive; otherwise it toggles the soft keyboard.
        if (inputMethodManager.isActive())
            inputMethodManager.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Fails at attach time if the host does not implement the listener. Later callbacks can
     * therefore use listener without a null or type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MetadataDialogListener so we can send events to the host
            listener = (MetadataDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Set here, before any button exists, because both button handlers call hideKeyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // These defaults cover only missing keys; newInstance always sets all four. getArguments()
        // is null when the fragment is created without newInstance.
        final String name = getArguments().getString("metadata_name", "");
        final String content = getArguments().getString("metadata_content", "");
        final int position = getArguments().getInt("row_position", -1);
        final boolean newAdd = getArguments().getBoolean("new_add", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.metadata_custom_dialog, null);
        final EditText nameEdit = dialogView.findViewById(R.id.et_item_name);
        final EditText contentEdit = dialogView.findViewById(R.id.et_item_content);
        nameEdit.setText(name);
        contentEdit.setText(content);

        // Only a new item's name is editable. An existing item keeps its name, and only its
        // content can change.
        if (newAdd)
            nameEdit.setEnabled(true);
        else
            nameEdit.setEnabled(false);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)
                .setTitle(R.string.metadata_custom_title)
                // Add action buttons
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard();
                        String setName = String.valueOf(nameEdit.getText());
                        String setContent = String.valueOf(contentEdit.getText());
                        // The texts are passed as typed, including empty strings; no validation
                        // happens here.
                        listener.onSave(MetadataDialog.this, setName, setContent, position, newAdd);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard();
                        // The host is notified before the dialog is dismissed.
                        listener.onCancel(MetadataDialog.this);
                        MetadataDialog.this.getDialog().dismiss();
                    }
                });
        return builder.create();
    }
}
