package com.telvator.bfglib;

/**
 * A named message with an optional object, delivered by NSNotificationCenter.
 */
public class NSNotification
{
	private final String name;
	private final Object object;

	/**
	 * Instances come only from notificationWithName, and neither field changes after that.
	 */
	private NSNotification(String name, Object object)
	{
		this.name = name;
		this.object = object;
	}

	public static NSNotification notificationWithName(String name, Object object)
	{
		return new NSNotification(name, object);
	}

	public String getName()
	{
		return name;
	}

	public Object getObject()
	{
		return object;
	}
}
