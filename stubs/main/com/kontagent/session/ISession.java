/*
 * Stand-in for the session interface of Kontagent's analytics SDK, which cannot be had here:
 * the members that bfgKontagent calls.
 */
package com.kontagent.session;

import java.util.Map;

public interface ISession
{
	boolean isStarted();

	boolean start();

	void stop();

	void setCustomId(String customId);

	void sendDeviceInformation(Map<String, String> params);

	void revenueTracking(int value, Map<String, String> params);

	void customEvent(String name, Map<String, String> params);
}
