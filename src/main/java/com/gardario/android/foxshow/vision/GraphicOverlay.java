package com.gardario.android.foxshow.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.<p>
 * <p>
 * Includes an utility class GraphicOverlay.Graphic, which can be inherited by custom graphics to
 * meet drawing needs.
 */
public class GraphicOverlay extends View {
    /**
     * Guards graphics, the image size and selectedArea between the caller threads and the UI
     * thread.
     */
    private final Object lock = new Object();
    private int imageWidth;
    private int imageHeight;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    private Context context;
    private Set<Graphic> graphics = new HashSet<>();

    private int focusId = -1;
    private int mode = 0;  // 1: area selection mode.
    private int viewHeight;
    private int viewWidth;

    float cropScale = 0.65F;
    private Point startPoint;
    private Point endPoint;
    private Point cornerTopRight;
    private Point cornerBottomLeft;
    private Paint borderPaint;
    private boolean selectedArea = false;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setWillNotDraw(false);

        startPoint = new Point();
        cornerTopRight = new Point();
        endPoint = new Point();
        cornerBottomLeft = new Point();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8F);
        borderPaint.setARGB(127, 0, 255, 0);
    }

    /**
     * Collapses all four corners onto one point, so the drawn selection rectangle is empty until a
     * move.
     */
    private void updateCorners(int x, int y) {
        endPoint.x = cornerTopRight.x = cornerBottomLeft.x = startPoint.x = x;
        endPoint.y = cornerBottomLeft.y = cornerTopRight.y = startPoint.y = y;
    }

    public void resetCorners() {
        updateCorners(0, 0);
    }

    public void setImageSize(int imageWidth, int imageHeight, int rotationDegree) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
        postInvalidate();
    }

    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void removeGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    int downX;
    int downY;
    private CropListener cropCallback;
    private int handle = 17;


    /**
     * Logs each dispatched touch event before passing it on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.error("GraphicOverlay", "dispatchTouchEvent: GraphicOverlay");
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Expects (x1, y1) to be the top-left corner. Returns a rect centred on the drag area, at
     * least margin square and at most cropScale of the view, clipped to the view bounds.
     */
    private Rect computeCropRect(int x1, int y1, int x2, int y2) {
        int margin = DensityUtil.dpToPx(context, 150);
        int maxWidth = (int) (viewWidth * cropScale);
        int maxHeight = (int) (viewHeight * cropScale);

        int cropWidth = Math.abs(x2 - x1);
        int cropHeight = Math.abs(y2 - y1);

        int cropCenterX = x1 + cropWidth / 2;
        int cropCenterY = y1 + cropHeight / 2;

        // If either side is below the margin, both sides become the margin. For example, a 100x400
        // drag with a 300 px margin becomes 300x300.
        if (cropWidth < margin || cropHeight < margin) {
            cropWidth = cropHeight = margin;
        }


        // With cropScale 0.65 on a 1000x2000 view, the limits are 650 wide and 1300 high.
        if (cropHeight > maxHeight) {
            cropHeight = maxHeight;
        }
        if (cropWidth > maxWidth) {
            cropWidth = maxWidth;
        }

        int cropLeft = cropCenterX - cropWidth / 2;
        int cropRight = cropCenterX + cropWidth / 2;
        int cropTop = cropCenterY - cropHeight / 2;
        int cropBottom = cropCenterY + cropHeight / 2;

        // Clipping trims only the edges that cross the view bounds, so a rect near a border is no
        // longer centred on the drag.
        cropLeft = cropLeft < 0 ? 0 : cropLeft;
        cropRight = cropRight > viewWidth ? viewWidth : cropRight;
        cropTop = cropTop < 0 ? 0 : cropTop;
        cropBottom = cropBottom > viewHeight ? viewHeight : cropBottom;

        Rect frame = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        return frame;
    }

    public int getFocusId() {
        return focusId;
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    public List<Graphic> getGraphics() {
        synchronized (lock) {
            return new Vector<>(graphics);
        }
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public interface CropListener {
        void onCropRectChanged(Rect rect);
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Keeps the last drawn size, which computeCropRect uses as the crop bounds.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

        /**
         * Update the scale factors once the image size is known.
         */
        if ((imageWidth != 0) && (imageHeight != 0)) {
            // For example, a 1440 px wide canvas over a 720 px wide image gives widthScaleFactor
            // 2. Until the first draw after setImageSize, both factors stay 1.0.
            widthScaleFactor = (float) canvas.getWidth() / (float) imageWidth;
            heightScaleFactor = (float) canvas.getHeight() / (float) imageHeight;
        }

        if (this.mode == 1 && !selectedArea) { // Area selection mode, no area selected yet.
            canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, borderPaint);
        } else {
            // Draw other graphics.
            synchronized (lock) {
                for (Graphic graphic : graphics) {
                    graphic.draw(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches shape a selection only in mode 1 while object tracking is on and no area is
        // selected yet.
        if (!TvuUtils.objectTrackingOn || this.mode != 1 || selectedArea) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                updateCorners(downX, downY);
                Logger.error("GraphicOverlay", "onTouchEvent: action down");
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();

                // startPoint stays at the down point, so the rectangle runs from there to the
                // finger.
                endPoint.x = cornerTopRight.x = moveX;
                cornerBottomLeft.y = endPoint.y = moveY;

                int deltaX = moveX - downX;
                int deltaY = moveY - downY;
                // Records the drag direction, since y grows downward: 17 right-down, 18 right-up,
                // 19 left-down, 20 left-up.
                if (deltaX > 0) {
                    handle = deltaY > 0 ? 17 : 18;
                } else {
                    handle = deltaY > 0 ? 19 : 20;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Logger.error("GraphicOverlay", "onTouchEvent: upX=" + (int) ev.getX() + "--upY=" + (int) ev.getY());
                int cropX1, cropY1, cropX2, cropY2;
                // Reorders the corners so (cropX1, cropY1) is top-left, as computeCropRect
                // requires.
                switch (handle) {
                    case 17:
                        cropX1 = startPoint.x;
                        cropY1 = startPoint.y;
                        cropX2 = endPoint.x;
                        cropY2 = endPoint.y;
                        break;
                    case 18:
                        cropX1 = startPoint.x;
                        cropY1 = endPoint.y;
                        cropX2 = endPoint.x;
                        cropY2 = startPoint.y;
                        break;
                    case 19:
                        cropX1 = endPoint.x;
                        cropY1 = startPoint.y;
                        cropX2 = startPoint.x;
                        cropY2 = endPoint.y;
                        break;
                    case 20:
                        cropX1 = endPoint.x;
                        cropY1 = endPoint.y;
                        cropX2 = startPoint.x;
                        cropY2 = startPoint.y;
                        break;
                    default:
                        cropX1 = startPoint.x;
                        cropY1 = startPoint.y;
                        cropX2 = endPoint.x;
                        cropY2 = endPoint.y;
                }

                if (cropCallback != null) {
                    if (endPoint.x > viewWidth)
                        endPoint.x = viewWidth;

                    Rect frame = computeCropRect(cropX1, cropY1, cropX2, cropY2);
                    int left = frame.left;
                    int top = frame.top;
                    int right = frame.right;
                    int bottom = frame.bottom;

                    // Converts view pixels to image pixels. With widthScaleFactor 2, a left edge
                    // of 400 becomes 200.
                    cropCallback.onCropRectChanged(new Rect((int) (left / widthScaleFactor), (int) (top / heightScaleFactor), (int) (right / widthScaleFactor), (int) (bottom / heightScaleFactor)));
                }
                invalidate();
                break;
        }

        invalidate();
        return super.onTouchEvent(ev);
    }

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the
     * graphics element.  Add instances to the overlay using {@link GraphicOverlay#addGraphic(Graphic)}.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }


        /**
         * Draw the graphic on the supplied canvas.  {@link Graphic#scaleX(float)} and
         * {@link Graphic#scaleY(float)} adjust the size of a supplied value from the preview
         * scale to the view scale.
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleX(float horizontal) {
            // Image to view coordinates. With a factor of 2, 100 becomes 200.
            return horizontal * overlay.widthScaleFactor;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /**
         * Requests a drawing refresh.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public void setCropRect(Rect cropRect) {
        synchronized (lock) {
        }
        postInvalidate();
    }

    public void setFocusId(int focusId) {
        this.focusId = focusId;
    }

    /**
     * true makes onDraw show the graphics and stops touch selection. false brings back the
     * selection rectangle.
     */
    public void setIsSelectedArea(boolean selectedArea) {
        synchronized (lock) {
            this.selectedArea = selectedArea;
        }
        postInvalidate();
    }

    /**
     * Only mode 1 has special handling here. This setter neither locks nor redraws.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setmUpCallback(CropListener cb) {
        cropCallback = cb;
    }
}
