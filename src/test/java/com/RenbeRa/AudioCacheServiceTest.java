/*
 * Robolectric tests of AudioCacheService run through CacheHost, which serves audio from a local
 * HTTP server, delivers the service's started intents and collects its local broadcasts. Each test
 * starts the service, calls it directly, then waits with await or until for a broadcast or state.
 * It then checks item statuses, the files at getItemPath and the saved cache files. The tests
 * cover downloading, cache hits and deletion, a non-audio answer, cancelling, saving and reloading
 * a cache file, merging another file, a download that ends after the current file changed, and
 * eviction from a full cache.
 */
package com.RenbeRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * setUp fills this with (byte) i, which wraps every 256 values, so the byte-for-byte
	 * comparison catches shifted or reordered content.
	 */
	private static final byte[] AUDIO = new byte[30000];
	private static final String AUTOPLAY = "com.RenbeRa.test.AUTOPLAY";
	private CacheHost host;

	@Before
	public void setUp() throws Exception
	{
		for(int i = 0; i < AUDIO.length; ++i) AUDIO[i] = (byte) i;
		host = new CacheHost();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private PendingIntent autoplay()
	{
		return PendingIntent.getBroadcast(host.app, 0, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Counts every broadcast Robolectric recorded with the test action, which includes sent
	 * autoplay pending intents.
	 */
	private long autoplaysSent()
	{
		return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> AUTOPLAY.equals(i.getAction())).count();
	}

	@Test
	public void downloadsTwoItemsThenFindsOneInTheCacheAndDeletesTheOther() throws Exception
	{
		AudioCacheService service = host.startCacheService();
		String one = host.serve("/one.mp3", "audio/mpeg", AUDIO);
		String two = host.serve("/two.ogg", "audio/ogg", AUDIO);
		assertTrue(service.download(one, false, true, autoplay()));
		assertTrue(service.queueDownload(two));
		// For each URL, the DOWNLOADED broadcast's TO_PATH must equal getItemPath, the item must
		// be cached with status DOWNLOADED, and the file must hold exactly AUDIO.
		for(String url : new String[]{one, two}) {
			assertEquals(service.getItemPath(url), host.await("DOWNLOADED", url).getStringExtra("com.RenbeRa.extra.TO_PATH"));
			assertTrue(service.isCached(url));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
		}
		// The request asked the server for any audio type.
		assertEquals("audio/*", host.accepted.get("/one.mp3"));
		assertNotEquals(service.getItemPath(one), service.getItemPath(two));
		// Only the first download was given the pending intent, so exactly one autoplay broadcast
		// is expected.
		assertEquals(1, autoplaysSent());

		// A second download of a cached URL fetches nothing: the service answers ALREADY_IN_CACHE
		// with the same path and the item becomes READY.
		assertTrue(service.download(one, false, false, null));
		assertEquals(service.getItemPath(one), host.await("ALREADY_IN_CACHE", one).getStringExtra("com.RenbeRa.extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(one).status);
		// Nothing was queued, so the service is no longer in the foreground
		assertTrue(shadowOf(service).isForegroundStopped());

		// The path is taken before the delete so the file's removal can be checked. The item then
		// stays known as READY but is no longer cached.
		File file = new File(service.getItemPath(two));
		assertTrue(service.deleteCache(two));
		host.await("DELETED", two);
		assertFalse(file.exists());
		assertFalse(service.isCached(two));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(two).status);
	}

	@Test
	public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception
	{
		AudioCacheService service = host.startCacheService();
		// The path ends in .mp3 but the answer is HTML; the content type alone must make the
		// download fail, name the type in the message and leave no file.
		String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
		assertTrue(service.download(page, false, false, null));
		assertTrue(host.await("ERROR", null).getStringExtra("com.RenbeRa.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception
	{
		// Counted down after the first 100-byte chunk, so the wait below ends only once the slow
		// download is really receiving data.
		CountDownLatch sending = new CountDownLatch(1);
		// Trickles the audio out over six seconds, until the client goes away
		host.server.createContext("/slow.mp3", exchange -> {
			exchange.sendResponseHeaders(200, AUDIO.length);
			try {
				for(int sent = 0; sent < AUDIO.length; sent += 100) {
					exchange.getResponseBody().write(AUDIO, sent, 100);
					exchange.getResponseBody().flush();
					sending.countDown();
					Thread.sleep(20);
				}
			} catch(InterruptedException e) {
				// The test is over
			}
			exchange.close();
		});
		String slow = host.url("/slow.mp3");
		String next = host.serve("/next.mp3", "audio/mpeg", AUDIO);
		AudioCacheService service = host.startCacheService();
		// Both downloads are requested, but the second stays QUEUED while the first is
		// DOWNLOADING, so downloads run one at a time.
		service.download(slow, false, false, null);
		service.download(next, false, false, null);
		host.until(() -> sending.getCount() == 0);
		assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(slow).status);
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(next).status);

		// The queued item is cancelled before the running one. Both must end CANCELLED, the
		// partial file must be removed, and the queued URL must never reach the server.
		service.cancelDownload(next);
		service.cancelDownload(slow);
		host.until(() -> service.getCacheItem(slow).status == CacheItem.Status.CANCELLED
				&& service.getCacheItem(next).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getItemPath(slow)).exists());
		assertFalse(host.accepted.containsKey("/next.mp3"));
	}

	@Test
	public void aSavedCacheLoadsBackAndAMissingFileIsAnError() throws Exception
	{
		AudioCacheService saver = host.startCacheService();
		// The file does not exist yet, so making it current gives an ERROR broadcast. Awaiting it
		// takes it out of the heard list before later waits.
		saver.setCurrentFile("saved.json");
		host.await("ERROR", null);
		// These entries are made without any download: one locked and DOWNLOADED with size 5, one
		// in ERROR.
		saver.setItemLocked("http://a/1.mp3", true);
		saver.setItemSizeAndStatus("http://a/1.mp3", 5, CacheItem.Status.DOWNLOADED);
		saver.setItemStatus("http://a/2.mp3", CacheItem.Status.ERROR);
		// The save request is delivered straight to onStartCommand, as the system would deliver a
		// started intent, with the file name as extra.
		saver.onStartCommand(new Intent("com.RenbeRa.AudioCache.action.SAVE_CACHE")
				.putExtra("com.RenbeRa.extra.FILENAME", "saved.json"), 0, 1);
		host.await("SAVED", "saved.json");
		host.destroy(saver);
		// Forget the map, so the next service reads the file
		AudioCacheService.putCache("saved.json", null);

		AudioCacheService loader = host.startCacheService();
		loader.setCurrentFile("saved.json");
		host.await("LOADED", "saved.json");
		// A DOWNLOADED entry reads back as cached; the ERROR entry is kept with its status but is
		// not cached.
		assertTrue(loader.isCached("http://a/1.mp3"));
		assertEquals(5, loader.getCacheItem("http://a/1.mp3").size);
		assertEquals(CacheItem.Status.DOWNLOADED, loader.getCacheItem("http://a/1.mp3").status);
		assertFalse(loader.isCached("http://a/2.mp3"));
		assertEquals(CacheItem.Status.ERROR, loader.getCacheItem("http://a/2.mp3").status);
	}

	@Test
	public void requestLoadMergesAnotherFileAndMarksAMissingOneNotFound() throws Exception
	{
		// other.json is written directly by an AudioCacheMap holding one locked entry, so loading
		// it must bring that entry into the current cache.
		File other = host.app.getFileStreamPath("other.json");
		AudioCacheMap otherCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		otherCache.setLocked("http://b/other.mp3", true);
		otherCache.writeTo(other);
		AudioCacheService service = host.startCacheService();
		service.setCurrentFile("merged.json");
		host.await("ERROR", null);
		service.setItemLocked("http://b/own.mp3", true);

		// The merge adds to, rather than replaces, the current file's map. other.json gets no map
		// of its own, and its file is deleted afterwards, which is why the check polls.
		service.requestLoad("other.json");
		host.await("LOADED", "other.json");
		assertTrue(service.isCached("http://b/other.mp3"));
		assertTrue(service.isCached("http://b/own.mp3"));
		assertTrue(AudioCacheService.getCache("merged.json").isCached("http://b/other.mp3"));
		assertNull(AudioCacheService.getCache("other.json"));
		host.until(() -> !other.exists());

		// A missing file is recorded as notfound_<name> in the AudioCacheService shared
		// preferences. After that, asking again for it or for the already merged file starts no
		// service.
		service.requestLoad("missing.json");
		host.until(() -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing.json", false));
		service.requestLoad("missing.json");
		service.requestLoad("other.json");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception
	{
		String url = host.serve("/later.mp3", "audio/mpeg", AUDIO);
		AudioCacheService service = host.startCacheService();
		service.setCurrentFile("first.json");
		host.await("ERROR", null);
		// The download is requested while first.json is current and ends after second.json has
		// become current.
		service.download(url, false, true, autoplay());
		// The download was asked for first.json, which is no longer current when it ends
		service.setCurrentFile("second.json");
		// The finished file belongs to first.json's map: its path comes from that map, the current
		// map lacks the URL, and first.json on disk reads back with it DOWNLOADED.
		String path = host.await("DOWNLOADED", url).getStringExtra("com.RenbeRa.extra.TO_PATH");
		assertEquals(AudioCacheService.getCache("first.json").getItemPath(url), path);
		assertTrue(new File(path).exists());
		assertFalse(service.isCached(url));
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.readFrom(host.app.getFileStreamPath("first.json"));
		assertTrue(saved.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
		assertEquals(1, autoplaysSent());
	}

	@Test
	public void aFullCacheEvictsTheLeastRecentlyUsedUnlockedItemAndDeletesItsFile() throws Exception
	{
		// Both downloaded items are unlocked below so that they become eviction candidates.
		AudioCacheService service = host.startCacheService();
		String used = host.serve("/used.mp3", "audio/mpeg", AUDIO);
		String unused = host.serve("/unused.mp3", "audio/mpeg", AUDIO);
		service.queueDownload(used);
		service.queueDownload(unused);
		host.await("DOWNLOADED", used);
		host.await("DOWNLOADED", unused);
		File file = new File(service.getItemPath(unused));
		service.setItemLocked(used, false);
		service.setItemLocked(unused, false);
		// Reading an item is a use of it
		service.getCacheItem(used);
		// Two items and as many more as the cache holds, less one: one too many
		for(int i = 1; i < AudioCacheService.defaultCacheSize(); ++i) {
			service.setItemSize("http://c/" + i + ".mp3", 0);
		}
		host.await("DELETED", unused);
		assertFalse(file.exists());
		assertFalse(service.hasItem(unused));
		assertTrue(service.hasItem(used));
		assertTrue(new File(service.getItemPath(used)).exists());
	}
}
