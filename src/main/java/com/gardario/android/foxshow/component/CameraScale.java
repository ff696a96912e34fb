/*
 * A SurfaceView that turns pinch gestures into camera zoom. Each scale step multiplies a static
 * scaleFactor, clamps it to the range 1.01 to 1.99 and posts it to CameraFacade. The detector and
 * the factor are static, so every instance shares them. Nothing in this class sends touch events
 * to scaleDetector; it is reached through the static field.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.util.Logger;

public class CameraScale extends SurfaceView
	{

		public static float scaleFactor = 1.0f;
		public static float zoomRatio = 0;
		/**
		 * Only the one-argument constructor assigns it, so a three-argument construction leaves
		 * any earlier detector in place.
		 */
		public static ScaleGestureDetector scaleDetector;
		private float minScale = 1.01f;
		private float maxScale = 1.99f;
		
		// 1 while a pinch gesture is in progress, otherwise 0
		public int scaleState = 0;
		public CameraScale(Context context) {
			this(context, null, 0);
			Logger.debug("ONSCALE", "CameraScale1");
		    // scaleListener is already non-null here, because field initializers run in the
		    // delegated three-argument constructor.
		    scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}
		
		public CameraScale(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			Logger.debug("ONSCALE", "CameraScale3");
		}
		
	    public final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	        @Override
	        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
	        	Logger.debug("ONSCALE", "onScale");
	            scaleFactor *= scaleDetector.getScaleFactor();
	            
	            // The factor starts at 1.0, below the minimum, so the first step clamps it up.
	            // Example: a 1.0 step gives 1.01, and 1.5 times a 1.5 step gives 2.25, which
	            // clamps to 1.99.
	            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));
	            
	            Logger.debug("ONSCALE", "mScaleFactor:"+scaleFactor);
	            
	            CameraFacade.getInstance().postZoomMessage(scaleFactor);
	            
	            return true;  
	        }
	        
	        @Override
	        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
	        	
	        	Logger.debug("ONSCALE", "onScaleBegin");
	        	scaleState =1;
	        	
			    return true;
	        }
	        
	        @Override
	        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
	        	Logger.debug("ONSCALE", "onScaleEnd");
	        	scaleState = 0;
	        }
	    };
	}
