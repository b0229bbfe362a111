/*
 * Flow layout. onMeasure measures each visible child with measureItem and packs the children into
 * rows, starting a new row when the next child would pass the available width. onLayout repeats
 * the same wrapping test on the measured sizes to place the children, so the two tests must stay
 * alike. The spacing of 8 dp is used both between items and between rows, and GONE children take
 * no space.
 */
package com.elmerex.card.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (the chosen offers' Buttons) out left to right and wraps them into rows.
 * Each child is measured at its own content size (its LayoutParams width when fixed, its height
 * always), whatever height its LayoutParams give.
 */
public class ItemContainerT extends ViewGroup {

    private final int spacing;

    public ItemContainerT(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width means no limit, so every child fits in one row. An AT_MOST 300 px
        // spec with 10 px padding on each side leaves 280 px.
        int available = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        if (available < 0) {
            available = 0;
        }

        int rowWidth = 0;
        int rowHeight = 0;
        int maxRowWidth = 0;
        int totalHeight = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureItem(child, available);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // A child always goes into an empty row, even when it is wider than available, so an
            // oversized item gets a row to itself.
            if (!rowEmpty && rowWidth + spacing + w > available) {
                maxRowWidth = Math.max(maxRowWidth, rowWidth);
                // Closing a row adds its height plus one spacing for the gap below it. The last
                // row, which is closed after the loop, adds no trailing gap.
                totalHeight += rowHeight + spacing;
                rowWidth = 0;
                rowHeight = 0;
                rowEmpty = true;
            }
            // For example, widths 100 and 120 with 24 px spacing give a row width of 244.
            rowWidth += rowEmpty ? w : spacing + w;
            rowHeight = Math.max(rowHeight, h);
            rowEmpty = false;
        }
        if (!rowEmpty) {
            maxRowWidth = Math.max(maxRowWidth, rowWidth);
            totalHeight += rowHeight;
        }

        int width = maxRowWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize fits the wrapped size to the parent's spec, never going below the suggested
        // minimum.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private void measureItem(View child, int available) {
        LayoutParams lp = child.getLayoutParams();
        int widthSpec;
        // A fixed width is clipped to available. wrap_content and match_parent (the non-positive
        // widths) are measured up to available, or freely when the width is unbounded.
        if (lp != null && lp.width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.width, available), MeasureSpec.EXACTLY);
        } else if (available == Integer.MAX_VALUE) {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
        }
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Wraps against the width the parent actually gave, minus padding, using the same rule as
        // onMeasure.
        int right = r - l - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (!rowEmpty && x + spacing + w > right) {
                x = left;
                y += rowHeight + spacing;
                rowHeight = 0;
                rowEmpty = true;
            }
            // Spacing is added only between items, never before the first item of a row.
            if (!rowEmpty) {
                x += spacing;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
            rowEmpty = false;
        }
    }
}
