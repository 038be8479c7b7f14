/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * records a status both in a volatile field and in private SharedPreferences, so other components
 * can query it through readStatus and its helpers. A load sets the static current playlist, an
 * expand reads it and replaces it, and a save writes it to a file. A cancel request is caught in
 * onStartCommand on the main thread, where it marks the running loader or expander as cancelled;
 * onHandleIntent checks those marks after the work returns.
 */
package com.RaldaRa.AliArnous;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.RaldaRa.AliArnous.Playlist.PlaylistExpander;
import com.RaldaRa.AliArnous.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is used for playlist maintenance.
 * <p>
 *     It loads and expands a playlist. Upon completion, the resulting Playlist object is kept in a static field
 *     and the result is reported through a local broadcast.
 * </p>
 * <p>
 *     Another possible action is saving the currently loaded playlist.
 * </p>
 */
public class PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Set only in onStartCommand and not cleared anywhere in this class, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * which is why these fields are volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * The last status written by setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_PREFIX = "com.example.player.Audioplayer_1603721887_1ccbb3d7c1.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_LOAD_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file that holds only the status, under the key PS_STATUS.
	 */
	private static final String PREFS_NAME = "com.example.player.Audioplayer_1603721887_1ccbb3d7c1.PlaylistManager";
	public static final String PS_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance. It is set when a load or expand succeeds or
	 * through setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;


//region static factory methods

	/**
	 * Returns an intent for loading a file
	 * @param context the context to use to create the intent
	 * @param filename the name of the file to load
	 * @return a Intent object that, when sent to this service, starts loading the file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when the max age is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

//endregion

//region private methods

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader replaces any earlier one, so cancellation always reaches the most recent
		// operation.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader reports finished or FAILED, no playlist is built and the status
				// stays at LOADING; onHandleIntent then reports a finished loader as cancelled and
				// a failed one as not loaded.
				if (!playlistLoader.isFinished() && playlistLoader.state != PlaylistLoader.LoadState.FAILED) {
					long playlistTime = playlistLoader.timestamp;
					long age = currentTime - playlistTime;
					// With the default of one day (86,400,000 ms), a timestamp two days old gives
					// an age of 172,800,000 ms and marks the playlist STALE. A timestamp in the
					// future gives a negative age, which is also treated as STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		// A null playlist or a null or empty filename skips the save entirely and goes straight to
		// the ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one that wraps the playlist. Because the status is set to
			// SAVING first, onDestroy does not mark this loader as cancelled.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					savedSuccessfully = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (savedSuccessfully) {
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
		}
		// Covers both a skipped save and a save that threw an IOException.
		if (!savedSuccessfully) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

//endregion

//region static utility methods

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Reads the persisted status, so it can report on a service instance the caller holds no
	 * reference to; it returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PS_STATUS)) {
			// Enum valueOf throws on a name it does not know; only setStatus writes this key, and
			// it always writes an enum name.
			status = PlaylistStatus.valueOf(prefs.getString(PS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

//endregion

	public PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("PlaylistManager");
	}

//region methods called through the framework

	/**
	 * <p>
	 * Upon creation a local broadcast manager is created
	 * </p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * <p>
	 * When the service is destroyed and a loading or expanding operation is in progress, an attempt is made to cancel it.
	 * </p>
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a new or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == PlaylistLoader.LoadState.NEW || playlistLoader.state == PlaylistLoader.LoadState.RUNNING)) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpandState.NEW || playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 *
	 * <p>
	 * Handles messages to this service.
	 * </p>
	 * <p>
	 *     When a new Intent is received and its action is ACTION_LOAD, the service tries to load the file specified in the filename extra.
	 *     After that, BROADCAST_PLAYLIST_LOADED is sent as a local broadcast if successful; otherwise BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_LOAD_ERROR is sent instead.
	 * </p>
	 * @param intent the request to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age of one day applies when the intent has no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty filename is sent in the error broadcast, while a null one is left out
				// by broadcastError.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The result is broadcast only if no cancel has arrived and neither the loader
					// nor the expander reports finished; otherwise the load is reported as
					// CANCELLED_LOADING.
					if (!cancelled && !(playlistLoader != null && playlistLoader.isFinished()) && !(playlistExpander != null && playlistExpander.isFinished())) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						}
						else {
							// The not-loaded broadcast carries the status that explains why:
							// STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a loader that
							// reported FAILED.
							broadcastNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				Playlist expandedPlaylist = null;
				// Expanding works on the static current playlist, so a load must have succeeded
				// earlier.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistID = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new PlaylistExpander(playlist.id, playlist.playlistName);
								if (playlistExpander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's four lists
									// and is then given the four resource arrays before build()
									// returns the new playlist.
									playlistExpander.files = playlist.files;
									playlistExpander.titles = playlist.titles;
									playlistExpander.descriptions = playlist.descriptions;
									playlistExpander.trackTypes = playlist.trackTypes;
									expandedPlaylist = playlistExpander.withResources(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					// An expander that reports finished after build() is treated as cancelled,
					// even when a playlist was produced.
					if (playlistExpander != null && playlistExpander.isFinished()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else	if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist first; broadcastExpanded then
						// makes it the current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastExpanded(expandedPlaylist);
						}
						// The save sends its own SAVED or error broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; if they are not, it
				// overwrites this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is updated before sending, so receivers that call
		// getCurrentPlaylist see the new one.
		setCurrentPlaylist(playlist);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Used for every failure, whichever action caused it; receivers tell the cases apart by the
	 * status extra, and the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_LOAD_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { localIntent.putExtra(EXTRA_FILENAME, filename); }
		if (id != null) { localIntent.putExtra(EXTRA_PLAYLIST_ID, id); }
		broadcaster.sendBroadcast(localIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can act
		// while the worker is still busy. The intent is still passed to super, and onHandleIntent
		// later receives it and does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

//endregion

//region non-static utility methods

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance and the broadcasts, while the stored copy serves
		// readStatus callers.
		this.status = status;
		saveStatus(PS_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

//endregion
}
