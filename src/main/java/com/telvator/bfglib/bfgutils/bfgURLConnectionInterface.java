package com.telvator.bfglib.bfgutils;

/**
 * The connection that a bfgURLConnectionListener is handed.
 */
public interface bfgURLConnectionInterface
{
	void start();

	/**
	 * After this, the listener gets nothing more from this connection.
	 */
	void cancelConnection();
}
