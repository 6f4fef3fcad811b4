/*
 * Draws a rounded frame with two labels and fills the chosen half, the left one while mChecked is
 * true. Measuring gives both halves the width of the wider label, so they match. Taps arrive
 * through performClick, which flips mChecked and reports it unless clicks are disabled; disabling
 * also draws the fill at half alpha.
 */
package com.welberel.wellfit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Two-value switch drawn as two halves; checked means the first value. A tap toggles it and
 * tells the listener; setChecked does not.
 */
public class OptionButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(OptionButton view, boolean isChecked);
    }

    private static final int SELECTED_COLOR = 0xff28569d;
    private static final int FRAME_COLOR = 0xff888888;

    private String mFirstValue = "";
    private String mSecondValue = "";
    private boolean mChecked = true;
    /**
     * False blocks toggling by tap, though not by setChecked, and dims the fill.
     */
    private boolean mOptionClickEnable = true;
    private OnCheckedChangeListener mListener;

    private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public OptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        // Reads android:textSize from the layout, falling back to 16 sp.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        textSize = a.getDimension(0, textSize);
        a.recycle();

        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2);
        mFramePaint.setColor(FRAME_COLOR);
        mFillPaint.setColor(SELECTED_COLOR);
        // Makes the view's own touch handling call performClick on a tap.
        setClickable(true);
    }

    public void setValues(String first, String second) {
        mFirstValue = first == null ? "" : first;
        mSecondValue = second == null ? "" : second;
        // New labels can change the measured width, so layout runs again instead of only a redraw.
        requestLayout();
        invalidate();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void setOptionClickEnable(boolean enable) {
        mOptionClickEnable = enable;
    }

    @Override
    public boolean performClick() {
        if (mOptionClickEnable) {
            mChecked = !mChecked;
            invalidate();
            if (mListener != null) {
                mListener.onCheckedChanged(this, mChecked);
            }
        }
        // Called even when toggling is disabled, so a click listener and accessibility still
        // receive the click.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textSize = mTextPaint.getTextSize();
        // Each half gets the wider label plus one text size of space on each side; labels 30 and
        // 40 px wide at 16 px text give 72 px per half, 144 px before padding.
        float half = Math.max(mTextPaint.measureText(mFirstValue), mTextPaint.measureText(mSecondValue)) + textSize * 2;
        int width = resolveSize((int) (half * 2) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (textSize * 2.2f) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float middle = (left + right) / 2;
        float radius = (bottom - top) / 4;

        // The fill covers the left half when checked and the right half otherwise; the corner
        // radius is a quarter of the inner height.
        mRect.set(mChecked ? left : middle, top, mChecked ? middle : right, bottom);
        mFillPaint.setAlpha(mOptionClickEnable ? 255 : 128);
        canvas.drawRoundRect(mRect, radius, radius, mFillPaint);
        // Insets the frame by 1 px, half its 2 px stroke, so the stroke is not cut off at the
        // view's edges.
        mRect.set(left + 1, top + 1, right - 1, bottom - 1);
        canvas.drawRoundRect(mRect, radius, radius, mFramePaint);

        // Centres the text vertically: ascent is negative, so subtracting the mean of descent and
        // ascent moves the baseline down to the middle.
        float baseline = (top + bottom) / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // The label on the filled half is white and the other is frame grey.
        mTextPaint.setColor(mChecked ? Color.WHITE : FRAME_COLOR);
        canvas.drawText(mFirstValue, (left + middle) / 2, baseline, mTextPaint);
        mTextPaint.setColor(mChecked ? FRAME_COLOR : Color.WHITE);
        canvas.drawText(mSecondValue, (middle + right) / 2, baseline, mTextPaint);
    }
}
