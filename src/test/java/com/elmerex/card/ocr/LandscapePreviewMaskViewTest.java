package com.elmerex.card.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The ID-card preview mask of the scan screen, drawn for the portrait and the emblem side. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapePreviewMaskViewTest {

    private static final int BASE = Color.GRAY;

    @Test
    public void drawsMaskFrameIconAndTipForEachSide() {
        LandscapePreviewMaskView v = new LandscapePreviewMaskView(RuntimeEnvironment.getApplication());
        float dp = v.getResources().getDisplayMetrics().density;
        Rect r = v.getCaptureRect();

        v.setShouldFront(true);
        v.setFrameColor(true);
        Bitmap front = draw(v);
        assertNotEquals(BASE, front.getPixel(r.left / 2, r.centerY()));     // darkened outside
        assertEquals(BASE, front.getPixel(r.left + 5, r.top + 5));           // clear inside
        assertTrue(blueOverRed(front.getPixel(r.centerX(), r.top)) > 50);   // frame (hairline) blue
        assertEquals(Color.WHITE, front.getPixel(r.right - (int) (77 * dp), r.bottom - (int) (69 * dp)));
        assertTrue(whiteIn(front, new Rect(r.right + 1, 0, front.getWidth(), front.getHeight())));
        assertEquals("请将人像面对齐边框，避免反光", v.getTipInfo());

        v.setShouldFront(false);
        v.setFrameColor(false);
        Bitmap back = draw(v);
        assertTrue(blueOverRed(back.getPixel(r.centerX(), r.bottom)) < -50);  // and red
        assertEquals(Color.WHITE, back.getPixel(r.right - (int) (32 * dp), r.top + (int) (35 * dp)));
        assertEquals(BASE, back.getPixel(r.right - (int) (77 * dp), r.bottom - (int) (69 * dp)));
        assertTrue(whiteIn(back, new Rect(r.right + 1, 0, back.getWidth(), back.getHeight())));
    }

    private static Bitmap draw(LandscapePreviewMaskView v) {
        int w = v.getResources().getDisplayMetrics().widthPixels;
        int h = v.getResources().getDisplayMetrics().heightPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(BASE);
        v.draw(new Canvas(b));
        return b;
    }

    private static int blueOverRed(int pixel) {
        return Color.blue(pixel) - Color.red(pixel);
    }

    private static boolean whiteIn(Bitmap b, Rect area) {
        for (int x = area.left; x < area.right; x++) {
            for (int y = area.top; y < area.bottom; y++) {
                if (b.getPixel(x, y) == Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }
}
