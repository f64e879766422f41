/*
 * Measures an image view at the parent's width and at a height matching the saved selfie's aspect
 * ratio, with optional padding that insets the image.
 */
package com.alronia.challenge.camera;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    private boolean autoPadding = false;

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPadding(boolean value) {
        autoPadding = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        Point cameraSize = CameraHelper.getCameraSize(getContext());
        if (cameraSize != null) {
            // For a 300 px width and a 480×640 selfie the height is 400; with no selfie the 4:3
            // portrait fallback also gives 400.
            height = (int) Math.ceil(width * (float)cameraSize.y / (float)cameraSize.x);
        } else {
            height = width * 4 / 3;
        }
        setMeasuredDimension(width, height);

        if (autoPadding) {
            // At a 300 px width the padding is 60 on the left, top and right, and 84 at the
            // bottom.
            int horz = (int) (width / 5.0);
            int vert = (int) (width / 5.0);
            setPadding(horz, vert, horz, (int) (vert / 2.5) + vert);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }
}
