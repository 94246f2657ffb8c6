package com.evleren.panel.server.deployment;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple servlet that for all get request to the root context returns a 404
 * error.
 */
public final class NotFoundServlet extends HttpServlet {
	@Override
	protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
