package com.telvator.bfglib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a zip file by name.
 */
public class ZipLoaderVM {

	private ZipFile zipFile;

	public ZipLoaderVM() {
	}

	/**
	 * On failure zipFile is cleared and false returned; getFile then returns null for every name.
	 */
	public boolean initFromZipFile(String path) {
		try {
			zipFile = new ZipFile(path);
			return true;
		} catch (Exception e) {
			zipFile = null;
			return false;
		}
	}

	/**
	 * The bytes of the named entry, or null when the zip or the entry is missing.
	 */
	public byte[] getFile(String name) {
		if (zipFile == null) {
			return null;
		}
		ZipEntry entry = zipFile.getEntry(name);
		if (entry == null) {
			return null;
		}
		try {
			// The whole entry is held in memory.
			InputStream in = zipFile.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// A read error also returns null, so callers cannot tell it from a missing entry.
			return null;
		}
	}
}
