/*
 * A GridLayoutManager that may raise its column count above the constructor's so each cell stays
 * about as wide as a screen-width cell for that count. On attach it keeps a weak reference to the
 * RecyclerView and applies the computed count. If the view has no width yet, a one-shot layout
 * listener recomputes the count after the next layout. Detach clears the reference.
 */
package com.mivorio.dev137436.app246770;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The reference is weak so the manager does not hold the view. While it is empty,
	 * computeSpanCount returns the base count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	/**
	 * The span count given to the constructor; each recomputation starts from it.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.spanCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Before API 16 the removal method has the older name. Removing the listener first
			// makes it run only once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}	
	
	protected final int computeSpanCount(int maxCols) {
		// Picks the column count whose cell width comes closest to the screen-based cell width.
		// Until the view has a width, the count is recomputed after the next layout pass.
		
		RecyclerView recyclerView = recyclerRef.get();
		
		if (recyclerView == null)
			return maxCols;
		
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return maxCols;
		}

		Context context = recyclerView.getContext();
		
		// ScreenUtils decides whether any adjustment is made; otherwise the base count is
		// returned.
		if (ScreenUtils.shouldAdjustColumns(context)) {
			int recWidth = recyclerView.getWidth();
			// Example: a 1080 screen with maxCols 3 gives screenCell 360. With recWidth 1600, 3
			// columns give a difference of 173, 4 give 40, 5 give 40 (not smaller, so 4 stays),
			// and 6 give 94, which rises, so the loop stops and returns 4.
			int screenCell = ScreenUtils.getScreenWidth(context) / maxCols;
			int minDif = Integer.MAX_VALUE;
			int lastDif = Integer.MAX_VALUE;
			int newCols = maxCols;
			// The loop tries from maxCols up to maxCols plus 8 columns and stops once the
			// difference rises. A tie keeps the smaller count, and the result is never below
			// maxCols.
			for (int i = 0; i < 9; ++i) {
				int cols = maxCols + i;
				int newWidth = recWidth / cols;
				int dif = Math.abs(newWidth - screenCell);
				if (dif < minDif) {
					minDif = dif;
					newCols = cols;
				}
				else if (dif > lastDif) {
					break;
				}
				lastDif = dif;
			}
			return newCols;
		}
		else {
			return maxCols;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// The new reference must be stored before computeSpanCount runs, which reads the view's
		// width and context through it.
		recyclerRef = new WeakReference<RecyclerView>(view);
		
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
	}
}
