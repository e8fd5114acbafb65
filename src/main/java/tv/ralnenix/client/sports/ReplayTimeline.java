/*
 * Stores timestamped x/y positions per driver number and answers position queries for any moment.
 * Every add must come before finish, and finish before sample, because sample's binary search
 * needs each list in time order.
 */
package tv.ralnenix.client.sports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReplayTimeline {
    private static final class Point {
        final long at; final double x, y;
        Point(long at, double x, double y) { this.at = at; this.x = x; this.y = y; }
    }

    /**
     * LinkedHashMap keeps drivers in the order their first valid point arrived, and drivers()
     * returns that order.
     */
    private final Map<Integer, List<Point>> points = new LinkedHashMap<Integer, List<Point>>();

    void add(int number, long at, double x, double y) {
        // Rejects a negative number, a time of zero or less, non-finite coordinates, the exact
        // origin, and any coordinate of magnitude 1,000,000 or more.
        if (number < 0 || at <= 0 || Double.isNaN(x) || Double.isNaN(y) ||
            Double.isInfinite(x) || Double.isInfinite(y) || (x == 0 && y == 0) ||
            Math.abs(x) >= 1000000 || Math.abs(y) >= 1000000) return;
        List<Point> list = points.get(number);
        if (list == null) { list = new ArrayList<Point>(); points.put(number, list); }
        list.add(new Point(at, x, y));
    }

    void finish() {
        for (List<Point> list : points.values()) {
            Collections.sort(list, new Comparator<Point>() {
                public int compare(Point a, Point b) { return Long.compare(a.at, b.at); }
            });
        }
    }

    Set<Integer> drivers() { return points.keySet(); }

    // Takes the last point at or before the time and interpolates towards the next one when the gap is at most 2 s.
    boolean sample(int number, long time, double[] out) {
        List<Point> list = points.get(number);
        if (list == null || list.isEmpty() || time < list.get(0).at) return false;
        int low = 0, high = list.size();
        // Finds the first index whose time is later than the query. low ends at least 1 because
        // time is not before the first point.
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (list.get(mid).at <= time) low = mid + 1; else high = mid;
        }
        Point left = list.get(low - 1);
        out[0] = left.x;
        out[1] = left.y;
        if (low < list.size()) {
            Point right = list.get(low);
            long span = right.at - left.at;
            // Duplicate timestamps give a span of 0 and are not divided. With points at 1000 and
            // 2000 and a query at 1500, f is 0.5. With a gap from 2000 to 5000, the position holds
            // at the earlier point.
            if (span > 0 && span <= 2000) {
                double f = (double) (time - left.at) / span;
                out[0] += (right.x - left.x) * f;
                out[1] += (right.y - left.y) * f;
            }
        }
        return true;
    }
}
