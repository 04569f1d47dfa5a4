/*
 * Draws a ring gauge: a light grey full circle as the track and, over it, a colored arc starting
 * at twelve o'clock and running clockwise in proportion to a percentage. setDispPercent stores the
 * value and picks the arc color by threshold; onDraw reads both fields.
 */
package jp.co.welrirel.hms.smartlink.maintenance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * 扇グラフ.
 *
 */
public class MaintenancePieChart extends View {

    /**
     * 白
     */
    private static final int TRACK_COLOR = Color.rgb(238, 238, 239);

    /**
     * 背景色（透明）
     */
    private static final int BACKGROUND_COLOR = Color.argb(0, 0, 0, 0);

    /** コンテキスト */
    Context context;
    /** 扇グラフ表示パーセント */
    private double dispPercent = 0;
    /** 扇グラフの色 */
    private int arcColor = Color.rgb(29, 136, 229);
    /** 扇グラフの線の幅 */
    private float lineWidth = 0;

    public MaintenancePieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        // グラフの幅を設定
        this.setLineWeight(context);
    }

    public MaintenancePieChart(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // グラフの幅を設定
        this.setLineWeight(context);

    }

    /**
     * グラフの幅を設定.
     *
     * @param context
     *            コンテキスト
     */
    private void setLineWeight(final Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // 12 density-independent pixels in screen pixels, e.g. 24 px at density 2.0; onDraw uses
        // it for the stroke width and the inset.
        this.lineWidth = 12 * density;
    }

    /**
     * 扇グラフの色を更新.
     */
    public void updateArcColor() {

        Context context;
        int colorId;
        // Above 50 is blue, above 10 up to 50 the warning color, and 10 or less, including 0 and
        // negatives, the error color; so 51 is blue, 50 warning and 10 error.
        if (dispPercent > 50) {
            context = this.context;
            colorId = R.color.color_common_blue;
        } else if (10 < dispPercent && dispPercent <= 50) {
            context = this.context;
            colorId = R.color.color_common_warning;
        } else {
            context = this.context;
            colorId = R.color.color_common_error;
        }
        this.arcColor = ContextCompat.getColor(context, colorId);
    }

    /**
     * ディスプレイパーセント取得.
     *
     * @return ディスプレイパーセント
     */
    public double getDispPercent() {
        return this.dispPercent;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // 背景色で塗りつぶし
        canvas.drawColor(BACKGROUND_COLOR);

        // グラフの線の設定
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.lineWidth);

        // 線が描画領域に収まるように線幅の半分だけ内側に補正
        RectF rect = new RectF();
        // The rectangle follows the canvas size, so a non-square view draws an oval ring.
        rect.set(this.lineWidth / 2, this.lineWidth / 2, canvas.getWidth()
                - this.lineWidth / 2, canvas.getHeight() - this.lineWidth / 2);

        // 円(色:白)を描画
        paint.setColor(TRACK_COLOR);
        canvas.drawArc(rect, 0, 360, false, paint);

        // 円を描画
        float sweepAngle = (float) (this.dispPercent / 100 * 360);
        // 25 percent gives a 90-degree sweep, and values above 100 are capped to a full circle.
        // Android measures angles clockwise from three o'clock, so the start of -90 is the top.
        sweepAngle = sweepAngle > 360 ? 360 : sweepAngle;
        paint.setColor(this.arcColor);
        canvas.drawArc(rect, -90, sweepAngle, false, paint);
    }

    /**
     * 扇グラフのパーセントを設定.
     *
     * @param dispPercent
     *            扇グラフの濃い色分の割合パーセント
     */
    public void setDispPercent(final int dispPercent) {
        // This does not request a redraw; the new arc and color appear on the next draw of the
        // view.
        this.dispPercent = dispPercent;

        // 扇グラフの色更新
        this.updateArcColor();
    }

}
