/*
 * Detaches the adapter whenever the view leaves its window by swapping in a null adapter, so
 * existing item views are removed and recycled.
 */
package com.ixlerel.dev14664.app721056;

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

    /**
     * Runs the superclass detach first, then clears the adapter, so after reattaching no items
     * appear until an adapter is set again.
     */
    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter and recycle the existing views once detached
        swapAdapter(null, true);
    }
}
