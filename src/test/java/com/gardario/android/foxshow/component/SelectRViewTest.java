/*
 * Checks SelectRView against the real TVUEngine singleton. Starting and stopping the chosen
 * receiver appear as R_STATUS_ACTION broadcasts carrying the receiver name. Nothing starts when no
 * receiver is chosen. A signed-in session offers the account receiver and stores the choice
 * statically. SessionManager is static, so the session is cleared after each test.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.chat.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10: the receiver selector stores the chosen receiver and starts/stops it through the engine. */
@RunWith(RobolectricTestRunner.class)
public class SelectRViewTest {
    private Activity activity;
    private SelectRView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine is initialized with the application context before the view is built, so the
        // view's calls reach a ready engine.
        TVUEngine.getInstance().initialize(activity.getApplicationContext()); // as AppStart does
        view = new SelectRView(activity, null);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        SessionManager.clearSession();
    }

    /**
     * Keeps only the status broadcasts and collects the receiver name from each, ignoring any
     * other broadcasts the application sent.
     */
    private List<String> statusBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents()) {
            if (TVUEngine.R_STATUS_ACTION.equals(intent.getAction())) {
                names.add(intent.getStringExtra(TVUEngine.RNAME_FIELD));
            }
        }
        return names;
    }

    @Test
    public void chosenReceiverIsStartedAndStoppedThroughTheEngine() {
        SelectRView.setCurrentR("R-studio");
        // Each of the two calls should yield exactly one status broadcast named after the chosen
        // receiver.
        view.startStopR(0);
        view.startStopR(1);
        assertEquals("[R-studio, R-studio]", statusBroadcasts().toString());
    }

    @Test
    public void withNothingChosenAndNoReceiverOnlineNothingStarts() {
        // "N/A" is what getCurrentR returns while nothing is chosen.
        assertEquals("N/A", SelectRView.getCurrentR());
        view.startStopR(0);
        assertTrue(statusBroadcasts().isEmpty());
        // startStopR does not pick a receiver on its own, so the choice stays "N/A".
        assertEquals("N/A", SelectRView.getCurrentR());
    }

    @Test
    public void signedInListOffersTheAccountReceiverAndStoresTheChoice() {
        // With a session and a user id set, buildRadioList offers the account's receiver, "TVUME",
        // first.
        SessionManager.setSession("s1");
        SessionManager.setUserId("u1");
        List<String> told = new ArrayList<>();
        view.setOnReceiverSelectListener(told::add);
        view.buildRadioList();

        // Radio buttons take their list index as their id, so id 0 is the first entry.
        RadioButton first = view.findViewById(0);
        assertEquals("TVUME", first.getText().toString());
        first.performClick();
        assertEquals("TVUME", SelectRView.getCurrentR());
        assertEquals("[TVUME]", told.toString());

        // Rebuilt, the stored choice comes back checked.
        view.buildRadioList();
        // The rebuilt list checks the button that matches the stored choice.
        assertTrue(((RadioButton) view.findViewById(0)).isChecked());
    }
}
