/*
 * Buffers recent position samples per driver and plays them back on a delayed clock. add stores
 * each sample in a per-driver TreeMap keyed by time and trims by age, count per driver and number
 * of drivers. tick moves a playhead forward at real-time speed, never past the newest sample, and
 * resynchronises after pauses. position interpolates between the samples around a time. Every
 * public method is synchronized, so adds from one thread and reads from another share one lock.
 */
package tv.ralnenix.premium;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class F1MotionData {
    /**
     * Playback lag, 6 s, that the playhead is reset to after a pause.
     */
    public static final long BUFFER = 6_000;
    /**
     * Gap, 1.5 s, beyond which tick resynchronises and position holds the earlier sample instead
     * of interpolating.
     */
    private static final long PAUSE = 1_500;
    private static final long MAXIMUM_AGE = 30_000;
    private static final int MAXIMUM_CARS = 30;
    private static final int MAXIMUM_SAMPLES = 128;
    /**
     * Insertion order makes the first key the earliest-added driver, which is the one evicted when
     * the car limit is passed.
     */
    private final Map<Integer, TreeMap<Long, double[]>> cars = new LinkedHashMap<>();
    private long newest;
    private long playhead;
    private long lastTick;

    public synchronized void add(int driver, long time, double x, double y) {
        if (driver < 0 || time <= 0 || Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x)
                || Double.isInfinite(y) || time < newest - MAXIMUM_AGE) return;
        newest = Math.max(newest, time);
        TreeMap<Long, double[]> series = cars.get(driver);
        if (series == null) {
            series = new TreeMap<>();
            cars.put(driver, series);
        }
        series.put(time, new double[] {x, y});
        // Trims every driver on each add: samples over 30 s behind newest go, and at most 128
        // remain per driver.
        for (TreeMap<Long, double[]> values : cars.values()) {
            while (!values.isEmpty() && (values.firstKey() < newest - MAXIMUM_AGE
                    || values.size() > MAXIMUM_SAMPLES)) values.pollFirstEntry();
        }
        // Removing one driver is enough, since one add creates at most one new series.
        if (cars.size() > MAXIMUM_CARS) cars.remove(cars.keySet().iterator().next());
    }

    /**
     * Example: newest 100000 and no earlier tick give playhead 94000; a call 33 ms later gives
     * 94033, up to 100000; a gap over 1500 ms moves it to max(playhead, 94000), so it never goes
     * backwards.
     */
    public synchronized long tick(long uptime) {
        // Zero newest means no sample yet; the playhead stays untouched.
        if (newest == 0) return 0;
        // After a long gap the playhead jumps to stay at most BUFFER behind the newest sample.
        playhead = lastTick == 0 || uptime - lastTick > PAUSE
                ? Math.max(playhead, newest - BUFFER)
                : Math.min(newest, playhead + Math.max(0, uptime - lastTick));
        lastTick = uptime;
        return playhead;
    }

    public synchronized boolean moving() {
        return newest > playhead;
    }

    public synchronized long newest() {
        return newest;
    }

    public synchronized int points() {
        int total = 0;
        for (TreeMap<Long, double[]> values : cars.values()) total += values.size();
        return total;
    }

    /**
     * Example: samples at 1000 (0, 0) and 2000 (10, 20) with time 1250 give fraction 0.25 and
     * (2.5, 5); a time before the first sample gives null; when holding, the stored array itself
     * is returned.
     */
    public synchronized double[] position(int driver, long time) {
        TreeMap<Long, double[]> values = cars.get(driver);
        if (values == null || values.isEmpty()) return null;
        Map.Entry<Long, double[]> before = values.floorEntry(time);
        Map.Entry<Long, double[]> after = values.ceilingEntry(time);
        if (before == null) return null;
        if (after == null || after.getKey().equals(before.getKey())
                || after.getKey() - before.getKey() > PAUSE) return before.getValue();
        double fraction = (double) (time - before.getKey()) / (after.getKey() - before.getKey());
        return new double[] {
                before.getValue()[0] + (after.getValue()[0] - before.getValue()[0]) * fraction,
                before.getValue()[1] + (after.getValue()[1] - before.getValue()[1]) * fraction};
    }
}
