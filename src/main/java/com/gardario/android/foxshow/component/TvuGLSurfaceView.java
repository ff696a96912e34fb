/*
 * A GLSurfaceView that passes touch events on only while setInterceptor(true) is in effect.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TvuGLSurfaceView extends GLSurfaceView {
    private boolean interceptTouch;

    public TvuGLSurfaceView(Context context) {
        super(context);
    }

    public TvuGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 仅在允许时分发触摸事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The flag starts false, so touches are dropped until it is enabled. Returning false
        // reports the event as unhandled, which lets the parent offer it to other views.
        if (interceptTouch) {
            return super.dispatchTouchEvent(event);
        }

        return false;
    }

    public void setInterceptor(boolean flag) {
        interceptTouch = flag;
    }
}
