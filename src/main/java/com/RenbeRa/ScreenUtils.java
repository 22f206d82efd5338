/*
 * Reads the two inputs to column adjustment: the checkbox in the default shared preferences, which
 * is on when never set, and the preferred grid width from the dimension resources.
 */
package com.RenbeRa;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen settings read by {@link ColumnGridLayoutManager}.
 */
final class ScreenUtils
{
	/** Key of the settings screen's column-adjustment checkbox. */
	static final String COLUMN_ADJUSTMENT = "column_adjustment";

	private ScreenUtils()
	{
	}

	static boolean isColumnAdjustmentEnabled(Context context)
	{
		// The default matches the checkbox's defaultValue in res/xml/preferences.xml.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(COLUMN_ADJUSTMENT, true);
	}

	/**
	 * getDimensionPixelSize converts the dimension for this screen's density and rounds it to
	 * whole pixels.
	 */
	static int getPreferredGridWidthPx(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}
