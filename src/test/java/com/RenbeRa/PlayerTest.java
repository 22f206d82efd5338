/*
 * Robolectric tests of the player screen, run against a CacheHost that delivers service intents
 * and idles the main looper. Before each test the manager's static current playlist is cleared and
 * a fresh host starts its audio cache service, and after each test the host is closed. The first
 * test checks that a first launch shows the shipped playlist, that the playlist is then saved, and
 * that the next launch loads the saved copy. The second test checks that a download chosen from a
 * track's popup menu updates that row's cache status.
 */
package com.RenbeRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private CacheHost host;
	private AudioCacheService cache;

	@Before
	public void startHost() throws Exception
	{
		// The current playlist is a static field, so clearing it keeps one test's playlist from
		// showing up in the next test's launch.
		Audioplayer_1596302958_251daf98d7_PlaylistManager.setCurrentPlaylist(null);
		host = new CacheHost();
		cache = host.startCacheService();
	}

	@After
	public void stopHost()
	{
		host.close();
	}

	private List<String> titles(List<String> rows)
	{
		// Keeps the text before " [", so the row "Song [READY]" becomes "Song"; rows from
		// StartExample.shown always contain " [".
		return Arrays.asList(rows.stream().map(row -> row.substring(0, row.indexOf(" ["))).toArray(String[]::new));
	}

	@Test
	public void firstStartExpandsAndSavesTheShippedPlaylistAndTheNextStartLoadsIt() throws Exception
	{
		final List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		assertEquals(shipped, titles(StartExample.shown(StartExample.launch(host))));
		// Saving finishes after the grid is already filled, so the test plays the host until the
		// stored status reaches SAVED before it relaunches.
		host.until(() -> Audioplayer_1596302958_251daf98d7_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

		// With nothing held in memory, the second launch has to read the saved file, and the FRESH
		// status afterwards confirms that it was loaded.
		Audioplayer_1596302958_251daf98d7_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(shipped, titles(StartExample.shown(StartExample.launch(host))));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1596302958_251daf98d7_PlaylistManager.readStatus(app));
	}

	@Test
	public void downloadFromTheTrackMenuShowsTheCacheStatus() throws Exception
	{
		final String url = host.serve("/song.mp3", "audio/mpeg", new byte[] {1, 2, 3, 4});
		final Playlist playlist = new Playlist();
		playlist.id = "test";
		playlist.items.add(new AudioItem("Song", "A song", url, "audio/mpeg"));
		// Writing PLAYLIST_FILE before launch makes the player show this one-track list instead of
		// the shipped one.
		new Playlist.PlaylistFile(playlist).save(app, Audioplayer_1596302958_251daf98d7.PLAYLIST_FILE);

		final Audioplayer_1596302958_251daf98d7 player = StartExample.launch(host);
		assertEquals(Arrays.asList("Song [READY]"), StartExample.shown(player));
		android.support.v7.widget.RecyclerView grid = player.findViewById(R.id.tracks);
		// Clicking a row opens its track menu, and Robolectric's ShadowPopupMenu hands back the
		// most recently shown menu.
		grid.getChildAt(0).performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(menu.getMenu().performIdentifierAction(R.string.download, 0));
		// The download finishes asynchronously, so the host keeps running until the row's status
		// text reads DOWNLOADED.
		host.until(() -> StartExample.shown(player).equals(Arrays.asList("Song [DOWNLOADED]")));
		assertTrue(cache.isCached(url));
	}
}
