/*
 * Shows a photo with a text box and posts a tweet built from the user's text and that photo. The
 * photo arrives as encoded bytes in the "image" intent extra and is decoded once in onCreate.
 * Confirm starts a TwitterMainActivity.PostTweetTask, but only when the text is non-empty. Cancel
 * closes the screen. Any stored task is handed to TwitterMainActivity.cancelTask when the activity
 * is destroyed.
 */
package com.gardario.android.foxshow.twitter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardario.android.tvutalkshow.R;

public class TwitterShareActivity extends Activity implements View.OnClickListener{
    private ImageView photoView;
    private EditText contentInput;

    private TwitterMainActivity.PostTweetTask shareTask;

    private Bitmap photo;

    /**
     * Hides the soft keyboard from the window of the focused view.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is only attempted while the input method is active. With no focused view, a null
        // window token is passed.
        boolean active = imm.isActive();
        if (active){
            View focus = getCurrentFocus();
            IBinder windowToken = focus==null?null:getCurrentFocus().getWindowToken();
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_share:
                finish();
                break;
            case R.id.confirm_share:
                // An empty string shows a toast and nothing is posted. Any non-empty text, even
                // plain spaces, is accepted.
                String content = contentInput.getText().toString();
                if(TextUtils.isEmpty(content)){
                    Toast.makeText(this, R.string.twitter_message_empty, Toast.LENGTH_SHORT).show();
                }else{
                    hideKeyboard();
                    // Each confirm press creates a new task and replaces the stored reference.
                    // onDestroy cancels only the one stored last.
                    shareTask = new TwitterMainActivity.PostTweetTask(this, photo);
                    shareTask.execute(content);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_share_activity);
        // Keep this dialog-style activity open when the user touches outside of it.
        setFinishOnTouchOutside(false);

        // The launching intent must carry the "image" byte array, because its length is read
        // directly here.
        byte[] array = getIntent().getByteArrayExtra("image");
        photo = BitmapFactory.decodeByteArray(array, 0, array.length);

        findViewById(R.id.cancel_share).setOnClickListener(this);
        findViewById(R.id.confirm_share).setOnClickListener(this);
        photoView = (ImageView) findViewById(R.id.share_photo);
        contentInput = (EditText) findViewById(R.id.share_content);

        photoView.setImageBitmap(photo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If confirm was never pressed with text, shareTask is still null at this point and
        // cancelTask receives null.
        TwitterMainActivity.cancelTask(shareTask);
    }
}
