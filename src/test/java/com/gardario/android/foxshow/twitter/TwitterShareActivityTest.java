/*
 * Checks the Twitter share screen's confirm button. open() starts TwitterShareActivity with a
 * small PNG as its image extra. One test posts text with no signed-in account and expects the
 * sign-in screen to start and the share screen to finish. The other leaves the text empty and
 * expects only a toast.
 */
package com.gardario.android.foxshow.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** The share screen posts the photo with its text through the Twitter sign-in, which asks to sign in first. */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {

    private static TwitterShareActivity open() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to PNG gives real image bytes for the extra without any
        // file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent().putExtra("image", png.toByteArray());
        return Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
    }

    @Test
    public void postWithoutSignedInAccountOpensTwitterSignIn() {
        TwitterShareActivity activity = open();
        ((EditText) activity.findViewById(R.id.share_content)).setText("live now");

        // Running AsyncTask work inline on the calling thread makes the post complete within
        // performClick, so one looper idle is enough before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.confirm_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent names only the FOX_TWITTER action; resolving it through the package
        // manager confirms that the manifest routes it to TwitterMainActivity.
        assertEquals("android.intent.action.FOX_TWITTER", started.getAction());
        assertEquals(TwitterMainActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyMessageIsNotPosted() {
        TwitterShareActivity activity = open();

        // No text is set, so the empty-message check stops the post before anything is started.
        activity.findViewById(R.id.confirm_share).performClick();

        assertEquals(activity.getString(R.string.twitter_message_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
