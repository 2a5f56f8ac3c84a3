package app.bible.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

/**
 * Fill effects for the text of the verse image (DrawingView.applyTextFill): a gradient, a tiled
 * bitmap pattern, an emboss and a rainbow, each set on the paint as a shader or mask filter.
 */
public class TextPaintEffects {
    private static final int[] RAINBOW_COLORS = {
            Color.RED, Color.parseColor("#FF7F00"), Color.YELLOW, Color.GREEN,
            Color.BLUE, Color.parseColor("#4B0082"), Color.parseColor("#8B00FF")
    };

    /** Horizontal gradient through colors, from x0 to x1. */
    public static void applyGradient(TextPaint paint, int x0, int x1, int[] colors) {
        paint.setShader(new LinearGradient(x0, 0, Math.max(x1, x0 + 1), 0, colors, null, Shader.TileMode.CLAMP));
    }

    /** Fills the glyphs with the bitmap, tiled with the given modes. */
    public static void applyPattern(TextPaint paint, Bitmap pattern, Shader.TileMode tileX, Shader.TileMode tileY) {
        paint.setShader(new BitmapShader(pattern, tileX, tileY));
    }

    /** Raised look: light from the top left, radius a tenth of the text size. */
    public static void applyEmboss(TextPaint paint) {
        float radius = Math.max(1f, paint.getTextSize() / 10f);
        paint.setMaskFilter(new EmbossMaskFilter(new float[]{-1f, -1f, 1f}, 0.4f, 6f, radius));
    }

    /** Horizontal rainbow from x0 to x1. */
    public static void applyRainbow(TextPaint paint, int x0, int x1) {
        paint.setShader(new LinearGradient(x0, 0, Math.max(x1, x0 + 1), 0, RAINBOW_COLORS, null, Shader.TileMode.MIRROR));
    }
}
