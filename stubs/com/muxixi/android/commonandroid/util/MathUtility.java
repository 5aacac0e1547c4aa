// Stand-in for the commonandroid library's MathUtility (the app maker's library, not to be had).
package com.muxixi.android.commonandroid.util;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class MathUtility {

    /**
     * The point r beyond midBoundP on the line from center through midBoundP, kept inside bound;
     * null when the two points are the same, so there is no line.
     */
    public static PointF getLinePointb(PointF center, PointF midBoundP, double r, RectF bound) {
        double dx = midBoundP.x - center.x, dy = midBoundP.y - center.y;
        double length = Math.hypot(dx, dy);
        if (length == 0) return null;
        float x = (float) (midBoundP.x + dx / length * r);
        float y = (float) (midBoundP.y + dy / length * r);
        return new PointF(Math.max(bound.left, Math.min(x, bound.right)),
                Math.max(bound.top, Math.min(y, bound.bottom)));
    }

    /** Whether (x, y) lies inside the polygon whose corners are given in order (ray casting). */
    public static boolean isPointInPolygon(float x, float y, List<PointF> points) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            PointF a = points.get(i), b = points.get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
