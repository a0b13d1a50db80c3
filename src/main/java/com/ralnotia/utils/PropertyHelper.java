package com.ralnotia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the user's profile, a java.util.Properties file.
 */
public class PropertyHelper {

	/**
	 * The value of key in the properties file, or null when the file cannot be read or has no
	 * such key.
	 */
	public static String readValue(String file, String key) {
		// readValue takes any path; writeProperties always writes Common.configFileName.
		Properties props = load(new File(file));
		if (props == null) {
			return null;
		}
		return props.getProperty(key);
	}

	/**
	 * Sets key to value in Common.configFileName, keeping its other keys; the file and its folders
	 * are created when missing. A null value removes the key.
	 */
	public static void writeProperties(String key, String value) {
		File file = new File(Common.configFileName);
		// Loaded first so that setting one key keeps the file's other keys.
		Properties props = load(file);
		if (props == null) {
			props = new Properties();
		}
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// If the folders cannot be made, the FileOutputStream below fails and the write is
			// only logged.
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The whole set is written afresh; with a null comment only the date line heads the
			// file.
			props.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/** The file's properties, or null when it cannot be read. */
	private static Properties load(File file) {
		// A missing path or a folder gives null, the same as a read error.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties props = new Properties();
			props.load(in);
			return props;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

}
