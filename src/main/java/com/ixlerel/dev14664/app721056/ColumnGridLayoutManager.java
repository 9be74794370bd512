/*
 * Extends GridLayoutManager so that, once attached, the column count is recomputed from the
 * RecyclerView's width so each column comes close to the screen width divided by the count given
 * at construction. If the view has no width yet, a one-shot global layout listener repeats the
 * computation after layout. The view is held only weakly and the reference is cleared on detach.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extend the GridLayoutManager to set the spanCount (column count based on the screen's default column width)
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
        /**
         * Weak, so the manager does not keep a detached RecyclerView alive.
         */
        protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
        /**
         * Mirrors the last count passed to setSpanCount.
         */
        protected int spanCount;
        /** The count it was built with, the base of each computation. */
        private final int builtSpanCount;

        public ColumnGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            builtSpanCount = spanCount;
        }

        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);
            this.spanCount = spanCount;
        }

        @Override
        public void onAttachedToWindow(RecyclerView view) {
            super.onAttachedToWindow(view);
            recyclerViewRef = new WeakReference<>(view);
            // Computed from builtSpanCount each time, so repeated attaches do not build on an
            // earlier result.
            setSpanCount(computeSpanCount(builtSpanCount));
        }

        @Override
        public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler){
            super.onDetachedFromWindow(view, recycler);
            recyclerViewRef = new WeakReference<>(null);
        }

        protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

            private RecyclerView recyclerView;

            public GlobalLayoutListener(RecyclerView view) {
                recyclerView = view;
            }

            @SuppressWarnings("deprecation")
            @Override
            public final void onGlobalLayout() {
                View columnLayout = recyclerView;
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                    // The listener removes itself first, so it runs once; below JELLY_BEAN only
                    // the older, deprecated method name exists.
                    columnLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    columnLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(builtSpanCount)
                );
            }
        }

        protected final int computeSpanCount(int spanCount){
            RecyclerView recyclerView = recyclerViewRef.get();
            if (recyclerView == null){
                return spanCount; //not attached, keep the given count
            }

            final int width;
            // A width of 0 means the view is not laid out yet, so the count is left as it was
            // until the listener fires.
            if (recyclerView.getWidth() == 0) {
                // not laid out yet, recompute once the layout is done
                GlobalLayoutListener listener = new GlobalLayoutListener(recyclerView);
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                return spanCount;
            }

            final Context context = recyclerView.getContext();
            // When no adjustment is wanted, the built count is kept whatever the width.
            if (!DisplayUtils.shouldAdjustColumns(context)) {
                width = recyclerView.getWidth();
                return spanCount;
            }

            width = recyclerView.getWidth();
            final int colTolerance = 9;
            // spanCount must be above zero here, as it divides the screen width and is the first
            // divisor in the loop.
            int defaultColWidth = DisplayUtils.getScreenWidth(context) / spanCount;

            int smallestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            //try column counts from spanCount upwards to find the one whose width is closest to the default
            int bestColCount = spanCount;
            // Tries counts spanCount to spanCount + 8 and never goes below spanCount. Example:
            // screen 1080 and spanCount 3 give a default of 360; with width 1600, 3 columns differ
            // by 173, 4 by 40, 5 by 40 (not smaller, so 4 stays best), and 6 by 94, which rises
            // and ends the loop, giving 4.
            for (int i = 0; i < colTolerance; i++){
                int modColCount = spanCount + i;
                int modColWidth = width/modColCount;
                int wastedSpace = Math.abs(modColWidth - defaultColWidth);
                if (wastedSpace < smallestDiff){
                    smallestDiff = wastedSpace;
                    bestColCount = modColCount;
                }
                else if (wastedSpace > prevDiff){
                    // as we tested, the diff kept getting smaller but now it's going up again
                    // ...so break early
                    break;
                }

                prevDiff = wastedSpace;
            }

            return bestColCount;
        }
    }
