/*
 * Grid layout manager that raises its column count to suit the width of the RecyclerView it is
 * attached to. On attach it keeps a weak reference to the view and computes a span count. If the
 * view has no width yet, it registers a one-shot global layout listener that computes the count
 * again once layout has given the view a width. When DisplayUtils reports the adaptive grid as
 * enabled, it picks the count whose column width comes closest to the reference width divided by
 * the constructor minimum; otherwise it keeps the minimum.
 */
package com.RaldaRa.AliArnous;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Holds the view while attached and is reset to an empty reference on detach, so
	 * computeSpanCount then returns the minimum.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Mirrors the last value passed to setSpanCount.
	 */
	protected int spanCount;
	// the column count given at construction, the minimum of every adaptive pass
	protected final int minSpanCount;

	public ColumnGridLayoutManager(Context context, int minSpanCount) {
		super(context, minSpanCount);
		this.minSpanCount = minSpanCount;
		recyclerViewRef = new WeakReference<>(null);
	}

	protected final int computeSpanCount(int minSpanCount) {
		int spanCount = minSpanCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			spanCount = minSpanCount;
		}
		else if (recyclerView.getWidth() == 0) {
			// A zero width means the view has not been laid out yet, so the minimum is returned
			// for now and the listener applies the real count later.
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
		}
		else {
			Context context = recyclerView.getContext();
			if (DisplayUtils.isAdaptiveGridEnabled(context)) {
				int recyclerViewWidth = recyclerView.getWidth();
				int optimalColumnWidth = DisplayUtils.getReferenceWidth(context) / minSpanCount;
				int winnerColumnCount = minSpanCount;
				int optimalWidthDiff = Integer.MAX_VALUE;
				int previousOptimalWidthDiff = Integer.MAX_VALUE;
				// Tries at most nine counts, from the minimum up to the minimum plus eight. For
				// example, with a minimum of 2, a reference width of 800 and a view width of 1300,
				// the target is 400: count 2 gives 650 (diff 250), count 3 gives 433 (diff 33, the
				// winner), and count 4 gives 325 (diff 75), which is worse than the previous diff,
				// so the loop stops and 3 is used.
				for (int i = 0; i < 9; ++i) {
					int thisColumnCount = minSpanCount + i;
					int thisColumnWidth = recyclerViewWidth / thisColumnCount;
					int thisOptimalWidthDiff = Math.abs(thisColumnWidth - optimalColumnWidth);
					if (thisOptimalWidthDiff < optimalWidthDiff) {
						winnerColumnCount = thisColumnCount;
						optimalWidthDiff = thisOptimalWidthDiff;
					}
					else if (thisOptimalWidthDiff > previousOptimalWidthDiff) {
						break;
					}
					previousOptimalWidthDiff = thisOptimalWidthDiff;
				}
				spanCount = winnerColumnCount;
			} else {
				spanCount = minSpanCount;
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(minSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int count) {
		super.setSpanCount(count);
		spanCount = count;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself before doing any work so that it runs only once;
			// versions before Jelly Bean only offer the deprecated removal name.
			final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				observer.removeGlobalOnLayoutListener(this);
			} else {
				observer.removeOnGlobalLayoutListener(this);
			}

			// Computes the count now that the view has a width and applies it through the view's
			// current layout manager, which is cast to GridLayoutManager.
			final int newSpanCount = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.minSpanCount);
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(newSpanCount);
		}
	}
}
