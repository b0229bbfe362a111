/*
 * Animates a success tick. setCheck runs an 800 ms ValueAnimator from 0 to 1 that stores each
 * value in progress and invalidates the view, and onDraw turns progress into how much of the
 * figure to draw. Nothing is drawn while checked is false. The view asks for 48 dp each way unless
 * its parent fixes the size.
 */
package com.elmerex.card.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A green circle that draws itself round, then a check mark inside it.
 */
public class DrawHookView extends View {

    private static final long DURATION_MS = 800;
    private static final int DEFAULT_SIZE_DP = 48;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean checked;
    /** 0..1: the first half draws the circle, the second half the check mark. */
    private float progress;

    public DrawHookView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.rgb(50, 248, 62));
        // A 4 dp stroke converted to pixels, so 12 px at density 3.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /** Starts the animation from the beginning; the mark is drawn while check is true. */
    public void setCheck(boolean check) {
        checked = check;
        progress = 0f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        // resolveSize keeps the 48 dp default under UNSPECIFIED, caps it at the limit under
        // AT_MOST, and takes the parent's size under EXACTLY.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!checked) {
            return;
        }
        float stroke = paint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is subtracted so the arc, which is centred on the circle's edge, stays
        // inside the view. For example, a 144 px square with a 12 px stroke gives a radius of 60.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        if (radius <= 0) {
            return;
        }

        // A clockwise sweep from the top. progress 0.25 gives circle 0.5, which is a 180° arc;
        // from progress 0.5 on the circle is full.
        float circle = Math.min(progress / 0.5f, 1f);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, -90f, 360f * circle, false, paint);

        // The mark starts only after the circle is complete. For example, progress 0.75 gives hook
        // 0.5.
        float hook = Math.max(0f, (progress - 0.5f) / 0.5f);
        if (hook <= 0f) {
            return;
        }
        // The mark: a short stroke down to the bottom point, then a long stroke up to the right.
        float x1 = cx - radius * 0.5f, y1 = cy;
        float x2 = cx - radius * 0.1f, y2 = cy + radius * 0.4f;
        float x3 = cx + radius * 0.5f, y3 = cy - radius * 0.35f;
        // The short stroke takes the first 40% of hook and the long one the remaining 60%. With
        // hook 0.5, first is 1 and second is (0.5 - 0.4) / 0.6 ≈ 0.17 of the long stroke.
        float first = Math.min(hook / 0.4f, 1f);
        canvas.drawLine(x1, y1, x1 + (x2 - x1) * first, y1 + (y2 - y1) * first, paint);
        float second = Math.max(0f, (hook - 0.4f) / 0.6f);
        if (second > 0f) {
            canvas.drawLine(x2, y2, x2 + (x3 - x2) * second, y2 + (y3 - y2) * second, paint);
        }
    }
}
