/*
 * Robolectric tests of ColumnGridLayoutManager's span count. The adjustment preference is set, a
 * RecyclerView is attached before it has a width, and the test checks the count after layout:
 * derived from the laid-out width when adjustment is on, and the constructor's count when it is
 * off.
 */
package com.RenbeRa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private ColumnGridLayoutManager layOut(boolean adjust)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commit writes the preference synchronously, so it is stored before the manager reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(ScreenUtils.COLUMN_ADJUSTMENT, adjust).commit();
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		// Attached while its width is still 0; laid out 1080 px wide on the next traversal.
		activity.setContentView(view, new ViewGroup.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
		// Running the main looper performs the traversal that gives the view its 1080 px width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1080, view.getWidth());
		return manager;
	}

	@Test
	public void adjustmentOnWaitsForLayoutThenPicksTheSpanClosestToThePreferredWidth()
	{
		// preferred_grid_width 600 px / 2 columns = 300 px: 1080/4 = 270 is the closest span.
		assertEquals(600, ScreenUtils.getPreferredGridWidthPx(Robolectric.buildActivity(Activity.class).get()));
		ColumnGridLayoutManager manager = layOut(true);
		assertEquals(4, manager.getSpanCount());
		// Attached again, as on a return to the screen: still counted from the 2 columns it began with
		RecyclerView view = manager.recyclerView.get();
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		parent.addView(view);
		// Lets the re-attached view lay out again before the span count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void adjustmentOffKeepsTheInitialColumns()
	{
		// With adjustment off, the span stays at the constructor's 2 despite the 1080 px width.
		assertEquals(2, layOut(false).getSpanCount());
	}
}
