/*
 * A GridLayoutManager that, on large screens, picks its span count from the RecyclerView's real
 * width, starting from the given column count. Until the view has a width it keeps the given count
 * and recomputes it once after the next global layout. The view is held through a weak reference
 * that is set on attach and cleared on detach.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;

    /**
     * Weak, so the layout manager does not keep the view alive; it is empty while detached, and
     * computeSpanCount then returns the given count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount)
    {
		super(context, columnCount);
		this.columnCount = columnCount;
    }
	
    /**
     * Tries up to 9 counts and stops when the difference starts to grow. For example, with a given
     * count of 2, a 1200 px screen gives an optimal width of 600. A view 1800 px wide then gives a
     * difference of 300 at 2 columns, 0 at 3 and 150 at 4, so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int columnCount)
    {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
		{
			return columnCount;
		}
	
		// A width of 0 means the view has not been laid out yet; each call made in this state adds
		// one more listener.
		if (recyclerView.getWidth() == 0)
		{
			ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
	
			return columnCount;
		}
	
		int computedColumnCount = columnCount;
	
		Context context = recyclerView.getContext();
	
		if (ScreenUtils.isLargeScreen(context))
		{
	
			final int maxTestCount = 9;
	
			int actualWidth = recyclerView.getWidth();
			int optimalViewWidth = ScreenUtils.getScreenWidth(context) / columnCount;
	
			// ## Try increasing column counts and keep the one whose column width is closest to the optimal width,
			// ## stopping once the difference starts to grow again
			int minDifference = Integer.MAX_VALUE;
			int previousDifference = Integer.MAX_VALUE;
			for (int count  = columnCount; count < columnCount + maxTestCount; count++)
			{
				// Integer division, so column widths are rounded down before they are compared.
				int difference = Math.abs(actualWidth / count - optimalViewWidth);
				if (difference < minDifference)
				{
					minDifference = difference;
					computedColumnCount = count;
				}
				else if (difference > previousDifference)
				{
					break;
				}
	
				previousDifference = difference;
			}
		}
	
		return computedColumnCount;
    }
	
    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
		super.onAttachedToWindow(view);
	
		recyclerViewRef = new WeakReference<RecyclerView>(view);
	
		// On first attach the view usually has no width yet, so this returns the given count and
		// SpanCountUpdater sets the real count later.
		this.setSpanCount(computeSpanCount(columnCount));
    }
	
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
		super.onDetachedFromWindow(view, recycler);
	
		recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
	
    @Override
    public void setSpanCount(int spanCount)
    {
		super.setSpanCount(spanCount);
    }
	
    /**
     * A one-shot listener that removes itself and then sets the span count again once the view has
     * been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
	
	private RecyclerView recyclerView;
	
	public SpanCountUpdater(RecyclerView recyclerView) {
	    this.recyclerView = recyclerView;
	}
	
	@Override
	public final void onGlobalLayout()
	{
	    // The older method name is used below API 16; the listener is removed first so that the
	    // layout pass caused by the span change does not run it again.
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
	    {
		recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    }
	    else
	    {
		recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    }
		
	    // computeSpanCount uses recyclerViewRef rather than this listener's field, so if the view
	    // was detached in the meantime it returns the given count.
	    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
	    layoutManager.setSpanCount(computeSpanCount(columnCount));
	}
    }
	
}
