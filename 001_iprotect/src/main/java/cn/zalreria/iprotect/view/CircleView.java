/*
 * A minimal View that fills a circle of settable radius and colour centred in its bounds; each
 * setter calls invalidate so the change appears on the next draw pass.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws one filled circle at its centre.
 */
public class CircleView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so nothing visible is drawn until setCircleRadius is called.
     */
    private int radius = 0;

    public CircleView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setCircleRadius(int px) {
        radius = px;
        invalidate();
    }

    public void setCirCleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is taken from the current size on every draw, so the circle stays centred
        // after layout changes; a radius above half the smaller side gets clipped by the view's
        // bounds.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
