package com.welberel.wellfit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside a circle ("circle", the default, for bike photos and round buttons) or
 * unclipped ("special", the placeholder with its own background).
 */
public class ShapeImageView extends ImageView {
    private String mShape = "circle";
    private Path mPath = new Path();

    public ShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShape(String shape) {
        mShape = shape;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ("circle".equals(mShape)) {
            mPath.reset();
            mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
