/*
 * Launches the player under Robolectric and prints one line per track in its grid; launch and
 * shown are also used by the other player tests. launch plays the CacheHost until the grid has
 * rows, and shown reads each row's title and cache status as "title [status]". The host must
 * already have started its cache service and must be closed afterwards, as start does in its
 * finally block.
 */
package com.RenbeRa;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start example. Robolectric plays Android's part: it launches the player, the
 * host delivers the started service intents to the real services, connects the binding to the
 * audio cache and idles the main looper; then it prints what the player's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	/** Launches the player and plays the host until its grid shows tracks. */
	static Audioplayer_1596302958_251daf98d7 launch(CacheHost host) throws Exception
	{
		final Audioplayer_1596302958_251daf98d7 player =
				Robolectric.buildActivity(Audioplayer_1596302958_251daf98d7.class).setup().get();
		// The player fills its grid only after the playlist service and the cache binding respond,
		// so the host keeps running until at least one row appears.
		host.until(() -> !shown(player).isEmpty());
		return player;
	}

	/** The title and cache status of each track that the grid shows. */
	static List<String> shown(Activity player)
	{
		final RecyclerView grid = player.findViewById(R.id.tracks);
		final List<String> rows = new ArrayList<>();
		// getChildCount counts only rows that are laid out, so a long playlist may show fewer rows
		// than it has tracks.
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			final View row = grid.getChildAt(i);
			// Other tests split this format at " [" to recover the title.
			rows.add(((TextView) row.findViewById(R.id.track_title)).getText() + " ["
					+ ((TextView) row.findViewById(R.id.track_status)).getText() + "]");
		}
		return rows;
	}

	@Test
	public void start() throws Exception
	{
		final CacheHost host = new CacheHost();
		host.startCacheService();
		try
		{
			// The output is the grid's rows, such as "Song [READY]", one per line.
			for (String row : shown(launch(host)))
			{
				System.out.println(row);
			}
		}
		finally
		{
			host.close();
		}
	}
}
