package com.RaldaRa.AliArnous;

import android.os.AsyncTask;

import java.io.File;

// deletes files in the background, then tells its callback on the main thread whether all went
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onComplete(boolean outcome);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// With no paths at all, the result is true.
		boolean deleted = true;
		for (String path : paths)
		{
			// &= rather than &&, so every path is tried after a failure. A missing file counts as
			// a failure.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted)
	{
		this.callback.onComplete(deleted);
	}
}
