/*
 * Applies a font from assets/fonts named by the view's first custom attribute, loading each file
 * once into a static cache shared by all instances. When a font is set, it also turns on subpixel
 * text rendering.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.TextView;

import com.gardario.android.foxshow.R;

/**
 * 该类会查找字样式,并应用到 textview 中.
 */
public class TypefaceTextView extends TextView {
    /**
     * Holds two fonts, so loading a third distinct name evicts the least recently used one. For
     * example, loading a, b and then c drops a, which is reloaded from assets the next time it is
     * needed.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(2);

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Skipped in the layout editor preview, where no font is loaded.
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, 0, 0);

        if (typedArray != null) {
            try {
                // The value is a file name inside fonts/, so x.ttf is loaded as fonts/x.ttf.
                String typefaceAssetPath = typedArray.getString(0);

                if (!TextUtils.isEmpty(typefaceAssetPath)) {
                    Typeface typeface = typefaceCache.get(typefaceAssetPath);

                    if (typeface == null) {
                        typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", typefaceAssetPath));

                        typefaceCache.put(typefaceAssetPath, typeface);
                    }

                    setTypeface(typeface);

                    // 启用亚像素文本渲染
                    setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                }
            } finally {
                // Placed in finally so the array is recycled even if loading the font throws.
                typedArray.recycle();
            }
        }
    }
}
