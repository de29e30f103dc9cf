/*
 * Stand-in for the SIP engine library's Config: reads, edits, writes back and dumps an INI file
 * (the .linphonerc). Section and entry order are kept; comments and blank lines are not.
 */
package org.linphone.core;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
	private final String mPath;
	private final Map<String, Map<String, String>> mSections = new LinkedHashMap<>();

	Config(String path) {
		mPath = path;
		if (path == null || !new File(path).exists()) return;
		try {
			Map<String, String> section = null;
			for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = mSections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
				} else if (section != null && eq > 0 && !line.startsWith("#") && !line.startsWith(";")) {
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			Log.e("Config", "Cannot read " + path, e);
		}
	}

	public int hasSection(String section) {
		return mSections.containsKey(section) ? 1 : 0;
	}

	public int hasEntry(String section, String key) {
		Map<String, String> s = mSections.get(section);
		return s != null && s.containsKey(key) ? 1 : 0;
	}

	public String getString(String section, String key, String def) {
		return hasEntry(section, key) == 1 ? mSections.get(section).get(key) : def;
	}

	public int getInt(String section, String key, int def) {
		try {
			// Integer.parseInt takes only decimal here, so a hex value such as 0x10 falls back to
			// def, while the SIP engine's config reads 0x-prefixed numbers as hex.
			return Integer.parseInt(getString(section, key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A null value removes the entry. */
	public void setString(String section, String key, String value) {
		if (value == null) cleanEntry(section, key);
		else mSections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
	}

	public void setInt(String section, String key, int value) {
		setString(section, key, String.valueOf(value));
	}

	public void cleanEntry(String section, String key) {
		Map<String, String> s = mSections.get(section);
		if (s != null) s.remove(key);
	}

	public void cleanSection(String section) {
		mSections.remove(section);
	}

	/** Writes the config back to its file; a config made without a path stays in memory. */
	public void sync() {
		if (mPath == null) return;
		try {
			Files.write(new File(mPath).toPath(), dump().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e("Config", "Cannot write " + mPath, e);
		}
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> s : mSections.entrySet()) {
			if (sb.length() > 0) sb.append('\n');
			sb.append('[').append(s.getKey()).append("]\n");
			for (Map.Entry<String, String> e : s.getValue().entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
