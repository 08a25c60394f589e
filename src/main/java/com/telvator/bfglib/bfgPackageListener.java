package com.telvator.bfglib;

/**
 * Told by bfgPackageManager where a package it fetched was saved.
 */
public interface bfgPackageListener
{
	/**
	 * path is the absolute path of the saved zip in the app's files folder, given only after it
	 * was written.
	 */
	void packageLoaded(String path);
}
