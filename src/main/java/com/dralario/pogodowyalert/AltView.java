/*
 * Draws a route's altitude profile as a line graph filling the view, with labels for the shared
 * AltData max and min. The constructor reads the altitude samples once from the Route. onDraw maps
 * each sample linearly, with AltData.min at the bottom edge and AltData.max at the top, so the
 * graph fits the view only when those statics bracket the samples.
 */
package com.dralario.pogodowyalert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.ui.main.AltData;

import java.text.DecimalFormat;

public class AltView extends View {

    private static final String TAG = "AltView PAINT";
    private final float[] pts;
    private final Route r;
    private final Paint paint = new Paint();
    private float width = 5;
    private float textSize = 36f;
    DecimalFormat df = new DecimalFormat("####.##");

    public AltView(Context context, Route r) {
        super(context);
        this.r = r;
        this.pts = r.getAltPoints();

        if (pts != null)
            for (float pt : pts) {
                Log.e(TAG, "" + (double) pt);
            }
        else
            Log.e(TAG, "pts == NULL");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(width);
        paint.setTextSize(textSize);

        float dx = getWidth();
        float dy = getHeight();

        // max value at the top left, min value at the bottom left
        canvas.drawText("max: " + df.format(AltData.max) +"m", 10, 40, paint);
        canvas.drawText("min: " + df.format(AltData.min) +"m", 10, dy - 20, paint);


        if (pts != null && pts.length > 0) {
            // Horizontal pixels per sample; e.g. a view 1080 px wide with 2000 samples gives 0.54.
            float step = dx / pts.length;
            float range = AltData.max - AltData.min;

            if (step < 1) {
                // With step 0.54, skip is ceil(1.85) = 2, so each segment joins every second
                // sample and spans about 1.08 px; the loop stops before the last skip samples.
                int skip = (int) Math.ceil(1 / step); // how many points to skip to paint on step pixels
                for (int i = 0; i < pts.length - skip; i += skip) {
                    // A sample equal to min lands at y = dy (bottom) and one equal to max lands at
                    // y = 0 (top).
                    canvas.drawLine(i * step, dy - (pts[i] - AltData.min) / range * dy, (i + skip) * step, dy - (pts[i + skip] - AltData.min) / range * dy, paint);
                }
            } else {
                for (int i = 0; i < pts.length - 1; i++) { // From (i,v) to (i+1,v_next)
                    canvas.drawLine(i * step, dy - (pts[i] - AltData.min) / range * dy, (i + 1) * step, dy - (pts[i + 1] - AltData.min) / range * dy, paint);
                }
            }
        }

    }
}
