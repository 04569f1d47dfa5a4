// Stands in for MPAndroidChart (3.0.x API), which no registry serves: only what the app calls, drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** A chart with an x axis and a y axis on each side: lays out the axes, draws their labels and grid. */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mScaleEnabled = true;
    /** the area the data is drawn in */
    protected final RectF mContent = new RectF();

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * The flag is stored, but nothing in this stub reads it, so the chart never scales by touch
     * whichever value is set; in MPAndroidChart it turns pinch scaling of the chart on or off.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** x position in pixels of an x value */
    protected float toPixelX(float x) {
        return mContent.left + (x - mXAxis.getAxisMinimum())
                / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * mContent.width();
    }

    /** y position in pixels of a value drawn against the given axis */
    protected float toPixelY(float y, YAxis.AxisDependency side) {
        YAxis axis = side == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
        return mContent.bottom - (y - axis.getAxisMinimum())
                / (axis.getAxisMaximum() - axis.getAxisMinimum()) * mContent.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
        // The room for y labels is always the width of five zeros, whatever the labels hold, while
        // MPAndroidChart sizes it from the axis' own labels.
        float labelWidth = mPaint.measureText("00000");
        float textHeight = dp(12f);
        mContent.set(getPaddingLeft() + (mAxisLeft.isEnabled() ? labelWidth : dp(4f)),
                getPaddingTop() + textHeight,
                getWidth() - getPaddingRight() - (mAxisRight.isEnabled() ? labelWidth : dp(4f)),
                getHeight() - getPaddingBottom() - 2 * textHeight);
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        drawYAxis(canvas, mAxisLeft, mContent.left, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, mContent.right, Paint.Align.LEFT);
        drawXAxis(canvas, textHeight);
        canvas.save();
        canvas.clipRect(mContent);
        mPaint.setPathEffect(null);
        drawData(canvas);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        mPaint.setTextAlign(align);
        for (float value : axis.getLabelValues()) {
            float y = toPixelY(value, axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) {
                drawLine(canvas, mContent.left, y, mContent.right, y, Color.LTGRAY, axis);
            }
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(axis.getFormattedLabel(value), x + (align == Paint.Align.LEFT ? dp(4f) : -dp(4f)),
                    y + dp(3f), mPaint);
        }
        if (axis.isDrawZeroLineEnabled() && axis.getAxisMinimum() <= 0 && axis.getAxisMaximum() >= 0) {
            float y = toPixelY(0f, axis.getAxisDependency());
            drawLine(canvas, mContent.left, y, mContent.right, y, Color.GRAY, null);
        }
        if (axis.isDrawAxisLineEnabled()) {
            drawLine(canvas, x, mContent.top, x, mContent.bottom, Color.GRAY, null);
        }
    }

    private void drawXAxis(Canvas canvas, float textHeight) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        // Any position but BOTTOM draws the labels above the content, so MPAndroidChart's
        // BOTH_SIDED and inside positions are not told apart here.
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? mContent.bottom : mContent.top;
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (float value : mXAxis.getLabelValues()) {
            float x = toPixelX(value);
            if (mXAxis.isDrawGridLinesEnabled()) {
                drawLine(canvas, x, mContent.top, x, mContent.bottom, Color.LTGRAY, mXAxis);
            }
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(mXAxis.getFormattedLabel(value), x, bottom ? axisY + textHeight : axisY - dp(3f), mPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            drawLine(canvas, mContent.left, axisY, mContent.right, axisY, Color.GRAY, null);
        }
    }

    /** a thin line; dashed as the axis' grid says, when an axis is given */
    private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, int color, AxisBase gridOf) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setColor(color);
        mPaint.setPathEffect(gridOf != null ? gridOf.getGridDashPathEffect() : null);
        canvas.drawLine(x0, y0, x1, y1, mPaint);
    }

    /** Draws the data sets inside mContent. */
    protected abstract void drawData(Canvas canvas);
}
