/*
 * A GridLayoutManager that recomputes its span count from the RecyclerView's measured width each
 * time it is attached to a window. On large screens it tries span counts from the current one up
 * to eight more, and keeps the one whose column width is closest to the screen width divided by
 * the current span count. On other screens the count is kept. If the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout.
 */
package com.lordezo.faresabbad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.ScreenUtils;

/**
 * Custom implementation of the {@link GridLayoutManager} that adjusts its span count
 * so that the column width is as close as possible to the screen width divided by the
 * requested span count.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Starts empty, so computeSpanCount returns its argument unchanged until the manager is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);
    
    /**
     * Records the last value passed to setSpanCount. A later attach uses it as the base, so it
     * starts from the previously computed count.
     */
    protected int spanCount;
    
    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        
        super(context, spanCount);
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        
        super.onAttachedToWindow(recyclerView);
        
        recyclerViewRef = new WeakReference<>(recyclerView);
        
        setSpanCount(computeSpanCount(spanCount));
    }
    
    protected final int computeSpanCount(int spanCount) {
        
        final RecyclerView recyclerView = recyclerViewRef.get();
        
        if (recyclerView == null) return spanCount;
        
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; compute again once the width is known.
            recyclerView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(
                                    new SpanCountUpdater(recyclerView)
                            );
            
            return spanCount;
        }
        
        final Context context = recyclerView.getContext();
        
        if (ScreenUtils.isLargeScreen(context)) {
            final int rvWidth = recyclerView.getWidth();
            final int fullWidth = ScreenUtils.getScreenWidth(context);
            // Example: screen 1200, spanCount 2 gives 600; with rvWidth 1600, i=2 gives 800 (diff
            // 200), i=3 gives 533 (diff 67, best), and i=4 gives 400 (diff 200, stop), so 3 is
            // returned.
            final int preferredWidth = fullWidth / spanCount; // Suggested span width.
            
            // At most nine candidates are tried.
            final int maxSpan = spanCount + 8;
            int bestSpanCount = spanCount;
            // Both start at MAX_VALUE so the first candidate is always taken as best.
            int currentDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = spanCount; i <= maxSpan; i++) {
                final int proposedWidth = rvWidth / i;
                final int diff = Math.abs(proposedWidth - preferredWidth);
                if (diff < currentDiff) {
                    
                    // If the difference between divided width and preferred width is smaller.
                    // Set this number of columns as the best span count fit.
                    bestSpanCount = i;
                    currentDiff = diff;
                    
                } else
                if (diff > previousDiff) {
                    
                    // The width difference grows again, so no better match follows.
                    break;
                }
                
                // This is updated on every pass, including ties, so an equal difference does not
                // end the search.
                previousDiff = diff;
            }
            return bestSpanCount;
        
        } else {
            return spanCount;
        }
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        
        super.onDetachedFromWindow(view, recycler);
        
        // After detach, computeSpanCount returns its input without measuring.
        recyclerViewRef = new WeakReference<>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        
        super.setSpanCount(spanCount);
        
        // The field is stored after super so it matches the count the grid actually uses.
        this.spanCount = spanCount;
    }
    
    /**
     * Registered only while the width is zero, and removed on its first callback so it runs once
     * per registration.
     */
    public final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        
        private RecyclerView recyclerView;
        
        public SpanCountUpdater(
                RecyclerView recyclerView
        ) {
            
            this.recyclerView = recyclerView;
        }
        
        @Override
        public final void onGlobalLayout() {
            
            // Before API 16 only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            final GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // It reuses the outer spanCount field. If the width is still zero, computeSpanCount
            // registers another updater.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
