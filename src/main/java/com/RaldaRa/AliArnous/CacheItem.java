package com.RaldaRa.AliArnous;

// one URI's entry in an audio cache map
public class CacheItem
{
	// the states of a cached item
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	// the URI the item is downloaded from
	public final String key;
	// the cached file's path, empty until one is chosen
	public String path = "";
	// the file's size in bytes
	public int size;
	// whether the file is downloaded and kept
	public boolean cached;
	/**
	 * Starts as READY until a status is set.
	 */
	public Status status = Status.READY;

	public CacheItem(final String key)
	{
		this.key = key;
	}

	// the item for a URI that a map lacks
	public static CacheItem empty()
	{
		// Its key is empty, and it is never stored in a map.
		return new CacheItem("");
	}
}
