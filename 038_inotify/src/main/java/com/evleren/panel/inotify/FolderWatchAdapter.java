/*
 * No-op callbacks for folder events; subclasses override just the events they handle.
 */
package com.evleren.panel.inotify;

public class FolderWatchAdapter {

	public void fileAdded(String folderName, String fileName) {}
	public void fileRemoved(String folderName, String fileName) {}
	public void fileRenamed(String folderName, String oldFileName, String newFileName) {}
	
}
