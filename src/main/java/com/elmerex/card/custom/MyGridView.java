/*
 * Makes a GridView measure all its rows and report their full height, so it does not scroll by
 * itself.
 */
package com.elmerex.card.custom;

import android.content.Context;
import android.widget.GridView;

/**
 * A GridView that does not scroll: it takes the height of all its rows, so every cell is a
 * child view (for use inside a scrolling parent).
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by 2 because a MeasureSpec keeps its mode in the top two bits, so the size
        // must fit in the lower 30.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
