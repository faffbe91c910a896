// Stand-in for MPAndroidChart (not served by any registry reachable here): a view that draws each
// line of its data as a polyline over the visible x window, scaled to the visible y range.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float visibleXRange = Float.MAX_VALUE;
    private float visibleYRange = 100f;
    private float firstX;
    private float bottomY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The body is empty, so this setting has no effect, unlike MPAndroidChart, where it turns the
     * grid background on or off.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Ignored here, and this stub handles no touch input at all; in MPAndroidChart this enables
     * pinch zoom on both axes together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    public void setVisibleYRangeMaximum(float range, YAxis.AxisDependency axis) {
        visibleYRange = range;
    }

    /** Scrolls so that the window starts at x index xValue; yValue is the window's top. */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        firstX = Math.max(0, xValue);
        bottomY = Math.max(0, yValue - visibleYRange);
        invalidate();
    }

    /**
     * Only the data lines are drawn: the axes, legend and description that MPAndroidChart renders
     * never appear in this stub.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || getWidth() == 0) {
            return;
        }
        float xRange = Math.min(visibleXRange, Math.max(1, data.getXValCount() - 1));
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set instanceof LineDataSet ? ((LineDataSet) set).getLineWidth() : 1f);
            float lastX = 0, lastY = 0;
            for (int e = 0; e < set.getEntryCount(); e++) {
                Entry entry = set.getEntryForIndex(e);
                float x = (entry.getXIndex() - firstX) / xRange * getWidth();
                float y = getHeight() - (entry.getVal() - bottomY) / visibleYRange * getHeight();
                if (e > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
