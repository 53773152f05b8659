/*
 * A RecyclerView that, once removed from its window, swaps in a null adapter with the flag set to
 * remove and recycle its current views, so it holds no adapter while detached.
 */
package com.tordenor.fifthharmonysong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so it does not keep the detached views alive
        swapAdapter(null, true);
    }
}
