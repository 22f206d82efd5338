package com.RenbeRa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its column count to the width of its {@link RecyclerView}.
 */
public class ColumnGridLayoutManager
	extends GridLayoutManager
{
	protected int columns;
	protected WeakReference<RecyclerView> recyclerView;

	/**
	 * Returns the column count, from initialColumns to initialColumns + 8, whose span width is
	 * closest to the preferred grid width divided by initialColumns. It never returns fewer than
	 * initialColumns, and initialColumns must be positive. Example: width 1080, preferred 600,
	 * initial 2 gives a target of 300. Then 2→540, 3→360, 4→270 (diff 30), 5→216 (diff 84, stop),
	 * so the result is 4.
	 */
	protected final int computeSpanCount(int initialColumns)
	{
		RecyclerView tmpRecyclerView = recyclerView.get();
		if (tmpRecyclerView == null)
		{
			return initialColumns;
		}

		/* I can't assume that recyclerView is fully initialized. */
		if (tmpRecyclerView.getWidth() == 0)
		{
			/* Recompute once the recyclerView has been laid out. */
			tmpRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(tmpRecyclerView));
			return initialColumns;
		}

		Context context = tmpRecyclerView.getContext();

		if (ScreenUtils.isColumnAdjustmentEnabled(context))
		{
			int width = tmpRecyclerView.getWidth();

			int preferredSpanWidthPx = ScreenUtils.getPreferredGridWidthPx(context) / initialColumns;
			// Starting at MAX_VALUE means the first candidate is always accepted. An equal diff
			// keeps searching without changing the choice.
			int preferredSpanWidthPxClosest = Integer.MAX_VALUE;

			int newColumns = initialColumns;

			// Try up to 9 column counts, stopping once the span width moves away from the preferred one
			for (int exColumns = 0; exColumns < 9; exColumns++)
			{
				int columnsTemp = initialColumns + exColumns;
				int spanWidthPx = width / columnsTemp;
				int spanWidthPxDiff = Math.abs(spanWidthPx - preferredSpanWidthPx);

				if (spanWidthPxDiff < preferredSpanWidthPxClosest)
				{
					preferredSpanWidthPxClosest = spanWidthPxDiff;
					newColumns = columnsTemp;
				}
				else if (spanWidthPxDiff > preferredSpanWidthPxClosest)
				{
					break;
				}
			}

			return newColumns;
		}
		else
		{
			return initialColumns;
		}
	}

	protected final class GlobalLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// removeOnGlobalLayoutListener exists only from API 16. The listener is removed
				// first so it runs once, even though setSpanCount triggers another layout.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}
	}

	public ColumnGridLayoutManager(Context context, int initialColumns)
	{
		super(context, initialColumns);
		// A weak reference so the manager does not keep a detached view alive. It stays empty
		// until attached.
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(this.columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// columns is the span count given by the constructor or a caller and the starting point
		// for computeSpanCount; a computed count goes to super.setSpanCount, so it never is.
		this.columns = spanCount;
	}
}
