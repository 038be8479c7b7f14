package com.RaldaRa.AliArnous;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache map file PARAM_FILENAME, registers the map under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND (missing, or marked not found), CANCELLED (stopped while
 * loading) or ERROR, handing PARAM_MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		// Id 0 means no foreground notification, so this service is started with plain
		// startService.
		super("AudioCacheLoader", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(AudioCacheService.PARAM_FILENAME);
		final File file = getFileStreamPath(filename);
		String result;
		// A "notfound_" flag for this filename in the preferences makes an existing file count as
		// missing.
		if (!file.exists() || getSharedPreferences(AudioCacheService.PREF_NAME, MODE_PRIVATE).getBoolean("notfound_" + filename, false))
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize());
				// A map loaded after the service was stopped is dropped and never registered.
				if (this.stopped)
				{
					result = "CANCELLED";
				}
				else
				{
					AudioCacheService.registerCacheMap(filename, map);
					result = "LOADED";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent report = report("com.example.audioapp.AudioCacheLoader.broadcast." + result);
		report.putExtra(AudioCacheService.PARAM_FILENAME, filename);
		// Handed back unchanged, defaulting to false, so the receiver knows whether to merge and
		// delete.
		report.putExtra(AudioCacheService.PARAM_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.PARAM_MERGE_AND_DELETE, false));
		send(report);
	}
}
