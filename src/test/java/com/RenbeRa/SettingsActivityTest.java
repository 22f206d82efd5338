/*
 * Robolectric tests of the settings screen and of the player's route into it. The first test lays
 * out the preference list by hand, checks that the first item's title can wrap, and checks that
 * clicking it switches off the column adjustment setting read through ScreenUtils. The second test
 * starts a CacheHost so the player can launch, then checks that the options menu's settings item
 * starts SettingsActivity.
 */
package com.RenbeRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Test
	public void checkboxShowsAWrappingTitleAndItsValueIsTheColumnAdjustmentSetting()
	{
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Idling runs the work that setup posted to the main looper before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = activity.findViewById(android.support.v7.preference.R.id.recycler_view);
		// Robolectric performs no layout on its own, and a RecyclerView creates no child rows
		// until it is laid out, so getChildAt(0) depends on this explicit 480 by 800 pass.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View item = list.getChildAt(0);
		TextView title = item.findViewById(android.R.id.title);
		assertNotNull(title);
		assertTrue(title.getText().toString().startsWith("Adjust the number of grid columns"));
		// More than one line lets the long title wrap instead of being cut off.
		assertTrue(title.getMaxLines() > 1);

		// The setting starts out enabled, and one click on the item turns it off.
		assertTrue(ScreenUtils.isColumnAdjustmentEnabled(activity));
		item.performClick();
		assertFalse(ScreenUtils.isColumnAdjustmentEnabled(activity));
	}

	@Test
	public void thePlayersOptionsMenuOpensTheSettings() throws Exception
	{
		final CacheHost host = new CacheHost();
		host.startCacheService();
		try
		{
			final Audioplayer_1596302958_251daf98d7 player =
					Robolectric.buildActivity(Audioplayer_1596302958_251daf98d7.class).setup().get();
			// clickMenuItem selects the options item with the settings id and returns true when
			// the item exists.
			assertTrue(shadowOf(player).clickMenuItem(R.string.settings));
			assertEquals(SettingsActivity.class.getName(),
					shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		}
		finally
		{
			host.close();
		}
	}
}
