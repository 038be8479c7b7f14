package com.RaldaRa.AliArnous;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	// used to broadcast status changes through the local broadcast bus
	LocalBroadcastManager localBroadcastManager;

	public AudioCacheService()
	{
	}

	// currently loaded filename
	String currentFilename = "";

	// static container for multiple cache maps by filename
	private static Map<String, AudioCacheMap> cacheMaps;

	// listener to handle entries removed from the cache map (cached file removed from disk)
    private AudioCacheMap.EntryRemovalListener removalListener = new AudioCacheMap.EntryRemovalListener()
	{
		@Override
		public final void onEntryRemoved(final String key, final String path, final boolean deleted)
		{
			// When deleted is false, the cached file could not be removed from disk, which is
			// reported as an error with the file path.
			if (deleted)
			{
				AudioCacheService.this.broadcastDeleted(key, path);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(key,
					AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// currently loaded cache map
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);

	// listener to notify client interfaces of status changes
	private AudioCacheApi.StatusListener statusListener;

	// listener to recieve status updates from the cache map model, in order to raise local broadcasts
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(final String key, final CacheItem.Status status)
		{
			// record the timestamp of this change
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			// broadcast the status change
			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PARAM_STATUS, status.name());
			intent.putExtra(PARAM_FILE, key);
			// Sends the status change on the local broadcast bus first, then to the direct
			// listener, so broadcast receivers see it before the bound client does.
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

			// raise the direct (non-broadcast) listener callback
			if (AudioCacheService.this.statusListener != null)
			{
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
			}
		}
	};

	// the size of the cache in number of entries. Once exceeded, the map starts removing the oldest entries
	static int getDefaultCacheSize()
	{
		// Once this many entries are held, the map starts removing the oldest entries; each
		// removal is reported through removalListener.
		return 1024;
	}

	// register a cache map by its filename, or unregister it when the map is null
	public static void registerCacheMap(final String filename, final AudioCacheMap map)
	{
		// Null or empty filenames are ignored. A null map removes the entry for the filename, and
		// a non-null one replaces any earlier map for it.
		if (filename != null && filename.length() > 0)
		{
			// static cache map list
			if (cacheMaps == null)
			{
				// The registry is static and concurrent, so it outlives a single service instance
				// and can be read by the saver, loader and updater services.
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					// register the cache map
					cacheMaps.put(filename, map);
				}
				else
				{
					// delete the registered cache map
					cacheMaps.remove(filename);
				}
			}
		}
	}

	// store a not-found marker for a cache map filename in the preferences
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// The marker key is "notfound_" plus the cache map filename.
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					// apply writes in the background, so the marker is visible in memory at once
					// but may not be on disk yet.
					editor.apply();
				}
			}
		}
	}

	// start the saver service for a cache map under the given filename
	private void startSaver(final String filename, final AudioCacheMap map)
	{
		// Skips the save when this filename is already being saved; savingFilename is cleared only
		// when the saver reports SAVED, CANCELLED or ERROR for the same filename, so a second
		// request for it before then is dropped, not queued.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			// The map goes into the static registry before the saver starts, so the saver can find
			// it by filename with getCacheMap. This keeps it reachable even after onDestroy sets
			// this service's cacheMap to null.
			registerCacheMap(filename, map);

			// intent has put argument: "filename" is the cache map file name to save
			intent.putExtra(PARAM_FILENAME, filename);
			this.savingFilename = filename;

			// A service started this way has to call startForeground itself soon after it starts,
			// or the platform stops it.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// return a registered cache map by its filename
	public static AudioCacheMap getCacheMap(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				return cacheMaps.get(filename);
			}
		}

		return null;
	}

	// save the cache map if there have been any changes
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// The returned time is discarded.
			System.currentTimeMillis();
			startSaver(this.currentFilename, this.cacheMap);
		}
	}

	// broadcast an already-in-cache event
	private void broadcastAlreadyInCache(final String fromUri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// return whether any changes have occurred since the last save
	private boolean hasUnsavedChanges()
	{
		// Every status change through statusCallback sets lastChangeTime, and a matching SAVED
		// broadcast sets lastSaveTime. So one status change after the last save is enough to make
		// a save due. Two changes within the same millisecond as the save stamp count as already
		// saved.
		return (this.lastChangeTime > this.lastSaveTime);
	}

	// get the notification builder for downloads updates
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is created once and reused, so progress updates only change its text and
		// progress bar. With setOnlyAlertOnce, later updates do not alert again.
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}

		return this.notificationBuilder;
	}

	// add a pending download to the pending downloads list
	private void addPending(final String fromUri)
	{
		if (this.pendingUris == null)
		{
			this.pendingUris = new ArraySet<>();
		}
		// Adding a uri that is already in the set has no effect.
		this.pendingUris.add(fromUri);
	}

	// save the current cache map under the given filename
    final void saveCache(final String filename)
    {
    	startSaver(filename, this.cacheMap);
    }

	// update the size of a cached file
    @Override
    public final void setItemSize(final String fromUri, final int toSize)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setSize(fromUri, toSize);
        }
    }

    @Override
    public final void setItemSizeAndStatus(final String fromUri, final int toSize, final CacheItem.Status status)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setSizeAndStatus(fromUri, toSize, status);
        }
    }

	// set the cache status for an item
	@Override
	public final void setItemStatus(final String fromUri, final CacheItem.Status status)
	{
    	if (this.cacheMap != null)
    	{
			this.cacheMap.setStatus(fromUri, status);
		}
	}

	// broadcast a successful download event
	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	// Switch the cache map to another currently registered cache map by filename
	final void switchCacheMap(final String filename, boolean merge)
	{
		// Switching looks in the static registry first. An unregistered filename gets a fresh
		// empty map that is registered right away, and a load is then started that fills it in
		// through AudioCacheLoaderReceiver.
		final AudioCacheMap map = getCacheMap(filename);
		if (map == null)		// map not loaded
		{
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.removalListener);

			// listen to status changes fired by the cache map
			this.cacheMap.statusListener = this.statusCallback;

			// make the cache map discoverable
			registerCacheMap(filename, this.cacheMap);

			// load the cached downloads for this file (triggers a broadcast that merges the map)
			loadCache(filename);
		}
		else	// map already loaded
		{
			// set the new map's listeners
			map.removalListener = this.removalListener;
			map.statusListener = this.statusCallback;

			// if the global cache map points to a different map, merge the new one with it
            if (merge && this.cacheMap != null && map != this.cacheMap)
			{
				map.merge(this.cacheMap);
			}

            this.cacheMap = map;
		}

		// currentFilename changes even when no map was registered yet. The loader's LOADED
		// broadcast later matches against this value.
		this.currentFilename = filename;
	}

	// { Implementation of the AudioCache API interface

	// download an audio file and cache it locally. Return true if successful, false if failed
    @Override
	public final boolean startDownload(final String fromUri, final boolean ignoreCache, final boolean autoplay, PendingIntent autoplayIntent)
	{
		// if the download is already pending, simply return success
		if (isPending(fromUri))
		{
			return true;
		}

		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// unless explicitly asked to, check if the file is already downloaded
			if (!ignoreCache && this.cacheMap.isCached(fromUri))
			{
				String path = this.cacheMap.getPath(fromUri);
				File downloadedFile = new File(path);

				// file exists on disk, just broadcast the event, don't attempt to download
				if (downloadedFile.exists())
				{
					// Setting READY goes through statusCallback, so it also raises a STATUS_CHANGE
					// broadcast and marks the map as changed.
					this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}

			// only attempt to download when connectivity is available
			if (NetworkUtils.isAvailable())
			{
				// set the file as queued
				this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				// make sure the cache directory exists
				File cacheDirectory = new File(this.cacheMap.getDirectory());
				// The result of mkdirs is not checked; it also returns false when the directory
				// already exists.
				cacheDirectory.mkdirs();

				// get a unique file path for the download
				String downloadPath = this.cacheMap.createPath(fromUri);
				this.cacheMap.setPath(fromUri, downloadPath);

				// ask the downloader service to download the audio file from this uri
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				// intent has put argument: "from_uri" is the url to download from
				downloadIntent.putExtra(PARAM_FROM_URI, fromUri);
				// intent has put argument: "to_path" is the file path to download to
				downloadIntent.putExtra(PARAM_TO_PATH, this.cacheMap.getPath(fromUri));
				// intent has put argument: "accept_header" is a mime type to accept
				downloadIntent.putExtra(PARAM_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(PARAM_AUTOPLAY, autoplay);
				// The downloader passes this filename back in its broadcasts;
				// FileDownloaderReceiver uses it to tell downloads for the current map from those
				// for another map.
				downloadIntent.putExtra(PARAM_AUDIO_CACHE_FILENAME, this.currentFilename);

				downloadIntent.putExtra(PARAM_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					downloadIntent.putExtra(PARAM_AUTOPLAY_INTENT, autoplayIntent);
				}
				// intent does not override already downloaded files
				downloadIntent.putExtra(PARAM_OVERWRITE, false);

				ArrayList<String> unacceptableMime = new ArrayList<>();
				// A server answering with an HTML page, rather than audio, is listed as
				// unacceptable to the downloader.
				unacceptableMime.add("text/html");
				// intent has put argument: "unacceptable" is an arraylist of unacceptable MIME types
				downloadIntent.putStringArrayListExtra(PARAM_UNACCEPTABLE_MIME_TYPES, unacceptableMime);

				// update the notification to indicate downloading status. Only a download that is
				// started goes to the foreground, as only its end brings this service out of it.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());

				// The downloader is started with startService while this service is in the
				// foreground from the notification above.
				startService(downloadIntent);

				// mark the download as pending
				addPending(fromUri);

				// successfully started the download
				return true;
			}
		}

		// failed to start the download
		return false;
	}

	// download
	@Override
	public final boolean download(final String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	// Delete a downloaded cache item, return true if the delete has been accepted for execution
    @Override
    public final boolean deleteItem(final String fromUri)
    {
        // Deleting needs network availability and a cached entry; otherwise it returns false
        // without touching the item.
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()
            && this.cacheMap.isCached(fromUri))
        {
            final String path = this.cacheMap.getPath(fromUri);

            // file name provided
            if (path != null && path.length() > 0)
            {
                File file = new File(path);

                // file found
                if (file.exists())
                {
                    // The file is deleted asynchronously. Until onComplete runs, the item is still
                    // marked cached.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean outcome)
                        {
                            if (outcome)
                            {
                                // The item is marked not cached and READY only after the delete
                                // succeeds, so a failed delete leaves the entry as it was and
                                // reports an error.
                                AudioCacheService.this.cacheMap.setCached(fromUri, false);
                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                AudioCacheService.this.broadcastErrorMessage(fromUri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else
                {
                    // mark the item as not cached
                    this.cacheMap.setCached(fromUri, false);

                    // broadcast the item status change directly
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            // the delete has been accepted
            return true;
        }
        else
        {
            return false;
        }
    }

	// return the cache item recognized by its unique URI
	@Override
	public final CacheItem getItem(final String fromUri)
	{
		// Without a map, lookups return neutral values: an empty item, false, or an empty string.
		return (this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty());
	}

	// whether the cache map holds an item for the unique URI
	@Override
	public final boolean hasItem(final String fromUri)
	{
		return (this.cacheMap != null ? this.cacheMap.hasItem(fromUri) : false);
	}

	// whether the item is downloaded and cached
    @Override
    public final boolean isItemCached(final String fromUri)
    {
        return (this.cacheMap != null ? this.cacheMap.isCached(fromUri) : false);
    }

	// get the downloaded and cached file path for a URI
    @Override
    public final String getItemPath(final String fromUri)
    {
        return (this.cacheMap != null ? this.cacheMap.getPath(fromUri) : "");
    }

	// get the downloaded and cached file name for a URI
    @Override
    public final String getItemName(final String fromUri)
    {
        return (this.cacheMap != null ? this.cacheMap.getFileName(fromUri) : "");
    }

	// set the cached flag of an item
    @Override
    public final void setItemPinned(final String fromUri, final boolean pinned)
    {
        if (this.cacheMap != null)
        {
            // Pinning is stored as the item's cached flag.
            this.cacheMap.setCached(fromUri, pinned);
        }
    }

	// return the cache directory
	@Override
	public final String getCacheDirectory()
	{
		return (this.cacheMap != null ? this.cacheMap.getDirectory() : "");
	}

	// set the listener that is told of status changes (a bound client's)
	@Override
	public final void setStatusListener(final AudioCacheApi.StatusListener listener)
	{
		this.statusListener = listener;
	}

	// broadcast a cache loaded event
    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	// broadcast a cache cancelled event
	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast a successful delete event
	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast an error event
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast an error message
	final void broadcastErrorMessage(final String filename, final String message)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_ERROR_MESSAGE, message);
		intent.putExtra(PARAM_FILE, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// } End implementation of the AudioCache API interface

	// cache map save and load

	// name of the global preferences instance
	public static final String PREF_NAME = "AudioCacheService";

	// currently loading or saving audio cache filenames
	private String loadingFilename;
	private String savingFilename;

	// filename of any queued load
	private String queuedFilename = "";

	// load a cache map (return immediately)
    final void loadCache(final String filename)
	{
		// A load of the filename that is already loading is ignored. Null or empty filenames are
		// ignored too.
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);

			// intent has put argument: "filename" is the cache map file name to load
			loadIntent.putExtra(PARAM_FILENAME, filename);

			// Marked as loading before the loader starts, so a second request for the same file
			// cannot start a second loader.
			this.loadingFilename = filename;
			startService(loadIntent);

			// clear the queued filename if needed
			if (filename.equals(this.queuedFilename))
			{
				this.queuedFilename = "";
			}
		}
	}

	// timestamps of changes to the cache map applied on the current cache model
	private long lastChangeTime;
	private long lastSaveTime;

	// } End cache map save and load

	// Pending downloads

	// pending downloads count tracker. Upon reaching 0, the notification is closed
	private int activeDownloads;

	// start the foreground notification
	private void startForegroundNotification(final Notification notification)
	{
		// track the number of pending downloads
		this.activeDownloads++;

		// show a foreground notification
		startForeground(R.id.audio_download_notification, notification);
	}

	// uri of pending downloads
	private Set<String> pendingUris;

	// Checks if an item is pending download
	final boolean isPending(final String fromUri)
	{
		// pendingUris is set to null whenever it becomes empty, so null means no pending
		// downloads.
		return (this.pendingUris != null && fromUri != null && pendingUris.contains(fromUri));
	}

	// } End Pending downloads

	// { Nested classes

	// handle async file download updates
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final String audioCacheFilename = intent.getStringExtra(PARAM_AUDIO_CACHE_FILENAME);
			// True only when the download was requested while the same cache map file was current.
			// Otherwise the events below still apply if the current map already holds the uri.
			final boolean targetCacheMap = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename));

			// downloading
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				// Events for uris unknown to the current map, from another map's download, are
				// ignored here apart from the DOWNLOADED forwarding below.
				if (fromUri != null && fromUri.length() > 0
					&& (targetCacheMap || AudioCacheService.this.cacheMap.hasItem(fromUri))
				)
				{
					// get the path provided by the downloader
					final String toPath = intent.getStringExtra(PARAM_TO_PATH);

					// update the status and register as pending
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// A download can become pending here even when it was not started by
					// startDownload on this instance. This adds it to pendingUris without touching
					// the active download counter.
					addPending(fromUri);

					// broadcast to all clients that the item is being downloaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
					broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// downloaded
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (targetCacheMap || AudioCacheService.this.cacheMap.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra(PARAM_TO_PATH);

						// mark the file as cached
						AudioCacheService.this.cacheMap.setCached(fromUri, true);

						// set the download complete status
						AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra(PARAM_AUTOPLAY, false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(PARAM_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// the autoplay intent was cancelled, nothing to play
								}
							}
						}

						// Computed before the uri is removed from pendingUris below. Moving this
						// line after the removal would make isPending false and the active
						// download counter would never drop.
						boolean pending = (targetCacheMap || AudioCacheService.this.isPending(fromUri));

						if (AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if (AudioCacheService.this.pendingUris.isEmpty())
							{
								AudioCacheService.this.pendingUris = null;
							}
						}

						// broadcast to all clients that the item has been downloaded
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

						if (pending)	// was pending
						{
							// track pending downloads
							AudioCacheService.this.activeDownloads--;
							// The counter is clamped at zero because an event for a download of
							// the current map that this instance did not start decrements it too,
							// so increments and decrements do not pair up exactly.
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;

								// save any pending additions to the cache map
								saveIfChanged();

								// end the foreground service
								stopForeground(true);
							}
						}
					}

					// the download belongs to another cache map: update it through the updater service
					if (!targetCacheMap)
					{
						final String downloadedPath = intent.getStringExtra(PARAM_TO_PATH);

						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& downloadedPath != null && !downloadedPath.isEmpty())
						{
							Intent updateIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(PARAM_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updateIntent.putExtra(PARAM_KEY, fromUri);

							updateIntent.putExtra(PARAM_PATH, downloadedPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}

				return;
			}

			// progress
			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
                final String fromUri = intent.getStringExtra(PARAM_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
					&& (targetCacheMap || AudioCacheService.this.cacheMap.hasItem(fromUri))
				)
                {
                    long progressBytes = intent.getLongExtra(PARAM_PROGRESS, 0L);
                    long totalBytes = intent.getLongExtra(PARAM_TOTAL, 0L);

                    // alter the notification here
					String toPath = intent.getStringExtra(PARAM_TO_PATH);
					String toFilename = "";
					if (toPath != null)
					{
						// Takes the text after the last '/' (or after the last '\' when there is
						// no '/'). For example, "/cache/a/track.mp3" gives "track.mp3",
						// "dir\x.mp3" gives "x.mp3", and "track.mp3" stays as is.
						int slash = toPath.lastIndexOf('/');
						if (slash < 0)
						{
							slash = toPath.lastIndexOf('\\');
						}
						if (slash >= 0)
						{
							toFilename = toPath.substring(slash + 1);
						}
						else
						{
							toFilename = toPath;
						}
					}

                    // notify the user where possible
					Notification notification = getNotificationBuilder()
						.setContentText(toFilename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build()
					;

					// The same notification id as startForeground is reused, so progress replaces
					// the foreground notification, not adding a second one.
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

				return;
			}

			// cancelled
			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (targetCacheMap || AudioCacheService.this.cacheMap.hasItem(fromUri)))
				{
					// cancelled status
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// release the pending download
					if (targetCacheMap || AudioCacheService.this.isPending(fromUri))
					{
						if (AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if (AudioCacheService.this.pendingUris.isEmpty())
							{
								AudioCacheService.this.pendingUris = null;
							}
						}

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// save any pending additions to the cache map
							saveIfChanged();

							// end the foreground service
							stopForeground(true);
						}
					}
				}

				return;
			}

			// error
			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (targetCacheMap || AudioCacheService.this.cacheMap.hasItem(fromUri)))
				{
					// error status
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

					// broadcast the error event and/or message
					String errorMessage = intent.getStringExtra(PARAM_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// broadcast the message string as the file extra
						Intent errorIntent = new Intent();
						errorIntent.setAction(AudioCacheService.ACTION_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(PARAM_FILE, errorMessage);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}

					// release the pending download
					if (targetCacheMap || AudioCacheService.this.isPending(fromUri))
					{
						if (AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if (AudioCacheService.this.pendingUris.isEmpty())
							{
								AudioCacheService.this.pendingUris = null;
							}
						}

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// save any pending additions to the cache map
							saveIfChanged();

							// end the foreground service
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// handle cache map save completion
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// cache map saved: broadcast the result, clear the saving filename and check for any queued load
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Results for a filename other than the one being saved are ignored, so a late
				// broadcast cannot clear the current save.
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// update the last-saved timestamp
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

					// broadcast the result
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(PARAM_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

					// clear the pending save
					AudioCacheService.this.savingFilename = "";

					// load-cache request has come in while saving
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0)
					{
						loadCache(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}

				return;
			}

			// cache save cancelled: clear the saving filename and check for any queued load
			if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// broadcast the result
					broadcastCancelled(filename);

					// clear the pending save
					AudioCacheService.this.savingFilename = "";

					// load-cache request has come in while saving
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0)
					{
						loadCache(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}

				return;
			}

			// cache save error: clear the saving filename and check for any queued load
			if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// broadcast the result
					broadcastError();

					// clear the pending save
					AudioCacheService.this.savingFilename = "";

					// load-cache request has come in while saving
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0)
					{
						loadCache(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	// handle cache map load completion
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// cache map loaded: set the current cache map and broadcast the result
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					// merge and delete the map rather than apply it
					if (intent.getBooleanExtra(PARAM_MERGE_AND_DELETE, false))
					{
						// Merge-and-delete folds a loaded map into the current one once. The
						// loaded map absorbs the current entries, then it becomes the current map
						// under currentFilename. Its old file is deleted, a not-found marker is
						// stored and its registry entry is removed, so it is not loaded again.
						boolean merged = false;

						// A merge-and-delete load of the file that is already current is ignored,
						// because merging a map into itself and then deleting its file would lose
						// it.
						if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename))
						{
							final AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								// set the new map's listeners
								map.removalListener = AudioCacheService.this.removalListener;
								map.statusListener = AudioCacheService.this.statusCallback;

								// if the global cache map is a different one, merge it into the new one
								if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
								{
									// The merge direction is: the loaded map takes in the entries
									// of the current map. After this the loaded map object, not
									// the previous one, is the live map.
									map.merge(AudioCacheService.this.cacheMap);
								}
								// assign it to the global cache map
								AudioCacheService.this.cacheMap = map;

								// register the merged map under the current filename
								registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

								File oldFile = getFileStreamPath(filename);
								String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onComplete(boolean outcome)
										{
											// do nothing
										}
									});
									deleteTask.execute(oldPath);
								}

								// mark as not found
								markNotFound(AudioCacheService.this, filename);

								// remove the deleted map from the static cache
								if (filename != null && filename.length() > 0)
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(filename);
									}
								}

								merged = true;
							}
						}

						// mark as changed and broadcast the result
						if (merged)
						{
							// mark as changed
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							// broadcast the result
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else	// switch (swap) the map out with the global map
					{
						// check if the request is for the current file
						if (filename.equals(AudioCacheService.this.currentFilename))
						{
							// apply the loaded map
							switchCacheMap(filename, true);

							// clear the queued filename
							if (filename.equals(AudioCacheService.this.queuedFilename))
							{
								AudioCacheService.this.queuedFilename = "";
							}

							// mark as changed
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							// broadcast the result
							AudioCacheService.this.broadcastLoaded(filename);
						}

						// Cleared once the load has ended, applied or not, which allows loadCache
						// for the same filename again.
						if (filename.equals(AudioCacheService.this.loadingFilename))
						{
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}

				return;
			}

			// cache load cancelled
			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);

				// currently loading filename
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					// broadcast the cancellation
					broadcastCancelled(filename);

					AudioCacheService.this.loadingFilename = "";
				}

				return;
			}

			// file not found
			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);

				// mark as processed but not found (store a not-found marker)
				if (intent.getBooleanExtra(PARAM_MERGE_AND_DELETE, false))
				{
					// For merge-and-delete a missing file is only recorded, and no error is
					// broadcast.
					markNotFound(AudioCacheService.this, filename);
				}
				else	// currently loading filename, also not found
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						// broadcast the failure
						broadcastError();

						AudioCacheService.this.loadingFilename = "";
					}
				}

				return;
			}

			// cache load error
			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(PARAM_FILENAME);

				// Errors from merge-and-delete loads are not reported, because they never became
				// the current load.
				if (!intent.getBooleanExtra(PARAM_MERGE_AND_DELETE, false))
				{
					// currently loading filename
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						// broadcast the error
						broadcastError();

						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}

	// handle cache map updater completion
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String key;

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// get the key of the item that was saved
				key = intent.getStringExtra(PARAM_KEY);
				if (key != null && key.length() > 0)
				{
					// get the downloaded file path
					String toPath = intent.getStringExtra(PARAM_PATH);

					if (intent.getBooleanExtra(PARAM_AUTOPLAY, false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(PARAM_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// the autoplay intent was cancelled, nothing to play
							}
						}
					}

					// Taken before the key is removed from pendingUris; after the removal
					// isPending would always be false.
					boolean pending = isPending(key);

					// remove the item from the pending downloads
					if (AudioCacheService.this.pendingUris != null)
					{
						AudioCacheService.this.pendingUris.remove(key);
						if (AudioCacheService.this.pendingUris.isEmpty())
						{
							AudioCacheService.this.pendingUris = null;
						}
					}

					// tracked pending item
					if (pending)
					{
						// broadcast to all clients that the item has been downloaded
						AudioCacheService.this.broadcastDownloaded(key, toPath);

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// save any pending additions to the cache map
							saveIfChanged();

							// end the foreground service
							stopForeground(true);
						}
					}
					else	// untracked item
					{
						// broadcast the download
						AudioCacheService.this.broadcastDownloaded(key, toPath);
					}
				}

				return;
			}

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// get the key of the item that was saved
				key = intent.getStringExtra(PARAM_KEY);
				if (key != null && key.length() > 0)
				{
					boolean pending = isPending(key);

					// remove the item from the pending downloads
					if (AudioCacheService.this.pendingUris != null)
					{
						AudioCacheService.this.pendingUris.remove(key);
						if (AudioCacheService.this.pendingUris.isEmpty())
						{
							AudioCacheService.this.pendingUris = null;
						}
					}

					// tracked pending item
					if (pending || AudioCacheService.this.isPending(key))
					{
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// save any pending additions to the cache map
							saveIfChanged();

							// end the foreground service
							stopForeground(true);
						}
					}
				}

				return;
			}

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// get the key of the item that was saved
				key = intent.getStringExtra(PARAM_KEY);
				if (key != null && key.length() > 0)
				{
					boolean pending = isPending(key);

					// remove the item from the pending downloads
					if (AudioCacheService.this.pendingUris != null)
					{
						AudioCacheService.this.pendingUris.remove(key);
						if (AudioCacheService.this.pendingUris.isEmpty())
						{
							AudioCacheService.this.pendingUris = null;
						}
					}

					// tracked pending item
					if (pending || AudioCacheService.this.isPending(key))
					{
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// save any pending additions to the cache map
							saveIfChanged();

							// end the foreground service
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// library broadcast action names

	// a file was downloaded
	public static final String ACTION_DOWNLOADED = "com.example.audioapp.AudioCache.broadcast.DOWNLOADED";

	// a file download was already in cache
	public static final String ACTION_ALREADY_DOWNLOADED = "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE";

	// a file is being downloaded
	public static final String ACTION_DOWNLOADING = "com.example.audioapp.AudioCache.broadcast.DOWNLOADING";

	// a file was deleted
	public static final String ACTION_DELETED = "com.example.audioapp.AudioCache.broadcast.DELETED";

	// cache map loaded
	public static final String ACTION_LOADED = "com.example.audioapp.AudioCache.broadcast.LOADED";

	// cache map saved
	public static final String ACTION_SAVED = "com.example.audioapp.AudioCache.broadcast.SAVED";

	// cache save/load was cancelled
	public static final String ACTION_CANCELLED = "com.example.audioapp.AudioCache.broadcast.CANCELLED";

	// cache save/load error
	public static final String ACTION_ERROR = "com.example.audioapp.AudioCache.broadcast.ERROR";

	// broadcast announcing a certain status change
	public static final String ACTION_STATUS_CHANGE = "com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE";

	// library intent action names

	// start the service
	public static final String ACTION_START =	"com.example.audioapp.AudioCache.action.START";

	// download a file to cache
	public static final String ACTION_DOWNLOAD =	"com.example.audioapp.AudioCache.action.DOWNLOAD";

	// delete a downloaded cache item
	public static final String ACTION_DELETE =	"com.example.audioapp.AudioCache.action.DELETE";

	// save a cache map to storage
	public static final String ACTION_SAVE_CACHE =	"com.example.audioapp.AudioCache.action.SAVE_CACHE";

	// load a cache map from storage
	public static final String ACTION_LOAD_CACHE =	"com.example.audioapp.AudioCache.action.LOAD_CACHE";

	// set an item directly
	public static final String ACTION_SET_ITEM =	"com.example.audioapp.AudioCache.action.SET_ITEM";

	// library intent extra names

	// intent has put argument: "from_uri" is the audio URL to download/delete or look up in the map
	public static final String PARAM_FROM_URI = "com.example.audioapp.extra.FROM_URI";
	// intent has put argument: "to_path" is the file path where the above was downloaded
	public static final String PARAM_TO_PATH = "com.example.audioapp.extra.TO_PATH";
	// broadcast has put argument: "status" is the new status of the item whose URI has been provided with the intent
	public static final String PARAM_STATUS = "com.example.audioapp.extra.STATUS";
	// broadcast has put argument: "file" is the item the broadcast refers to
	public static final String PARAM_FILE = "com.example.audioapp.extra.FILE";

	// intent has put argument: "autoplay" is true if playlist should play this file
	public static final String PARAM_AUTOPLAY = "com.example.audioapp.extra.AUTOPLAY";
	// intent has put argument: "autoplay_intent" is the (Parcelable) intent to send for autoplay
	public static final String PARAM_AUTOPLAY_INTENT = "com.example.audioapp.extra.AUTOPLAY_INTENT";
	// intent has put argument: "overwrite" is true if existing cached files should be ignored
	public static final String PARAM_OVERWRITE = "com.example.audioapp.extra.OVERWRITE";
	// intent has put argument: "unacceptable" is an arraylist of unacceptable MIME types
	public static final String PARAM_UNACCEPTABLE_MIME_TYPES = "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES";
	// intent has put argument: "accept_header" is the accepted MIME type
	public static final String PARAM_ACCEPT_HEADER = "com.example.audioapp.extra.ACCEPT_HEADER";
	// intent has put argument: "timestamp" is the time the download was requested
	public static final String PARAM_TIMESTAMP = "com.example.audioapp.extra.TIMESTAMP";

	// intent has put argument: "filename" is the requested cache map file name to save or load
	public static final String PARAM_FILENAME = "com.example.audioapp.extra.FILENAME";

	// intent has put argument: "only_if_changed" is true if map should only be saved if something has changed affecting it
	public static final String PARAM_ONLY_IF_CHANGED = "com.example.audioapp.extra.ONLY_IF_CHANGED";

	// intent has put argument: "message" is the error message string
	public static final String PARAM_ERROR_MESSAGE = "com.example.audioapp.extra.ERROR_MESSAGE";

	// intent has put argument: "audio_cache_filename" is the audio cache filename associated with a download
	public static final String PARAM_AUDIO_CACHE_FILENAME = "com.example.audioapp.extra.AUDIO_CACHE_FILENAME";

	// intent has put argument: "merge_and_delete" is true if a loaded map is being used for onetime merge only
	public static final String PARAM_MERGE_AND_DELETE = "com.example.audioapp.extra.MERGE_AND_DELETE";

	// updater extras: the key of the item and its downloaded path
	public static final String PARAM_KEY = "com.example.audioapp.extra.KEY";
	public static final String PARAM_PATH = "com.example.audioapp.extra.PATH";

	// downloader progress extras
	public static final String PARAM_PROGRESS = "com.example.audioapp.extra.PROGRESS_BYTES";
	public static final String PARAM_TOTAL = "com.example.audioapp.extra.TOTAL_BYTES";

	// service has a foreground notification channel
	public final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

	// notification builder for download progress
	private NotificationCompat.Builder notificationBuilder;

	// general fields

	// this service's local broadcast receivers
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// system notification manager
	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		// service-to-activity binder
		return new ServiceBinder<>(this);
	}

	// unbind the activity from the service
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	// service creation
	@Override
	public void onCreate()
	{
		super.onCreate();

		// local broadcast manager
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// system notification manager
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android 8.0 (API 26). On those versions the foreground
		// notification needs this channel to be shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Configure the notification channel.
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Low importance with no lights, vibration, badge or lockscreen display, so download
			// progress stays unobtrusive.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// create an empty cache map if none is set
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
		{
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.removalListener);
		}

		// listen to status changes fired by the cache map
		this.cacheMap.statusListener = this.statusCallback;

		if (this.downloaderReceiver == null)
		{
			// listen to downloader broadcasts
			IntentFilter downloaderFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			// download started
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			// received progress broadcast
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			// download cancelled
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			// download failed with error
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			// intent's category
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the downloader receiver
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				// bind to downloader broadcasts
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
			}
		}

		// instantiate the broadcasts receiver
		if (this.saverReceiver == null)
		{
			// intent filter with action string
			IntentFilter saverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			// cache map saving was interrupted
			saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			// cache map saving failed with error
			saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			// Intent's category
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the boradcast receiver
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				// bind to cache map saver broadcasts
				this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
				// initialize the global tracker of active saving
				this.savingFilename = "";
			}
		}

		// instantiate the broadcasts receiver
		if (this.loaderReceiver == null)
		{
			// intent filter with action string
			IntentFilter loaderFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			// cache map file not found
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			// cache map loading was interrupted
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			// cache map loading failed with error
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			// Intent's category
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the boradcast receiver
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				// bind to cache map availability broadcasts
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
				// initialize the global tracker of active loading
				this.loadingFilename = "";
			}
		}

		// instantiate the broadcasts receiver
		if (this.updaterReceiver == null)
		{
			// intent filter with action string
			IntentFilter updaterFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			// cache map update was cancelled
			updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			// cache map update failed with error
			updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			// Intent's category
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the boradcast receiver
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				// bind to cache map updater broadcasts
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
			}
		}
	}

	// service destruction: unregister the receivers and save any changes
	@Override
	public void onDestroy()
	{
		// unbind the broadcasts receiver
		if (this.downloaderReceiver != null)
		{
			// remove the downloader listener
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		// unbind the broadcasts receiver
		if (this.saverReceiver != null)
		{
			// remove the savre listener
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		// unbind the broadcasts receiver
		if (this.loaderReceiver != null)
		{
			// remove the loader listener
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		// unbind the broadcasts receiver
		if (this.updaterReceiver != null)
		{
			// remove the updater listener
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// save any pending additions to the cache map
		saveIfChanged();

		if (this.cacheMap != null)
		{
			// detatch the map's listeners
			this.cacheMap.statusListener = null;
			this.cacheMap.removalListener = null;
		}

		this.cacheMap = null;

		super.onDestroy();
	}

	// low memory callback
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// handle start command
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent is expected to carry one of the ACTION_ constants; any other action
		// is ignored.
		final String action = intent.getAction();

		// explicitly handle each available intent action request

		// start request: nothing to do
		if (action.equals(AudioCacheService.ACTION_START))
		{

		}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.PARAM_FILENAME);

			// save the current map if no intent filename is provided
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			// With only_if_changed set, nothing is saved unless a change is newer than the last
			// save.
			if (!intent.getBooleanExtra(AudioCacheService.PARAM_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.PARAM_FILENAME);

			// load the current map if no intent filename is provided
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}

			loadCache(filename);
		}
		else if (action.equals(AudioCacheService.ACTION_SET_ITEM))
		{

		}
		// download an audio file
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD))
		{
			final String fromUri = intent.getStringExtra(AudioCacheService.PARAM_FROM_URI);

			// intent specifies whether to ignore an already downloaded file
			final boolean overwrite = intent.getBooleanExtra(AudioCacheService.PARAM_OVERWRITE, false);

			// intent specifies whether to trigger playback following successful download
			final boolean autoplay = intent.getBooleanExtra(AudioCacheService.PARAM_AUTOPLAY, false);
			// intent autoplay may have an optional pending intent
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.PARAM_AUTOPLAY_INTENT);

			// start the download
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		// delete a cached item
		else if (action.equals(AudioCacheService.ACTION_DELETE))
		{
			final String fromUri = intent.getStringExtra(AudioCacheService.PARAM_FROM_URI);

			deleteItem(fromUri);
		}

		// set the restart behavior
		return START_NOT_STICKY;
	}

	// the task was removed by the user
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// } end nested classes

}
