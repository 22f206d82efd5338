/*
 * Tests the Track info choice in each track's popup menu: a progress dialog appears first, then
 * either a second AlertDialog (dialog 2) or a toast. Each test saves its own playlist and launches
 * the player through StartExample with a fresh CacheHost. Metadata is supplied through
 * ShadowMediaMetadataRetriever keyed by file path, so a download must finish before the cached
 * copy's path is known. The player's trackTitle, trackArtist, trackInfoReady and errorMessage
 * fields are read to tell when the lookup has ended and how.
 */
package com.RenbeRa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Track info chosen from the player's own track menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private CacheHost host;
	private Audioplayer_1596302958_251daf98d7 player;

	@Before
	public void startHost() throws Exception
	{
		// Clearing the static playlist makes launch read the file that start saves.
		Audioplayer_1596302958_251daf98d7_PlaylistManager.setCurrentPlaylist(null);
		host = new CacheHost();
		host.startCacheService();
	}

	@After
	public void stopHost()
	{
		host.close();
	}

	/** Saves the tracks as the playlist and starts the player on it. */
	private void start(AudioItem... items) throws Exception
	{
		final Playlist playlist = new Playlist();
		playlist.id = "test";
		for (AudioItem item : items)
		{
			playlist.items.add(item);
		}
		// Saved before launch so the player loads these tracks instead of the shipped playlist.
		new Playlist.PlaylistFile(playlist).save(app, Audioplayer_1596302958_251daf98d7.PLAYLIST_FILE);
		player = StartExample.launch(host);
	}

	private void choose(int track, int action)
	{
		final RecyclerView grid = player.findViewById(R.id.tracks);
		grid.getChildAt(track).performClick();
		// Returns true only when the menu has an item with that id and it was handled.
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0));
	}

	/** Chooses Track info and plays the host until dialog 2 (for the track titled title) or a toast answers. */
	private void showTrackInfo(int track, String title) throws Exception
	{
		// The count is captured first so that only a toast shown after this choice ends the wait.
		final int toasts = ShadowToast.shownToastCount();
		choose(track, R.string.track_info);
		// A dialog is already showing before the lookup finishes.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.until(() -> ShadowToast.shownToastCount() > toasts || player.trackInfoReady && title.equals(player.trackTitle));
	}

	private String dialog2()
	{
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void dialog2ShowsTheCachedCopysMetadataOrElseTheItemsOwnText() throws Exception
	{
		final String url = host.serve("/song.mp3", "audio/mpeg", new byte[] {1, 2, 3});
		start(new AudioItem("Song", "A song", url, "audio/mpeg"),
				new AudioItem("Remote", "Not in the cache", host.url("/remote.mp3"), "audio/mpeg"));
		choose(0, R.string.download);
		// Metadata is keyed by the cached file's path, which exists only once the download has
		// finished.
		host.until(() -> player.cacheService.isCached(url));
		final String path = player.cacheService.getItemPath(url);
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");

		showTrackInfo(0, "Song");
		assertEquals("Song", player.trackTitle);
		// Artist, album and year come from the cached copy, followed by the item's description,
		// each on its own line.
		assertEquals("Artist: The Band\nAlbum: First\nYear: 1999\nA song", dialog2());

		showTrackInfo(1, "Remote");
		assertEquals("Remote", player.trackTitle);
		assertEquals("", player.trackArtist);
		// With no cached copy, the message is the item's description alone and the artist is left
		// empty.
		assertEquals("Not in the cache", dialog2());
	}

	@Test
	public void aTrackThatCannotBeReadOrHasNoLocationShowsTheToast() throws Exception
	{
		final File local = new File(app.getFilesDir(), "broken.mp3");
		assertTrue(local.createNewFile());
		// Any read of this file now throws, which takes the toast path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local.getPath()), new IllegalArgumentException());
		// The second track has an empty location, which also ends in the toast.
		start(new AudioItem("Broken", "", local.getPath(), "audio/mpeg"), new AudioItem("Nowhere", "", "", "audio/mpeg"));
		final String unable = app.getString(R.string.unable_to_get_track_info);

		showTrackInfo(0, null);
		assertEquals(unable, ShadowToast.getTextOfLatestToast());

		showTrackInfo(1, null);
		assertEquals(unable, ShadowToast.getTextOfLatestToast());
		// errorMessage holds the title of the track whose lookup failed.
		assertEquals("Nowhere", player.errorMessage);
		assertFalse(player.trackInfoReady);
		// Every dialog shown was a progress dialog, so dialog 2 never appeared for either track.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			assertTrue("no dialog 2", dialog instanceof android.app.ProgressDialog);
		}
	}
}
