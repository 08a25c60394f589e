package com.telvator.bfglib;

/**
 * A named message with an optional object, delivered by NSNotificationCenter.
 */
public class NSNotification {

	String name;
	private Object object;

	/**
	 * The object may be null; then only observers registered without an object receive it.
	 */
	public static NSNotification notificationWithName(String name, Object object) {
		NSNotification notification = new NSNotification();
		notification.name = name;
		notification.object = object;
		return notification;
	}

	public Object getObject() {
		return object;
	}
}
