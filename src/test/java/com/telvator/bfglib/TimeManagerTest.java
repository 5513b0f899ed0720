/*
 * Checks bfgTimeManager's server-time fetch against a local HttpServer that the JVM reaches
 * through the http.proxyHost and http.proxyPort properties. The server answers server_time.php
 * either with a fixed status and body, or with a now value one hour behind this clock. It counts
 * each request in the volatile requests field, because its handler runs on the server's thread.
 * Results come from the saved time_manager_delta setting and from the
 * NOTIFICATION_TIME_MANAGER_DID_UPDATE objects that timeUpdated collects. runFor polls both until
 * the expected answers arrive.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelrorix.engine.android.GameHarness;
import com.pelrorix.engine.android.MainActivity;
import com.standin.host.GameStart;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest
{
	/**
	 * 3600 * 1000 = 3,600,000 ms, one hour.
	 */
	private static final long HOUR = 3600 * 1000;

	private HttpServer server;
	private final List<Object> updates = new ArrayList<Object>();
	private volatile int requests = 0;

	@Before
	public void freshProcess()
	{
		GameHarness.freshProcess();
		// Registers timeUpdated by its method name before any launch, so the first update is not
		// missed.
		NSNotificationCenter.defaultCenter().addObserver(this, "timeUpdated", "NOTIFICATION_TIME_MANAGER_DID_UPDATE", null);
	}

	@After
	public void stopServer()
	{
		if(server != null)
			server.stop(0);
	}

	public void timeUpdated(NSNotification notification)
	{
		updates.add(notification.getObject());
	}

	/** A time server an hour behind this clock, or one that answers with status and body. */
	private void serve(final int status, final String body, final long delay) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/server_time.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests++;
				try { Thread.sleep(delay); } catch (InterruptedException e) { }
				// With no body, now is this clock minus one hour, in seconds with three decimals.
				// At 1,700,003,600,000 ms it writes {"now": 1700000000.000}. Locale.US keeps the
				// decimal point a dot.
				String text = (body != null) ? body : String.format(Locale.US, "{\"now\": %.3f}", (System.currentTimeMillis() - HOUR) / 1000.0);
				byte[] bytes = text.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		proxyTo(server.getAddress().getPort());
	}

	private void proxyTo(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** Lets the main looper run until the fetch has been answered, or for at most waitMillis. */
	private void runFor(long waitMillis, int answers) throws InterruptedException
	{
		long end = System.currentTimeMillis() + waitMillis;
		// Keeps polling while time remains and either too few requests have arrived or no update
		// has been posted. The final sleep and idle let a reply that lands after the last poll
		// still be handled.
		while(System.currentTimeMillis() < end && (requests < answers || updates.isEmpty()))
		{
			Thread.sleep(20);
			GameHarness.idle();
		}
		Thread.sleep(100);
		GameHarness.idle();
	}

	private Object savedDelta()
	{
		return bfgSettings.get("time_manager_delta");
	}

	@Test
	public void resumeFetchesTheServerTimeAndSavesTheDelta() throws Exception
	{
		serve(200, null, 0);
		GameStart.launch();
		runFor(5000, 1);
		long delta = bfgSettings.getLong("time_manager_delta", 0);
		// The 10,000 ms tolerance allows for time passing between the server and the game reading
		// their clocks.
		assertTrue("delta " + delta, Math.abs(delta - HOUR) < 10000);
		assertEquals(1, updates.size());
		assertEquals(delta, ((Hashtable<?, ?>) updates.get(0)).get("NOTIFICATION_TIME_MANAGER_DELTA_KEY"));
		long behind = System.currentTimeMillis() - bfgTimeManager.sharedInstance().adjustedDate().getTime();
		assertTrue("behind " + behind, Math.abs(behind - HOUR) < 10000);
	}

	@Test
	public void answersWithoutNowOrWithAnErrorStatusChangeNothing() throws Exception
	{
		serve(200, "{\"time\": 1700000000}", 0);
		ActivityController<MainActivity> game = GameStart.launch();
		runFor(1000, 1);
		server.stop(0);
		// The new server takes a new port, and serve points the proxy at it; the pause and resume
		// cause the second request.
		serve(500, "Internal error", 0);
		game.pause().resume();
		runFor(1000, 2);
		assertEquals(2, requests);
		assertNull(savedDelta());
		assertTrue(updates.isEmpty());
	}

	@Test
	public void afterAConnectionErrorALaterFetchCanStart() throws Exception
	{
		serve(200, null, 0);
		// The proxy port no longer answers, so the fetch at launch fails to connect.
		server.stop(0);
		GameStart.launch();
		runFor(1000, 1);
		assertNull(savedDelta());

		serve(200, null, 0);
		bfgTimeManager.sharedInstance().fetchServerCurrentTime();
		runFor(5000, 1);
		assertEquals(1, requests);
		assertEquals(1, updates.size());
	}

	@Test
	public void offlineFetchRetriesWhenTheNetworkChanges() throws Exception
	{
		serve(200, null, 0);
		GameHarness.setOnline(false);
		GameStart.launch();
		runFor(500, 1);
		assertEquals(0, requests);

		GameHarness.setOnline(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runFor(5000, 1);
		assertEquals(1, requests);
		assertEquals(1, updates.size());
	}

	@Test
	public void pauseCancelsTheFetchInFlight() throws Exception
	{
		// The 500 ms delay keeps the fetch in flight when pause runs, so the request arrives but
		// no delta or update follows.
		serve(200, null, 500);
		ActivityController<MainActivity> game = GameStart.launch();
		game.pause();
		runFor(1500, 1);
		assertEquals(1, requests);
		assertNull(savedDelta());
		assertTrue(updates.isEmpty());
	}
}
