/*
 * Lays out a camera preview frame at a fixed width-to-height ratio, 4:3 by default, sized to cover
 * the whole space offered. Setting a new ratio triggers a relayout, and children are then measured
 * at the enlarged size.
 */
package com.alronia.challenge.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PreviewFrameLayout extends RelativeLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged();
    }

    // Aspect ratio of the camera preview.
    private double mAspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context, AttributeSet  attrs) {
        super(context, attrs);
    }

    /**
     * Rejects a zero or negative ratio; setting the same ratio again does nothing.
     */
    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0) throw new IllegalArgumentException();
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        double previewWidth = MeasureSpec.getSize(widthSpec);
        double previewHeight = MeasureSpec.getSize(heightSpec);

        // Resize the preview frame with correct aspect ratio.
        double scale = previewHeight / previewWidth;

        // Each branch grows one side so the frame covers both offered sides. For 1080×1920 the
        // width becomes 2560, giving 2560×1920; for 1920×1080 the height becomes 1440, giving
        // 1920×1440.
        if (mAspectRatio < scale) {
            double newheight = previewWidth / mAspectRatio;
            if (newheight < previewHeight) {
                double newratio = previewHeight / newheight;
                previewWidth = previewWidth * newratio;
            } else {
                previewHeight = newheight;
            }
        } else {
            double newwidth = previewHeight * mAspectRatio;
            if (newwidth < previewWidth) {
                double newratio = previewWidth / newwidth;
                previewHeight = previewHeight * newratio;
            } else {
                previewWidth = newwidth;
            }
        }

        // Ask children to follow the new preview dimension.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int)previewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)previewHeight, MeasureSpec.EXACTLY));
    }
}
