/*
 * Looks up user-facing texts by numeric id in a properties resource that is read once as UTF-8.
 * Pattern texts are filled in with MessageFormat.
 */
package com.telvizo.cgh.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts shown to the user, by id, read from the messages resource.
 */
public class CGHMessages {
	private static final Properties messages = new Properties();

	static {
		// A missing resource leaves the table empty, so every id falls back to its placeholder.
		try (InputStream in = CGHMessages.class.getResourceAsStream("/messages.properties")) {
			if (in != null) {
				messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// A read error makes class initialization fail, and with it every later use of the
			// class.
			throw new IllegalStateException("Cannot read messages.properties", e);
		}
	}

	public static String getMessage(int id) {
		// Ids are looked up as their decimal text. An id with no entry, such as 81611, gives
		// "#81611".
		return messages.getProperty(String.valueOf(id), "#" + id);
	}

	public static String getPattern(int id, Object[] args) {
		// The message is a MessageFormat pattern: {0}, {1}… take args in order, and a single quote
		// in the text starts quoting, so a literal one must be written ''.
		return MessageFormat.format(getMessage(id), args);
	}
}
