package com.RaldaRa.AliArnous;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id and name, and four parallel track lists.
 * <p>
 *     A playlist file in the app's own files is a JSON object: id, name, timestamp (ms, when it was
 *     saved) and the arrays files, titles, descriptions and trackTypes.
 * </p>
 */
public class Playlist {

	public final String id;
	public final String playlistName;
	public final List<String> files;
	public final List<String> titles;
	public final List<String> descriptions;
	public final List<String> trackTypes;

	/**
	 * The lists are kept as passed, not copied.
	 */
	private Playlist(String id, String playlistName, List<String> files, List<String> titles, List<String> descriptions, List<String> trackTypes) {
		this.id = id;
		this.playlistName = playlistName;
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
	}

	// makes a playlist from what the loader read
	public Playlist(PlaylistLoader loader, Context context) {
		this(loader.id, loader.playlistName, loader.files, loader.titles, loader.descriptions, loader.trackTypes);
	}

	/**
	 * Reads and writes a playlist file.
	 */
	public static class PlaylistLoader {

		public enum LoadState { NEW, RUNNING, LOADED, FAILED, CANCELLED }

		/**
		 * Volatile because the service's main thread sets CANCELLED while load runs on the worker
		 * thread.
		 */
		public volatile LoadState state = LoadState.NEW;
		// when the file was saved, in ms
		public long timestamp;

		private String id;
		private String playlistName;
		private List<String> files = new ArrayList<>();
		private List<String> titles = new ArrayList<>();
		private List<String> descriptions = new ArrayList<>();
		private List<String> trackTypes = new ArrayList<>();

		// a loader to load a file with
		public PlaylistLoader() {
		}

		// a loader to save the playlist with
		public PlaylistLoader(Playlist playlist) {
			// Shares the playlist's lists rather than copying them.
			id = playlist.id;
			playlistName = playlist.playlistName;
			files = playlist.files;
			titles = playlist.titles;
			descriptions = playlist.descriptions;
			trackTypes = playlist.trackTypes;
		}

		// A loader counts as finished once it was stopped; its data is used only while this is false.
		public boolean isFinished() {
			// Only CANCELLED counts. LOADED and FAILED do not.
			return state == LoadState.CANCELLED;
		}

		// reads the named file of the app's files; a missing one throws FileNotFoundException
		public void load(Context context, String filename) throws IOException {
			// Overwrites a CANCELLED state set before this call.
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel during reading ends the loop. The method then returns without an
				// exception, leaving the fields unchanged and the state CANCELLED.
				for (int n; (n = in.read(buffer)) > 0 && state == LoadState.RUNNING; ) {
					bytes.write(buffer, 0, n);
				}
				if (state != LoadState.RUNNING) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				id = json.getString("id");
				// The name is optional and reads as "" when absent. A missing required key throws,
				// which leads to FAILED.
				playlistName = json.optString("name");
				timestamp = json.getLong("timestamp");
				files = toList(json.getJSONArray("files"));
				titles = toList(json.getJSONArray("titles"));
				descriptions = toList(json.getJSONArray("descriptions"));
				trackTypes = toList(json.getJSONArray("trackTypes"));
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			// A cancel that arrives during parsing keeps the state CANCELLED.
			if (state == LoadState.RUNNING) {
				state = LoadState.LOADED;
			}
		}

		// writes the playlist to the named file of the app's files, stamped with the current time
		public void save(Context context, String filename) throws IOException {
			// Stamped before writing, so the timestamp changes even if the write fails.
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any existing file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject()
					.put("id", id)
					.put("name", playlistName)
					.put("timestamp", timestamp)
					.put("files", new JSONArray(files))
					.put("titles", new JSONArray(titles))
					.put("descriptions", new JSONArray(descriptions))
					.put("trackTypes", new JSONArray(trackTypes));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static List<String> toList(JSONArray array) throws JSONException {
			List<String> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
			return list;
		}
	}

	/**
	 * Builds a playlist from the current one's tracks and string-array resources.
	 */
	public static class PlaylistExpander {

		/**
		 * There is no finished state. The state stays RUNNING after withResources.
		 */
		public enum ExpandState { NEW, RUNNING, CANCELLED }

		public volatile ExpandState state = ExpandState.NEW;
		public List<String> files = new ArrayList<>();
		public List<String> titles = new ArrayList<>();
		public List<String> descriptions = new ArrayList<>();
		public List<String> trackTypes = new ArrayList<>();

		private final String id;
		private final String playlistName;

		public PlaylistExpander(String id, String playlistName) {
			this.id = id;
			this.playlistName = playlistName;
		}

		// appends the arrays to the tracks, leaving the lists it was given as they were
		public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancelled expander stays cancelled.
			if (state == ExpandState.NEW) {
				state = ExpandState.RUNNING;
			}
			// The lists stay parallel only when the four arrays have equal lengths. Example: 3
			// tracks plus 2 files gives 5 files.
			this.files = append(this.files, files);
			this.titles = append(this.titles, titles);
			this.descriptions = append(this.descriptions, descriptions);
			this.trackTypes = append(this.trackTypes, trackTypes);
			return this;
		}

		public Playlist build() {
			return new Playlist(id, playlistName, files, titles, descriptions, trackTypes);
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		// An expander counts as finished once it was stopped, as a loader does.
		public boolean isFinished() {
			return state == ExpandState.CANCELLED;
		}

		private static List<String> append(List<String> list, String[] items) {
			// Copied, so the list passed in is left untouched.
			List<String> result = new ArrayList<>(list);
			result.addAll(Arrays.asList(items));
			return result;
		}
	}
}
