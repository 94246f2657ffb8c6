package com.evleren.panel.server.deployment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The HttpServlet request wrapper used to
 * override the default behavior of getPathInfo()
 * which returns the extra path information
 * of the URL request.
 * 
 * This implementation ignores the original path in the
 * request and substitutes it for the file path
 * to the requested file from TokenizedFileServlet lookup.
 * 
 *
 */
final class TokenPathRequestWrapper extends HttpServletRequestWrapper
{
	private String path;
	
	/**
	 * @param request
	 * @param path
	 * 		The path to the file.
	 */
	public TokenPathRequestWrapper(TokenizedFileServlet parent, HttpServletRequest request, String path)
	{
		super(request);
		
		this.path = path;
	}

	/**
	 * Only getPathInfo() is replaced; every other accessor still reports the original request.
	 */
	@Override
	public final String getPathInfo()
	{
		// A leading "/" is always added, whatever the stored path begins with.
		return "/" + path;
	}
	
	
	
}
