package com.telvator.bfglib.bfgutils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET made off the main thread. The listener then gets, on the main thread, the status
 * code, the whole body in one chunk and the end of loading, or the error instead. Nothing more
 * arrives once the connection is cancelled.
 */
public class bfgURLConnection implements bfgURLConnectionInterface
{
	private final String url;
	private final bfgURLConnectionListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because cancelConnection may run on any thread while the main thread reads the
	 * flag.
	 */
	private volatile boolean cancelled = false;

	public bfgURLConnection(String url, bfgURLConnectionListener listener)
	{
		this.url = url;
		this.listener = listener;
	}

	public void start()
	{
		// Each start uses a new thread, so calling it twice loads twice.
		new Thread(new Runnable() {
			public void run() {
				load();
			}
		}).start();
	}

	public void cancelConnection()
	{
		cancelled = true;
	}

	private void load()
	{
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			final int statusCode = connection.getResponseCode();
			// A status of 400 or above reads the error stream; when that is null, readAll gives an
			// empty body.
			final byte[] data = bfgUtils.readAll((statusCode < 400) ? connection.getInputStream() : connection.getErrorStream());
			connection.disconnect();
			deliver(new Runnable() {
				public void run() {
					listener.connection(bfgURLConnection.this, statusCode);
					// Checked again between callbacks, because a listener may cancel from inside
					// an earlier one.
					if(!cancelled)
						listener.connection(bfgURLConnection.this, data);
					if(!cancelled)
						listener.connectionDidFinishLoading(bfgURLConnection.this);
				}
			});
		} catch (final IOException e) {
			deliver(new Runnable() {
				public void run() {
					// The message may be null, which String.valueOf turns into "null".
					listener.connection(bfgURLConnection.this, String.valueOf(e.getMessage()));
				}
			});
		}
	}

	private void deliver(final Runnable callbacks)
	{
		mainHandler.post(new Runnable() {
			public void run() {
				// Checked on the main thread at delivery, so a cancel made before then drops
				// everything.
				if(!cancelled)
					callbacks.run();
			}
		});
	}
}
