/*
 * Holds a playlist's metadata and its ordered tracks, and moves them to and from a private JSON
 * file in the app's files directory. PlaylistFile.load reads the whole file into a JSONObject,
 * readPlaylist then builds a Playlist from it, and save serialises the playlist given to the
 * constructor. All three report progress through the shared volatile state, which another thread
 * may set to CANCELLED to stop a load. PlaylistExpander builds a playlist in memory instead, one
 * track per file path, and offers its own cancel and progress flags to other threads.
 */
package com.RenbeRa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio playlist: its metadata and its tracks.
 */
public class Playlist
{
	public String id;
	public String title;
	public String description;
	public String language;
	public String category;
	public String version;
	/** The tracks, in playing order. */
	public final List<AudioItem> items = new ArrayList<>();

	/**
	 * A playlist file in the app's files directory, in JSON. Loads it (then {@link #readPlaylist}
	 * makes the playlist) or saves a playlist to it.
	 */
	public static class PlaylistFile
	{
		/**
		 * PENDING until a load or save starts and RUNNING while it works; it then becomes DONE,
		 * ERROR when an exception left it RUNNING, or CANCELLED when set from outside.
		 */
		public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/** Another thread may set {@link FileState#CANCELLED} to stop a load. */
		public volatile FileState state = FileState.PENDING;

		/** The modification time of the loaded file, in milliseconds since the epoch. */
		public long lastModified;

		/** The playlist to save, or null. */
		private final Playlist playlist;

		/** What {@link #load} read. */
		private JSONObject json;

		public PlaylistFile()
		{
			this(null);
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and records its modification time.
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it cannot be read or is not a playlist file
		 */
		public void load(Context context, String name) throws IOException
		{
			// A load cancelled before it starts does nothing and leaves json unset, so
			// readPlaylist must not follow it.
			if (state == FileState.CANCELLED)
			{
				return;
			}
			state = FileState.RUNNING;
			// The catch and finally of this try-with-resources also cover opening the resource, so
			// a FileNotFoundException from openFileInput ends in ERROR too.
			try (Reader in = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))
			{
				// Taken right after opening, so the time belongs to the file whose text is read
				// next.
				lastModified = context.getFileStreamPath(name).lastModified();
				final StringBuilder text = new StringBuilder();
				final char[] buffer = new char[4096];
				int count;
				// Cancellation is checked before each read of up to 4096 chars, so a cancel stops
				// the load within one buffer.
				while (state != FileState.CANCELLED && (count = in.read(buffer)) != -1)
				{
					text.append(buffer, 0, count);
				}
				// A cancel returns before parsing: json keeps its previous value, null on a fresh
				// object, and the state stays CANCELLED.
				if (state == FileState.CANCELLED)
				{
					return;
				}
				json = new JSONObject(text.toString());
				state = FileState.DONE;
			}
			catch (JSONException ex)
			{
				// A malformed file becomes an IOException, so callers handle one exception type,
				// and the finally block still marks ERROR.
				throw new IOException(ex);
			}
			finally
			{
				// Only a state still RUNNING means an exception escaped; DONE and CANCELLED set
				// earlier are kept.
				if (state == FileState.RUNNING)
				{
					state = FileState.ERROR;
				}
			}
		}

		/** Turns what {@link #load} read into a playlist. */
		public Playlist readPlaylist(Context context) throws IOException
		{
			// Needs a load that reached DONE, since only that sets json. Each missing metadata key
			// gives a null field.
			final Playlist list = new Playlist();
			list.id = json.optString("id", null);
			list.title = json.optString("title", null);
			list.description = json.optString("description", null);
			list.language = json.optString("language", null);
			list.category = json.optString("category", null);
			list.version = json.optString("version", null);
			try
			{
				// getJSONArray throws when items is absent or not an array, so a file without a
				// track list fails with IOException, while missing metadata does not.
				final JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					final JSONObject item = items.getJSONObject(i);
					list.items.add(new AudioItem(item.optString("title", null),
							item.optString("description", null),
							item.optString("location", null),
							item.optString("trackType", null)));
				}
			}
			catch (JSONException ex)
			{
				throw new IOException(ex);
			}
			return list;
		}

		/** Writes the playlist given to the constructor to the file. */
		public void save(Context context, String name) throws IOException
		{
			// Needs the playlist from the one-argument constructor; the no-argument one leaves
			// nothing to write. Unlike load, save never checks for cancellation.
			state = FileState.RUNNING;
			try
			{
				final JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// JSONObject.put drops a key whose value is null, so null fields are left out
					// of the file and read back as null by readPlaylist.
					items.put(new JSONObject()
							.put("title", item.title)
							.put("description", item.description)
							.put("location", item.location)
							.put("trackType", item.trackType));
				}
				final String text = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("language", playlist.language)
						.put("category", playlist.category)
						.put("version", playlist.version)
						.put("items", items)
						.toString();
				// MODE_PRIVATE replaces any existing file of this name. The text is written in
				// UTF-8, which is how load reads it.
				try (Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE),
						StandardCharsets.UTF_8))
				{
					out.write(text);
				}
				state = FileState.DONE;
			}
			catch (JSONException ex)
			{
				throw new IOException(ex);
			}
			finally
			{
				// An IOException from opening or writing the file leaves the state RUNNING, and
				// this turns it into ERROR.
				if (state == FileState.RUNNING)
				{
					state = FileState.ERROR;
				}
			}
		}

		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		public boolean hasError()
		{
			return state == FileState.ERROR;
		}

		public boolean isRunning()
		{
			return state == FileState.RUNNING;
		}

		public boolean isPending()
		{
			return state == FileState.PENDING;
		}
	}

	/**
	 * Builds a new playlist with the given id, title and metadata from arrays of tracks.
	 */
	public static class PlaylistExpander
	{
		/**
		 * These are copied into the playlist when expand runs, so set them before calling it; id
		 * and title are fixed by the constructor.
		 */
		public String description;
		public String language;
		public String category;
		public String version;

		private final String id;
		private final String title;
		/**
		 * These flags are volatile so that cancel and the status queries work from a thread other
		 * than the one running expand.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean finished;
		private Playlist playlist;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Makes one track per entry of files, with the title, description and track type of the
		 * same index (empty where those arrays are shorter). A cancelled expansion makes no
		 * playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// expand runs on the caller's thread; a cancel from another thread stops it between
			// tracks.
			running = true;
			final Playlist list = new Playlist();
			list.id = id;
			list.title = title;
			list.description = description;
			list.language = language;
			list.category = category;
			list.version = version;
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				// files sets the track count. For example, three files with two titles give the
				// third track the title "".
				list.items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
			}
			// A cancelled run leaves playlist unchanged (null on a fresh expander), even though
			// some tracks were built.
			if (!cancelled)
			{
				playlist = list;
			}
			// finished is set whether or not the run was cancelled, so isPending stays false after
			// the first expand.
			finished = true;
			running = false;
			return this;
		}

		private static String entry(String[] values, int index)
		{
			// An index past the end of the array gives "" instead of an exception.
			return index < values.length ? values[index] : "";
		}

		/** The expanded playlist, or null if it was not expanded. */
		public Playlist getPlaylist()
		{
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isPending()
		{
			return !running && !finished;
		}
	}
}
