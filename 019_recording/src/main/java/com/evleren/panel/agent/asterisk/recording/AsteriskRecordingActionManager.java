/*
 * Handles requests for one recording agent, on a request channel whose name ends with the
 * configured identifier. It can delete every file that shares a recording's base name under the
 * configured root, or run the one_touch_record.php script for a channel. startup reads the
 * identifier through the config manager and registers this listener, so both setters must be
 * called first. handleRequest picks a private handler by the request's runtime type, and actions
 * are ignored.
 */
package com.evleren.panel.agent.asterisk.recording;

import com.evleren.panel.lib.asterisk.request.AsteriskRecordingDeleteRequest;
import com.evleren.panel.lib.asterisk.request.FreePBXOneTouchRecordReply;
import com.evleren.panel.lib.asterisk.request.FreePBXOneTouchRecordRequest;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskRecordingActionManager implements RequestServer.RequestListener {

	private static final Logger logger = LoggerFactory.getLogger(AsteriskRecordingActionManager.class);
	
	/**
	 * Set in startup and reused by shutdown, so the unregistered channel name matches the
	 * registered one even if the config has changed since.
	 */
	private String identifier;
	private AsteriskRecordingConfigManager configManager;
	private RequestServer requestServer;

	// ====================================================
	// Setters
	// ====================================================
	public void setAsteriskRecordingConfigManager(final AsteriskRecordingConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setRequestServer(final RequestServer requestServer) {
		this.requestServer = requestServer;
	}

	// ====================================================
	// Lifecycle Methods
	// ====================================================
	public void startup() {
		logger.debug("Starting up");
		
		// Read once per startup, so an identifier change in the config only affects the channel
		// name after the next startup.
		this.identifier = this.configManager.getConfigModel().getIdentifier();

		this.requestServer.registerRequestListener("com.evleren.panel.asterisk.recording.request-" + this.identifier, this);
	}
	
	public void shutdown() {
		logger.info("Shutting down");
		this.requestServer.unregisterRequestListener("com.evleren.panel.asterisk.recording.request-" + this.identifier);
	}

	// ====================================================
	// Request Handling
	// ====================================================
	private Reply handle(final AsteriskRecordingDeleteRequest request) {
		// Resolves the requested name to a canonical file and rejects anything outside the root.
		// It then deletes every regular file in that file's parent directory that the filter
		// accepts, and stops at the first deletion that fails, so later matches stay in place.
		logger.debug("Handling AsteriskRecordingDeleteRequest recording:{}", request.getFileName());
		
		// We don't really know what we want to delete, seeing as asterisk
		// will generate some different extensions, so we delete everything in the folder
		// with that basefilename
		final File recordingFile = new File(request.getFileName());
		
		final File canonicalRecordingFile;
		try {
			// Canonicalising resolves ".." segments and symlinks before the root check, so
			// "/rec/../etc/x" is compared as "/etc/x" and rejected.
			canonicalRecordingFile = recordingFile.getCanonicalFile();
			if (!isUnderRootPath(canonicalRecordingFile)) {
				return new Reply(new Exception("Recording file is not located under the recording root path: " + recordingFile.getAbsolutePath()));
			}
		} catch (final IOException e) {
			// An I/O failure while resolving the path is returned as the reply's error instead of
			// being thrown to the request server.
			return new Reply(e);
		}
		
		// Matches every file whose name is the recording's base name, alone or followed by an
		// extension. For example, base "out-100" matches "out-100.wav" and "out-100.txt".
		final File[] matchingFiles = canonicalRecordingFile.getParentFile().listFiles(new RecordingFileNameFilter(canonicalRecordingFile.getName()));
		// listFiles gives null when the parent is not a listable directory, and that case is
		// answered as an empty, successful reply.
		if (matchingFiles == null) {
			return new Reply();
		}
		
		for (final File file : matchingFiles) {
			// Directories whose names match are skipped, not deleted.
			if (file.isFile()) {
				if (!file.delete()) {
					return new Reply(new Exception("Failed to delete recording file: " + recordingFile.getAbsolutePath()));
				}
			}
		}
		
		return new Reply();
	}

	private boolean isUnderRootPath(final File canonicalFile) throws IOException {
		// The root is read from the config model on every call, so it follows config changes
		// without a restart.
		final File rootDirectory = new File(this.configManager.getConfigModel().getRootPath()).getAbsoluteFile().getCanonicalFile();
		// Path.startsWith compares whole name elements, so with root "/rec" the path "/rec/a/x"
		// passes but "/records/x" does not, and the root itself is refused.
		return canonicalFile.toPath().startsWith(rootDirectory.toPath()) && !canonicalFile.equals(rootDirectory);
	}

	/**
	 * The script runs only when it exists as a regular file, and this thread waits until it exits.
	 * A non-zero exit code or any exception, including an interrupt while waiting, becomes an
	 * error reply.
	 */
	private FreePBXOneTouchRecordReply handle(final FreePBXOneTouchRecordRequest request) {
		
		logger.debug("Handling FreePBXOneTouchRecordRequest channelName:{}", request.getChannelName());
		
		final File freepcbxOneTouchRecordScript = new File("/var/lib/asterisk/bin/one_touch_record.php");	
		if (freepcbxOneTouchRecordScript.isFile()) {
			try {
				// Pass the channel name as a single argument so it cannot add further arguments
				final Process p = Runtime.getRuntime().exec(new String[] {"php", freepcbxOneTouchRecordScript.getAbsolutePath(), String.valueOf(request.getChannelName())});
				
				final int exitVal = p.waitFor();
				
				if (exitVal != 0) {
					return new FreePBXOneTouchRecordReply(new Exception("Call to FreePBX one touch record script exited with non 0 value: " + exitVal));
				}
			} catch (final Exception e) {
				return new FreePBXOneTouchRecordReply(e);
			}
		}
		
		// Reaching here means the script was missing or exited with 0, so the flag is false only
		// when no script file exists.
		return new FreePBXOneTouchRecordReply(freepcbxOneTouchRecordScript.isFile());
	}

	// ====================================================
	// Implemented Interface Methods
	// ====================================================
	@SuppressWarnings("unused")
	@Override
	public void handleAction(final Action action) {
		// do nothing
	}

	/**
	 * Dispatches on the runtime type, and any other request type is logged and answered with null.
	 */
	@Override
	public Reply handleRequest(Request request) {
		if (request instanceof AsteriskRecordingDeleteRequest) {
			return handle((AsteriskRecordingDeleteRequest) request);
		}
		else if (request instanceof FreePBXOneTouchRecordRequest) {
			return handle((FreePBXOneTouchRecordRequest) request);
		}
		
		logger.error("Received event with unknown type");
		return null;
	}
	
	// ====================================================
	// Private Classes
	// ====================================================
	private class RecordingFileNameFilter implements FileFilter {
		
		/**
		 * Base name of the recording; the filter accepts "out-100" itself but not "out-1000.wav"
		 * or "out-100-b.wav", because a dot must follow the base name directly.
		 */
		private final String prefix;
		
		public RecordingFileNameFilter(final String prefix) {
			this.prefix = prefix;
		}
		
		@Override
		public boolean accept(File pathName) {
			final String name = pathName.getName();
			return name.equals(prefix) || name.startsWith(prefix + ".");
		}
		
	}
}
