/*
 * Draws a circuit map as an opaque foreground over its view, reading every value by name from that
 * view through StudioShell.f on each draw. Until the view's "bounds" is TRUE, only a waiting
 * message is shown. After that, the track points are fitted into the bounds with fixed margins and
 * drawn as one path. Each driver found in "drivers" is then drawn as a coloured dot with a label,
 * using "replayPositions" when that map is non-empty and "positions" otherwise. Any exception ends
 * the drawing part-way, leaving what was already painted.
 */
package tv.ralnenix.premium;

import java.util.Map;

final class CircuitInk extends android.graphics.drawable.Drawable {
    final android.view.View view;
    final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    final android.graphics.Path path = new android.graphics.Path();
    final float dp;
    CircuitInk(android.view.View view) { this.view = view; dp = view.getResources().getDisplayMetrics().density; }
    /**
     * Leaves an existing CircuitInk foreground in place instead of replacing it.
     */
    static void apply(android.view.View view) { if (!(view.getForeground() instanceof CircuitInk)) view.setForeground(new CircuitInk(view)); }
    @Override public void draw(android.graphics.Canvas canvas) {
        try {
            android.graphics.Rect b = getBounds();
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(0xff101116);
            canvas.drawRect(b, paint);
            if (!Boolean.TRUE.equals(StudioShell.f(view, "bounds"))) {
                paint.setColor(0xff9b93a3);
                paint.setTextSize(11f * dp);
                paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                canvas.drawText("Waiting for circuit data", b.exactCenterX(), b.exactCenterY(), paint);
                return;
            }
            double minX = num("minX"), maxX = num("maxX"), minY = num("minY"), maxY = num("maxY");
            // Uses the smaller axis scale so the map keeps its aspect ratio. Example with dp 1,
            // bounds 400×300 and data 1000×500: min(368/1000, 270/500) = 0.368, then left is
            // offset (400 − 368)/2 = 16 and top (300 − 184)/2 = 58.
            double scale = Math.min((b.width() - (32f * dp)) / (maxX - minX), (b.height() - (30f * dp)) / (maxY - minY));
            float left = (float) (b.left + ((b.width() - ((maxX - minX) * scale)) / 2d));
            float top = (float) (b.top + ((b.height() - ((maxY - minY) * scale)) / 2d));
            java.util.List<?> track = (java.util.List<?>) StudioShell.f(view, "track");
            path.reset();
            int index = 0;
            for (Object o : track) {
                org.json.JSONObject p = (org.json.JSONObject) o;
                float x = (float) (left + ((p.optDouble("x") - minX) * scale));
                // y is measured from maxY, so larger data y values are drawn higher on screen.
                float y = (float) (top + ((maxY - p.optDouble("y")) * scale));
                if (index++ == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            // Close the outline when the first and last points nearly meet
            if (track.size() > 1) {
                org.json.JSONObject first = (org.json.JSONObject) track.get(0);
                org.json.JSONObject last = (org.json.JSONObject) track.get(track.size() - 1);
                // The gap between the first and last points must be under 15% of the larger data
                // range, for example under 150 for a 1000-wide track.
                if (Math.hypot(first.optDouble("x") - last.optDouble("x"), first.optDouble("y") - last.optDouble("y")) < Math.max(maxX - minX, maxY - minY) * 0.15) path.close();
            }
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setStrokeWidth(2f * dp);
            paint.setColor(0xffd6d9df);
            canvas.drawPath(path, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            Map<?, ?> drivers = (Map<?, ?>) StudioShell.f(view, "drivers"), replay = (Map<?, ?>) StudioShell.f(view, "replayPositions");
            Map<?, ?> positions = replay.isEmpty() ? (Map<?, ?>) StudioShell.f(view, "positions") : replay;
            String favourite = String.valueOf(StudioShell.f(view, "favourite"));
            for (Map.Entry<?, ?> item : positions.entrySet()) {
                Object d = drivers.get(item.getKey());
                if (!(d instanceof org.json.JSONObject)) continue;
                org.json.JSONObject driver = (org.json.JSONObject) d;
                Object pos = item.getValue();
                // A position may be a double[] of x and y or a JSONObject with x and y fields.
                double dx = pos instanceof double[] ? ((double[]) pos)[0] : ((org.json.JSONObject) pos).optDouble("x");
                double dy = pos instanceof double[] ? ((double[]) pos)[1] : ((org.json.JSONObject) pos).optDouble("y");
                float x = (float) (left + ((dx - minX) * scale)), y = (float) (top + ((maxY - dy) * scale));
                // Dots that map outside the bounds are skipped.
                if (x < b.left || x > b.right || y < b.top || y > b.bottom) continue;
                // Team colours may arrive without a leading "#", which is added before parsing; an
                // unparseable value falls back to a fixed grey.
                int colour; try { String raw = driver.optString("team_colour"); if (!raw.startsWith("#")) raw = "#" + raw; colour = android.graphics.Color.parseColor(raw); } catch (Exception e) { colour = 0xffa6adb8; }
                // The driver whose full_name equals the "favourite" value gets a larger dot, ring
                // and label.
                boolean favourite1 = favourite.equals(driver.optString("full_name"));
                // The dark circle drawn under the coloured one forms an outline ring that keeps
                // the dot visible where it crosses the track line.
                paint.setColor(0xff101116); canvas.drawCircle(x, y, (favourite1 ? 6f : 4f) * dp, paint);
                paint.setColor(colour); canvas.drawCircle(x, y, (favourite1 ? 4.5f : 3f) * dp, paint);
                paint.setTextSize((favourite1 ? 11f : 9f) * dp); paint.setTextAlign(android.graphics.Paint.Align.LEFT); paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)); paint.setColor(0xffeee8f2);
                // Without a name_acronym, the label falls back to the position map's key.
                canvas.drawText(driver.optString("name_acronym", String.valueOf(item.getKey())), x + (5f * dp), y - (5f * dp), paint);
            }
        } catch (Exception ignored) {}
    }
    private double num(String name) throws Exception { return ((Number) StudioShell.f(view, name)).doubleValue(); }
    /**
     * Opaque is correct because every draw begins by filling the whole bounds with a solid colour.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    @Override public void setAlpha(int value) { paint.setAlpha(value); }
    @Override public void setColorFilter(android.graphics.ColorFilter filter) { paint.setColorFilter(filter); }
}
