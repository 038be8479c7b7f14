/*
 * Sends DOWNLOADING before anything else, then ends with exactly one of DOWNLOADED, CANCELLED or
 * ERROR. A file already at the path with no overwrite asked for goes straight to DOWNLOADED.
 * Otherwise it fetches the URI, rejects bad HTTP codes and listed MIME types, and streams the body
 * into the file, sending PROGRESS after each chunk. The stopped flag, set when the service is
 * destroyed, ends the copy early.
 */
package com.RaldaRa.AliArnous;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file over HTTP for AudioCacheService, and reports on the local broadcast bus:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED (stopped during the download) or ERROR.
 */
public class FileDownloader extends AudioCacheWorker
{
	private static final String BROADCAST_PREFIX = "com.example.audioapp.FileDownloader.broadcast.";

	public FileDownloader()
	{
		// A notification id of 0 keeps this worker out of the foreground.
		super("FileDownloader", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra(AudioCacheService.PARAM_FROM_URI);
		final File file = new File(intent.getStringExtra(AudioCacheService.PARAM_TO_PATH));
		send(report("DOWNLOADING", intent));

		// an existing file is kept unless the request asks to overwrite it
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.PARAM_OVERWRITE, false))
		{
			sendDownloaded(intent);
			return;
		}

		HttpURLConnection connection = null;
		// Stays false until the file is opened for writing. An error before that, such as a 404
		// when overwriting, leaves an existing file in place.
		boolean writing = false;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.PARAM_ACCEPT_HEADER);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code outside 200–299 throws, and the catch turns it into an ERROR broadcast
			// carrying this message.
			if (code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			// Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". A missing header gives "".
			String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase());
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.PARAM_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(mimeType))
			{
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}

			// Is -1 when the server sends no length, and PROGRESS reports that -1 as its total.
			long total = connection.getContentLength();
			long progress = 0;
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[16384];
				// Ends at end of stream, where read returns -1, or as soon as the service is
				// stopped.
				for (int n; !this.stopped && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					progress += n;
					Intent progressIntent = report("PROGRESS", intent);
					progressIntent.putExtra(AudioCacheService.PARAM_PROGRESS, progress);
					progressIntent.putExtra(AudioCacheService.PARAM_TOTAL, total);
					send(progressIntent);
				}
			}
			if (this.stopped)
			{
				// Deletes the partly written file so a cancelled download leaves nothing behind.
				file.delete();
				send(report("CANCELLED", intent));
			}
			else
			{
				sendDownloaded(intent);
			}
		}
		catch (IOException e)
		{
			if (writing)
			{
				file.delete();
			}
			Intent errorIntent = report("ERROR", intent);
			errorIntent.putExtra(AudioCacheService.PARAM_ERROR_MESSAGE, e.getMessage());
			send(errorIntent);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void sendDownloaded(final Intent request)
	{
		Intent intent = report("DOWNLOADED", request);
		intent.putExtra(AudioCacheService.PARAM_AUTOPLAY, request.getBooleanExtra(AudioCacheService.PARAM_AUTOPLAY, false));
		// The cast picks the Parcelable overload of putExtra. A request without the extra passes
		// on null.
		intent.putExtra(AudioCacheService.PARAM_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.PARAM_AUTOPLAY_INTENT));
		send(intent);
	}

	// a broadcast of one event, naming the request's uri, path and cache map file
	private static Intent report(final String event, final Intent request)
	{
		// The event goes after the class prefix, so "PROGRESS" is sent as
		// "…FileDownloader.broadcast.PROGRESS".
		Intent intent = report(BROADCAST_PREFIX + event);
		intent.putExtra(AudioCacheService.PARAM_FROM_URI, request.getStringExtra(AudioCacheService.PARAM_FROM_URI));
		intent.putExtra(AudioCacheService.PARAM_TO_PATH, request.getStringExtra(AudioCacheService.PARAM_TO_PATH));
		intent.putExtra(AudioCacheService.PARAM_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.PARAM_AUDIO_CACHE_FILENAME));
		return intent;
	}
}
