/*
 * Runs one GET through a servlet by handing it JDK dynamic proxies as the request and response,
 * and records what the servlet answered in a FakeHttp instance. The request proxy answers only the
 * method, URL, path info, User-Agent and date headers. The response proxy records status codes and
 * headers, and gives out a stream that writes into body. bundle builds a Bundle proxy the same
 * way, answering only its location and an entry listing.
 */
package com.evleren.panel.client.desktop.resource.servlet;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

/** Test helper: runs one GET through a servlet and keeps what it answered. */
class FakeHttp {

	/**
	 * Starts at 200, so a servlet that never sets a status reads as success; each setStatus or
	 * sendError overwrites it, and the last call wins.
	 */
	int status = 200;
	/**
	 * Array writes also land here, through OutputStream's default loop over write(int).
	 */
	final ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * A repeated setHeader for the same name replaces the earlier value, and setContentType shares
	 * the "Content-Type" entry with setHeader; calls such as addHeader are not recorded.
	 */
	final Map<String, String> headers = new HashMap<>();

	static FakeHttp get(HttpServlet servlet, String url, String pathInfo, String userAgent) throws Exception {
		FakeHttp result = new FakeHttp();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getMethod": return "GET";
					case "getRequestURL": return new StringBuffer(url);
					case "getPathInfo": return pathInfo;
					// The match is exact and case-sensitive, so any other header name, or another
					// spelling of this one, yields null.
					case "getHeader": return "User-Agent".equals(args[0]) ? userAgent : null;
					// -1 is the servlet API's value for an absent date header, so conditional-GET
					// handling sees no If-Modified-Since.
					case "getDateHeader": return -1L;
					// A method with a primitive result that reaches this null makes the proxy
					// throw a NullPointerException on unboxing.
					default: return null;
					}
				});
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				result.body.write(b);
			}
		};
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getOutputStream": return out;
					case "sendError":
					// Only the code in args[0] is kept; the message of sendError(int, String) is
					// dropped.
					case "setStatus": result.status = (Integer) args[0]; return null;
					case "setHeader": result.headers.put((String) args[0], (String) args[1]); return null;
					case "setContentType": result.headers.put("Content-Type", (String) args[0]); return null;
					default: return null;
					}
				});
		// HttpServlet.service dispatches on getMethod, so this reaches the servlet's doGet.
		servlet.service(request, response);
		return result;
	}

	/** A bundle whose "languages" folder holds the given files and which carries no legacy installers. */
	static Bundle bundle(String location, List<URL> languageFiles) {
		// findEntries ignores its path and pattern arguments, so every call gets the same files;
		// it returns null for an empty list, as Bundle.findEntries does when nothing matches.
		return (Bundle) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocation": return location;
					case "findEntries":
						Enumeration<URL> files = Collections.enumeration(languageFiles);
						return languageFiles.isEmpty() ? null : files;
					default: return null;
					}
				});
	}
}
