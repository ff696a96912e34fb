/*
 * Posts a tweet as soon as the screen opens, with no user input. It reads the "image" bytes and
 * the "message" text from the intent and builds the layout in code: a centered vertical
 * LinearLayout holding one full-width ImageView. The post task is started at the end of onCreate
 * and is cancelled in onDestroy.
 */
package com.gardario.android.foxshow.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TwitterShowActivity extends Activity {
    private TwitterMainActivity.PostTweetTask shareTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep this dialog-style activity open when the user touches outside of it.
        setFinishOnTouchOutside(false);

        byte[] array = getIntent().getByteArrayExtra("image");
        // The message is passed to the task exactly as read, so it is null if the extra is
        // missing.
        String message = getIntent().getStringExtra("message");
        Bitmap image = BitmapFactory.decodeByteArray(array, 0, array.length);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView view = new ImageView(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // With adjustViewBounds and wrap_content height, the view's height follows the bitmap's
        // aspect ratio at full width.
        view.setAdjustViewBounds(true);

        view.setImageBitmap(image);

        layout.addView(view);
        setContentView(layout);

        // The same decoded bitmap is both shown and posted.
        shareTask = new TwitterMainActivity.PostTweetTask(this, image);
        shareTask.execute(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TwitterMainActivity.cancelTask(shareTask);
    }
}
