/*
 * Checks how AudioCacheService saves, switches to, loads, merges and writes audio cache map files
 * kept in the app's file storage. Each test gets a freshly created service and drives it either
 * through onStartCommand or through direct calls. It then calls runStarted so the started work has
 * finished before the assertions read broadcasts or map files. mapFile puts a one-entry map on
 * disk for the service to read, and AudioCacheMap.load reads back what the service wrote.
 * Broadcasts pile up within a test, so a test clears them between phases wherever it then indexes
 * into the list.
 */
package com.RaldaRa.AliArnous;

import static com.RaldaRa.AliArnous.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class AudioCacheMapFilesTest extends AndroidTestBase {

	private AudioCacheService service;

	@Before
	public void start() {
		// Only actions passed to record are expected in broadcasts and lastBroadcast, so every
		// action a test checks here is listed.
		record(ACTION_SAVED, ACTION_LOADED, ACTION_ERROR, ACTION_DOWNLOADED);
		// create() runs onCreate without starting the service, so each command is delivered by
		// calling onStartCommand by hand.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/**
	 * Sends ACTION_SAVE_CACHE for the file. With onlyIfChanged true, a save after no change
	 * produces no ACTION_SAVED, as the second half of savesTheMapOnlyWhenAsked shows.
	 */
	private void saveCache(String filename, boolean onlyIfChanged) throws Exception {
		service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(PARAM_FILENAME, filename).putExtra(PARAM_ONLY_IF_CHANGED, onlyIfChanged), 0, 1);
		// The assertions depend on the work the command started having finished, so runStarted
		// must follow.
		runStarted();
	}

	/**
	 * Builds a capacity-10 map holding just the key marked cached and saves it under the app's
	 * file storage. The file is returned so a test can later check that it was deleted.
	 */
	private static File mapFile(String key, String filename) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setCached(key, true);
		File file = RuntimeEnvironment.getApplication().getFileStreamPath(filename);
		map.save(file);
		return file;
	}

	@Test
	public void savesTheMapOnlyWhenAsked() throws Exception {
		service.setItemPinned("song", true);
		service.setItemStatus("song", CacheItem.Status.DOWNLOADED);
		saveCache("saved.map", false);
		assertEquals("saved.map", lastBroadcast(ACTION_SAVED).getStringExtra(PARAM_FILENAME));
		assertTrue(AudioCacheMap.load(app.getFileStreamPath("saved.map"), 10).isCached("song"));

		// Cleared so the null check below sees only the second save's broadcasts.
		broadcasts.clear();
		saveCache("saved.map", true);
		assertNull(lastBroadcast(ACTION_SAVED));
	}

	@Test
	public void switchesToASavedMap() throws Exception {
		mapFile("song", "switch.map");
		service.switchCacheMap("switch.map", false);
		runStarted();
		assertTrue(service.isItemCached("song"));
		assertEquals("switch.map", lastBroadcast(ACTION_LOADED).getStringExtra(PARAM_FILENAME));

		// Loading a filename with no file behind it ends with ACTION_ERROR as the last broadcast.
		service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(PARAM_FILENAME, "missing.map"), 0, 1);
		runStarted();
		assertEquals(ACTION_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());

		broadcasts.clear();
		// Bytes that do not parse as a map also end in ACTION_ERROR. The list was cleared first,
		// so get(0) is this load's first broadcast.
		Files.write(app.getFileStreamPath("broken.map").toPath(), "not a map".getBytes());
		service.loadCache("broken.map");
		runStarted();
		assertEquals(ACTION_ERROR, broadcasts.get(0).getAction());
	}

	@Test
	public void mergesAndDeletesAnotherMap() throws Exception {
		service.setItemPinned("current", true);
		File file = mapFile("older", "older.map");
		// Merge-and-delete adds the file's entries to the current map, which keeps "current". It
		// then removes the file and sets the notfound_ preference for that filename.
		run(AudioCacheLoader.class, new Intent().putExtra(PARAM_FILENAME, "older.map").putExtra(PARAM_MERGE_AND_DELETE, true));
		assertTrue(service.isItemCached("older"));
		assertTrue(service.isItemCached("current"));
		assertFalse(file.exists());
		assertTrue(app.getSharedPreferences(PREF_NAME, 0).getBoolean("notfound_older.map", false));
		assertEquals("older.map", lastBroadcast(ACTION_LOADED).getStringExtra(PARAM_FILENAME));

		// marked not found, so it is not loaded again
		broadcasts.clear();
		// Rewriting the same file does not help: the notfound flag makes the next load of
		// older.map fail with ACTION_ERROR.
		mapFile("older", "older.map");
		service.loadCache("older.map");
		runStarted();
		assertEquals(ACTION_ERROR, broadcasts.get(0).getAction());
	}

	@Test
	public void recordsADownloadInAnotherMap() throws Exception {
		// A download-finished broadcast that names another map filename updates that map file on
		// disk, not the service's own map, which is why hasItem stays false.
		Intent downloaded = new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(PARAM_FROM_URI, "song").putExtra(PARAM_TO_PATH, "/music/song.mp3").putExtra(PARAM_AUDIO_CACHE_FILENAME, "other.map");
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		runStarted();
		AudioCacheMap other = AudioCacheMap.load(app.getFileStreamPath("other.map"), 10);
		assertTrue(other.isCached("song"));
		assertEquals("/music/song.mp3", other.getPath("song"));
		assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("song").status);
		assertEquals("/music/song.mp3", lastBroadcast(ACTION_DOWNLOADED).getStringExtra(PARAM_TO_PATH));
		assertFalse(service.hasItem("song"));
	}
}
