/*
 * Shows the sign-in-needed message and closes in onCreate. PostTweetTask, run from other screens,
 * reopens this screen through its intent action when nothing was posted and then closes the
 * calling activity.
 */
package com.gardario.android.foxshow.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.gardario.android.tvutalkshow.R;

/**
 * Target of "android.intent.action.FOX_TWITTER": the Twitter sign-in. The sign-in service here is a plain
 * stand-in that signs no account in, so the screen says sign-in is needed and closes.
 */
public class TwitterMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.login_twitter, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Null-safe. cancel(true) may interrupt the background work, and a cancelled task gets
     * onCancelled instead of onPostExecute, so the calling activity then stays open.
     */
    public static void cancelTask(PostTweetTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Posts the text with the photo for the signed-in account; without one it opens the sign-in. The
     * stand-in sign-in signs no account in, so nothing is posted.
     */
    public static class PostTweetTask extends AsyncTask<String, Void, Boolean> {
        private final Activity activity;
        private final Bitmap photo;

        public PostTweetTask(Activity activity, Bitmap photo) {
            this.activity = activity;
            this.photo = photo;
        }

        @Override
        protected Boolean doInBackground(String... message) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean posted) {
            // Without a post the sign-in screen is opened through its intent action; the calling
            // activity is finished in both cases.
            if (!posted) {
                activity.startActivity(new Intent("android.intent.action.FOX_TWITTER"));
            }
            activity.finish();
        }
    }
}
