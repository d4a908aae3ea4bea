package com.dralano.manshawi.jezaam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class should handle when view changes and fixes the number of columns to display
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The count passed to setSpanCount. Recomputation starts from it, and a computed count
     * doesn't replace it.
     */
    protected int spanCount;

    /**
     * @see GridLayoutManager#GridLayoutManager(android.content.Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared on detach, so computeSpanCount returns the default unchanged while detached.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Updates the SpanCount of the outer class according to the optimal column count for the current device
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once per layout pass.
                // removeGlobalOnLayoutListener is the pre-JELLY_BEAN name of the same call.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Computes the optimal number of columns for the current recycler view size in the current device
     * @param defaultSpanCount The default column count
     * @return The optimal number of columns, computed from the device's properties
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        // The target column width is screen width divided by the default count. The loop tries the
        // default plus 0 to 8 columns, keeps the count whose width in this view is closest, and
        // stops once the gap starts growing. Example: screen 1200 px, default 3, so the target is
        // 400. In a 1600 px view, 3 columns gives a gap of 133 and 4 gives 0. 5 gives 80, which is
        // larger, so the result is 4. Small screens and detached views keep the default.
        int spanCount = defaultSpanCount;
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() != 0) {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                int viewWidth = recyclerView.getWidth();
                int columnSize = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
                int spanDiff, lastDiff = Integer.MAX_VALUE, minDiff = Integer.MAX_VALUE;
                int newSpanCount = defaultSpanCount;
                for (int i = 0; i < 9; i++) {
                    newSpanCount = defaultSpanCount + i;
                    int spanSize = viewWidth / newSpanCount;
                    spanDiff = Math.abs(spanSize - columnSize);
                    if (spanDiff < minDiff) {
                        minDiff = spanDiff;
                        spanCount = newSpanCount;
                    } else if (spanDiff > lastDiff) {
                        break;
                    }
                    lastDiff = spanDiff;
                }
            }
        } else {
            // view has no width so we need to wait for layout width to be computed
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        return spanCount;
    }
}
