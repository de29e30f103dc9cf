/*
 * Wraps one ImageView in a grey FrameLayout that is padded only on its right and bottom edges, so
 * the grey shows as a drop shadow beside the picture. Callers set the image through it or reach
 * the inner view with getView.
 */
package com.pelterel.wificalling.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A contact's picture on a grey shadow frame.
 */
public class AvatarWithShadow extends FrameLayout {
    private ImageView view;

    public AvatarWithShadow(Context context) {
        this(context, null);
    }

    public AvatarWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF9E9E9E);
        // 2 dp converted to pixels and truncated: at density 3.0 this is 6 px, at 1.5 it is 3 px.
        int shadow = (int) (2 * getResources().getDisplayMetrics().density);
        setPadding(0, 0, shadow, shadow);
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getView() {
        return view;
    }

    public void setImageBitmap(Bitmap bm) {
        view.setImageBitmap(bm);
    }

    public void setImageResource(int resId) {
        view.setImageResource(resId);
    }
}
