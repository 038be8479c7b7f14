package com.RaldaRa.AliArnous;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under PARAM_FILENAME to the app's file of that name, and
 * broadcasts SAVED, CANCELLED (stopped while saving) or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		// A nonzero id, so each start puts this service in the foreground.
		super("AudioCacheSaver", 2);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(AudioCacheService.PARAM_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// No map registered under the filename gives ERROR.
		if (map != null && !this.stopped)
		{
			try
			{
				map.save(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Being stopped overrides the result, so CANCELLED can follow a file that was written.
		if (this.stopped)
		{
			result = "CANCELLED";
		}
		Intent report = report("com.example.audioapp.AudioCacheSaver.broadcast." + result);
		report.putExtra(AudioCacheService.PARAM_FILENAME, filename);
		send(report);
	}
}
