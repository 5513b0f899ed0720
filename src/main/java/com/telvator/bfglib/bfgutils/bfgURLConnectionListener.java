package com.telvator.bfglib.bfgutils;

/**
 * Receives, on the main thread, what a bfgURLConnection loads.
 */
public interface bfgURLConnectionListener
{
	void connection(bfgURLConnectionInterface urlConnection, int statusCode);

	void connection(bfgURLConnectionInterface urlConnection, byte[] data);

	/**
	 * Called instead of the other three when loading fails.
	 */
	void connection(bfgURLConnectionInterface urlConnection, String error);

	void connectionDidFinishLoading(bfgURLConnectionInterface urlConnection);
}
