/*
 * Draws a scan overlay sized from the view's current dimensions on every pass; drawViewfinder only
 * requests a redraw. The area outside a centred frame gets a translucent dark fill, and each of
 * the frame's four corners gets a short bright L mark. The frame interior is left unpainted, so
 * the preview shows through.
 */
package com.elmerex.card.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay of the scan screen: darkens the camera preview around a centred frame where the barcode
 * is to be placed.
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xff32f83e;
    private static final int CORNER = 40;
    private static final int CORNER_WIDTH = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int frameWidth = width * 4 / 5;
        // The frame is four fifths of the width, and its height is three fifths of that width,
        // capped at three quarters of the view height. For a 1080x1920 view: 864 wide, min(518,
        // 1440) = 518 high, left 108, top 701.
        int frameHeight = Math.min(frameWidth * 3 / 5, height * 3 / 4);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        int right = left + frameWidth;
        int bottom = top + frameHeight;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        paint.setColor(FRAME_COLOR);
        // Each corner is two bars, CORNER long and CORNER_WIDTH thick, that share the corner
        // point.
        canvas.drawRect(left, top, left + CORNER, top + CORNER_WIDTH, paint);
        canvas.drawRect(left, top, left + CORNER_WIDTH, top + CORNER, paint);
        canvas.drawRect(right - CORNER, top, right, top + CORNER_WIDTH, paint);
        canvas.drawRect(right - CORNER_WIDTH, top, right, top + CORNER, paint);
        canvas.drawRect(left, bottom - CORNER_WIDTH, left + CORNER, bottom, paint);
        canvas.drawRect(left, bottom - CORNER, left + CORNER_WIDTH, bottom, paint);
        canvas.drawRect(right - CORNER, bottom - CORNER_WIDTH, right, bottom, paint);
        canvas.drawRect(right - CORNER_WIDTH, bottom - CORNER, right, bottom, paint);
    }
}
