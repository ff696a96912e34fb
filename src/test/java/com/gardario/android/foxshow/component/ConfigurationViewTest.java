package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the server-configuration form shows the saved addresses, the engine defaults otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationViewTest {
    @Test
    public void formShowsSavedAddressesAndReadsEdits() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("MODE", "Custom").putString("PEER_SERVICE_IP", "127.0.0.1")
                .putInt("PEER_SERVICE_PORT", 4000).commit();

        ConfigurationView form = new ConfigurationView(context, null);
        assertEquals("Custom", form.getSelect_mode());
        assertEquals("127.0.0.1", form.getTextById(R.id.text_peerservice_ip));
        assertEquals("4000", form.getTextById(R.id.text_peerservice_port));
        assertEquals("80", form.getTextById(R.id.text_msgpipe_port));

        ((EditText) form.findViewById(R.id.text_tvume)).setText(" http://127.0.0.1:8080/me ");
        assertEquals("http://127.0.0.1:8080/me", form.getTextById(R.id.text_tvume));
    }
}
