/*
 * Downloads run one at a time on the worker thread, but a cancel is handled twice: on the main
 * thread in onStartCommand as soon as it arrives, and again when the worker reaches it. The
 * cancelled set, currentURI and connection are what the two threads share. The worker checks the
 * set before connecting, before fetching and before each read, and one last check decides the
 * outcome.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending ACCEPT_HEADER as Accept
 * and refusing answers of the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each
 * carrying the request's extras. The action CANCEL stops the queued or running download of its
 * FROM_URI at once. A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.RenbeRa.FileDownloader.action.CANCEL";
	/** URLs cancelled by a CANCEL intent that the worker has not reached yet. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private volatile String currentURI;
	/**
	 * Volatile, like currentURI, because the worker writes both and onStartCommand reads them on
	 * the main thread.
	 */
	private volatile HttpURLConnection connection;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while the worker is busy with the
	 * running download, so a cancel is taken here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
			// Added even when the URL is only queued, so the worker answers CANCELLED on reaching
			// that request without connecting.
			cancelled.add(fromURI);
			// Read once into a local, since the worker may set the field to null at any moment.
			final HttpURLConnection running = connection;
			if((running != null) && fromURI.equals(currentURI)) {
				// Closing the connection ends a blocked read; it is network work, so not on this thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						running.disconnect();
					}
				}).start();
			}
		}
		// The cancel is still queued: every download queued before it has then been handled
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
		if(ACTION_CANCEL.equals(intent.getAction())) {
			// Once the cancel itself is handled, a download of the same URL queued after it runs
			// normally.
			cancelled.remove(fromURI);
			return;
		}
		if(cancelled.contains(fromURI)) {
			send(answer(intent, "CANCELLED"));
			return;
		}
		send(answer(intent, "DOWNLOADING"));
		final File file = new File(intent.getStringExtra("com.RenbeRa.extra.TO_PATH"));
		String error = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fromURI).openConnection();
			conn.setRequestProperty("Accept", intent.getStringExtra("com.RenbeRa.extra.ACCEPT_HEADER"));
			// Published right after openConnection, which does not connect yet, so a cancel can
			// disconnect while connecting or reading.
			currentURI = fromURI;
			connection = conn;
			// Checked again for a cancel that arrived after the first check but before connection
			// was set.
			if(!cancelled.contains(fromURI)) {
				error = fetch(intent, conn, file);
			}
		} catch(IOException e) {
			// A read ended by a cancel's disconnect usually lands here, but the stopped check
			// below still reports it as CANCELLED.
			error = e.toString();
		} finally {
			connection = null;
			currentURI = null;
			if(conn != null) conn.disconnect();
		}
		final boolean stopped = cancelled.contains(fromURI);
		// Also runs after a refused answer, where fetch created no file.
		if(stopped || (error != null)) file.delete();
		if(stopped) {
			send(answer(intent, "CANCELLED"));
		} else if(error != null) {
			send(answer(intent, "ERROR").putExtra("com.RenbeRa.extra.ERROR_MESSAGE", error));
		} else {
			send(answer(intent, "DOWNLOADED"));
		}
	}

	/** Copies the answer to file; returns why it was refused, or null. */
	private String fetch(Intent intent, HttpURLConnection conn, File file) throws IOException
	{
		final int code = conn.getResponseCode();
		if(code != HttpURLConnection.HTTP_OK) {
			// For example, a 404 gives "HTTP 404 Not Found" when the server sends that reason
			// phrase.
			return "HTTP " + code + " " + conn.getResponseMessage();
		}
		final String type = conn.getContentType();
		final List<String> unacceptable = intent.getStringArrayListExtra("com.RenbeRa.extra.UNACCEPTABLE_MIME_TYPES");
		if((type != null) && (unacceptable != null) &&
				unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
			return getString(R.string.unacceptable_content_type, type);
		}
		final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
		// getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries -1.
		final long total = conn.getContentLength();
		file.getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long done = 0;
			long lastProgress = 0;
			int n;
			// The cancel check before each read stops the copy within one buffer even without a
			// disconnect; fetch then returns null and the caller sees the cancel.
			while(!cancelled.contains(fromURI) && ((n = in.read(buffer)) >= 0)) {
				out.write(buffer, 0, n);
				done += n;
				final long now = System.currentTimeMillis();
				// At most two progress broadcasts a second
				if(now - lastProgress >= 500) {
					// lastProgress starts at 0, so the first chunk always sends a PROGRESS
					// broadcast.
					lastProgress = now;
					send(answer(intent, "PROGRESS")
							.putExtra("com.RenbeRa.extra.PROGRESS_BYTES", done)
							.putExtra("com.RenbeRa.extra.TOTAL_BYTES", total));
				}
			}
		} finally {
			out.close();
			in.close();
		}
		return null;
	}

	/** A broadcast of this outcome carrying every extra of the request. */
	private static Intent answer(Intent request, String outcome)
	{
		Intent answer = new Intent("com.RenbeRa.FileDownloader.broadcast." + outcome);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies FROM_URI, TO_PATH and every other extra, so receivers can match each answer to
		// its request.
		answer.putExtras(request);
		return answer;
	}

	private void send(Intent answer)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
