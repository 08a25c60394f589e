/*
 * Keeps one process-wide center, created by initialize and torn down by destroy, that maps
 * notification names to observer methods found by reflection. postNotification queues delivery on
 * the main thread after a delay, while dispatchNotification delivers at once on the caller's
 * thread. Both go through deliver, which matches each entry by name and optional object and
 * invokes it.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Calls each observer's method, by name, for the notifications it registered for.
 */
public class NSNotificationCenter {

	/**
	 * Null before initialize and after destroy; defaultCenter returns it as is, so callers check
	 * for null.
	 */
	private static NSNotificationCenter z_defaultCenter = null;

	private static class Observer {
		Object observer;
		Method method;
		String name;
		Object object;
	}

	private ArrayList<Observer> observers = new ArrayList<Observer>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public static void initialize() {
		if (z_defaultCenter == null) {
			z_defaultCenter = new NSNotificationCenter();
		}
	}

	public static NSNotificationCenter defaultCenter() {
		return z_defaultCenter;
	}

	public static void destroy() {
		if (z_defaultCenter != null) {
			z_defaultCenter.handler.removeCallbacksAndMessages(null);
			z_defaultCenter.observers.clear();
			z_defaultCenter = null;
		}
	}

	public static void dispatchNotification(NSNotification notification) {
		if (z_defaultCenter != null) {
			z_defaultCenter.deliver(notification);
		}
	}

	public void addObserver(Object observer, String methodName, String name, Object object) {
		Observer entry = new Observer();
		entry.observer = observer;
		try {
			// getMethod finds only public methods taking exactly one NSNotification, inherited
			// ones included; it is resolved once here.
			entry.method = observer.getClass().getMethod(methodName, NSNotification.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(methodName + "(NSNotification) not found", e);
		}
		entry.name = name;
		entry.object = object;
		observers.add(entry);
	}

	public void removeObserver(Object observer) {
		// Walks backwards so a removal doesn't shift entries still to be checked; drops every
		// registration of that instance.
		for (int i = observers.size() - 1; i >= 0; i--) {
			if (observers.get(i).observer == observer) {
				observers.remove(i);
			}
		}
	}

	public void postNotification(final NSNotification notification, long delayMs) {
		handler.postDelayed(new Runnable() {
			public void run() {
				deliver(notification);
			}
		}, delayMs);
	}

	private void deliver(NSNotification notification) {
		// a copy, so that observers may add or remove observers while being called
		ArrayList<Observer> matching = new ArrayList<Observer>();
		for (Observer entry : observers) {
			// A null entry object accepts any notification object; otherwise both must be the very
			// same instance.
			if (entry.name.equals(notification.name)
					&& (entry.object == null || entry.object == notification.getObject())) {
				matching.add(entry);
			}
		}
		for (Observer entry : matching) {
			try {
				entry.method.invoke(entry.observer, notification);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				// Rethrows the observer's own exception unwrapped; checked ones are wrapped in a
				// RuntimeException instead.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) throw (RuntimeException) cause;
				if (cause instanceof Error) throw (Error) cause;
				throw new RuntimeException(cause);
			}
		}
	}
}
