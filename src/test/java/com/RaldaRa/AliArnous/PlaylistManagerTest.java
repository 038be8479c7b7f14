/*
 * Checks PlaylistManager's load, expand, save and cancel actions, each run through the base
 * class's run with intents addressed to the manager. Before every test the static current playlist
 * is reset and mix.json is written with the current time as its timestamp, so it loads as fresh.
 * Results are read from the status extra of the last broadcast, from getCurrentPlaylist and from
 * readStatus(app).
 */
package com.RaldaRa.AliArnous;

import static com.RaldaRa.AliArnous.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends AndroidTestBase {

	private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;

	@Before
	public void recordBroadcasts() throws Exception {
		record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_LOAD_ERROR, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
		// The current playlist is static and outlives a test, so each test starts without one.
		setCurrentPlaylist(null);
		// Timestamp is now, so the age check passes and the load reports FRESH.
		writeFile("mix.json", "{\"id\":\"p1\",\"name\":\"Mix\",\"timestamp\":" + System.currentTimeMillis()
			+ ",\"files\":[\"a.mp3\",\"b.mp3\"],\"titles\":[\"A\",\"B\"],\"descriptions\":[\"\",\"\"],\"trackTypes\":[\"mp3\",\"mp3\"]}");
	}

	private void writeFile(String name, String text) throws Exception {
		// Mode 0 is private mode, which overwrites any earlier file of the same name.
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private Intent intent(String action, String filename) {
		// The filename may be null, which savesTheCurrentPlaylist uses to provoke ERROR_SAVING.
		return new Intent(action, null, app, MANAGER).putExtra(EXTRA_FILENAME, filename);
	}

	private String lastStatus(String action) {
		return lastBroadcast(action).getStringExtra(EXTRA_STATUS);
	}

	@Test
	public void loadsAPlaylistFile() {
		run(MANAGER, createLoadIntent(app, "mix.json"));
		assertEquals("p1", lastBroadcast(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), getCurrentPlaylist().files);
		assertEquals(Arrays.asList("A", "B"), getCurrentPlaylist().titles);
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
	}

	@Test
	public void reportsFilesThatCannotBeLoaded() throws Exception {
		run(MANAGER, createLoadIntent(app, "missing.json"));
		assertEquals("NOT_FOUND", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
		// An empty filename is reported as ERROR_LOADING rather than NOT_FOUND.
		run(MANAGER, createLoadIntent(app, ""));
		assertEquals("ERROR_LOADING", lastStatus(BROADCAST_LOAD_ERROR));
		writeFile("broken.json", "not a playlist");
		run(MANAGER, createLoadIntent(app, "broken.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
		// without a max age the default of a day applies
		writeFile("old.json", "{\"id\":\"p2\",\"name\":\"Old\",\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
			+ ",\"files\":[],\"titles\":[],\"descriptions\":[],\"trackTypes\":[]}");
		// Two days old against the one-day default: reported STALE, and the current playlist stays
		// null.
		run(MANAGER, intent(ACTION_LOAD, "old.json"));
		assertEquals("STALE", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandsTheCurrentPlaylistWithResources() {
		run(MANAGER, createLoadIntent(app, "mix.json"));
		// Each resource array is appended to the matching list, so files becomes a.mp3, b.mp3
		// followed by every entry of emailAddressTypes.
		Intent expand = new Intent(ACTION_EXPAND, null, app, MANAGER)
			.putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
			.putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols);
		run(MANAGER, expand);
		assertEquals("p1", lastBroadcast(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		Resources resources = app.getResources();
		assertEquals(joined(Arrays.asList("a.mp3", "b.mp3"), resources.getStringArray(android.R.array.emailAddressTypes)), getCurrentPlaylist().files);
		assertEquals(joined(Arrays.asList("A", "B"), resources.getStringArray(android.R.array.phoneTypes)), getCurrentPlaylist().titles);
		// The expanded playlist is the very instance AudioService.playlist holds.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.EXPANDED, readStatus(app));

		// With no current playlist, the same expand fails with ERROR_EXPANDING.
		setCurrentPlaylist(null);
		run(MANAGER, expand);
		assertEquals("ERROR_EXPANDING", lastStatus(BROADCAST_LOAD_ERROR));
	}

	/**
	 * Returns a new list: a copy of first followed by all of second, the order expansion produces.
	 */
	private static List<String> joined(List<String> first, String[] second) {
		List<String> all = new ArrayList<>(first);
		all.addAll(Arrays.asList(second));
		return all;
	}

	@Test
	public void savesTheCurrentPlaylist() {
		run(MANAGER, createLoadIntent(app, "mix.json"));
		run(MANAGER, intent(ACTION_SAVE, "copy.json"));
		assertEquals("copy.json", lastBroadcast(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		setCurrentPlaylist(null);
		// Reloading the saved copy gives back the same files and a FRESH status, so the save kept
		// the timestamp within the age limit.
		run(MANAGER, intent(ACTION_LOAD, "copy.json"));
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), getCurrentPlaylist().files);
		assertEquals(PlaylistStatus.FRESH, readStatus(app));

		run(MANAGER, intent(ACTION_SAVE, null));
		assertEquals("ERROR_SAVING", lastStatus(BROADCAST_LOAD_ERROR));
	}

	@Test
	public void cancelStopsALoad() {
		// The cancel is passed to run ahead of the load, and the load then ends with
		// CANCELLED_LOADING and sets no playlist.
		run(MANAGER, new Intent(ACTION_CANCEL, null, app, MANAGER), createLoadIntent(app, "mix.json"));
		assertEquals("CANCELLED_LOADING", lastStatus(BROADCAST_LOAD_ERROR));
		assertNull(getCurrentPlaylist());
		assertNotNull(lastBroadcast(BROADCAST_LOAD_ERROR));
	}
}
