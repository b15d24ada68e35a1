/*
 * Serves localized strings from one classpath properties file through a lazily created singleton;
 * init must run before getString, and setInstance discards the singleton so the next getInstance
 * needs init again.
 */
package com.evrerel.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Properties;

public class LanguageManager {

	private static LanguageManager instance = null;

	private Properties properties = null;

	private LanguageManager() {
	}

	public static LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}
		return instance;
	}

	public void init(Class<?> clazz, String language) {
		String file_language = "";
		// language must be non-null; values other than "en" or "zh" load the unsuffixed
		// /assets/otsHTTPLanguage.properties.
		if (language.equals("en")) {
			file_language = "_en_US";
		} else if (language.equals("zh")) {
			file_language = "_zh_CN";
		}

		properties = new Properties();
		try {
			InputStream in = clazz.getResourceAsStream("/assets/otsHTTPLanguage" + file_language + ".properties");
			try {
				properties.load(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (IOException e) {
		}
	}

	public String getString(String key) {

		String res = "";

		try {
			String temp = properties.getProperty(key);
			// Properties.load reads bytes as ISO-8859-1, so re-encoding with that charset restores
			// the file's raw bytes, and decoding them as UTF-8 turns a three-byte character back
			// into one character.
			res = new String(temp.getBytes("ISO-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return res;
	}

	public String getString(String key, Object... param) {
		String res = getString(key);
		return MessageFormat.format(res, param);
	}

	public static void setInstance() {
		if(instance != null){
			instance = null;
		}
	}

}
