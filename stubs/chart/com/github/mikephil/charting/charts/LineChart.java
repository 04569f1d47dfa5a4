// Stands in for MPAndroidChart (3.0.x API), which no registry serves: only what the app calls, drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as straight lines from entry to entry, with a circle on each entry if asked. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            for (int i = 0; i + 1 < count; i++) {
                Entry from = set.getEntryForIndex(i), to = set.getEntryForIndex(i + 1);
                mPaint.setColor(set.getColor(i));
                canvas.drawLine(toPixelX(from.getX()), toPixelY(from.getY() * mPhaseY, set.getAxisDependency()),
                        toPixelX(to.getX()), toPixelY(to.getY() * mPhaseY, set.getAxisDependency()), mPaint);
            }
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    mPaint.setColor(set.getCircleColor(i));
                    canvas.drawCircle(toPixelX(e.getX()), toPixelY(e.getY() * mPhaseY, set.getAxisDependency()),
                            dp(set.getCircleRadius()), mPaint);
                }
            }
        }
    }
}
