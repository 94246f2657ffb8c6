/*
 * Serves Desktop Client translation files that are packaged in an OSGi bundle. loadLanguages scans
 * the bundle's top-level languages folder for .ts entries, takes an MD5 of each, and stores its
 * URL, file name and hash under the name without its extension. The caller gets this map through
 * getLanguages and publishes it. doGet maps the last path segment of a request, minus .ts, back to
 * that key and streams the file, or answers 404. The map is filled before the servlet is
 * registered, and doGet only reads it.
 */
package com.evleren.panel.client.desktop.resource.servlet;

import com.evleren.panel.client.desktop.resource.servlet.messages.LanguageMessage;
import com.evleren.panel.lib.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a simple servlet that servers Desktop Client langauge file.
 */
public class LanguageFileServlet extends HttpServlet {

	private static final long serialVersionUID = 2446875102564730571L;
	
	/**
	 * class logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(LanguageFileServlet.class);

	/**
	 * Keyed by base file name, for example de.ts is stored under key de.
	 */
	final private Map<String, LanguageMessage.Language>  languages = new HashMap<>();

	public Map<String, LanguageMessage.Language> getLanguages() {
		
		return languages;
	
	}
	
	/**
	 * Collects the language files of the bundle, keyed by their base file name.
	 * @param bundle
	 */
	public void loadLanguages(Bundle bundle) {
		
		
		Enumeration<URL> languageFiles;
		// findEntries returns null when nothing matches, which leaves the map empty; false means
		// subfolders are not searched.
		if ((languageFiles = bundle.findEntries("languages", "*.ts", false)) == null)
			return;


		while (languageFiles.hasMoreElements()) {

			URL languageFileURL = languageFiles.nextElement();
			
			String checksum = null;
			// The checksum is taken first; a file that can't be read or hashed is logged and
			// skipped, so it never enters the map.
			try (InputStream is = languageFileURL.openStream()) {
			
				checksum = Utilities.md5HashStream(is);
			
			} catch (Exception e) {
			
				logger.error("Failed to create checksum of Desktop Client language file" , e);
			    continue;
			
			}

			String filename = languageFileURL.getFile();
			// Keeps the last path segment, so /languages/de.ts becomes de.ts; the *.ts filter
			// guarantees a dot, so the base name de is found.
			filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
			String baseFileName = filename.substring(0, filename.lastIndexOf('.'));

			logger.debug("Adding Desktop Client language file filename:{} checksum:{}",filename, checksum);
			
			LanguageMessage.Language language = new LanguageMessage.Language();
			language.setUrl(languageFileURL);
			language.setFilename(filename);
			language.setHash(checksum);
			
			languages.put(baseFileName, language);

		}

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		logger.debug("Processing desktop language file request: {}", req);

		// Only the path is used: a request for /desktop/i18n/de.ts looks up key de, and an unknown
		// name gets 404.
		URL requestURL = new URL(req.getRequestURL().toString());
		String baseFileName = requestURL.getPath();
		baseFileName = baseFileName.substring(baseFileName.lastIndexOf('/') + 1, baseFileName.length());
		baseFileName = baseFileName.replace(".ts", "");
		
		LanguageMessage.Language language = languages.get(baseFileName);
		if (language == null) {

			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		
		}

		logger.debug("Sending language file {}", language.getFilename());
		// Sent as a binary download carrying the stored file name.
		resp.setContentType("application/octet-stream");
		resp.setHeader("Content-Disposition", "filename=\"" + language.getFilename() + "\"");
		com.evleren.panel.client.desktop.resource.util.Utilities.writeUrl(resp, language.getUrl());
		
	}
	

}
