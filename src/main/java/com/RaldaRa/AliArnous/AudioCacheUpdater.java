package com.RaldaRa.AliArnous;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than the service's current one
 * (SET_DOWNLOADED): that map's PARAM_KEY becomes cached at PARAM_PATH, and its file is written.
 * Broadcasts SAVED, CANCELLED or ERROR with the request's extras handed on.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", 3);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Other actions are ignored and no broadcast is sent.
		if (!"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra(AudioCacheService.PARAM_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.PARAM_KEY);
		final File file = getFileStreamPath(filename);
		String result = "ERROR";
		try
		{
			// the registered map, else the one in its file, else a new one
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				// An unregistered map changes only in its file, not in any map held in memory.
				map = (file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
					: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
			}
			map.setPath(key, intent.getStringExtra(AudioCacheService.PARAM_PATH));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A registered map keeps these changes in memory even when its file is not written.
			if (this.stopped)
			{
				result = "CANCELLED";
			}
			else
			{
				map.save(file);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent report = report("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
		// Every request extra is copied, so receivers get the key, path and filename back.
		report.putExtras(intent);
		send(report);
	}
}
