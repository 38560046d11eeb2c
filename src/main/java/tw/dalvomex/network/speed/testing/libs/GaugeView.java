/*
 * Draws a circular gauge as two stroked arcs. The first is a track over the full sweep in the
 * background color, and the second is a fill whose sweep is proportional to value over maxValue.
 * Each setter stores its field and calls invalidate, so onDraw runs again and reads every field
 * fresh.
 */
package tw.dalvomex.network.speed.testing.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {
    private int value = 0;
    private int maxValue;
    private int fillColor;
    private int backgroundColor;
    private float strokeWidth;
    private int startAngle;
    private int sweepAngles;
    private Paint paint = null;
    private RectF arcRect = null;


    /**
     * The defaults give an 18 px stroke and a 270-degree track that starts at 135 degrees. drawArc
     * angles run clockwise from three o'clock, so the track ends at 405 degrees and leaves a
     * 90-degree gap centered at the bottom.
     */
    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStrokeWidth(18f);
        this.setBackgroundColor(Color.parseColor("#AACCCCCC"));
        this.setFillColor(Color.parseColor("#6200EE"));
        this.setStartAngle(135);
        this.setAngles(270);
        this.setMaxValue(1000);
    }

    public int getAngles() {
        return sweepAngles;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getStartAngle() {
        return startAngle;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arc fits a square whose side is the view's shorter side minus one stroke width on
        // each edge. For a 300 x 200 view with stroke 18, wd = hg = 164.
        float baseSize = (this.getWidth()<this.getHeight())? this.getWidth(): this.getHeight();
        float wd = (baseSize-this.strokeWidth*2);
        float hg = (baseSize-this.strokeWidth*2);

        // baseSize now holds the radius, 82 in the example. The rect's left edge is (300-36)/2 -
        // 82 + 18 = 68 and its top is (200-36)/2 - 82 + 18 = 18, so the rect spans 68..232 by
        // 18..182, centered in the view.
        baseSize = (wd < hg) ? wd / 2 : hg / 2;

        // The rect and the paint are created on the first draw and reused on every later pass.
        if( this.arcRect==null) {
            this.arcRect = new RectF();
        }

        //圓形路徑
        this.arcRect.set((this.getWidth()-this.strokeWidth*2)/2-baseSize+this.strokeWidth,
                (this.getHeight()-this.strokeWidth*2)/2-baseSize+this.strokeWidth,
                (this.getWidth()-this.strokeWidth*2)/2-baseSize+this.strokeWidth+wd,
                (this.getHeight()-this.strokeWidth*2)/2-baseSize+this.strokeWidth+hg);

        if( paint==null ) {
            paint = new Paint();
        }
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setAntiAlias(true); // 設置畫筆為抗鋸齒
        this.paint.setStyle(Paint.Style.STROKE); // 不要填充
        this.paint.setStrokeCap(Paint.Cap.ROUND);

        this.paint.setColor(this.backgroundColor);
        canvas.drawArc(this.arcRect, this.startAngle, sweepAngles, false, this.paint); // 繪製背景圓弧

        this.paint.setColor(this.fillColor);
        // The sweep reduces to value * |sweepAngles| / maxValue, so value 500 with max 1000 and
        // sweep 270 gives 135 degrees. Because the division is in double, maxValue 0 gives an
        // infinite sweep, or NaN when value is also 0.
        canvas.drawArc(this.arcRect, this.startAngle, (float)(this.startAngle+this.value*((double)Math.abs(this.sweepAngles)/this.maxValue)-this.startAngle), false, this.paint); // 繪製前景色圓弧
    }

    public void setAngles(int angles){
        this.sweepAngles = angles;
        invalidate();
    }

    /**
     * This overrides View's method, so the color reaches only the track arc and the view's own
     * background is left unset.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }
}
