package com.RaldaRa.AliArnous;

/**
 * Stand-in for the player side, which is not part of this project: it keeps the playlist that the
 * playlist manager hands it. Playback itself is not done here.
 */
public class AudioService {

	/**
	 * Written on PlaylistManager's worker thread and read elsewhere, so it is volatile.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
