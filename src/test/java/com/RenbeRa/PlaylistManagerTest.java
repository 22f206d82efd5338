/*
 * Tests for the playlist manager service: each intent is handed to a new service instance, and the
 * local broadcasts it sends are collected after the main looper idles. They check the expand,
 * save, load and cancel actions, the status each one stores (read back with readStatus), and that
 * the loading, saving and expanding flags are cleared afterwards. Apart from the cancel test,
 * every run is synchronous and goes through handle.
 */
package com.RenbeRa;

import static com.RenbeRa.Audioplayer_1596302958_251daf98d7_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives the playlist manager as Android would and listens to its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * One day in milliseconds, used as a maximum age and to backdate a file by two days.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread by the receiver and cleared by handle before each run, so each
	 * returned list holds only that run's broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void listen()
	{
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
		{
			filter.addAction(action);
		}
		// A filter that lists CATEGORY_DEFAULT also matches broadcasts carrying that category, and
		// broadcasts with no category still match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stopListening()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Audioplayer_1596302958_251daf98d7_PlaylistManager service()
	{
		// Only onCreate runs here; the intent is later passed straight to onHandleIntent, so no
		// worker thread is involved.
		return Robolectric.buildIntentService(Audioplayer_1596302958_251daf98d7_PlaylistManager.class).create().get();
	}

	private Intent intent(String action)
	{
		return new Intent(action, null, app, Audioplayer_1596302958_251daf98d7_PlaylistManager.class);
	}

	private Intent expandIntent()
	{
		// The four string arrays are parallel by index: file i is paired with title i, description
		// i and track type i.
		return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	/** Runs the intent on a new service's worker step, as IntentService does, and returns the broadcasts. */
	private List<Intent> handle(Intent intent)
	{
		received.clear();
		service().onHandleIntent(intent);
		// LocalBroadcastManager posts its deliveries to the main looper, so the receiver sees
		// nothing until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private static void assertBroadcast(Intent broadcast, String action, String extra, Object value)
	{
		assertEquals(action, broadcast.getAction());
		// Extras are read as strings, so an expected enum such as PlaylistStatus.STALE is compared
		// by its String.valueOf text.
		assertEquals(String.valueOf(value), broadcast.getStringExtra(extra));
	}

	private void assertNotLoaded(List<Intent> sent, PlaylistStatus status)
	{
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), BROADCAST_PLAYLIST_NOT_LOADED, EXTRA_STATUS, status);
		// The status is both broadcast and stored, so readStatus must return the same value
		// afterwards.
		assertEquals(status, readStatus(app));
	}

	private static List<String> describe(Playlist list)
	{
		List<String> lines = new ArrayList<>(Arrays.asList(list.id, list.title, list.description,
				list.language, list.category, list.version));
		for (AudioItem item : list.items)
		{
			lines.add(item.title + "|" + item.description + "|" + item.location + "|" + item.trackType);
		}
		return lines;
	}

	@Test
	public void expandedPlaylistIsSavedAndLoadsBackTheSame()
	{
		Playlist source = new Playlist();
		source.id = "nature";
		source.title = "Nature";
		source.language = "en";
		source.version = "2";
		setCurrentPlaylist(source);
		// With EXTRA_SAVE_AFTER_EXPANDING set, a single intent yields EXPANDED and then SAVED, in
		// that order.
		List<Intent> sent = handle(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILENAME, "nature.json"));
		assertEquals(2, sent.size());
		assertBroadcast(sent.get(0), BROADCAST_PLAYLIST_EXPANDED, EXTRA_PLAYLIST_ID, "nature");
		assertBroadcast(sent.get(1), BROADCAST_PLAYLIST_SAVED, EXTRA_FILENAME, "nature.json");
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		assertFalse(isSaving(app) || isExpanding(app));

		Playlist expanded = getCurrentPlaylist();
		// The audio service is told about the expanded playlist, not the one it was built from.
		assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		Resources res = app.getResources();
		// Expansion keeps the source's id, title, language and version; the unset description and
		// category appear as "null".
		List<String> expected = new ArrayList<>(Arrays.asList("nature", "Nature", "null", "en", "null", "2"));
		String[] files = res.getStringArray(R.array.playlist_files);
		for (int i = 0; i < files.length; i++)
		{
			expected.add(res.getStringArray(R.array.playlist_titles)[i] + "|"
					+ res.getStringArray(R.array.playlist_descriptions)[i] + "|" + files[i] + "|"
					+ res.getStringArray(R.array.playlist_track_types)[i]);
		}
		// The two lists are compared as strings because the expected list holds the text "null"
		// where describe holds real nulls.
		assertEquals(expected.toString(), describe(expanded).toString());

		setCurrentPlaylist(null);
		// Loading reads back the file that was just saved, sets FRESH, and rebuilds a playlist
		// whose fields equal the expanded one.
		sent = handle(createLoadIntent(app, "nature.json"));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), BROADCAST_PLAYLIST_LOADED, EXTRA_PLAYLIST_ID, "nature");
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		assertFalse(isLoading(app));
		assertEquals(describe(expanded), describe(getCurrentPlaylist()));
	}

	@Test
	public void loadReportsMissingEmptyStaleAndUnreadableFiles() throws Exception
	{
		// A file that does not exist yields exactly one NOT_LOADED broadcast carrying NOT_FOUND.
		assertNotLoaded(handle(createLoadIntent(app, "missing.json")), PlaylistStatus.NOT_FOUND);

		// An empty filename produces a BROADCAST_ERROR rather than NOT_LOADED, though the stored
		// status is still ERROR_LOADING.
		List<Intent> sent = handle(createLoadIntent(app, ""));
		assertBroadcast(sent.get(0), BROADCAST_ERROR, EXTRA_STATUS, PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));

		Playlist old = new Playlist();
		old.id = "old";
		new Playlist.PlaylistFile(old).save(app, "old.json");
		// The file is only moments old, so a one-day limit still lets it load.
		assertBroadcast(handle(createLoadIntent(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, DAY)).get(0),
				BROADCAST_PLAYLIST_LOADED, EXTRA_PLAYLIST_ID, "old");
		// Backdated by 2 days against a 1-day limit, the file is now reported as STALE and is not
		// loaded.
		assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY));
		assertNotLoaded(handle(createLoadIntent(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, DAY)),
				PlaylistStatus.STALE);
		// createLoadIntent's own max age of 0 sets no limit.
		assertBroadcast(handle(createLoadIntent(app, "old.json")).get(0), BROADCAST_PLAYLIST_LOADED,
				EXTRA_PLAYLIST_ID, "old");

		// Text that is not a playlist is reported through NOT_LOADED with ERROR_LOADING, not
		// through BROADCAST_ERROR, and the loading flag still clears.
		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		assertNotLoaded(handle(createLoadIntent(app, "bad.json")), PlaylistStatus.ERROR_LOADING);
		assertFalse(isLoading(app));
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist()
	{
		// Expanding with no current playlist fails with ERROR_EXPANDING and clears the expanding
		// flag.
		List<Intent> sent = handle(expandIntent());
		assertBroadcast(sent.get(0), BROADCAST_ERROR, EXTRA_STATUS, PlaylistStatus.ERROR_EXPANDING);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
		assertFalse(isExpanding(app));

		// Saving with no playlist fails with ERROR_SAVING, echoes the filename in the broadcast
		// and writes no file.
		sent = handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
		assertBroadcast(sent.get(0), BROADCAST_ERROR, EXTRA_STATUS, PlaylistStatus.ERROR_SAVING);
		assertEquals("list.json", sent.get(0).getStringExtra(EXTRA_FILENAME));
		assertFalse(isSaving(app));
		assertFalse(app.getFileStreamPath("list.json").exists());

		// An empty Playlist is enough for the same save to succeed.
		setCurrentPlaylist(new Playlist());
		sent = handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
		assertBroadcast(sent.get(0), BROADCAST_PLAYLIST_SAVED, EXTRA_FILENAME, "list.json");
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		assertTrue(app.getFileStreamPath("list.json").exists());
	}

	@Test
	public void expanderFillsMissingEntriesWithEmptyStringsAndMakesNothingOnceCancelled()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		// Two files, one title, no descriptions and two types: item 0 gets title "A" and an empty
		// description, item 1 gets an empty title and description, and each item keeps its own
		// file and type.
		Playlist list = expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, new String[0],
				new String[] {"audio/mpeg", "audio/ogg"}).getPlaylist();
		assertEquals("[id, Title, null, null, null, null, A||a.mp3|audio/mpeg, ||b.mp3|audio/ogg]",
				describe(list).toString());

		expander = new Playlist.PlaylistExpander("id", "Title");
		// Once cancelled before expanding, the expander produces no playlist at all (null).
		expander.cancel();
		assertNull(expander.expand(new String[] {"a.mp3"}, new String[0], new String[0], new String[0]).getPlaylist());
	}

	@Test
	public void cancelWhileLoadingReportsCancelledLoading() throws Exception
	{
		// A named pipe: the load waits in the worker thread until the test writes to it.
		File pipe = app.getFileStreamPath("slow.json");
		// This needs a host with mkfifo; a nonzero exit fails the test here.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Audioplayer_1596302958_251daf98d7_PlaylistManager manager = service();
		received.clear();
		// Unlike handle, onStartCommand queues the intent on the IntentService's worker thread, so
		// the test polls isLoading until the load is blocked on the pipe.
		manager.onStartCommand(createLoadIntent(app, "slow.json"), 0, 1);
		// A single 10-second deadline bounds both waiting loops.
		long deadline = System.currentTimeMillis() + 10000;
		while (!isLoading(app) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(5);
		}
		assertTrue(isLoading(app));
		assertFalse(isSaving(app));

		// The cancel arrives while the load is still blocked opening the pipe.
		manager.onStartCommand(intent(ACTION_CANCEL), 0, 2);
		// Opening the pipe for writing unblocks the reader; the JSON written is valid, so only the
		// cancel can explain a failed load.
		Thread writer = new Thread(() -> {
			try (OutputStream out = new FileOutputStream(pipe))
			{
				out.write("{\"id\":\"slow\",\"items\":[]}".getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception ignored)
			{
			}
		});
		// Left waiting if the load stopped before opening the pipe.
		writer.setDaemon(true);
		writer.start();
		// Broadcasts are sent from the worker thread, so the main looper is idled on each pass
		// until one arrives.
		while (received.isEmpty() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, received.size());
		assertBroadcast(received.get(0), BROADCAST_ERROR, EXTRA_STATUS, PlaylistStatus.CANCELLED_LOADING);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
		assertFalse(isLoading(app));
		// Even though the data was valid, the cancelled load leaves no current playlist behind.
		assertNull(getCurrentPlaylist());
	}
}
