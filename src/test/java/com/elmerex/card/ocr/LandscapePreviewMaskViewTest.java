/*
 * Draws LandscapePreviewMaskView once for each ID-card side onto a canvas whose shadow records the
 * calls. The test checks four mask bands, four frame edges in the side's colour, a white icon of
 * the side's shape at a fixed offset from the frame, and one rotated tip text. w and h come from
 * the display metrics inside the test and are reused by draw and the assertions, so they must be
 * set before the first draw.
 */
package com.elmerex.card.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The ID-card preview mask of the scan screen, drawn for the portrait and the emblem side. The
 * default graphics shadows paint no pixels, so the test reads what the canvas was asked to draw.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePreviewMaskViewTest {

    private int w;
    private int h;

    @Test
    public void drawsMaskFrameIconAndTipForEachSide() {
        LandscapePreviewMaskView v = new LandscapePreviewMaskView(RuntimeEnvironment.getApplication());
        float dp = v.getResources().getDisplayMetrics().density;
        w = v.getResources().getDisplayMetrics().widthPixels;
        h = v.getResources().getDisplayMetrics().heightPixels;
        // The capture rect is read once, before layout; both drawings must place the mask and
        // frame exactly on it.
        Rect r = v.getCaptureRect();

        v.setShouldFront(true);
        v.setFrameColor(true);
        ShadowCanvas front = draw(v);
        assertMaskAndFrame(front, r, Color.parseColor("#77cdff"));
        assertEquals(0, front.getRoundRectPaintHistoryCount());
        // The front icon is an oval; at density 2 it must cover the point 154 px left of and 138
        // px above the frame's bottom-right corner.
        assertWhiteIcon(front.getDrawnOval(0).oval, front.getDrawnOval(0).paint, r, r.right - 77 * dp, r.bottom - 69 * dp);
        assertTip(front, "请将人像面对齐边框，避免反光", r);

        v.setShouldFront(false);
        v.setFrameColor(false);
        ShadowCanvas back = draw(v);
        assertMaskAndFrame(back, r, Color.parseColor("#f65b4f"));
        assertEquals(0, back.getOvalPaintHistoryCount());
        assertWhiteIcon(back.getDrawnRoundRect(0).rect, back.getDrawnRoundRect(0).paint, r, r.right - 32 * dp, r.top + 35 * dp);
        assertTip(back, "请将国徽面对齐边框，避免反光", r);
    }

    private ShadowCanvas draw(LandscapePreviewMaskView v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        // A fresh canvas for each call keeps each side's draw history separate.
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    /** Translucent bands around the frame, none over it; then the frame's four edges. */
    private void assertMaskAndFrame(ShadowCanvas c, Rect r, int frameColor) {
        // The top and bottom bands span the full width, while the side bands run only between the
        // frame's top and bottom, so no band overlaps another band or the frame.
        RectF[] bands = {new RectF(0, 0, w, r.top), new RectF(0, r.bottom, w, h),
                new RectF(0, r.top, r.left, r.bottom), new RectF(r.right, r.top, w, r.bottom)};
        assertEquals(4, c.getRectPaintHistoryCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(bands[i], c.getDrawnRect(i).rect);
            assertEquals(0x4d010609, c.getDrawnRect(i).paint.getColor());
        }
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent e = c.getDrawnLine(i);
            assertEquals(frameColor, e.paint.getColor());
            lines.append(String.format("%.0f,%.0f-%.0f,%.0f ", e.startX, e.startY, e.stopX, e.stopY));
        }
        // For a frame of (100, 200, 500, 450), the expected string is 100,200-500,200
        // 100,200-100,450 500,200-500,450 100,450-500,450 with a trailing space: top, left, right,
        // then bottom edge, in that order.
        assertEquals(String.format("%1$d,%2$d-%3$d,%2$d %1$d,%2$d-%1$d,%4$d %3$d,%2$d-%3$d,%4$d %1$d,%4$d-%3$d,%4$d ",
                r.left, r.top, r.right, r.bottom), lines.toString());
    }

    /** The side icon lies inside the frame over (x, y), tinted white. */
    private static void assertWhiteIcon(RectF icon, Paint paint, Rect r, float x, float y) {
        assertTrue(icon.toString(), icon.contains(x, y) && new RectF(r).contains(icon));
        // A colour filter of any other class fails this cast before the colour is checked.
        assertEquals(Color.WHITE, ((BlendModeColorFilter) paint.getColorFilter()).getColor());
    }

    /** The white tip, turned 90 degrees: centred along the screen height, in the strip right of the frame. */
    private void assertTip(ShadowCanvas c, String tip, Rect r) {
        assertEquals(1, c.getTextHistoryCount());
        ShadowCanvas.TextHistoryEvent text = c.getDrawnTextEvent(0);
        assertEquals(tip, text.text);
        assertEquals(Color.WHITE, text.paint.getColor());
        assertEquals(h / 2f, text.x, 0.5f);
        // After the rotation, y measures across the strip; with w 1080 and r.right 900 it must lie
        // strictly between 0 and 180.
        assertTrue(text.y > 0 && text.y < w - r.right);
    }
}
