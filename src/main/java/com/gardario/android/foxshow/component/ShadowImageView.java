/*
 * Draws a blurred, offset copy of the image's alpha mask, colored by the shadow paint, beneath the
 * normal ImageView drawing. onDraw gets a bitmap from a BitmapDrawable, from the last bitmap child
 * of a StateListDrawable, or by rasterizing a VectorDrawable. It then builds shadowMatrix from the
 * image matrix's scale and the size saved by onMeasure. That matrix is cached until the next
 * measure or until getDrawable returns a different object. Blur, color and padding are fixed in
 * the constructor; the setters only store values, so later calls change neither the paint nor the
 * padding.
 */
package com.gardario.android.foxshow.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.gardario.android.foxshow.R;

/**
 * 可以添加阴影的图片 view
 */
@SuppressLint("AppCompatCustomView")
public class ShadowImageView extends ImageView {

    /**
     * 阴影的模糊大小
     */
    private float shadowRadius;

    /**
     * 阴影的偏移
     */
    private float shadowOffset;

    /**
     * 阴影的颜色
     */
    private int shadowColor;

    /**
     * 阴影的形式
     */
    private BlurMaskFilter.Blur blurType;

    /**
     * var for shadow
     */
    private Matrix shadowMatrix = new Matrix();
    /**
     * Filled from getImageMatrix whenever the shadow matrix is rebuilt.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Starts true so the first draw that finds a bitmap builds the matrix; onMeasure sets it
     * again.
     */
    private boolean needsMatrixUpdate = true;
    /**
     * The drawable the matrix was built for, compared by reference.
     */
    private Drawable matrixDrawable;
    private Bitmap shadowBitmap;
    private Paint shadowPaint = new Paint();
    /**
     * Reused buffer for the nine entries of the image matrix.
     */
    private float[] matrixValues = new float[9];

    /**
     * Both take the same offset, so the shadow shifts equally right and down.
     */
    private float offsetX;
    private float offsetY;

    private int measuredWidth;
    private int measuredHeight;

    public ShadowImageView(Context context) {
        this(context, null);
    }

    public ShadowImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 获取属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageView);
        // Attribute indexes are 3 for radius (default 5), 2 for offset (default 3), 0 for color
        // (default 0xff444444) and 1 for blur type (default 0, which maps to NORMAL).
        setmShadowRadius(typedArray.getDimension(3, 5f));
        setmShadowOffset(typedArray.getDimension(2, 3f));
        setmShadowColor(typedArray.getColor(0, 0xff444444));
        setmBlurType(typedArray.getInteger(1, 0));

        typedArray.recycle();

        // A software layer is needed because BlurMaskFilter has no effect under hardware
        // acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, blurType));
        shadowPaint.setColor(shadowColor);

        offsetX = shadowOffset;
        offsetY = shadowOffset;

        // 设置 padding
        int padding = (int) (shadowRadius + offsetY);

        // Leaves room for the blur plus the offset, truncated to int: radius 5 with offset 3 gives
        // 8 px on every side, and so does 5.5 with 3. This replaces any padding set in XML.
        setPadding(padding, padding, padding, padding);

        requestLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable vd) {
        // Rasterizes at the drawable's intrinsic size on every call. createBitmap rejects a zero
        // or negative size, so the vector needs a positive intrinsic width and height.
        Bitmap bitmap = Bitmap.createBitmap(vd.getIntrinsicWidth(),
                vd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vd.draw(canvas);
        return bitmap;
    }

    public BlurMaskFilter.Blur getmBlurType() {
        return blurType;
    }

    public int getmShadowColor() {
        return shadowColor;
    }

    public float getmShadowOffset() {
        return shadowOffset;
    }

    public float getmShadowRadius() {
        return shadowRadius;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 回收掉无用的 bitmap
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
            shadowBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap tempBitmap = null;       // 只绘制 bitmap -> 不限制试图使用的是 BitmapDrawable 还是 VectorDrawable

        Drawable drawable = getDrawable();

        if (drawable instanceof BitmapDrawable) {
            tempBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof StateListDrawable) {
            StateListDrawable states = (StateListDrawable) drawable;
            states.mutate();

            Drawable.ConstantState constantState = states.getConstantState();
            if (constantState instanceof DrawableContainer.DrawableContainerState) {
                Drawable[] items = ((DrawableContainer.DrawableContainerState) constantState).getChildren();
                // Every child is visited and the last BitmapDrawable wins, whatever the current
                // state.
                for (Drawable item : items) {
                    if (item instanceof BitmapDrawable) {
                        tempBitmap = ((BitmapDrawable) item).getBitmap();
                    }
                }
            }
        } else if (drawable instanceof VectorDrawable) {
            // A new bitmap is made on every draw for a vector drawable.
            tempBitmap = vectorToBitmap((VectorDrawable) drawable);
        }

        if (tempBitmap != null) {
            // This runs on the first draw that finds a bitmap, and again after a new measure or
            // when the drawable has changed.
            if (needsMatrixUpdate || drawable != matrixDrawable) {
                float intrinsicHeight = drawable.getIntrinsicHeight();
                float intrinsicWidth = drawable.getIntrinsicWidth();

                imageMatrix = getImageMatrix();
                imageMatrix.getValues(matrixValues);

                // Only the X scale is read, so the shadow assumes the image is scaled equally on
                // both axes.
                float scale = matrixValues[Matrix.MSCALE_X];

                // Centers the scaled image in the measured box: width 200, intrinsic width 100 and
                // scale 1.5 give round((200 - 150) * 0.5) = 25.
                float transX = Math.round((measuredWidth - (scale * intrinsicWidth)) * 0.5f);
                float transY = Math.round((measuredHeight - (scale * intrinsicHeight)) * 0.5f);

                shadowMatrix.setScale(scale, scale);
                // The offset is divided by scale before a post-translate in view pixels. So offset
                // 3 at scale 1.5 shifts the shadow 2 px, giving 27 px in X for the example above.
                shadowMatrix.postTranslate(transX + (offsetX / scale), transY + (offsetY / scale));

                float bitmapWidth = tempBitmap.getWidth();
                float bitmapHeight = tempBitmap.getHeight();

                // Each ratio maps the bitmap's pixel size onto the drawable's intrinsic size.
                if (bitmapWidth >= intrinsicWidth) {
                    // Example: a 300 px wide bitmap with intrinsic width 100 is shrunk by 1/3
                    // here, before the image scale applies.
                    shadowMatrix.preScale(intrinsicWidth / bitmapWidth, 1f);
                } else {
                    shadowMatrix.preScale(intrinsicWidth / bitmapWidth, 1f);
                }

                if (bitmapHeight >= intrinsicHeight) {
                    shadowMatrix.preScale(1f, intrinsicHeight / bitmapHeight);
                } else {
                    shadowMatrix.preScale(1f, intrinsicHeight / bitmapHeight);
                }

                matrixDrawable = drawable;
                needsMatrixUpdate = false;
            }

            // extractAlpha makes a new alpha-only bitmap on every draw. An alpha bitmap is filled
            // with the paint's color, which gives the shadow its color. It is drawn before
            // super.onDraw so the image covers it.
            Bitmap alpha = tempBitmap.extractAlpha();
            canvas.drawBitmap(alpha, shadowMatrix, shadowPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // A new size means new centering offsets, so the cached matrix is marked stale.
        needsMatrixUpdate = true;
    }

    public void setmBlurType(int blurType) {
        // 0 maps to NORMAL, 1 to SOLID, 2 to OUTER and 3 to INNER; any other value falls back to
        // SOLID.
        switch (blurType) {
            case 0:
                this.blurType = BlurMaskFilter.Blur.NORMAL;
                break;
            case 1:
                this.blurType = BlurMaskFilter.Blur.SOLID;
                break;
            case 2:
                this.blurType = BlurMaskFilter.Blur.OUTER;
                break;
            case 3:
                this.blurType = BlurMaskFilter.Blur.INNER;
                break;
            default:
                this.blurType = BlurMaskFilter.Blur.SOLID;
        }
    }

    public void setmShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setmShadowOffset(float shadowOffset) {
        this.shadowOffset = shadowOffset;
    }

    public void setmShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }
}
