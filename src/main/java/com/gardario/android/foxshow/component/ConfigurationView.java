/*
 * Builds the form in code: a vertical LinearLayout inside this ScrollView holds a mode radio
 * group, then a label and a single-line EditText for each server setting, then the debug switch.
 * Each field is pre-filled from the CONFIGURATION preferences or its default. Callers read the
 * values back through getSelect_mode(), isCatchDebug() and getTextById() with the view ids passed
 * to addField(); nothing is saved here.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

/**
 * The hidden server-configuration form: the mode, every server address and the debug log switch, filled from the
 * CONFIGURATION preferences with the defaults the engine set-up reads (AppStart.configureEngine).
 * SettingPanelView reads the fields back and saves them.
 */
public class ConfigurationView extends ScrollView {

    // Config sync with the control centre runs only when set; tvuccTestStage makes the call-centre
    // page use its test peer list.
    public static boolean tvuFpsEnabled = false;
    public static boolean tvuccTestStage = false;

    /**
     * The radio buttons, in order; the saved MODE must equal one of these strings exactly for its
     * button to be checked.
     */
    private static final String[] MODES = {"Release", "Custom"};

    private final LinearLayout form;
    private final RadioGroup modeGroup;
    private final Switch catchDebug;

    public ConfigurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The preferences are read once, at construction; later changes to them do not show in a
        // form that is already built.
        SharedPreferences prefs = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        addView(form);

        modeGroup = new RadioGroup(context);
        modeGroup.setOrientation(RadioGroup.HORIZONTAL);
        String mode = prefs.getString("MODE", "Release");
        for (int i = 0; i < MODES.length; i++) {
            RadioButton button = new RadioButton(context);
            // Ids 1 and 2 follow the MODES order; check() and getCheckedRadioButtonId() work
            // through these ids.
            button.setId(i + 1);
            button.setText(MODES[i]);
            modeGroup.addView(button);
            // A saved mode that matches neither entry leaves no button checked, and
            // getSelect_mode() then returns an empty string.
            if (MODES[i].equals(mode)) {
                modeGroup.check(button.getId());
            }
        }
        form.addView(modeGroup);

        addField(R.id.text_peerservice_ip, "Peer service IP", prefs.getString("PEER_SERVICE_IP", "transport.castlink.example"));
        // Ports are read as ints and shown as text; getTextById() gives them back as strings.
        addField(R.id.text_peerservice_port, "Peer service port", String.valueOf(prefs.getInt("PEER_SERVICE_PORT", 3970)));
        addField(R.id.text_msgpipe_ip, "Msg pipe IP", prefs.getString("MSG_PIPE_IP", "msgpipe.relaycloud.example"));
        addField(R.id.text_msgpipe_port, "Msg pipe port", String.valueOf(prefs.getInt("MSG_PIPE_PORT", 80)));
        addField(R.id.text_token_ip, "Token IP", prefs.getString("TOKEN_IP", "token.relaycloud.example"));
        addField(R.id.text_token_port, "Token port", String.valueOf(prefs.getInt("TOKEN_PORT", 80)));
        addField(R.id.text_blob_ip, "Blob IP", prefs.getString("BLOB_IP", "blob.relaycloud.example"));
        addField(R.id.text_blob_port, "Blob port", String.valueOf(prefs.getInt("BLOB_PORT", 80)));
        addField(R.id.text_userservice, "User service URL", prefs.getString("USER_SERVICE_URL", "http://userservice.relaycloud.example/userservice"));
        addField(R.id.text_tvume, "TVUMe URL", prefs.getString("TVUME_URL", "http://www.chatsite.example/chatservice"));
        addField(R.id.text_tpds, "TPDS URL", prefs.getString("TPDS_URL", "http://tpsvc.castlink.example/tp/tr/TransferServlet"));
        addField(R.id.text_tpc, "TPC URL", prefs.getString("TPC_URL", "http://tpsvc.castlink.example/tp/tr/TransferServlet"));

        catchDebug = new Switch(context);
        catchDebug.setId(R.id.switch_catch_debug);
        catchDebug.setText("Debug log");
        catchDebug.setChecked(prefs.getBoolean("CATCH_DEBUG", false));
        form.addView(catchDebug);
    }

    private void addField(int id, String label, String value) {
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        form.addView(labelView);
        EditText edit = new EditText(getContext());
        edit.setId(id);
        edit.setSingleLine(true);
        // Labels ending in "port" get a numeric keyboard; the match is case-sensitive, so a label
        // ending in "Port" would not.
        edit.setInputType(label.endsWith("port") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        edit.setText(value);
        form.addView(edit);
    }

    /** The checked mode, or an empty string when none is checked. */
    public String getSelect_mode() {
        RadioButton checked = modeGroup.findViewById(modeGroup.getCheckedRadioButtonId());
        return checked == null ? "" : checked.getText().toString();
    }

    /** The CATCH_DEBUG switch: the recorder screens show their debug log panel when it is on. */
    public boolean isCatchDebug() {
        return catchDebug.isChecked();
    }

    /**
     * Looks the id up inside the form and trims the text; the id must be one passed to addField(),
     * since the result is cast to EditText and dereferenced.
     */
    public String getTextById(int id) {
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }
}
