/*
 * Test harness that plays the Android system around the audio cache service. The constructor
 * starts an HTTP server on a free local port and registers a receiver for the cache's local
 * broadcasts, and serve adds one endpoint per path. until loops over delivering started intents,
 * running the main looper and checking a condition; await builds on it to wait for one broadcast
 * and consume it. close unregisters the receiver, destroys every service and stops the server.
 */
package com.RenbeRa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the audio cache: delivers started intents to one running instance of
 * each service, serves audio over HTTP on 127.0.0.1, and hears the cache's broadcasts.
 */
final class CacheHost
{
	static final String PREFIX = "com.RenbeRa.AudioCache.broadcast.";
	final Application app = RuntimeEnvironment.getApplication();
	final HttpServer server;
	/** The Accept header of each request, by path. */
	final Map<String,String> accepted = new ConcurrentHashMap<>();
	private final ExecutorService threads = Executors.newCachedThreadPool();
	/**
	 * The receiver runs only when until idles the main looper, which happens on the test thread,
	 * so this plain list is touched by one thread.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Holds one controller per service class; deliver reuses it, so every started intent reaches
	 * the same instance.
	 */
	private final Map<Class<?>,ServiceController<? extends Service>> controllers = new HashMap<>();
	/**
	 * Incremented before each delivery, so start ids begin at 1 and never repeat.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};

	CacheHost() throws IOException
	{
		// Port 0 lets the system choose a free port; url reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(threads);
		server.start();
		IntentFilter filter = new IntentFilter();
		for(String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(PREFIX + action);
		}
		// An intent matches only if the filter has each of its categories, so this lets broadcasts
		// that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves body as type at path and returns its URL. */
	String serve(String path, String type, byte[] body)
	{
		// Each request records its Accept header and gets the body with an exact content length.
		server.createContext(path, exchange -> {
			accepted.put(path, exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return url(path);
	}

	/** Runs the cache service, which also takes its started intents and its clients' bindings. */
	AudioCacheService startCacheService()
	{
		// Only create is run. Binding to the service's component then hands out this instance's
		// binder, so bound clients reach the same object the test holds.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controllers.put(AudioCacheService.class, controller);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				controller.get().onBind(null));
		return controller.get();
	}

	void destroy(Service service)
	{
		// Removing the controller means a later started intent for this class creates a new
		// instance.
		controllers.remove(service.getClass()).destroy();
	}

	/** Delivers each started intent to the running instance of its service, created when none is. */
	void deliver() throws ClassNotFoundException
	{
		Intent intent;
		// Drains every pending started intent, creating the target service with that intent when
		// no instance runs.
		while((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if(!controllers.containsKey(type)) {
				controllers.put(type, Robolectric.buildService(type, intent).create());
			}
			controllers.get(type).get().onStartCommand(intent, 0, ++startId);
		}
	}

	/** Plays the host until the condition holds; fails after ten seconds. */
	void until(BooleanSupplier condition) throws Exception
	{
		// Each pass delivers intents, runs queued main-looper work such as broadcasts, and then
		// tests the condition. The 10 ms sleep lets the server and download threads progress; the
		// deadline is 10000 ms.
		long deadline = System.currentTimeMillis() + 10000;
		while(true) {
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** Waits for the cache's broadcast of action naming about (as FROM_URI or FILENAME), or any when null. */
	Intent await(String action, String about) throws Exception
	{
		// A one-element array, because the lambda can only write through an effectively final
		// reference.
		Intent[] found = new Intent[1];
		until(() -> {
			for(Intent intent : heard) {
				if(intent.getAction().equals(PREFIX + action) && ((about == null) ||
						about.equals(intent.getStringExtra("com.RenbeRa.extra.FROM_URI")) ||
						about.equals(intent.getStringExtra("com.RenbeRa.extra.FILENAME")))) {
					found[0] = intent;
					// The matched broadcast is removed so a later await for the same action and
					// subject needs a fresh one. Returning right away avoids iterating the list
					// after it changed, and the true result ends until.
					return heard.remove(intent);
				}
			}
			return false;
		});
		return found[0];
	}

	void close()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for(ServiceController<? extends Service> controller : controllers.values()) {
			controller.destroy();
		}
		server.stop(0);
		threads.shutdownNow();
	}
}
