/*
 * Routes Linux inotify events from JNotify to per-folder FolderWatchAdapter callbacks. initialize
 * sets up the two shared maps and one global listener, and must run before addWatcher, which maps
 * each returned watch descriptor to its folder, optional suffix filter and adapter. The listener
 * looks up the descriptor, drops names failing the filter, and turns create, delete and paired
 * move events into added, removed or renamed calls. removeWatcher drops the descriptor, skipping
 * the native un-watch when invoked from inside a JNotify callback.
 */
package com.evleren.panel.inotify;

import com.evleren.panel.lib.util.BPConcurrentHashMap;

import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.linux.INotifyListener;
import net.contentobjects.jnotify.linux.JNotify_linux;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderWatcher {

	/**
	 * Makes initialize run once; it is set even when installing the listener threw an Error.
	 */
	private static boolean initialized					= false;
	private static BPConcurrentHashMap<Integer,WatchData> watchers	= null;
	/**
	 * Holds each move-from event under its inotify cookie until the move-to carrying the same
	 * cookie pairs with it.
	 */
	private static BPConcurrentHashMap<Integer,CookieData> cookieDataLookup	= null;
	private static final Logger logger					= LoggerFactory.getLogger(FolderWatcher.class);
	
	private static class WatchData {
		
		public String path 						= null;
		public String extensionFilter 			= null;
		public FolderWatchAdapter listener		= null;
		
		public WatchData(String path, String extensionFilter, FolderWatchAdapter listener) {
			this.path = path;
			this.extensionFilter = extensionFilter;
			this.listener = listener;
		}
		
	}
	
	private static class CookieData {
		
		public String path 						= null;
		public String name 						= null;
		public FolderWatchAdapter listener		= null;
		
		public CookieData(String fullPath, String name, FolderWatchAdapter listener) {
			this.path = fullPath;
			this.name = name;
			this.listener = listener;
		}
		
	}
	
	public static void initialize() {
		if (initialized) { return; }
		watchers = new BPConcurrentHashMap<Integer,WatchData>();
		cookieDataLookup = new BPConcurrentHashMap<Integer,CookieData>();
		try {
			JNotify_linux.setNotifyListener(new INotifyListener(){
				public void notify(String fileName, int wd, int mask, int cookie) {
					WatchData data = null;
					if ((data = watchers.get(wd)) != null) {
						// The filter is a plain suffix test: ".txt" keeps "a.txt" but drops
						// "a.txt~".
						if (data.extensionFilter != null && !fileName.endsWith(data.extensionFilter)) {
							return;
						}
						CookieData cookieData = null;
						if ((mask & JNotify_linux.IN_CREATE) != 0) {
							data.listener.fileAdded(data.path, fileName);
						} else if ((mask & JNotify_linux.IN_DELETE) != 0) {
							data.listener.fileRemoved(data.path, fileName);
						} else if ((mask & JNotify_linux.IN_MOVED_FROM) != 0) {
							cookieDataLookup.put(cookie, new CookieData(data.path, fileName, data.listener));
						} else if ((mask & JNotify_linux.IN_MOVED_TO) != 0) {
							if ((cookieData = cookieDataLookup.get(cookie)) != null) {
								// Same folder on both halves means a rename inside one watched
								// folder; otherwise the file moved between two watched folders and
								// is reported as removed from the old one and added to the new.
								if (data.path.equals(cookieData.path)) {
									data.listener.fileRenamed(data.path, cookieData.name, fileName);
									cookieDataLookup.remove(cookie);
								} else {
									cookieData.listener.fileRemoved(cookieData.path, cookieData.name);
									data.listener.fileAdded(data.path, fileName);
									cookieDataLookup.remove(cookie);
								}
							} else {
								data.listener.fileAdded(data.path, fileName); // no matching move-from event was seen
							}
						}
					}
				}
			});
		} catch (Error e) {
			logger.error("Could not initialize FolderWatcher", e);
		}
		initialized = true;
	}
	
	public static int addWatcher(String path, String extensionFilter, FolderWatchAdapter listener) {
		try {
			// IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE
			int wd = JNotify_linux.addWatch(path, 960);
			// A descriptor already present keeps its first filter and adapter; the new ones are
			// ignored.
			if (!watchers.containsKey(wd)) {
				logger.debug("Adding folder watch Path:{} wd:{}", new Object[]{path, wd});
				watchers.put(wd, new WatchData(path, extensionFilter, listener));
			}
			return wd;
		} catch (Error e) {
			logger.error("Could not add FolderWatcher", e);
			// Callers get -1 on any failure from either catch path.
			return -1;
		} catch (JNotifyException e) {
			logger.error("Could not add FolderWatcher", e);
			return -1;
		}
	}
	
	public static void removeWatcher(int wd) {
		try {
			WatchData data = null;
			if ((data = watchers.get(wd)) != null) {
				logger.debug("Removing folder watch Path:{} wd:{}", new Object[]{data.path, wd});
				// Inside a callback the native removal is skipped, but the map entry is still
				// dropped so later events for this descriptor are ignored.
				if (!isCalledFromFolderWatchAdapter()) {
					try {
						JNotify_linux.removeWatch(wd);
					} catch (JNotifyException e) {
						logger.error("Failed to remove folder watch Path:{} wd:{}", new Object[]{data.path, wd});
					}
				} else {
					logger.debug("Skipped un-watch due to cyclical call:{} wd:{}", new Object[]{data.path, wd});
				}
				watchers.remove(wd);
			}
		} catch (Error e) {
			logger.error("Failed to remove FolderWatcher", e);
		}
	}
	
	// True when the current call stack passes through JNotify_linux.
	private static boolean isCalledFromFolderWatchAdapter() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			// Matches on a substring of the simple name in any frame, so any class whose name
			// contains it also counts.
			if (stackTrace[i].getClassName().contains(JNotify_linux.class.getSimpleName())) {
				return true;
			}
		}
		return false;
	}
}
