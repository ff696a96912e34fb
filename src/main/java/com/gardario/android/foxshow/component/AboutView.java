package com.gardario.android.foxshow.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.tvutalkshow.R;

import java.util.Calendar;

public class AboutView extends LinearLayout {

    private View aboutView;
    private TextView pidText;
    private TextView imeiText;
    private TextView versionText;
    private TextView copyrightText;

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this layout itself, so lookups on aboutView and
        // on this find the same children.
        aboutView = layoutInflater.inflate(R.layout.about_info, this, true);

        pidText = (TextView) aboutView.findViewById(R.id.pid_info);
        imeiText = (TextView) aboutView.findViewById(R.id.imei_info);
        pidText.setText("PID: " + TVUEngine.getInstance().native_get_peerID());
        // The static summary is read as it stands at construction time.
        imeiText.setText(SettingPanelView.settingsSummary);

        versionText = (TextView) aboutView.findViewById(R.id.version);

        String version;
        try {
            // If the app's own package lookup fails, the version falls back to an empty string, so
            // the text still builds.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }

        int index = version.lastIndexOf(".");

        String mainVersion = version.substring(index + 1);
        versionText.setText("Version: " + version + " : " + Build.MODEL);

        copyrightText = (TextView)findViewById(R.id.tvu_network);
        // The year comes from the device clock at construction time.
        copyrightText.setText(String.format("Copyright©%d Example", Calendar.getInstance().get(Calendar.YEAR)));
    }

    public View getAboutView() {
        return aboutView;
    }

}
