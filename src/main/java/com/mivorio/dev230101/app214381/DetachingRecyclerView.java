/*
 * Drops its adapter and recycles its child views whenever it leaves the window, and otherwise
 * behaves as a stock RecyclerView.
 */
package com.mivorio.dev230101.app214381;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument asks RecyclerView to remove and recycle the current views while the
        // adapter is set to null.
        swapAdapter(null, true);
    }
}
