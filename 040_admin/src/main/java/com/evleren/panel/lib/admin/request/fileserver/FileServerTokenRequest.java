package com.evleren.panel.lib.admin.request.fileserver;

import com.evleren.panel.lib.communication.request.Request;

/**
 * Asks a tokenized file server to serve the file at filepath under the given token.
 */
public class FileServerTokenRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String filepath;

	private String token;

	public FileServerTokenRequest(String filepath, String token) {
		this.filepath = filepath;
		this.token = token;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getToken() {
		return token;
	}
}
