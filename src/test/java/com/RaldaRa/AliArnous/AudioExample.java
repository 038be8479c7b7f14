/*
 * Runs the app's parts once, in sequence, and prints what happens instead of asserting. It
 * downloads the URL from the example.url property, saves and prints the cache map, then loads the
 * playlist file from the example.playlist property. It then expands the playlist with four
 * framework string arrays, saves it, and finally reports grid column counts and checkbox title
 * wrapping. Each step prints the broadcasts recorded since the step before and then clears them.
 */
package com.RaldaRa.AliArnous;

import static com.RaldaRa.AliArnous.AudioCacheService.*;
import static com.RaldaRa.AliArnous.PlaylistManager.*;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The example run, not a test: Robolectric plays Android's part and starts the app's parts with
 * the user's URL (-Dexample.url) and playlist file (-Dexample.playlist). See the README.
 */
public class AudioExample extends AndroidTestBase {

	private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;

	/**
	 * Prints each broadcast with its extras sorted by key through a TreeSet, so the output order
	 * is stable. A null extras bundle prints no extra lines.
	 */
	private void printBroadcasts() {
		for (Intent intent : broadcasts) {
			StringBuilder line = new StringBuilder("  broadcast ").append(intent.getAction());
			Bundle extras = intent.getExtras();
			for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
				// Only the part after the last dot of a key is shown; with no dot lastIndexOf
				// gives -1, so the whole key is printed.
				line.append("\n      ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(extras.get(key));
			}
			System.out.println(line);
		}
		broadcasts.clear();
	}

	/**
	 * Each row indexes files, titles, descriptions and trackTypes by the same position, one row
	 * per file.
	 */
	private void printTracks() {
		Playlist playlist = getCurrentPlaylist();
		if (playlist != null) {
			System.out.println("  playlist " + playlist.id + " \"" + playlist.playlistName + "\":");
			for (int i = 0; i < playlist.files.size(); i++) {
				System.out.println("    " + playlist.files.get(i) + " | " + playlist.titles.get(i) + " | " + playlist.descriptions.get(i) + " | " + playlist.trackTypes.get(i));
			}
		}
	}

	@Test
	public void example() throws Exception {
		String url = System.getProperty("example.url");
		record(ACTION_DOWNLOADED, ACTION_ALREADY_DOWNLOADED, ACTION_DOWNLOADING, ACTION_DELETED, ACTION_LOADED, ACTION_SAVED,
			ACTION_CANCELLED, ACTION_ERROR, ACTION_STATUS_CHANGE, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
			BROADCAST_LOAD_ERROR, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);

		System.out.println("== AudioCacheService: download " + url);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// startId 1 here and 2 for the save that follows.
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(PARAM_FROM_URI, url), 0, 1);
		runStarted();
		printBroadcasts();
		System.out.println("  item status " + service.getItem(url).status + ", cached " + service.isItemCached(url)
			+ ", path " + service.getItemPath(url) + " (" + new File(service.getItemPath(url)).length() + " bytes)");

		System.out.println("== AudioCacheService: save the cache map as example.map");
		service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(PARAM_FILENAME, "example.map"), 0, 2);
		runStarted();
		printBroadcasts();
		System.out.println("  " + new String(Files.readAllBytes(app.getFileStreamPath("example.map").toPath()), StandardCharsets.UTF_8));

		System.out.println("== PlaylistManager: load " + System.getProperty("example.playlist"));
		// The load intent takes a filename in app file storage, so the given file is copied there
		// first. REPLACE_EXISTING lets a rerun overwrite the copy.
		Files.copy(Paths.get(System.getProperty("example.playlist")), app.getFileStreamPath("playlist.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		run(MANAGER, createLoadIntent(app, "playlist.json"));
		printBroadcasts();
		printTracks();

		System.out.println("== PlaylistManager: expand with the framework's emailAddressTypes, phoneTypes, postalAddressTypes, imProtocols");
		run(MANAGER, new Intent(ACTION_EXPAND, null, app, MANAGER)
			.putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
			.putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols));
		printBroadcasts();
		printTracks();

		System.out.println("== PlaylistManager: save as expanded.json");
		run(MANAGER, new Intent(ACTION_SAVE, null, app, MANAGER).putExtra(EXTRA_FILENAME, "expanded.json"));
		printBroadcasts();
		System.out.println("  status " + readStatus(app) + ", " + app.getFileStreamPath("expanded.json").length() + " bytes");

		// 1.5 reference widths, the same width ControlsTest checks: 3 columns with the adaptive
		// grid and 2 without.
		int width = DisplayUtils.getReferenceWidth(app) * 3 / 2;
		System.out.println("== ColumnGridLayoutManager(context, 2), RecyclerView " + width + " px wide (reference width "
			+ DisplayUtils.getReferenceWidth(app) + "): adaptive grid on " + columnsAt(width, true, false) + " columns, off " + columnsAt(width, false, false));
		System.out.println("== CustomCheckboxPreference: title wraps " + titleWraps());
	}
}
