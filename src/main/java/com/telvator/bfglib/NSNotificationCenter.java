package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide notification dispatch. An observer names one of its public methods that takes an
 * NSNotification; that method is called for each matching post.
 */
public class NSNotificationCenter
{
	private static final String TAG = "NSNotificationCenter";
	private static NSNotificationCenter z_defaultCenter = null;

	private final List<Registration> registrations = new ArrayList<Registration>();

	public synchronized static NSNotificationCenter defaultCenter()
	{
		if(z_defaultCenter == null)
		{
			z_defaultCenter = new NSNotificationCenter();
		}
		return z_defaultCenter;
	}

	/**
	 * An object of null matches notifications carrying any object.
	 */
	public void addObserver(Object observer, String methodName, String name, Object object)
	{
		try {
			// getMethod finds public methods only, inherited ones included; when there is none,
			// this is logged and nothing is registered.
			Method method = observer.getClass().getMethod(methodName, NSNotification.class);
			synchronized(registrations) {
				// Adding the same observer and method twice makes two registrations, and both are
				// called on each post.
				registrations.add(new Registration(observer, method, name, object));
			}
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "No public method " + methodName + "(NSNotification) on " + observer.getClass().getName());
		}
	}

	public void removeObserver(Object observer)
	{
		removeObserver(observer, null, null);
	}

	/**
	 * A null name drops every registration of the observer; a null object drops them whatever
	 * object they were registered for.
	 */
	public void removeObserver(Object observer, String name, Object object)
	{
		synchronized(registrations) {
			Iterator<Registration> iterator = registrations.iterator();
			while(iterator.hasNext())
			{
				Registration registration = iterator.next();
				// Observer and object are compared by identity, name by equals.
				if(registration.observer == observer
						&& (name == null || name.equals(registration.name))
						&& (object == null || object == registration.object))
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * A delay of 0 delivers at once on the caller's thread, to the observers registered at that
	 * moment. A positive delay delivers that many milliseconds later on the main thread.
	 */
	public void postNotification(final NSNotification notification, long delay)
	{
		if(delay > 0)
		{
			// A delayed post runs on the main thread whatever thread posted it, and observers are
			// matched when it runs, not when it was posted.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					postNotification(notification, 0);
				}
			}, delay);
			return;
		}

		List<Registration> receivers;
		synchronized(registrations) {
			// Iterating a copy lets observers add or remove registrations from inside their
			// handler; such changes apply from the next post.
			receivers = new ArrayList<Registration>(registrations);
		}
		for(Registration registration : receivers)
		{
			// A registration's name must not be null, or this line throws for every post.
			if(registration.name.equals(notification.getName())
					&& (registration.object == null || registration.object == notification.getObject()))
			{
				try {
					registration.method.invoke(registration.observer, notification);
				} catch (InvocationTargetException e) {
					Log.e(TAG, "Observer of " + notification.getName() + " failed", e.getCause());
				} catch (Exception e) {
					Log.e(TAG, "Observer of " + notification.getName() + " failed", e);
				}
			}
		}
	}

	private static class Registration
	{
		final Object observer;
		final Method method;
		final String name;
		final Object object;

		Registration(Object observer, Method method, String name, Object object)
		{
			this.observer = observer;
			this.method = method;
			this.name = name;
			this.object = object;
		}
	}
}
