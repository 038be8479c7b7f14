package com.RaldaRa.AliArnous;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The common part of the services that work for AudioCacheService: each knows when it was stopped,
 * and reports on the local broadcast bus.
 */
abstract class AudioCacheWorker extends IntentService
{
	// the foreground notification's id of a service started with startForegroundService, else 0
	private final int notificationId;

	// set when the service is stopped, so running work ends
	protected volatile boolean stopped;

	AudioCacheWorker(final String name, final int notificationId)
	{
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a service started with startForegroundService goes to the foreground at once
		if (this.notificationId != 0)
		{
			// Runs on every start command, before the work is queued. The notification channel
			// must already exist.
			startForeground(this.notificationId, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
		}
		// Queues the intent for onHandleIntent on the single worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so a running onHandleIntent sees it at its next check.
		this.stopped = true;
		super.onDestroy();
	}

	// a report of the given action
	static Intent report(final String action)
	{
		Intent intent = new Intent(action);
		// Every report carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	void send(final Intent intent)
	{
		// Delivered only within this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
