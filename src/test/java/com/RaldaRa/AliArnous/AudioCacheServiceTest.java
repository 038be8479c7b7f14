/*
 * Drives AudioCacheService end to end against a local HttpServer on 127.0.0.1. The server answers
 * paths ending in .mp3 with SONG as audio/mpeg and any other path with an HTML page. Paths
 * starting with /missing get a 404 status. Tests send download and delete commands, let the
 * started work run, then check the item's status and file, the recorded broadcasts and whether the
 * foreground state was stopped. statusesOf pulls the status-change sequence for one URI out of
 * everything recorded. Other tests bind as a client, cancel a download midway, or register a
 * capacity-one map to watch eviction.
 */
package com.RaldaRa.AliArnous;

import static com.RaldaRa.AliArnous.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public class AudioCacheServiceTest extends AndroidTestBase {

	/**
	 * Body served for every .mp3 path; downloaded files are compared byte for byte with it.
	 */
	private static final byte[] SONG = "ID3 not really an mp3".getBytes();

	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean song = path.endsWith(".mp3");
			exchange.getResponseHeaders().add("Content-Type", song ? "audio/mpeg" : "text/html");
			byte[] body = song ? SONG : "<html></html>".getBytes();
			// /missing.mp3 gets audio/mpeg with status 404, while /page gets status 200 with
			// text/html. refusesHttpErrorsAndPages expects ERROR for both.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		record(ACTION_DOWNLOADED, ACTION_ALREADY_DOWNLOADED, ACTION_DELETED, ACTION_ERROR, ACTION_STATUS_CHANGE, ACTION_SAVED, ACTION_LOADED);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void stop() {
		// stop(0) waits no time for open exchanges, so a handler still blocked cannot hold up
		// teardown.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(String action, String uri) throws Exception {
		// Uses an explicit component intent carrying the URI; most other commands here use an
		// action-only intent.
		service.onStartCommand(new Intent(action, null, app, AudioCacheService.class).putExtra(PARAM_FROM_URI, uri), 0, 1);
		runStarted();
	}

	private List<String> statusesOf(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Keeps, in arrival order, only the status-change broadcasts whose PARAM_FILE extra
			// equals the URI.
			if (ACTION_STATUS_CHANGE.equals(intent.getAction()) && uri.equals(intent.getStringExtra(PARAM_FILE))) {
				statuses.add(intent.getStringExtra(PARAM_STATUS));
			}
		}
		return statuses;
	}

	@Test
	public void downloadsIntoTheCacheAndSavesTheMap() throws Exception {
		String uri = url("/song.mp3");
		service.switchCacheMap("downloads.map", false);
		runStarted();
		// Passed as the autoplay intent. After the download, the first broadcast the shadow app
		// saw is "play", which shows it was sent.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(PARAM_FROM_URI, uri)
			.putExtra(PARAM_AUTOPLAY, true).putExtra(PARAM_AUTOPLAY_INTENT, play), 0, 1);
		runStarted();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
		assertTrue(service.isItemCached(uri));
		String path = service.getItemPath(uri);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, lastBroadcast(ACTION_DOWNLOADED).getStringExtra(PARAM_TO_PATH));
		assertEquals(uri, lastBroadcast(ACTION_DOWNLOADED).getStringExtra(PARAM_FROM_URI));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("downloads.map", lastBroadcast(ACTION_SAVED).getStringExtra(PARAM_FILENAME));
		assertTrue(AudioCacheMap.load(app.getFileStreamPath("downloads.map"), 10).isCached(uri));

		// A second download of the same URI reports ACTION_ALREADY_DOWNLOADED with the same path
		// and leaves the item READY.
		command(ACTION_DOWNLOAD, uri);
		assertEquals(path, lastBroadcast(ACTION_ALREADY_DOWNLOADED).getStringExtra(PARAM_TO_PATH));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadsOfTheSameFileNameGetTheirOwnPaths() throws Exception {
		// Both URIs end in song.mp3: the first keeps that name in the cache directory, and the
		// second must land on a different path.
		command(ACTION_DOWNLOAD, url("/a/song.mp3"));
		command(ACTION_DOWNLOAD, url("/b/song.mp3"));
		String first = service.getItemPath(url("/a/song.mp3"));
		String second = service.getItemPath(url("/b/song.mp3"));
		assertNotEquals(first, second);
		assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), first);
		assertArrayEquals(SONG, Files.readAllBytes(new File(second).toPath()));
	}

	/**
	 * Polls every 10 ms for at most 10000 ms, calling idle() after each check so posted
	 * main-looper work runs. On timeout it returns quietly and the next assertion reports the
	 * failure.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; idle()) {
			Thread.sleep(10);
		}
	}

	@Test
	public void aDownloadStoppedMidwayIsCancelled() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Content-Length promises two copies of SONG but only one is written before the handler
		// blocks on release, so the download cannot finish before the test lets it.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 2 * SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SONG);
				out.flush();
				release.await();
				out.write(SONG);
			} catch (InterruptedException | IOException e) {
				// the download was given up
			}
		});
		String progress = "com.example.audioapp.FileDownloader.broadcast.PROGRESS";
		record(progress);
		String uri = url("/slow.mp3");
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(PARAM_FROM_URI, uri), 0, 1);
		// The download command starts FileDownloader. The test builds that service from the next
		// started intent and runs its command itself.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
			shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits for the first progress broadcast so that destroy lands mid-transfer.
		await(() -> lastBroadcast(progress) != null);
		// Destroyed before release; when the handler's second write then fails, the catch below
		// swallows it.
		downloader.destroy();
		release.countDown();
		await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		// After the cancel, no partial file is left at the item's path.
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusesHttpErrorsAndPages() throws Exception {
		for (String uri : Arrays.asList(url("/missing.mp3"), url("/page"))) {
			broadcasts.clear();
			command(ACTION_DOWNLOAD, uri);
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertFalse(service.isItemCached(uri));
			assertTrue(lastBroadcast(ACTION_ERROR).getStringExtra(PARAM_FILE).contains(uri));
		}
	}

	@Test
	public void deletesACachedItem() throws Exception {
		String uri = url("/song.mp3");
		command(ACTION_DOWNLOAD, uri);
		String path = service.getItemPath(uri);
		command(ACTION_DELETE, uri);
		assertFalse(new File(path).exists());
		assertFalse(service.isItemCached(uri));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertEquals(path, lastBroadcast(ACTION_DELETED).getStringExtra(PARAM_TO_PATH));
		assertFalse(service.deleteItem(uri));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSetsItemsAndHearsStatusChanges() {
		// Binding returns a ServiceBinder whose getService gives the client-facing AudioCacheApi.
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		List<String> heard = new ArrayList<>();
		api.setStatusListener((key, status) -> heard.add(key + " " + status));
		api.setItemPinned("song", true);
		api.setItemSizeAndStatus("song", 42, CacheItem.Status.QUEUED);
		// idle lets the listener call and the broadcast run. Only the status change is heard;
		// pinning and the size produce nothing.
		idle();
		assertEquals(Arrays.asList("song QUEUED"), heard);
		assertEquals(Arrays.asList("QUEUED"), statusesOf("song"));
		assertTrue(api.isItemCached("song"));
		assertEquals(42, api.getItem("song").size);
		assertFalse(api.hasItem("other"));
		// An unknown key yields an empty path, not null.
		assertEquals("", api.getItemPath("other"));
	}

	@Test
	public void aFullMapDropsItsOldestEntry() throws Exception {
		// Capacity 1: adding "newer" evicts "oldest", deleting its file with ACTION_DELETED.
		// Adding "newest" then evicts "newer", whose path is a non-empty directory that cannot be
		// deleted, so ACTION_ERROR follows.
		AudioCacheMap small = new AudioCacheMap(1, null);
		// Registered under small.map so that switching to that name uses this instance, which the
		// test then inspects.
		registerCacheMap("small.map", small);
		service.switchCacheMap("small.map", false);
		File oldest = new File(app.getCacheDir(), "oldest.mp3");
		oldest.createNewFile();
		small.setPath("oldest", oldest.getPath());
		File directory = new File(app.getCacheDir(), "full");
		new File(directory, "inside").mkdirs();
		small.setPath("newer", directory.getPath());
		small.setPath("newest", "");
		idle();

		assertFalse(oldest.exists());
		assertFalse(small.hasItem("oldest"));
		assertEquals(ACTION_DELETED, broadcasts.get(0).getAction());
		assertEquals(oldest.getPath(), broadcasts.get(0).getStringExtra(PARAM_TO_PATH));
		// a file that cannot be deleted is reported
		assertEquals(ACTION_ERROR, broadcasts.get(1).getAction());
		assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()), broadcasts.get(1).getStringExtra(PARAM_ERROR_MESSAGE));
	}
}
