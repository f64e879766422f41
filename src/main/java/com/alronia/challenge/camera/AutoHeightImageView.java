/*
 * Measures an image view whose width comes from the parent and whose height follows the drawable's
 * aspect ratio, optionally capped at a maximum height. The cap is one nullable field, set in dp or
 * pixels and read only during measurement, so a new cap takes effect on the next measure pass.
 */
package com.alronia.challenge.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class AutoHeightImageView extends ImageView {

    private Integer maxHeightInPixels = null;

    public AutoHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxImageHeightDPI(Integer dpi) {
        if (dpi == null)
            setMaxImageHeightPixels(null);
        else
            setMaxImageHeightPixels((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, getResources().getDisplayMetrics()));
    }

    public void setMaxImageHeightPixels(Integer pixels) {
        if (pixels == null)
            maxHeightInPixels = null;
        else
            maxHeightInPixels = pixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        } else {
            double newWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height scales with the width: a 300 px width and a 400×200 drawable give a height of
            // 150.
            int newHeight = (int)Math.ceil(newWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            // A zero or negative cap is ignored.
            if (maxHeightInPixels != null && maxHeightInPixels > 0 && newHeight > maxHeightInPixels)
                newHeight = maxHeightInPixels;
            setMeasuredDimension((int)newWidth, newHeight);
        }
    }
}
