/*
 * A view that draws a single focus bitmap at a fixed offset. The four-argument constructor loads
 * the bitmap: focus when isLandscape is 0 and focus_h for any other value. The two-argument
 * constructor leaves the bitmap null.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

public class DrawFocusRect extends View {
	Bitmap focusBitmap;
	int offsetX;
	int offsetY;
	private String logTag="TVUDrawFocusRect";
	public DrawFocusRect(Context context ,int x ,int y,int isLandscape) {
		this(context, null);
		// The offsets are the canvas position of the bitmap's top-left corner in onDraw.
		this.offsetX=x;
		this.offsetY=y;
        try {
			if(isLandscape==0)
			focusBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.focus);
			else focusBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.focus_h);
		} catch (ClassCastException e) {
			Logger.debug(logTag, "Get ClassCastException when DrawFocusRect");
		}
	}

	public DrawFocusRect(Context context, AttributeSet attrs) {
		super(context, attrs);
		focusBitmap=null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(focusBitmap, offsetX, offsetY, null);
	}

}
