package com.evleren.panel.client.desktop.resource.servlet.messages;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the Desktop Client which language files the server offers, keyed by base file name
 * (e.g. "de_DE"), each with its file name and checksum.
 */
public class LanguageMessage {

	private static final String message = "languageUpdate";

	private Map<String, Language> languages = new HashMap<>();

	public String getMessage() {
		return message;
	}

	public Map<String, Language> getLanguages() {
		return languages;
	}

	public void setLanguages(Map<String, Language> languages) {
		this.languages = languages;
	}

	public static class Language {

		private URL url;
		private String filename;
		private String hash;

		public URL getUrl() {
			return url;
		}

		public void setUrl(URL url) {
			this.url = url;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public String getHash() {
			return hash;
		}

		public void setHash(String hash) {
			this.hash = hash;
		}
	}
}
