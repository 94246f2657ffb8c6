package com.evleren.panel.server.deployment;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * A jetty error handler that applies branding to the error messages.
 */
public final class ErrorPageHandler extends ErrorHandler {
	
	@Override
	protected final void writeErrorPageHead(
			final HttpServletRequest request,
			final Writer writer,
			final int code,
			final String message) throws IOException {
		super.writeErrorPageHead(request, writer, code, message);

		String baseUrl = getBaseUrl(request);
		
		writer.write(("<link href=\"" + baseUrl + "/brandingres/errorpage.css\" rel=\"stylesheet\" type=\"text/css\" />"));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected final void writeErrorPageBody(
			final HttpServletRequest request,
			final Writer writer,
			final int code,
			final String message,
			final boolean showStacks) throws IOException {
		
		String baseUrl = getBaseUrl(request);
		
		writer.write("<div class=\"main\">");
		writer.write("<div class=\"contents\">");
		writer.write("<div class=\"logo\" class=\"main\">");
		writer.write(("<img src=\"" + baseUrl + "/brandingres/logo.png\" /><br />"));
		writer.write("</div>");
		
		writeErrorPageMessage(request,writer,code,message,request.getRequestURI());

		if (showStacks && request.getAttribute("javax.servlet.error.exception") != null) {
			writer.write("<div class=\"stacktrace\">");
			writeErrorPageStacks(request,writer);
			writer.write("</div>");
		}
		
		writer.write("</div>");
		writer.write("</div>");
	}

	@Override
	protected final void writeErrorPageMessage(
			final HttpServletRequest request,
			final Writer writer, 
			final int code, 
			final String message, 
			final String uri) throws IOException {
		
		String baseUrl = getBaseUrl(request);
		
		if (code == 404) {
			if (		uri.equals("/client/client")
					||	uri.equals("/client/client/")) {
				writer.write("<h1 class=\"header\">Please Wait...</h1>");
				writer.write(("<p>It looks as if you are trying to access the client but it is not yet available. Please wait a few moments and click <a href=\"" + baseUrl + "/client/client" + "\">here</a>.</p>"));
				writer.write(("<p>If the problem persists please contact your system administrator.</p>"));
			} else if (		uri.equals("/administrator/admin")
					||		uri.equals("/administrator/admin/")) {
				writer.write("<h1 class=\"header\">Please Wait...</h1>");
				writer.write(("<p>It looks as if you are trying to access the administrator but it is not yet available. Please wait a few moments and click <a href=\"" + baseUrl + "/administrator/admin" + "\">here</a>.</p>"));
				writer.write(("<p>If the problem persists please contact your system administrator.</p>"));
			} else {
				writer.write("<h1 class=\"header\">Oops! Something went wrong</h1>");
				writer.write("<h2>Could not locate the page you were looking for:</h2>");
				// the uri comes from the request and is escaped before it is written
				writer.write("<p class=\"uri-not-found\">");
				write(writer, uri);
				writer.write("</p>");
				writer.write(("<p>If you are trying to access the client click <a href=\"" + baseUrl + "/client/client" + "\">here</a>.</p>"));
				writer.write(("<p>If you are trying to access the administrator click <a href=\"" + baseUrl + "/administrator/admin" + "\">here</a>.</p>"));
			}
		} else {
			writer.write("<h1 class=\"header\">Oops! Something went wrong</h1>");
			writer.write(("<h2>HTTP Error:" + code + "</h2>"));
			writer.write("<p>");
			write(writer, message);
			writer.write("</p>");
		}
		
	}

	/**
	 * Derives the base URL from a request.
	 * 
	 * @param request
	 *            the request.
	 * @return Returns the base URL.
	 */
	private static String getBaseUrl(final HttpServletRequest request) {
		return	  (request.isSecure() ? "https" : "http") +
				  "://"
				+ request.getServerName() 
				+ ":"
				+ request.getServerPort();
	}

}
