/*
 * On creation the screen registers for playlist and cache broadcasts, starts and binds the audio
 * cache service, and asks the playlist manager to load the saved playlist. When none is saved, it
 * expands the shipped resource arrays into one and saves it. Each playlist broadcast refills the
 * track list from the manager's current playlist, and each cache broadcast redraws every row with
 * its current status. For track info, AudioItemLookup finds the audio off the UI thread and
 * handleItemResult reads its metadata. refreshDisplay then builds dialog 2's text from the track
 * fields.
 */
package com.RenbeRa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. Shows the tracks of its playlist in a grid; for a track it offers its track
 * info (dialog 3 while it is looked up, then dialog 2) and the audio cache's download, cancel
 * download and delete.
 */
public class Audioplayer_1596302958_251daf98d7 extends AppCompatActivity
{
	/** The playlist file in the app's files directory. */
	static final String PLAYLIST_FILE = "playlist.json";

	/** The audio cache file of the playlist. */
	static final String CACHE_FILE = "playlist_cache.json";

	/**
	 * Copied from the manager's current playlist by showPlaylist; the adapter reads only this
	 * list, so rows change only after notifyDataSetChanged.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Hidden by showPlaylist or hideProgress; an error broadcast leaves it visible.
	 */
	private View progress;
	private LocalBroadcastManager broadcastManager;

	/** The bound audio cache, or null while it is not connected. */
	AudioCacheService cacheService;

	/* The track info that dialog 2 shows, filled by the track-info callbacks. */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackDescription = "";
	boolean trackInfoReady;
	/** Why the last track-info lookup failed. */
	String errorMessage;
	/** Dialog 2's text, built by refreshDisplay from the track fields. */
	private String trackInfoText = "";
	/** Dialog 2 once created; it is kept between showings. */
	private AlertDialog trackInfoDialog;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (Audioplayer_1596302958_251daf98d7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No saved playlist: expand the shipped one and save it for the next start
				expandPlaylist();
			}
			else if (Audioplayer_1596302958_251daf98d7_PlaylistManager.BROADCAST_ERROR.equals(action))
			{
				Toast.makeText(Audioplayer_1596302958_251daf98d7.this,
						getString(R.string.playlist_error,
								intent.getStringExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_STATUS)),
						Toast.LENGTH_LONG).show();
			}
			else
			{
				// Both LOADED and EXPANDED end here, refilling the rows from the manager's current
				// playlist.
				showPlaylist();
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The broadcast is not matched to a row, so every row is rebound and reads its status
			// from the service again.
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The generic type is not checked at runtime, hence the suppressed warning; a binder
			// for another service would fail with a ClassCastException on this line.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILE);
			// Rows bound while cacheService was null show an empty status, so they are redrawn
			// now.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Until the service reconnects, rows show no status and only the track-info action
			// works.
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		progress = findViewById(R.id.progress);
		final RecyclerView list = findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		list.setAdapter(adapter);

		// The receivers are registered before either service is started, so no early answer is
		// missed.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter playlistFilter = new IntentFilter(Audioplayer_1596302958_251daf98d7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(Audioplayer_1596302958_251daf98d7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addAction(Audioplayer_1596302958_251daf98d7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addAction(Audioplayer_1596302958_251daf98d7_PlaylistManager.BROADCAST_ERROR);
		// A broadcast carrying CATEGORY_DEFAULT, as the services here add it, matches only a
		// filter that lists that category too.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		final IntentFilter cacheFilter = new IntentFilter("com.RenbeRa.AudioCache.broadcast.STATUS_CHANGE");
		cacheFilter.addAction("com.RenbeRa.AudioCache.broadcast.LOADED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		final Intent cacheIntent = new Intent("com.RenbeRa.AudioCache.action.START", null, this, AudioCacheService.class);
		// Started as well as bound, so the cache service keeps running after onDestroy unbinds it.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		startService(Audioplayer_1596302958_251daf98d7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		// Every bindService needs an unbindService, or Android reports the connection as leaked
		// when the activity is destroyed.
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The string resource id serves as the item id, which onOptionsItemSelected checks.
		menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.string.settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			// Android calls onCreateDialog only on the first showDialog for an id and reuses the
			// result, so later text reaches this dialog through refreshDisplay.
			trackInfoDialog = new AlertDialog.Builder(this)
					.setTitle(trackTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return trackInfoDialog;
		}
		if (id == 3)
		{
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Reads the track info from where the lookup found the item's audio, on the lookup's thread,
	 * and posts what the player shows: dialog 2 with the info ($17) or with the item's own title
	 * and description when there is no audio to read ($18), or a toast when it can't be had ($19).
	 */
	static void handleItemResult(final Audioplayer_1596302958_251daf98d7 owner, final AudioItem item, AudioItemResult result)
	{
		// A null result follows an onFailure from the lookup, for a missing location or a missing
		// file.
		if (result == null)
		{
			owner.runOnUiThread(new Audioplayer_1596302958_251daf98d7$19(owner));
			return;
		}
		// An empty path means a remote URL that is not cached, so there is no file to read
		// metadata from.
		if (result.path == null || result.path.length() == 0)
		{
			owner.runOnUiThread(new Audioplayer_1596302958_251daf98d7$18(owner, item));
			return;
		}
		final TrackInfo trackInfo;
		try
		{
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// setDataSource throws for a path it cannot open, and the catch below turns that into
			// the same post as a failed lookup.
			retriever.setDataSource(result.path);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			retriever.release();
			// A file with none of the three tags gives null instead of an empty TrackInfo.
			trackInfo = (artist == null && album == null && year == null) ? null : new TrackInfo(artist, album, year);
		}
		catch (Exception e)
		{
			owner.runOnUiThread(new Audioplayer_1596302958_251daf98d7$19(owner));
			return;
		}
		// Only the finished result crosses to the UI thread; trackInfo is final so the runnable
		// can capture it.
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new Audioplayer_1596302958_251daf98d7$17(owner, item).onTrackInfo(trackInfo);
			}
		});
	}

	/** Empties the track fields. */
	static void clearTrackInfo(Audioplayer_1596302958_251daf98d7 owner)
	{
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = "";
		owner.trackInfoText = "";
		// Reset with the text, so a ready flag left from the previous track is not seen.
		owner.trackInfoReady = false;
	}

	/** Builds dialog 2's text from the track fields that are not empty, and shows it there. */
	static void refreshDisplay(Audioplayer_1596302958_251daf98d7 owner)
	{
		// Labels are read by the index of values, so the array needs at least five entries in this
		// order: artist, album, year, comment, description.
		final String[] labels = owner.getResources().getStringArray(R.array.track_info_labels);
		final String[] values = {owner.trackArtist, owner.trackAlbum, owner.trackYear, owner.trackComment, owner.trackDescription};
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			// Empty fields are skipped, so with only artist "A" and year "1999" the text is
			// labels[0] then "A", a newline, then labels[2] then "1999".
			if (values[i] != null && values[i].length() > 0)
			{
				text.append(labels[i]).append(values[i]).append('\n');
			}
		}
		// trim drops the newline after the last line.
		owner.trackInfoText = text.toString().trim();
		// Null until dialog 2 is first shown; from then on, onCreateDialog is not run again and
		// this is the only way its text changes.
		if (owner.trackInfoDialog != null)
		{
			owner.trackInfoDialog.setTitle(owner.trackTitle);
			owner.trackInfoDialog.setMessage(owner.trackInfoText);
		}
	}

	/** Hides the player's progress view. */
	static void hideProgress(Audioplayer_1596302958_251daf98d7 owner)
	{
		owner.progress.setVisibility(View.GONE);
	}

	/** Sets the shipped playlist as the current one and expands its arrays, saving the result. */
	private void expandPlaylist()
	{
		final Playlist playlist = new Playlist();
		playlist.id = getString(R.string.playlist_id);
		playlist.title = getString(R.string.playlist_title);
		// Set before the expand request is started; the request itself carries only resource ids
		// and flags.
		Audioplayer_1596302958_251daf98d7_PlaylistManager.setCurrentPlaylist(playlist);
		final Intent intent = new Intent(Audioplayer_1596302958_251daf98d7_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1596302958_251daf98d7_PlaylistManager.class);
		// The extras hold resource ids of the string arrays, not the arrays themselves.
		intent.putExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		// PLAYLIST_FILE is the file onCreate loads from, so a saved result is what the next start
		// loads.
		intent.putExtra(Audioplayer_1596302958_251daf98d7_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		startService(intent);
	}

	private void showPlaylist()
	{
		final Playlist playlist = Audioplayer_1596302958_251daf98d7_PlaylistManager.getCurrentPlaylist();
		tracks.clear();
		// A null playlist leaves an empty grid, but the progress view is hidden either way.
		if (playlist != null)
		{
			tracks.addAll(playlist.items);
		}
		adapter.notifyDataSetChanged();
		progress.setVisibility(View.GONE);
	}

	/** Offers the actions for a track. */
	private void showTrackMenu(View anchor, final AudioItem item)
	{
		final PopupMenu popup = new PopupMenu(this, anchor);
		// Item ids are the string resource ids, matched in onTrackAction.
		popup.getMenu().add(Menu.NONE, R.string.track_info, Menu.NONE, R.string.track_info);
		popup.getMenu().add(Menu.NONE, R.string.download, Menu.NONE, R.string.download);
		popup.getMenu().add(Menu.NONE, R.string.cancel_download, Menu.NONE, R.string.cancel_download);
		popup.getMenu().add(Menu.NONE, R.string.delete, Menu.NONE, R.string.delete);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				return onTrackAction(menuItem.getItemId(), item);
			}
		});
		popup.show();
	}

	private boolean onTrackAction(int action, AudioItem item)
	{
		if (action == R.string.track_info)
		{
			// Dialog 3 goes up before the lookup starts, so it is showing before any result can
			// arrive.
			showDialog(3);
			// Works with a null cacheService: the lookup then skips the cache and looks only for a
			// local file.
			AudioItemLookup.lookup(cacheService, item, new Audioplayer_1596302958_251daf98d7$16(this, item));
			return true;
		}
		if (cacheService == null)
		{
			// Returning false tells the popup the click was not handled while the cache service is
			// unbound.
			return false;
		}
		if (action == R.string.download)
		{
			// All three cache actions use item.location, the same key the rows use to read the
			// status.
			cacheService.download(item.location, false, false, null);
		}
		else if (action == R.string.cancel_download)
		{
			cacheService.cancelDownload(item.location);
		}
		else if (action == R.string.delete)
		{
			cacheService.deleteCache(item.location);
		}
		return true;
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView status;

		TrackHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.track_title);
			status = view.findViewById(R.id.track_status);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			// Shows the enum's name, such as DOWNLOADED, or nothing while the service is unbound.
			holder.status.setText((cacheService != null) ? cacheService.getCacheItem(item.location).status.name() : "");
			// Set on every bind because holders are reused for other positions, so the listener
			// must capture this position's item.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showTrackMenu(view, item);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}
}
