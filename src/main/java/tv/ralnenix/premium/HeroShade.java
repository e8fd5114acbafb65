/*
 * Drawable that darkens the hero: a horizontal fade from opaque at the image's left edge to clear,
 * then a darkening toward the bottom.
 */
package tv.ralnenix.premium;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class HeroShade extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int imageWidth;
    private final boolean portrait;
    HeroShade(int imageWidth, boolean portrait) {
        this.imageWidth = imageWidth;
        this.portrait = portrait;
    }
    @Override public void draw(Canvas canvas) {
        Rect box = getBounds();
        if (box.width() <= 0 || box.height() <= 0) return;
        // The image is taken as right-aligned; when it is wider than the box, the fade starts at
        // box.left. Box 1000 and landscape image 660: left 340, fade 382.8, ending near 722.8;
        // CLAMP keeps everything left of the start opaque and everything past the end clear.
        float left = box.left + Math.max(0, box.width() - imageWidth);
        float fadeWidth = Math.max(1f, imageWidth * (portrait ? .28f : .58f));
        paint.setShader(new LinearGradient(left, box.top, left + fadeWidth, box.top,
                new int[]{0xff0b0b0d, 0xe60b0b0d, 0x000b0b0d},
                new float[]{0f, .18f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(box.left, box.top, box.right, box.bottom, paint);
        // Clear for the top 55%, then reaching half alpha at the bottom edge.
        paint.setShader(new LinearGradient(0, box.top, 0, box.bottom,
                new int[]{0x000b0b0d, 0x000b0b0d, 0x800b0b0d},
                new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(box.left, box.top, box.right, box.bottom, paint);
        // Drops the last gradient so the paint holds no shader between draws.
        paint.setShader(null);
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int value) { paint.setAlpha(value); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter value) {
        paint.setColorFilter(value); invalidateSelf();
    }
}
