/*
 * Immutable event describing a directory change: an old and a new directory, plus a root path, a
 * resource extension and an agent identifier. All five values are set in the constructor and only
 * read back through getters.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.communication.event.Event;

public class AsteriskRecordingDirectoryUpdateEvent extends Event {

	private static final long serialVersionUID = 1L;
	private final String oldDirectory;
	private final String newDirectory;
	private final String rootPath;
	private final String resourceExtension;
	private final String agentIdentifier;
	
	/**
	 * The five strings are positional in this order: old directory, new directory, root path,
	 * resource extension, agent identifier. Because all share one type, swapped arguments still
	 * compile.
	 */
	public AsteriskRecordingDirectoryUpdateEvent(String oldDirectory, String newDirectory, String rootPath, String resourceExtension, String agentIdentifier){
		this.oldDirectory = oldDirectory;
		this.newDirectory = newDirectory;
		this.rootPath = rootPath;
		this.resourceExtension = resourceExtension;
		this.agentIdentifier = agentIdentifier;
	}

	public String getRootPath() {
		return rootPath;
	}

	public String getResourceExtension() {
		return resourceExtension;
	}

	public String getNewDirectory() {
		return newDirectory;
	}

	public String getOldDirectory() {
		return oldDirectory;
	}
	
	public String getAgentIdentifier() {
		return agentIdentifier;
	}
}
