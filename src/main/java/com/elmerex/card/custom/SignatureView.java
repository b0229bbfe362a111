/*
 * Signature pad. onTouchEvent builds the current stroke in path as curves through the touch
 * points; on lift it paints the stroke onto the strokes bitmap and resets path. onDraw and
 * getBitmap both go through drawPad, which layers the background, the finished strokes and the
 * unfinished path, so a saved signature matches the screen. The strokes bitmap is made at the view
 * size by onSizeChanged, or lazily by ensureStrokes. onSizeChanged rebuilds it with the old
 * strokes copied in when the size changes.
 */
package com.elmerex.card.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Handwriting pad: finger strokes are drawn onto an off-screen bitmap; {@link #getBitmap()}
 * returns them on the background colour.
 */
public class SignatureView extends View {

    /** Size of the pad when it has not been laid out yet. */
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Used only to copy bitmaps, so it needs no colour or stroke settings.
     */
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Path path = new Path();
    private int backgroundColor = Color.WHITE;
    /** Finished strokes on a transparent bitmap; created on first use. */
    private Bitmap strokes;
    private Canvas strokesCanvas;
    private float lastX;
    private float lastY;
    private boolean signed;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    public void setPaintWidth(int width) {
        paint.setStrokeWidth(width);
    }

    /** Background colour of the pad and of the bitmap it returns. */
    public void setBackground(int color) {
        // Kept in a field and painted by drawPad instead of being set as the View background, so
        // getBitmap includes it.
        backgroundColor = color;
        invalidate();
    }

    /** Wipes every stroke. */
    public void clear() {
        path.reset();
        if (strokes != null) {
            // The bitmap is kept and only wiped to transparent, so its size stays the same.
            strokes.eraseColor(Color.TRANSPARENT);
        }
        signed = false;
        invalidate();
    }

    /** true once something has been drawn since the pad was created or cleared. */
    public boolean getSigstatus() {
        return signed;
    }

    /** The signature: the strokes on the background colour, at the pad's size. */
    public Bitmap getBitmap() {
        ensureStrokes();
        // Creates a new bitmap on every call, so the returned copy is not changed by later drawing
        // or by clear().
        Bitmap result = Bitmap.createBitmap(strokes.getWidth(), strokes.getHeight(), Bitmap.Config.ARGB_8888);
        drawPad(new Canvas(result));
        return result;
    }

    /** The background, the finished strokes and the stroke being drawn. */
    private void drawPad(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (strokes != null) {
            canvas.drawBitmap(strokes, 0, 0, bitmapPaint);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Covers use before the first layout: getWidth is then 0, so a 600 x 400 pad is created.
     */
    private void ensureStrokes() {
        if (strokes == null) {
            int w = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
            int h = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
            strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            strokesCanvas = new Canvas(strokes);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = strokes;
        // At the same size the bitmap and its strokes are kept as they are.
        if (old != null && old.getWidth() == w && old.getHeight() == h) {
            return;
        }
        strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        strokesCanvas = new Canvas(strokes);
        if (old != null) {
            // Old strokes are copied to the top-left without scaling, so when the pad shrinks,
            // anything past the new edge is lost.
            strokesCanvas.drawBitmap(old, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPad(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move adds a curve whose control point is the previous touch and whose end
                // is the midpoint to the new touch, which smooths the line. From (10,10) to
                // (20,30) the curve ends at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                signed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                // The bitmap may not exist yet if no layout has happened.
                ensureStrokes();
                strokesCanvas.drawPath(path, paint);
                path.reset();
                // Set on lift as well as on move, so a single tap with no movement still counts as
                // signed.
                signed = true;
                break;
            default:
                // Other actions, such as a second finger going down, are left to View and cause no
                // redraw.
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }
}
