package com.RaldaRa.AliArnous;

import android.app.PendingIntent;

// the audio cache as a bound client sees it
public interface AudioCacheApi
{
	// told of each status change of an item
	interface StatusListener
	{
		/**
		 * key is the item's URI, as in CacheItem.key.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	// download an audio file and cache it locally; true if the download was started or is cached
	boolean startDownload(String fromUri, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	// delete a downloaded item; true if the delete was accepted
	boolean deleteItem(String fromUri);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isItemCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemName(String fromUri);

	/**
	 * A pinned item's handling is up to the implementation.
	 */
	void setItemPinned(String fromUri, boolean pinned);

	void setItemStatus(String fromUri, CacheItem.Status status);

	void setItemSize(String fromUri, int toSize);

	/**
	 * Size is in bytes, as in CacheItem.size.
	 */
	void setItemSizeAndStatus(String fromUri, int toSize, CacheItem.Status status);

	String getCacheDirectory();

	// set the listener to tell of status changes, or null for none
	void setStatusListener(StatusListener listener);
}
