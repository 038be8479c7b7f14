package com.RaldaRa.AliArnous;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache model: one item a URI, oldest first. Past maxEntries the oldest item leaves the
 * map and its file is deleted. A cache map file is a JSON array of its items.
 */
public class AudioCacheMap
{
	// told when an entry leaves the map, and whether its file was deleted
	public interface EntryRemovalListener
	{
		void onEntryRemoved(String key, String path, boolean deleted);
	}

	// stands for no map
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile EntryRemovalListener removalListener;

	private final int maxEntries;

	// made before the service has a Context, so the directory is the shared Music folder
	private final String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

	/**
	 * Insertion order, and a put for an existing key keeps its place, so "oldest" means first
	 * added.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
		{
			// Runs after every put and removes at most one entry. Example: with maxEntries 3, the
			// fourth new key evicts the first.
			if (size() <= AudioCacheMap.this.maxEntries)
			{
				return false;
			}
			String path = eldest.getValue().path;
			File file = new File(path);
			// An item with an empty path, or whose file is already gone, counts as deleted.
			boolean deleted = path.isEmpty() || !file.exists() || file.delete();
			// The listener runs while this map's lock is held, because every put happens inside a
			// synchronized method.
			EntryRemovalListener listener = AudioCacheMap.this.removalListener;
			if (listener != null)
			{
				listener.onEntryRemoved(eldest.getKey(), path, deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(final int maxEntries, final EntryRemovalListener removalListener)
	{
		this.maxEntries = maxEntries;
		this.removalListener = removalListener;
	}

	// the item for a key, added when the map lacks it
	private CacheItem entry(final String key)
	{
		// Callers hold the lock. Adding a key may evict the oldest item and delete its file.
		CacheItem item = this.items.get(key);
		if (item == null)
		{
			item = new CacheItem(key);
			this.items.put(key, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(final String key)
	{
		CacheItem item = this.items.get(key);
		// An unknown key yields a new empty item that is not stored, so writing to it changes
		// nothing in the map.
		return (item != null ? item : CacheItem.empty());
	}

	public synchronized boolean hasItem(final String key)
	{
		return this.items.containsKey(key);
	}

	public synchronized boolean isCached(final String key)
	{
		return getItem(key).cached;
	}

	public synchronized void setCached(final String key, final boolean cached)
	{
		entry(key).cached = cached;
	}

	public synchronized String getPath(final String key)
	{
		return getItem(key).path;
	}

	public synchronized void setPath(final String key, final String path)
	{
		entry(key).path = path;
	}

	// a new file path in the cache directory for a URI, named after its last path segment
	public synchronized String createPath(final String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		// Characters outside letters, digits, '_', '.' and '-' become '_'. Example: "My Song!.mp3"
		// becomes "My_Song_.mp3".
		name = (name == null || name.isEmpty() ? "audio" : name.replaceAll("[^\\w.-]", "_"));
		int dot = name.lastIndexOf('.');
		// A leading dot does not start an extension: ".mp3" stays whole as the base.
		String base = (dot > 0 ? name.substring(0, dot) : name);
		String extension = (dot > 0 ? name.substring(dot) : "");
		File file = new File(this.directory, name);
		// Skips names on disk and paths other items already claim. Example: "song.mp3" taken gives
		// "song-1.mp3", then "song-2.mp3".
		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
		{
			file = new File(this.directory, base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Callers hold the lock.
	 */
	private boolean isPathUsed(final String path)
	{
		for (CacheItem item : this.items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized String getFileName(final String key)
	{
		String path = getPath(key);
		return (path.isEmpty() ? "" : new File(path).getName());
	}

	/**
	 * The directory is final, so no lock is needed.
	 */
	public String getDirectory()
	{
		return this.directory;
	}

	public void setStatus(final String key, final CacheItem.Status status)
	{
		synchronized (this)
		{
			entry(key).status = status;
		}
		// Called outside the lock, so the map is not held while the listener runs.
		notifyStatus(key, status);
	}

	public synchronized void setSize(final String key, final int size)
	{
		entry(key).size = size;
	}

	public void setSizeAndStatus(final String key, final int size, final CacheItem.Status status)
	{
		synchronized (this)
		{
			CacheItem item = entry(key);
			item.size = size;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	private void notifyStatus(final String key, final CacheItem.Status status)
	{
		AudioCacheApi.StatusListener listener = this.statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	// take in the other map's entries, which replace this map's entries for the same keys
	public void merge(final AudioCacheMap other)
	{
		ArrayList<CacheItem> otherItems;
		// The other map is copied under its own lock, then this one is filled under its lock. The
		// two locks are never held together.
		synchronized (other)
		{
			otherItems = new ArrayList<>(other.items.values());
		}
		synchronized (this)
		{
			for (CacheItem item : otherItems)
			{
				// The same CacheItem objects are then held by both maps. Keys already here keep
				// their place, and new ones may evict the oldest items.
				this.items.put(item.key, item);
			}
		}
	}

	// write the items to a cache map file
	public synchronized void save(final File file) throws IOException
	{
		try
		{
			JSONArray array = new JSONArray();
			// Written oldest first, so load rebuilds the same order.
			for (CacheItem item : this.items.values())
			{
				array.put(new JSONObject()
					.put("key", item.key)
					.put("path", item.path)
					.put("size", item.size)
					.put("cached", item.cached)
					.put("status", item.status.name()));
			}
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	// read a cache map file
	public static AudioCacheMap load(final File file, final int maxEntries) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(maxEntries, null);
		// The whole file is read at once, with its length cast to int.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(bytes);
		}
		try
		{
			JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				// A key repeated in the file updates the earlier item in place. Beyond maxEntries,
				// the oldest items are evicted while loading and their files deleted, with no
				// listener told.
				CacheItem item = map.entry(json.getString("key"));
				item.path = json.getString("path");
				item.size = json.getInt("size");
				item.cached = json.getBoolean("cached");
				// An unknown status name throws IllegalArgumentException, which is caught below.
				item.status = CacheItem.Status.valueOf(json.getString("status"));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Not a cache map file: " + file, e);
		}
		return map;
	}
}
