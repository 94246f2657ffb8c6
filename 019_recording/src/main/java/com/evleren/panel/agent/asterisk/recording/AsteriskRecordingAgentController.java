/*
 * Mirrors a configured recording root tree in memory and announces recordings to the core as files
 * appear and disappear. A recursive scan at startup and later folder-watch callbacks both go
 * through the add, remove and rename helpers. These keep three maps consistent: directories by
 * absolute path, file groups by path without extension, and parsed recordings by the same key.
 * Only the first file of each group is parsed and announced, and only the last one removed fires a
 * remove event. The agent registers with the server whenever a connection exists, and any config
 * property change runs a full shutdown and startup.
 */
package com.evleren.panel.agent.asterisk.recording;

import com.evleren.panel.inotify.FolderWatchAdapter;
import com.evleren.panel.inotify.FolderWatcher;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentRegisterRequest;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentUnregisterRequest;
import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingAddEvent;
import com.evleren.panel.lib.asterisk.event.AsteriskRecordingRemoveEvent;
import com.evleren.panel.lib.asterisk.exception.InvalidOptionException;
import com.evleren.panel.lib.asterisk.exception.InvalidVariableException;
import com.evleren.panel.lib.asterisk.model.AsteriskRemoteAgent;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecordingModel;
import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.api.HasConnectionStatus;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskRecordingAgentController implements PropertyChangeListener, ConnectionListener {

	private static final Logger logger = LoggerFactory.getLogger(AsteriskRecordingAgentController.class);
	
	/**
	 * Copied from the config model at each startup and then used for the parser, the recording
	 * model and the token paths.
	 */
	private String identifier;
	private String fileNameMask;
	private String rootPath;
	private String resourceHost;
	private String resourceExtension;
	private String urlPrefix;

	/**
	 * Set only when startup gets a non-null context, so restarts triggered by config changes keep
	 * the values from the first startup.
	 */
	private int webPort;
	private int sslWebPort;
	
	private boolean fileServerSSLEnabled = false;
	private boolean fileServerRealmAuthEnabled = false;
	private String fileServerRealmAuthUsername;
	private String fileServerRealmAuthPassword;

	/**
	 * Published under the remote agent's key at startup and unpublished under the same key at
	 * shutdown.
	 */
	private final Model agentModel = new Model();
	private AsteriskRecordingModel model;

	private AsteriskRecordingConfigManager configManager;
	private HasConnectionStatus connectionStatus;
	private ModelServer modelServer;
	private RequestClient requestClient;
	private EventPublisher eventPublisher;
	private ICommunicationManagerService communicationManagerService;

	private RecFileNameParser fileNameParser;
		
	/**
	 * Keyed by absolute directory path; fileAdded, fileRemoved and fileRenamed look up the event's
	 * parent directory here.
	 */
	private Map<String, Directory> directories;
	/**
	 * Each set holds the absolute paths of the files that share one path without extension, such
	 * as "x.wav" and "x.txt".
	 */
	private Map<String, Set<String>> recordingFileGroups;
	// The recordings announced to the core, by file name without extension.
	private Map<String, AsteriskRecording> recordings;

	private DirectoryWatchAdapter directoryWatchAdapter;

	private RemoteAgent remoteAgent;
	
	// ====================================================
	// Setters
	// ====================================================
	public void setConnectionStatus(final HasConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
	
	public void setAsteriskRecordingConfigManager(final AsteriskRecordingConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setModelServer(final ModelServer modelServer) {
		this.modelServer = modelServer;
	}
	
	public void setRequestClient(final RequestClient requestClient) {
		this.requestClient = requestClient;
	}

	public void setEventPublisher(final EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setCommunicationManagerService(final ICommunicationManagerService communicationManagerService) {
		this.communicationManagerService = communicationManagerService;
	}

	// ====================================================
	// Life-cycle Methods
	// ====================================================
	public void startup(ComponentContext context) throws InvalidVariableException, InvalidOptionException {
		// Setters must have run before this. The order matters: the parser is built before the
		// root scan because addRecording uses it, and the recording model is published only after
		// the scan has filled it.
		logger.info("Starting up");
		
		if (context != null) {
			final BundleContext bundle = context.getBundleContext();
			
			// Integer.parseInt throws NumberFormatException when the property is absent, which
			// aborts startup.
			this.webPort = Integer.parseInt(bundle.getProperty("com.evleren.panel.agent.webPort"));
			this.sslWebPort = Integer.parseInt(bundle.getProperty("com.evleren.panel.agent.sslWebPort"));
			
			// Boolean.parseBoolean yields false for a missing value or anything other than "true"
			// in any case.
			this.fileServerSSLEnabled = Boolean.parseBoolean(bundle.getProperty("com.evleren.panel.agent.recordingSSLEnabled"));
			this.fileServerRealmAuthEnabled = Boolean.parseBoolean(bundle.getProperty("com.evleren.panel.agent.recordingRealmAuthEnabled"));
			this.fileServerRealmAuthUsername = bundle.getProperty("com.evleren.panel.agent.recordingRealmAuthUsername");
			this.fileServerRealmAuthPassword = bundle.getProperty("com.evleren.panel.agent.recordingRealmAuthPassword");
		}
		
		// Fresh maps on every startup mean a restart through propertyChange begins with no tracked
		// directories, groups or recordings.
		this.directories = new BPConcurrentHashMap<String, Directory>();
		this.recordingFileGroups = new BPConcurrentHashMap<String, Set<String>>();
		this.recordings = new BPConcurrentHashMap<String, AsteriskRecording>();
		this.directoryWatchAdapter = new DirectoryWatchAdapter();
		
		final AsteriskRecordingAgentConfigModel agentConfig = this.configManager.getConfigModel();
		this.identifier = agentConfig.getIdentifier();
		this.fileNameMask = agentConfig.getFileNameMask();
		this.rootPath = agentConfig.getRootPath();
		this.resourceHost = agentConfig.getResourceHost();
		this.resourceExtension = agentConfig.getResourceExtension();
		// Registers propertyChange, so any change on this config model restarts the whole
		// controller; shutdown removes the listener again.
		agentConfig.addPropertyChangeListener(this);

		// The last argument is true only when "/etc/freepbx.conf" exists as a regular file at this
		// startup.
		this.remoteAgent = new AsteriskRemoteAgent(this.identifier, "com.evleren.panel.asterisk.recording", new File("/etc/freepbx.conf").isFile());
		this.modelServer.publishModel(this.remoteAgent.buildMtlKey(), this.agentModel);

		this.urlPrefix = (this.fileServerSSLEnabled ? "https://" : "http://") + (this.fileServerRealmAuthEnabled ? (this.fileServerRealmAuthUsername + ":" + this.fileServerRealmAuthPassword + "@") : "") + this.resourceHost + ":" + (this.fileServerSSLEnabled ? this.sslWebPort : this.webPort) + "/recording/";
		this.model = new AsteriskRecordingModel(this.identifier, this.rootPath, this.fileNameMask, this.resourceHost, this.resourceExtension, this.urlPrefix);
		
		// Called before addDirectory, which needs FolderWatcher to register watchers during the
		// root scan.
		FolderWatcher.initialize();

		this.fileNameParser = new RecFileNameParser(this.identifier, this.fileNameMask);
		
		final File rootDirectory = new File(this.rootPath);
		
		if (rootDirectory.isDirectory()) {
			// A null parent marks the root, and its absolute path is the key that shutdown later
			// checks for in directories.
			addDirectory(null, rootDirectory.getAbsolutePath());
		}
		else {
			logger.error("Initializing path failed: {} is not a directory", rootDirectory);
		}

		this.modelServer.publishModel("com.evleren.panel.asterisk.recording.model-" + this.identifier, this.model);

		// An already open connection triggers registration now, and the listener added next covers
		// every later connect.
		if (this.connectionStatus.isConnected()) {
			this.onConnected();
		}
		this.connectionStatus.addConnectionListener(this);
	}
	
	/**
	 * Sends the unregister request only while connected, detaches both listeners and unpublishes
	 * both models. It then tears down the watched tree, which fires a remove event for each
	 * announced recording and leaves a fresh empty model for the next startup.
	 */
	public void shutdown() {
		if (this.connectionStatus.isConnected()) {
			try {
				this.communicationManagerService.getCommunicationManager().getRequestConnection().send("com.evleren.panel.server", new RemoteAgentUnregisterRequest(this.remoteAgent));
			} catch (MessageException e) {
				logger.error("Exception sending RemoteAgentUnregisterRequest: ", e);
			}
		}

		this.connectionStatus.removeConnectionListener(this);
		this.configManager.getConfigModel().removePropertyChangeListener(this);

		this.modelServer.unpublishModel(this.remoteAgent.buildMtlKey(), this.agentModel);
		
		this.modelServer.unpublishModel("com.evleren.panel.asterisk.recording.model-" + this.identifier, this.model);
		
		final File rootDirectory = new File(this.rootPath);
		
		// containsKey skips the teardown when the root was never added, for example because it was
		// not a directory, was a symlink or could not be watched.
		if (rootDirectory.isDirectory() && this.directories.containsKey(rootDirectory.getAbsolutePath())) {
			this.removeDirectory(null, rootDirectory.getAbsolutePath());
		}
		
		this.model = new AsteriskRecordingModel(this.identifier, this.rootPath, this.fileNameMask, this.resourceHost, this.resourceExtension, this.urlPrefix);
	}

	// ====================================================
	// Implemented Interface Methods
	// ====================================================
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Runs through the entire shutdown and startup process
		this.shutdown();
		
		// startup gets a null context here, so ports and the file-server SSL and auth settings
		// keep their earlier values while every config-model value is read again.
		try {
			this.startup(null);
		} catch (InvalidVariableException | InvalidOptionException e) {
			logger.error("Exception starting back up: ", e);
		}
	}
	
	@Override
	public void onConnected() {
		logger.debug("Connected to communication system, firing request.");
		try {
			// The main server answers agents on the communication manager the agent servlet provides.
			this.communicationManagerService.getCommunicationManager().getRequestConnection().send("com.evleren.panel.server", new RemoteAgentRegisterRequest(this.remoteAgent));
		} catch (MessageException e) {
			logger.error("Exception sending RemoteAgentRegisterRequest: ", e);
		}
	}

	@Override
	public void onDisconnected() {
		// do nothing
	}

	// ====================================================
	// Private Classes
	// ====================================================
	private class Directory {
		/**
		 * Absolute path, used as this directory's key both in directories and in its parent's
		 * children map.
		 */
		private final String path;
		/**
		 * Watch descriptor returned by FolderWatcher.addWatcher, kept so removeDirectory can
		 * remove exactly this watcher.
		 */
		private final int wd;
		private final Map<String, Directory> children;
		/**
		 * Absolute paths of the non-directory files added here, so removeDirectory can take each
		 * one out of its group.
		 */
		private final Set<String> recordingFiles;
		
		public Directory(final int wd, final String path) {
			this.wd = wd;
			this.path = path;
			children = new BPConcurrentHashMap<String, Directory>();
			recordingFiles = new CopyOnWriteArraySet<String>();
		}
		
		public String getPath() {
			return this.path;
		}
		
		public int getWd() {
			return this.wd;
		}
		
		public Map<String, Directory> getChildren() {
			return this.children;
		}
		
		public void addChild(final Directory child) {
			this.children.put(child.getPath(), child);
		}
		
		public void removeChild(final String childPath) {
			this.children.remove(childPath);
		}
		
		public Set<String> getRecordingFiles() {
			return this.recordingFiles;
		}
		
		public void addRecordingFile(final String recordingFilePath) {
			this.recordingFiles.add(recordingFilePath);
		}
		
		public void removeRecordingFile(final String recordingFilePath) {
			this.recordingFiles.remove(recordingFilePath);
		}
	}
	
	/**
	 * Turns folder-watch callbacks into the add, remove and rename helpers. Each callback first
	 * finds the tracked parent by its absolute path and drops the event with an error log if that
	 * parent is unknown.
	 */
	private class DirectoryWatchAdapter extends FolderWatchAdapter {
		@Override
		public void fileAdded(final String parentPath, final String address) {
			// The child is checked on disk when the event is handled, so only an existing
			// directory is added as a subtree; anything else, including a path already gone again,
			// goes through addRecording.
			final File child = new File(parentPath + File.separator + address);
			final File parent = new File(parentPath);
			
			final Directory parentDirectory = AsteriskRecordingAgentController.this.directories.get(parent.getAbsolutePath());
			if (parentDirectory == null) {
				logger.error("Failed to locate parent directory for path {}", parent.getAbsolutePath());
				return;
			}

			if (child.isDirectory()) {
				addDirectory(parentDirectory, child.getAbsolutePath());
			} 
			else {
				addRecording(parentDirectory, child.getAbsolutePath());
			}
		}

		@Override
		public void fileRemoved(final String parentPath, final String address) {
			final String removedChildPath = parentPath + File.separator + address;
			final File parent = new File(parentPath);
			
			final Directory parentDirectory = AsteriskRecordingAgentController.this.directories.get(parent.getAbsolutePath());
			if (parentDirectory == null) {
				logger.error("Failed to locate parent directory for path {}", parent.getAbsolutePath());
				return;
			}

			// A removed path can no longer be checked on disk, so it counts as a directory only if
			// it is a known child. The lookup needs parentPath plus separator plus name to match
			// the absolute path stored as that child's key.
			if (parentDirectory.getChildren().containsKey(removedChildPath)) {
				removeDirectory(parentDirectory, removedChildPath);
			}
			else {
				removeRecording(parentDirectory, removedChildPath);
			}
		}

		@Override
		public void fileRenamed(final String parentPath, final String oldIdentifier, final String address) {
			final String oldChildPath = parentPath + File.separator + oldIdentifier;
			final File renamedChild = new File(parentPath + File.separator + address);
			final File parent = new File(parentPath);
			
			final Directory parentDirectory = AsteriskRecordingAgentController.this.directories.get(parent.getAbsolutePath());
			if (parentDirectory == null) {
				logger.error("Failed to locate parent directory for path {}", parent.getAbsolutePath());
				return;
			}

			// The new name is checked on disk, and the old path is passed on as built from the
			// event without resolving it.
			if (renamedChild.isDirectory()) {
				renameDirectory(parentDirectory, oldChildPath, renamedChild.getAbsolutePath());
			}
			else {
				renameRecording(parentDirectory, oldChildPath, renamedChild.getAbsolutePath());
			}
		}
	}
	
	// ====================================================
	// Private Methods
	// ====================================================
	private void addDirectory(final Directory parentDirectoryObj, final String path) {	
		// Directories that are symlinks, fail the symlink check or fail to get a watcher are
		// skipped along with everything under them. Otherwise the directory is watched,
		// registered, linked to its parent and scanned recursively, so a whole subtree is added at
		// once.
		logger.debug("Adding directory {}", path);
		
		final File directory = new File(path);
		
		// Don't add directories that are symlinks
		try {
			if (Utilities.isSymlink(directory)) {
				logger.warn("Directory not added: Directory {} is a symlink", directory.getAbsolutePath());
				return;
			}
		} catch (IOException e) {
			logger.error("Failed to check directory for symlink", e);
			return;
		}
		
		// Add the watcher on this directory
		int wd = -1;
		// FolderWatcher signals failure with -1, and then nothing for this directory is tracked.
		if ((wd = FolderWatcher.addWatcher(directory.getAbsolutePath(), null, this.directoryWatchAdapter)) == -1) {
			logger.error("Failed to add watcher to directory {}", directory.getAbsolutePath());
			return;
		}
		
		// Create the directory object and add it to the directories map
		final Directory directoryObj = new Directory(wd, directory.getAbsolutePath());
		// Registered before its contents are scanned, so watch events that arrive during the scan
		// can already find this directory as their parent.
		this.directories.put(directory.getAbsolutePath(), directoryObj);
		
		// Add this directory to the parents children (if this isn't the root)
		if (parentDirectoryObj != null) {
			parentDirectoryObj.addChild(directoryObj);
		}
		
		// Lastly, process the files in the directory to add any directories or recordings
		for (final File child : directory.listFiles()) {
			if (child.isDirectory()) {
				// Recursion passes this new object directly, so the child is linked without a map
				// lookup.
				addDirectory(directoryObj, child.getAbsolutePath());
			}
			else {
				addRecording(directoryObj, child.getAbsolutePath());
			}
		}
	}
	
	private void removeDirectory(final Directory parentDirectoryObj, final String path) {
		// Unknown paths are only logged. Otherwise the watcher is removed first, then child
		// directories depth-first, then this directory's files (each of which may fire a remove
		// event), and last its entries in directories and in the parent's children.
		logger.debug("Removing directory {}", path);
		
		final Directory currentDirectoryObj = this.directories.get(path);
		
		if (currentDirectoryObj == null) {
			logger.error("Failed to locate directory object for path {}", path);
			return;
		}

		// Remove the watcher on this directory
		FolderWatcher.removeWatcher(currentDirectoryObj.getWd());

		// Remove the children under this directory
		for (final Directory child : currentDirectoryObj.getChildren().values()) {
			// Each recursive call also removes that child from this directory's children map.
			removeDirectory(currentDirectoryObj, child.getPath());
		}

		// Remove the recordings under this directory
		for (final String recording : currentDirectoryObj.getRecordingFiles()) {
			removeRecording(currentDirectoryObj, recording);
		}
		
		// Remove this directory from the directories map
		this.directories.remove(currentDirectoryObj.getPath());
		
		// Remove this directory from the parents children (if this isn't the root)
		if (parentDirectoryObj != null) {
			parentDirectoryObj.removeChild(currentDirectoryObj.getPath());
		}
	}

	private void renameDirectory(final Directory currentDirectoryObj, final String oldPath, final String newPath) {
		logger.debug("Renaming directory old path: {} new path: {}", oldPath, newPath);
		// A rename is handled as removing the old subtree, which fires remove events, and then
		// adding and rescanning the new path, which fires add events; no tracked path is changed
		// in place.
		removeDirectory(currentDirectoryObj, oldPath);
		addDirectory(currentDirectoryObj, newPath);
	}
	
	private void addRecording(final Directory parentDirectoryObj, final String filePath) {
		// The file is always recorded in its directory. If its group already exists it only joins
		// it, so "out-100.wav" followed by "out-100.txt" fires one add event for the first file
		// and nothing for the second.
		logger.debug("Adding recording file: {}", filePath);
		
		final File recordingFile = new File(filePath);
		
		// Groups are keyed by the path without extension, so only files that differ by extension
		// share one group.
		final String rawFileName = Utilities.getFileNameWithoutExt(recordingFile);
		// This path without extension is the key shared by recordingFileGroups, recordings and the
		// recording's file name.
		final String fullFileName = Utilities.getFilePathWithoutExt(recordingFile);
		
		parentDirectoryObj.addRecordingFile(recordingFile.getAbsolutePath());

		// Determine if we need to wait to process this recording
		Set<String> recordingFiles = this.recordingFileGroups.get(fullFileName);
		
		// If a recording file group exists for this path without extension, then we return and let the other process add all the recording extensions
		if (recordingFiles != null) {
			recordingFiles.add(recordingFile.getAbsolutePath());
			return;
		}
		
		// No recording file group exists yet for this recording, so create one, add this recording to it, and append the file group to the map
		recordingFiles = new CopyOnWriteArraySet<String>();
		recordingFiles.add(recordingFile.getAbsolutePath());
		
		// The group is stored before parsing, so a name that fails to parse still gets a group and
		// later extensions join it without producing any event.
		this.recordingFileGroups.put(fullFileName, recordingFiles);
		
		// Parse the recording file name
		if (this.fileNameParser == null) {
			logger.warn("Failed to parse recording file name: Parser not initialized");
			return;
		}
		
		AsteriskRecording asteriskRecording = null;
		
		try {
			// Only the file name without directory or extension is parsed.
			asteriskRecording = this.fileNameParser.parseRecFileName(rawFileName);
		} catch (final Exception e) {
			logger.warn("Failed to parse recording file name: {}", new Object[]{recordingFile.getAbsolutePath()}, e);
			return;
		}

		// The file name is set before the token path because setRecordingTokenFilePath derives the
		// path from it.
		asteriskRecording.setFileName(fullFileName);
		setRecordingTokenFilePath(asteriskRecording);
		
		// Parsed successfully, add the recording
		logger.debug("Adding recording object {}", asteriskRecording);
		// Stored under the group key so removeRecording finds it once the last file of the group
		// is gone.
		this.recordings.put(fullFileName, asteriskRecording);
		final AsteriskRecordingAddEvent addEvent = new AsteriskRecordingAddEvent(asteriskRecording);
		addEvent.setEventId("com.evleren.panel.server.core.asterisk.event");
		this.eventPublisher.send(addEvent);
	}

	private void removeRecording(final Directory currentDirectoryObj, final String filePath) {
		// Untracks the file from its directory and its group, and fires a remove event only when
		// that group becomes empty.
		logger.debug("Removing recording file: {}", filePath);
		
		final File recordingFile = new File(filePath);
		
		final String fullFileName = Utilities.getFilePathWithoutExt(recordingFile);
		
		currentDirectoryObj.removeRecordingFile(recordingFile.getAbsolutePath());	

		final Set<String> recordingFiles = this.recordingFileGroups.get(fullFileName);
		
		if (recordingFiles == null) {
			logger.error("Recording file group not found for file {}", fullFileName);
			return;
		}
		
		recordingFiles.remove(recordingFile.getAbsolutePath());
		
		// A group with files left still has its recording, so the recording stays announced.
		if (!recordingFiles.isEmpty()) {
			// There are still recording files belonging to this recording file, do nothing.
			return;
		}
		
		// This recording file group is empty, remove this recording file group and fire the remove recording from model action
		this.recordingFileGroups.remove(fullFileName);
		
		final AsteriskRecording recordingToRemove = this.recordings.remove(fullFileName);

		// Null here means the group's first file never parsed, so no add event was sent and no
		// remove event is due.
		if (recordingToRemove == null) {
			logger.error("Failed to locate the Asterisk Recording object for raw file path {}", fullFileName);
			return;
		}
		
		logger.debug("Removing recording object {}", recordingToRemove);
		final AsteriskRecordingRemoveEvent removeEvent = new AsteriskRecordingRemoveEvent(Collections.singleton(recordingToRemove));
		removeEvent.setEventId("com.evleren.panel.server.core.asterisk.event");
		this.eventPublisher.send(removeEvent);
	}
	
	private void renameRecording(final Directory currentDirectoryObj, final String oldPath, final String newPath) {
		// Like renameDirectory, this is a remove then an add, so the recording is announced again
		// only if the new name starts a new group and parses.
		logger.debug("Removing recording old file name: {} to new file name: {}", oldPath, newPath);
		removeRecording(currentDirectoryObj, oldPath);
		addRecording(currentDirectoryObj, newPath);
	}
	
	private void setRecordingTokenFilePath(final AsteriskRecording asteriskRecording) {
		// With root "/rec", fileName "/rec/a/out-100" and extension "mp3", the token path is
		// "a/out-100.mp3". Only a leading rootPath is removed.
		final String fileName = asteriskRecording.getFileName();
		// A file name outside rootPath is kept whole, so "/other/x" with extension "mp3" gives
		// "other/x.mp3".
		final String tokenPathPrefix = fileName.startsWith(this.rootPath) ? fileName.substring(this.rootPath.length()) : fileName;
		// replaceFirst strips a single leading slash, so a root given with or without a trailing
		// slash gives the same relative path.
		final String tokenFilePath = tokenPathPrefix.startsWith("/") ? tokenPathPrefix.replaceFirst("/", "") : tokenPathPrefix;		
		
		asteriskRecording.setTokenFilePath(tokenFilePath + "." + this.resourceExtension);
	}
}
