/*
 * Plots a list of floats as one polyline inside a padded area. The left margin fits the axis
 * labels and the top leaves room for the selected value's text. chartLeft/Right/Top/Bottom define
 * that area, and xOf and yOf map an index and a value into it; onDraw and onTouchEvent share them,
 * so touch selection matches what is drawn. Setters redraw, and new data clears the selection.
 */
package com.welberel.wellfit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * History chart: the y axis runs from 0 to maxValue with a grid line every yAxisRange, the
 * samples are spread evenly across the width, and a touch marks the nearest sample with its value
 * in the selected colour. The start time is written under the left end of the axis.
 */
public class LineChartView extends View {
    /**
     * Top of the y axis; yOf draws larger values at the top and values below zero at the bottom.
     */
    private int mMaxValue = 100;
    /**
     * Grid step; zero or a negative value draws no grid lines and no labels.
     */
    private int mYAxisRange = 10;
    private int mLineColor = Color.BLACK;
    private int mSelectedColor = 0x99000000;
    private Date mStartDate;
    private List<Float> mChartData = new ArrayList<Float>();
    private int mSelectedIndex = -1;

    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mGridPaint = new Paint();
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath = new Path();
    private DecimalFormat mValueFormat = new DecimalFormat("#0.#");

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(1.5f));
        mGridPaint.setColor(0xffcccccc);
        mTextPaint.setColor(0xff666666);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mSelectedPaint.setStrokeWidth(dp(1));
        mSelectedPaint.setTextSize(mTextPaint.getTextSize() * 1.2f);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setYAxisRange(int yAxisRange) {
        mYAxisRange = yAxisRange;
        invalidate();
    }

    public void setLineColor(int color) {
        mLineColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
        invalidate();
    }

    public void setChartData(List<Float> chartData) {
        // A null list becomes empty, so the size checks never meet null; the given list is kept,
        // not copied, so later changes to it appear at the next draw.
        mChartData = chartData == null ? new ArrayList<Float>() : chartData;
        mSelectedIndex = -1;
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float chartLeft() {
        // Leaves room for the label of mMaxValue, the longest of the grid labels from 0 up to it.
        return getPaddingLeft() + mTextPaint.measureText(String.valueOf(mMaxValue)) + dp(4);
    }

    private float chartRight() {
        return getWidth() - getPaddingRight() - dp(4);
    }

    private float chartTop() {
        return getPaddingTop() + mSelectedPaint.getTextSize() + dp(4);
    }

    private float chartBottom() {
        return getHeight() - getPaddingBottom() - mTextPaint.getTextSize() - dp(4);
    }

    private float xOf(int index) {
        int size = mChartData.size();
        // Spreads the indices evenly, with the first at left and the last at right; with 5 samples
        // over a 400 px span, index 2 lands 200 px in. A single sample sits at the left edge.
        return size < 2 ? chartLeft() : chartLeft() + (chartRight() - chartLeft()) * index / (size - 1);
    }

    private float yOf(float value) {
        // Clamps the value into 0..mMaxValue and divides by at least 1, so a maximum of zero does
        // not divide by zero; with max 100, a value of 25 sits a quarter of the way up.
        float clamped = Math.max(0, Math.min(value, mMaxValue));
        return chartBottom() - (chartBottom() - chartTop()) * clamped / Math.max(mMaxValue, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height asks for 180 dp unless the parent fixes or caps
        // it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) dp(180), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int size = mChartData.size();
        // Without data, no touch is consumed, so the gesture can pass on.
        if (size == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Keeps the surrounding ScrollView from taking a sideways drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Turns the x position into the nearest index: with 5 samples, a touch 60% across
                // gives round(2.4) = 2; touches outside the area clamp to 0 or size - 1.
                float ratio = (event.getX() - chartLeft()) / Math.max(chartRight() - chartLeft(), 1);
                mSelectedIndex = Math.max(0, Math.min(size - 1, Math.round(ratio * (size - 1))));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gives interception back to the parent when the finger lifts; the selection stays
                // drawn.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = chartLeft();
        float right = chartRight();
        float textHeight = mTextPaint.getTextSize();

        if (mYAxisRange > 0) {
            // Draws lines at 0, one step, two steps and so on, never above mMaxValue; with max 100
            // and step 30 the top line is at 90.
            for (int value = 0; value <= mMaxValue; value += mYAxisRange) {
                float y = yOf(value);
                canvas.drawLine(left, y, right, y, mGridPaint);
                // Labels sit in the left margin; adding a third of the text size roughly centres
                // each one on its line.
                canvas.drawText(String.valueOf(value), getPaddingLeft(), y + textHeight / 3, mTextPaint);
            }
        }
        if (mStartDate != null) {
            canvas.drawText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mStartDate),
                    left, chartBottom() + textHeight + dp(2), mTextPaint);
        }

        int size = mChartData.size();
        if (size == 0) {
            return;
        }
        mPath.reset();
        for (int i = 0; i < size; i++) {
            float y = yOf(mChartData.get(i));
            if (i == 0) {
                mPath.moveTo(xOf(i), y);
            } else {
                mPath.lineTo(xOf(i), y);
            }
        }
        // A single sample would give a zero-length path, so a level line runs from it to the right
        // edge.
        if (size == 1) {
            mPath.lineTo(right, yOf(mChartData.get(0)));
        }
        mLinePaint.setColor(mLineColor);
        canvas.drawPath(mPath, mLinePaint);

        if (mSelectedIndex >= 0 && mSelectedIndex < size) {
            float x = xOf(mSelectedIndex);
            float value = mChartData.get(mSelectedIndex);
            mSelectedPaint.setColor(mSelectedColor);
            canvas.drawLine(x, chartTop(), x, chartBottom(), mSelectedPaint);
            canvas.drawCircle(x, yOf(value), dp(4), mSelectedPaint);
            String text = mValueFormat.format(value);
            // Centres the value over the marker but keeps it within left..right, so it does not
            // run past either edge.
            float textX = Math.min(Math.max(x - mSelectedPaint.measureText(text) / 2, left),
                    right - mSelectedPaint.measureText(text));
            canvas.drawText(text, textX, chartTop() - dp(4), mSelectedPaint);
        }
    }
}
