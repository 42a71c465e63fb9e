// Stand-in for the HoloGraph library's PieGraph (not on Maven Central): a View that draws its
// slices as a ring, each slice taking its share of the sum of all values, in its own colour, with
// the given thickness. Only the members the app calls, plus the constructors layouts need.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PieGraph extends View {
    private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int thickness = 50;

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        postInvalidate();
    }

    public void setSlices(ArrayList<PieSlice> slices) {
        this.slices.clear();
        this.slices.addAll(slices);
        postInvalidate();
    }

    public void removeSlices() {
        slices.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.value;
        }
        if (total <= 0) {
            return;
        }
        // The ring is centred in the largest square that fits; the stroke straddles the circle,
        // so the circle is inset by half the thickness to keep the ring inside the view.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + thickness / 2f;
        float top = (getHeight() - size) / 2 + thickness / 2f;
        ring.set(left, top, left + size - thickness, top + size - thickness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        float start = -90;
        for (PieSlice slice : slices) {
            float sweep = slice.value / total * 360;
            paint.setColor(slice.color);
            canvas.drawArc(ring, start, sweep, false, paint);
            start += sweep;
        }
    }
}
