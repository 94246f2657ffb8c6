/*
 * Copies a URL's content into a servlet response body in 4096-byte chunks and then flushes it. The
 * input stream is closed, while the response stream is left open.
 */
package com.evleren.panel.client.desktop.resource.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

public class Utilities {
	
	public static void writeUrl(HttpServletResponse resp, URL url) throws IOException {
		try (InputStream is = url.openStream()) {
			OutputStream out = resp.getOutputStream();
			int length;
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream; a zero-length read simply writes nothing.
			while ((length = is.read(buffer)) > -1) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} catch (Exception e) {
			throw e;
		}
	}

}
