/*
 * Mirrors voicemail data from remote Asterisk voicemail models into the core server's PBX model,
 * creating voicemail box groups, boxes, folders and voicemails that track their Asterisk
 * counterparts. Construction waits for the main server configuration model and then listens for
 * agent changes; once an identifier is both listed as a voicemail agent and present as a remote
 * agent, the driver subscribes to that agent's voicemail model. Each model is walked top-down
 * through contexts, boxes, folders and messages. Every level registers a listener on its child
 * collection and records its PBX counterpart in a pair of maps, one for each direction. Asterisk
 * INBOX and OLD folders collapse into one PBX inbox folder, and read state follows the folder
 * type. Extension configuration changes and newly added PBX extensions rebind extensions to boxes,
 * and pending read/unread marks let a message that changes folder keep its PBX voicemail.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailBox;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailContext;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.model.VoiceMailBox;
import com.evleren.panel.lib.pbx.model.VoiceMailBoxGroup;
import com.evleren.panel.lib.pbx.model.VoiceMailFolder;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every listener below calls back into this instance and shares its maps, so the add and remove
 * helpers must keep both directions of each map pair in step.
 */
public class VoiceMailDriver {

	private AsteriskDriver asteriskDriver;
	private ConfigurationModel mainServerConfigurationModel;
	/**
	 * Set to true by MainServerConfigurationModelListener; the constructor blocks on it before
	 * using mainServerConfigurationModel.
	 */
	private WaitableBoolean mainServerConfigurationModelAvailable;
	/**
	 * Identifiers that currently have a model listener registered;
	 * checkForAsteriskVoiceMailModelBindState uses it so that listeners are added and removed only
	 * on a real change of state.
	 */
	private Set<String> requestingIdentifiers;
	private Set<RemoteAgent> boundRemoteAgents;

	private Map<String, AsteriskVoiceMailModel> asteriskVoiceMailModels;
	/**
	 * Keyed by context name rather than by context object, so contexts of the same name from
	 * several agents share one PBX box group; the group lives until the last context in the set is
	 * removed.
	 */
	private Map<String, Set<AsteriskVoiceMailContext>> vmBoxGroupToAsteriskVMContextMap;
	/**
	 * Filled and emptied together with the reverse map on the next line; the folder and voicemail
	 * helpers look boxes up here and throw if a box is missing.
	 */
	private Map<AsteriskVoiceMailBox, VoiceMailBox> asteriskVoiceMailBoxToVoiceMailBoxMap;
	private Map<VoiceMailBox, AsteriskVoiceMailBox> voiceMailBoxToAsterskVoiceMailBoxMap;

	/**
	 * Holds only non-inbox folders; INBOX and OLD are resolved by name against the shared PBX
	 * inbox folder instead.
	 */
	private Map<AsteriskVoiceMailFolder, VoiceMailFolder> asteriskVoiceMailFolderToVoiceMailFolderMap;
	private Map<VoiceMailFolder, AsteriskVoiceMailFolder> voiceMailFolderToAsteriskVoiceMailFolderMap;
	
	private Map<AsteriskVoiceMail, VoiceMail> asterskVoiceMailToVoiceMailMap;
	private Map<VoiceMail, AsteriskVoiceMail> voiceMailToAsteriskVoiceMailMap;
	/**
	 * Keyed by Asterisk voicemail identifier; while a mark is present, removal of a voicemail with
	 * that identifier is skipped and the next add with it rebinds the existing PBX voicemail.
	 */
	private Map<String, AsteriskVoiceMail> voiceMailReadUnreadMarks;
	
	private MainServerConfigurationModelListener mainServerConfigurationModelListener;
	private RemoteAgentListener remoteAgentListener;
	private RegisteredAgentListener registeredAgentListener;
	private AsteriskVoiceMailModelListener asteriskVoiceMailModelListener;
	private AsteriskVoiceMailContextListener asteriskVoiceMailContextListener;
	private AsteriskVoiceMailBoxListener asteriskVoiceMailBoxListener;
	private AsteriskVoiceMailFolderListener asteriskVoiceMailFolderListener;
	private AsteriskVoiceMailListener asteriskVoiceMailListener;
	private AsteriskExtensionConfigCollectionListener asteriskExtensionConfigCollectionListener;
	private AsteriskExtensionVoiceMailConfigListener asteriskExtensionVoiceMailConfigListener;
	private PBXExtensionAdditionListener pbxExtensionAdditionListener;

	private static final Logger logger = LoggerFactory.getLogger(VoiceMailDriver.class);

	/**
	 * Builds the empty maps and listeners, then subscribes to the main server configuration model
	 * and waits for it. If it does not arrive within 5000 ms, or any step throws, the error is
	 * logged and the constructor returns early, leaving no collection listeners registered, so the
	 * driver then never reacts to agents, extensions or voicemail.
	 */
	public VoiceMailDriver(AsteriskDriver asteriskDriver) {
		this.asteriskDriver = asteriskDriver;
		// Copy-on-write sets allow the listener threads to read and change these sets while others
		// iterate them.
		this.requestingIdentifiers = new CopyOnWriteArraySet<String>();
		this.boundRemoteAgents = new CopyOnWriteArraySet<RemoteAgent>();

		vmBoxGroupToAsteriskVMContextMap = new ConcurrentHashMap<String, Set<AsteriskVoiceMailContext>>();

		asteriskVoiceMailBoxToVoiceMailBoxMap = new ConcurrentHashMap<AsteriskVoiceMailBox, VoiceMailBox>();
		voiceMailBoxToAsterskVoiceMailBoxMap = new ConcurrentHashMap<VoiceMailBox, AsteriskVoiceMailBox>();
		asteriskVoiceMailFolderToVoiceMailFolderMap = new ConcurrentHashMap<AsteriskVoiceMailFolder, VoiceMailFolder>();
		voiceMailFolderToAsteriskVoiceMailFolderMap = new ConcurrentHashMap<VoiceMailFolder, AsteriskVoiceMailFolder>();

		asterskVoiceMailToVoiceMailMap = new ConcurrentHashMap<AsteriskVoiceMail, VoiceMail>();
		voiceMailToAsteriskVoiceMailMap = new ConcurrentHashMap<VoiceMail, AsteriskVoiceMail>();
		
		asteriskVoiceMailModels = new ConcurrentHashMap<String, AsteriskVoiceMailModel>();
		voiceMailReadUnreadMarks = new ConcurrentHashMap<String, AsteriskVoiceMail>();

		mainServerConfigurationModelAvailable = new WaitableBoolean();

		mainServerConfigurationModelListener = new MainServerConfigurationModelListener();
		remoteAgentListener = new RemoteAgentListener();
		registeredAgentListener = new RegisteredAgentListener();
		asteriskVoiceMailModelListener = new AsteriskVoiceMailModelListener();
		asteriskVoiceMailContextListener = new AsteriskVoiceMailContextListener();
		asteriskVoiceMailBoxListener = new AsteriskVoiceMailBoxListener();
		asteriskVoiceMailFolderListener = new AsteriskVoiceMailFolderListener();
		asteriskVoiceMailListener = new AsteriskVoiceMailListener();
		asteriskExtensionConfigCollectionListener = new AsteriskExtensionConfigCollectionListener();
		asteriskExtensionVoiceMailConfigListener = new AsteriskExtensionVoiceMailConfigListener();
		pbxExtensionAdditionListener = new PBXExtensionAdditionListener();

		// Registering the listener may deliver the model on another thread; waitUntilTrue returns
		// false on timeout, which is turned into an exception so it takes the same early-return
		// path.
		try {
			asteriskDriver.getAsteriskManager().getCommunicationService().getModelTransportConnection().addModelListener("com.evleren.panel.server.model.config", mainServerConfigurationModelListener);
			if(!mainServerConfigurationModelAvailable.waitUntilTrue(5000L))
				throw new AsteriskDriverException("Timeout while waiting for main server configuration model@com.evleren.panel.server.model.config");
		} catch(Exception e) {
			logger.error("Failed to get main server configuration model", e);
			return;
		}

		// These registrations come only after the wait, because the remote agent listener on the
		// next line dereferences mainServerConfigurationModel.
		asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().addCollectionChangeListener("voiceMailAgentIdentifier", registeredAgentListener);
		mainServerConfigurationModel.addCollectionChangeListener("remoteAgent", remoteAgentListener);
		asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().addCollectionChangeListener("extension", asteriskExtensionConfigCollectionListener);
		// Lets extensions created later pick up a box that already exists; see addPBXExtension.
		getPbxModel().addCollectionChangeListener("extension", pbxExtensionAdditionListener);
	}

	private PBXModel getPbxModel() {
		return asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
	}

	public Set<RemoteAgent> getBoundRemoteAgents() {
		return boundRemoteAgents;
	}

	/**
	 * A second mark with the same identifier replaces the first, because the map is keyed by
	 * identifier.
	 */
	public void addVoiceMailReadUneadMark(AsteriskVoiceMail asteriskVoiceMail) {
		logger.debug("Adding voicemail read/unread mark for asterisk voicemail {}", asteriskVoiceMail);
		voiceMailReadUnreadMarks.put(asteriskVoiceMail.getIdentifier(), asteriskVoiceMail);
	}
	
	public void removeVoiceMailReadUnreadMark(AsteriskVoiceMail asteriskVoiceMail) {
		logger.debug("Removing voicemail read/unread mark for asterisk voicemail {}", asteriskVoiceMail);
		voiceMailReadUnreadMarks.remove(asteriskVoiceMail.getIdentifier());
	}
	
	/**
	 * Maps an Asterisk folder to the PBX folder that holds its messages. The Asterisk box must
	 * already be in asteriskVoiceMailBoxToVoiceMailBoxMap; otherwise the lookup on the next lines
	 * dereferences null.
	 */
	private VoiceMailFolder getVoiceMailFolderFromAsteriskVoiceMailFolder(AsteriskVoiceMailFolder asteriskVoiceMailFolder) {
		// INBOX and OLD asterisk folders share the single inbox voicemail folder
		if(asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.INBOX || asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.OLD) {
			VoiceMailBox voiceMailBox = asteriskVoiceMailBoxToVoiceMailBoxMap.get(asteriskVoiceMailFolder.getVoiceMailBox());
			return voiceMailBox.getVoiceMailFolders().get("name", AsteriskVoiceMailFolder.Type.INBOX.toString());
		} else {
			return asteriskVoiceMailFolderToVoiceMailFolderMap.get(asteriskVoiceMailFolder);
		}
	}

	public AsteriskVoiceMail getAsteriskVoiceMailFromVoiceMail(VoiceMail voiceMail) {
		return voiceMailToAsteriskVoiceMailMap.get(voiceMail);
	}
	
	/**
	 * The reverse of the method above: the PBX inbox resolves to the Asterisk OLD folder of the
	 * mapped box, not to INBOX, and every other folder goes through the folder map.
	 */
	public AsteriskVoiceMailFolder getAsteriskVoiceMailFolderFromVoiceMailFolder(VoiceMailFolder voiceMailFolder) {
		if(voiceMailFolder.getName().equals(AsteriskVoiceMailFolder.Type.INBOX.toString())) {
			AsteriskVoiceMailBox asteriskVoiceMailBox = voiceMailBoxToAsterskVoiceMailBoxMap.get(voiceMailFolder.getVoiceMailBox());
			return asteriskVoiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.OLD);
		} else {
			return voiceMailFolderToAsteriskVoiceMailFolderMap.get(voiceMailFolder);
		}
	}

	public AsteriskVoiceMailBox getAsteriskVoiceMailBoxFromVoiceMailBox(VoiceMailBox voiceMailBox) {
		return voiceMailBoxToAsterskVoiceMailBoxMap.get(voiceMailBox);
	}

	/**
	 * Synchronized because model tasks from AsteriskVoiceMailModelListener run on the task
	 * executor, so an add and a remove of models could otherwise interleave. The context listener
	 * is attached before the existing contexts are walked, so contexts added later are also seen.
	 */
	private synchronized void addAsteriskVoiceMailModel(AsteriskVoiceMailModel asteriskVoiceMailModel) throws AsteriskDriverException {
		logger.debug("Adding asterisk voicemail model {}", asteriskVoiceMailModel);
		asteriskVoiceMailModel.addCollectionChangeListener("context", asteriskVoiceMailContextListener);
		asteriskVoiceMailModels.put(asteriskVoiceMailModel.getIdentifier(), asteriskVoiceMailModel);

		for(AsteriskVoiceMailContext context : asteriskVoiceMailModel.getContexts()) {
			addAsteriskVoiceMailContext(context);
		}
	}

	/**
	 * Detaches the context listener before tearing down, so context events from this model stop
	 * reaching the driver while its contexts are removed.
	 */
	private synchronized void removeAsteriskVoiceMailModel(AsteriskVoiceMailModel asteriskVoiceMailModel) throws AsteriskDriverException {
		logger.debug("Removing asterisk voicemail model {}", asteriskVoiceMailModel);
		asteriskVoiceMailModel.removeCollectionChangeListener("context", asteriskVoiceMailContextListener);
		asteriskVoiceMailModels.remove(asteriskVoiceMailModel.getIdentifier());

		for(AsteriskVoiceMailContext context : asteriskVoiceMailModel.getContexts()) {
			removeAsteriskVoiceMailContext(context);
		}
	}

	public AsteriskVoiceMailModel getAsteriskVoicemailModel(String identifier) {
		return asteriskVoiceMailModels.get(identifier);
	}

	/**
	 * Creates the PBX box group only for the first context seen under a given name, tagged with
	 * that context's model identifier. For example, if two agents each have a context called
	 * "default", the first creates one group and the second only joins the set, which then holds
	 * two contexts. The existing boxes are then added.
	 */
	private void addAsteriskVoiceMailContext(AsteriskVoiceMailContext asteriskVoiceMailContext) throws AsteriskDriverException {
		logger.debug("Adding asterisk voicemail context {}", asteriskVoiceMailContext);
		asteriskVoiceMailContext.addCollectionChangeListener("voiceMailBox", asteriskVoiceMailBoxListener);

		String contextName = asteriskVoiceMailContext.getContext();
		Set<AsteriskVoiceMailContext> asteriskVoiceMailContextSet = vmBoxGroupToAsteriskVMContextMap.get(contextName);
		if(asteriskVoiceMailContextSet == null) {
			// This VoiceMailBoxGroup object is used only on this path; later code finds the group
			// by name in the PBX model.
			VoiceMailBoxGroup voiceMailBoxGroup = new VoiceMailBoxGroup(asteriskVoiceMailContext.getModel().getIdentifier(), asteriskVoiceMailContext.getContext());
			asteriskVoiceMailContextSet = new HashSet<AsteriskVoiceMailContext>();
			vmBoxGroupToAsteriskVMContextMap.put(contextName, asteriskVoiceMailContextSet);
			logger.debug("Adding voicemail box group {}", voiceMailBoxGroup);
			getPbxModel().addVoiceMailBoxGroup(voiceMailBoxGroup);
		}
		asteriskVoiceMailContextSet.add(asteriskVoiceMailContext);

		for(AsteriskVoiceMailBox asteriskVoiceMailBox : asteriskVoiceMailContext.getVoiceMailBoxes()) {
			addAsteriskVoiceMailBox(asteriskVoiceMailContext, asteriskVoiceMailBox);
		}
	}

	/**
	 * Removes boxes first, then drops the context from its name set; the PBX group is removed only
	 * when no other model still has a context of that name. If no group is found, the method
	 * throws before touching any box.
	 */
	private void removeAsteriskVoiceMailContext(AsteriskVoiceMailContext asteriskVoiceMailContext) throws AsteriskDriverException {
		logger.debug("Removing asterisk voicemail context {}", asteriskVoiceMailContext);
		asteriskVoiceMailContext.removeCollectionChangeListener("voiceMailBox", asteriskVoiceMailBoxListener);

		String contextName = asteriskVoiceMailContext.getContext();
		VoiceMailBoxGroup voiceMailBoxGroup = getPbxModel().getVoiceMailBoxGroups().get("name", contextName);
		if(voiceMailBoxGroup == null)
			throw new AsteriskDriverException("Failed to locate voicemail box group for asterisk voicemail context " + asteriskVoiceMailContext);

		// Boxes are removed while the group still exists, because removeAsteriskVoiceMailBox looks
		// the group up by name and throws if it is missing.
		for(AsteriskVoiceMailBox asteriskVoiceMailBox : asteriskVoiceMailContext.getVoiceMailBoxes()) {
			removeAsteriskVoiceMailBox(asteriskVoiceMailContext, asteriskVoiceMailBox);
		}
		
		Set<AsteriskVoiceMailContext> asteriskVoiceMailContextSet = vmBoxGroupToAsteriskVMContextMap.get(contextName);
		if(asteriskVoiceMailContextSet == null)
			throw new AsteriskDriverException("Failed to locate asterisk voice mail set associated with the voice mail box group for context " + asteriskVoiceMailContext);
		asteriskVoiceMailContextSet.remove(asteriskVoiceMailContext);
		if(asteriskVoiceMailContextSet.isEmpty()) {
			vmBoxGroupToAsteriskVMContextMap.remove(contextName);			
			logger.debug("Removing voicemail box group {}", voiceMailBoxGroup);
			getPbxModel().removeVoiceMailBoxGroup(voiceMailBoxGroup);
		}
	}

	/**
	 * Requires the box group created by addAsteriskVoiceMailContext. The new PBX box is bound to
	 * every extension configuration whose voiceMailBox equals the box name and whose
	 * voiceMailContext equals the context. For example, box "100" in context "default" binds a
	 * configuration with ("default", "100") and skips one with ("sales", "100"). If a
	 * configuration has no PBX extension, the method throws with earlier extensions already bound
	 * and the box not yet mapped.
	 */
	private void addAsteriskVoiceMailBox(AsteriskVoiceMailContext asteriskVoiceMailContext, AsteriskVoiceMailBox asteriskVoiceMailBox) throws AsteriskDriverException {
		logger.debug("Adding asterisk voicemail box {}", asteriskVoiceMailBox);
		asteriskVoiceMailBox.addCollectionChangeListener("folder", asteriskVoiceMailFolderListener);

		String contextName = asteriskVoiceMailContext.getContext();
		VoiceMailBoxGroup voiceMailBoxGroup = getPbxModel().getVoiceMailBoxGroups().get("name", contextName);
		if(voiceMailBoxGroup == null)
			throw new AsteriskDriverException("Failed to locate voicemail box group for asterisk voicemail context " + asteriskVoiceMailContext);

		VoiceMailBox voiceMailBox = new VoiceMailBox(voiceMailBoxGroup, asteriskVoiceMailBox.getName());

		Set<AsteriskExtensionConfiguration> extensions = asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getExtensions().getAll("voiceMailBox", asteriskVoiceMailBox.getName());
		Extension extension = null;
		for(AsteriskExtensionConfiguration ext : extensions) {
			if(ext.getVoiceMailContext().equals(asteriskVoiceMailContext.getContext())) {
				extension = getPbxModel().getExtensions().get("configurationId", ext.getId());
				if(extension == null)
					throw new AsteriskDriverException("Failed to locate the pbx extension for asterisk extension configuration " + ext);
				logger.debug("Setting voicemail box {} on extension {}", voiceMailBox, extension);
				extension.setVoiceMailBox(voiceMailBox);
				voiceMailBox.addExtension(extension);
			}
		}

		// The maps are filled before the folders are walked, because addAsteriskVoiceMailFolder
		// looks the box up in this map.
		asteriskVoiceMailBoxToVoiceMailBoxMap.put(asteriskVoiceMailBox, voiceMailBox);
		voiceMailBoxToAsterskVoiceMailBoxMap.put(voiceMailBox, asteriskVoiceMailBox);
		logger.debug("Adding voicemail box {} to voicemail box group {}", voiceMailBox, voiceMailBoxGroup);
		voiceMailBoxGroup.addVoiceMailBox(voiceMailBox);

		for(AsteriskVoiceMailFolder asteriskVoiceMailFolder : asteriskVoiceMailBox.getFolders()) {
			addAsteriskVoiceMailFolder(asteriskVoiceMailBox, asteriskVoiceMailFolder);
		}
	}

	/**
	 * The mirror of addAsteriskVoiceMailBox: unsets the box on the matching extensions, removes
	 * the folders, then unmaps the box and drops it from its group. This path sets the extension's
	 * box to null but does not call removeExtension on the box.
	 */
	private void removeAsteriskVoiceMailBox(AsteriskVoiceMailContext asteriskVoiceMailContext, AsteriskVoiceMailBox asteriskVoiceMailBox) throws AsteriskDriverException {
		logger.debug("Removing asterisk voicemail box {}", asteriskVoiceMailBox);
		asteriskVoiceMailBox.removeCollectionChangeListener("folder", asteriskVoiceMailFolderListener);

		String contextName = asteriskVoiceMailContext.getContext();
		VoiceMailBoxGroup voiceMailBoxGroup = getPbxModel().getVoiceMailBoxGroups().get("name", contextName);
		if(voiceMailBoxGroup == null)
			throw new AsteriskDriverException("Failed to locate voicemail box group for asterisk voicemail context " + asteriskVoiceMailContext);

		VoiceMailBox voiceMailBox = asteriskVoiceMailBoxToVoiceMailBoxMap.get(asteriskVoiceMailBox);
		if(voiceMailBox == null)
			throw new AsteriskDriverException("Failed to locate voicemail box for asterisk voicemail box " + asteriskVoiceMailBox);


		Set<AsteriskExtensionConfiguration> extensions = asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getExtensions().getAll("voiceMailBox", asteriskVoiceMailBox.getName());
		Extension extension = null;
		for(AsteriskExtensionConfiguration ext : extensions) {
			if(ext.getVoiceMailContext().equals(asteriskVoiceMailContext.getContext())) {
				extension = getPbxModel().getExtensions().get("configurationId", ext.getId());
				if(extension == null)
					throw new AsteriskDriverException("Failed to locate the pbx extension for asterisk extension configuration " + ext);
				logger.debug("Unsetting voicemail box {} on extension {}", voiceMailBox, extension);
				extension.setVoiceMailBox((VoiceMailBox)null);
			}
		}

		// Folders go before the box is unmapped, because removeAsteriskVoiceMailFolder looks the
		// box up and throws if it is gone.
		for(AsteriskVoiceMailFolder asteriskVoiceMailFolder : asteriskVoiceMailBox.getFolders()) {
			removeAsteriskVoiceMailFolder(asteriskVoiceMailBox, asteriskVoiceMailFolder);
		}
		
		asteriskVoiceMailBoxToVoiceMailBoxMap.remove(asteriskVoiceMailBox);
		voiceMailBoxToAsterskVoiceMailBoxMap.remove(voiceMailBox);
		logger.debug("Removing voicemail box {} from voicemail box group {}", voiceMailBox, voiceMailBoxGroup);
		voiceMailBoxGroup.removeVoiceMailBox(voiceMailBox);
	}

	/**
	 * For INBOX or OLD, the first of the pair to arrive creates the shared PBX inbox folder
	 * (priority 0, unread image, flag true); the second finds it by name and leaves isAdd false.
	 * Every other type always gets a new PBX folder with priority, image and i18n key from the
	 * static helpers, and only those folders enter the folder maps. Existing messages are then
	 * handed to the task executor, one task each, so they may appear after this method returns.
	 */
	private void addAsteriskVoiceMailFolder(AsteriskVoiceMailBox asteriskVoiceMailBox, AsteriskVoiceMailFolder asteriskVoiceMailFolder) throws AsteriskDriverException {
		logger.debug("Adding asterisk voice mail folder {}", asteriskVoiceMailFolder);
		asteriskVoiceMailFolder.addCollectionChangeListener("voiceMail", asteriskVoiceMailListener);

		VoiceMailBox voiceMailBox = asteriskVoiceMailBoxToVoiceMailBoxMap.get(asteriskVoiceMailBox);
		if(voiceMailBox == null)
			throw new AsteriskDriverException("Failed to locate voicemail box for asterisk voicemail box " + asteriskVoiceMailBox);

		VoiceMailFolder voiceMailFolder = null;
		boolean isAdd = false;
		boolean isInbox = false;
		if(asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.INBOX || asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.OLD) {
			isInbox = true;
			voiceMailFolder = voiceMailBox.getVoiceMailFolders().get("name", AsteriskVoiceMailFolder.Type.INBOX.toString());
			if(voiceMailFolder == null) {
				voiceMailFolder = new VoiceMailFolder(voiceMailBox, AsteriskVoiceMailFolder.Type.INBOX.toString(), 0, "voicemail_unread.png", true);
				voiceMailFolder.setI18nKey(getI18nKeyFromAsteriskVoiceMailFolder(asteriskVoiceMailFolder));
				isAdd = true;
			}
		} else {
			voiceMailFolder = new VoiceMailFolder(voiceMailBox, asteriskVoiceMailFolder.getType().toString(), getAsteriskVoiceMailFolderPrioirty(asteriskVoiceMailFolder), getAsteriskVoiceMailFolderImageName(asteriskVoiceMailFolder), false);
			voiceMailFolder.setI18nKey(getI18nKeyFromAsteriskVoiceMailFolder(asteriskVoiceMailFolder));
			isAdd = true;
		}

		if(isAdd) {
			if(!isInbox) {
				asteriskVoiceMailFolderToVoiceMailFolderMap.put(asteriskVoiceMailFolder, voiceMailFolder);
				voiceMailFolderToAsteriskVoiceMailFolderMap.put(voiceMailFolder, asteriskVoiceMailFolder);
			}
			logger.debug("Adding voicemail folder {} to voicemail box {}", voiceMailFolder, voiceMailBox);
			// The folder is added to the box before any voicemail task is submitted, because each
			// task resolves the PBX folder through the box.
			voiceMailBox.addVoiceMailFolder(voiceMailFolder);
		}

		TaskExecutorService vmExecutor = asteriskDriver.getAsteriskManager().getTaskExecutorService();

		for(final AsteriskVoiceMail asteriskVoiceMail : asteriskVoiceMailFolder.getVoiceMail()) {
			vmExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						addAsteriskVoiceMail(asteriskVoiceMailFolder, asteriskVoiceMail);
					} catch (AsteriskDriverException e) {
						logger.error("Faile to add asterisk voicemail", e);
					}
				}
			});
		}
	}

	/**
	 * A non-inbox folder is always removed and must be mapped. The shared inbox folder is removed
	 * only when the Asterisk box no longer lists either an INBOX or an OLD folder. During
	 * removeAsteriskVoiceMailBox both are still listed, so only their messages are removed here.
	 * Unlike the add path, messages are removed synchronously, before the folder.
	 */
	private void removeAsteriskVoiceMailFolder(AsteriskVoiceMailBox asteriskVoiceMailBox, AsteriskVoiceMailFolder asteriskVoiceMailFolder) throws AsteriskDriverException {
		logger.debug("Removing asterisk voice mail folder {}", asteriskVoiceMailFolder);
		asteriskVoiceMailFolder.removeCollectionChangeListener("voiceMail", asteriskVoiceMailListener);

		VoiceMailBox voiceMailBox = asteriskVoiceMailBoxToVoiceMailBoxMap.get(asteriskVoiceMailBox);
		if(voiceMailBox == null)
			throw new AsteriskDriverException("Failed to locate voicemail box for asterisk voicemail box " + asteriskVoiceMailBox);

		VoiceMailFolder voiceMailFolder = null;
		boolean isRemove = false;
		boolean isInbox = false;
		if(asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.INBOX || asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.OLD) {
			isInbox = true;
			// the shared inbox folder goes only when neither INBOX nor OLD is left
			if(asteriskVoiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.INBOX) == null && asteriskVoiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.OLD) == null) {
				isRemove = true;
				voiceMailFolder = voiceMailBox.getVoiceMailFolders().get("name", AsteriskVoiceMailFolder.Type.INBOX.toString());
				if(voiceMailFolder == null)
					throw new AsteriskDriverException("Failed to locate inbox voicemail folder");
			}
		} else {
			voiceMailFolder = asteriskVoiceMailFolderToVoiceMailFolderMap.get(asteriskVoiceMailFolder);
			if(voiceMailFolder == null)
				throw new AsteriskDriverException("Failed to locate the voicemail folder for asterisk voicemail folder " + asteriskVoiceMailFolder);
			isRemove = true;
		}

		// Messages go first, while the folder can still be resolved by
		// getVoiceMailFolderFromAsteriskVoiceMailFolder.
		for(AsteriskVoiceMail asteriskVoiceMail : asteriskVoiceMailFolder.getVoiceMail()) {
			removeAsteriskVoiceMail(asteriskVoiceMailFolder, asteriskVoiceMail);
		}

		if(isRemove) {
			if(!isInbox) {
				asteriskVoiceMailFolderToVoiceMailFolderMap.remove(asteriskVoiceMailFolder);
				voiceMailFolderToAsteriskVoiceMailFolderMap.remove(voiceMailFolder);
			}
			logger.debug("Removing voicemail folder {} from voicemail box {}", voiceMailFolder, voiceMailBox);
			voiceMailBox.removeVoiceMailFolder(voiceMailFolder);
		}
	}

	/**
	 * Only messages in INBOX count as unread; OLD and every other folder give read. With no
	 * pending mark, a new PBX voicemail is built with the time scaled by 1000 (for example 90
	 * becomes 90000) and is added to the PBX model and its folder. With a mark, the existing PBX
	 * voicemail is re-keyed to the new Asterisk object and only its read flag changes. It is not
	 * moved between PBX folders, and for INBOX and OLD that is the same folder.
	 */
	private void addAsteriskVoiceMail(AsteriskVoiceMailFolder asteriskVoiceMailFolder, AsteriskVoiceMail asteriskVoiceMail) throws AsteriskDriverException {
		logger.debug("Adding asterisk voice mail {}", asteriskVoiceMail);
		VoiceMailFolder voiceMailFolder = getVoiceMailFolderFromAsteriskVoiceMailFolder(asteriskVoiceMailFolder);
		if(voiceMailFolder == null)
			throw new AsteriskDriverException("Failed to locate the voicemail folder for asterisk voicemail folder " + asteriskVoiceMailFolder);
		
		boolean read = true;
		if(asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.INBOX)
			read = false;

		AsteriskVoiceMail mark = voiceMailReadUnreadMarks.get(asteriskVoiceMail.getIdentifier());
		if(mark == null) {
			VoiceMail voiceMail = new VoiceMail(voiceMailFolder, asteriskVoiceMail.getIdentifier(), new CallerId(asteriskVoiceMail.getCallerIdName(), asteriskVoiceMail.getCallerIdNumber()), asteriskVoiceMail.getTime() * 1000L, asteriskVoiceMail.getDuration());
			voiceMail.setRead(read);
			
			asterskVoiceMailToVoiceMailMap.put(asteriskVoiceMail, voiceMail);
			voiceMailToAsteriskVoiceMailMap.put(voiceMail, asteriskVoiceMail);
			
			logger.debug("Adding voicemail {} to voicemail folder {}", voiceMail, voiceMailFolder);
			getPbxModel().addVoiceMail(voiceMail);
			voiceMailFolder.addVoiceMail(voiceMail);
		} else {
			// a pending read/unread mark: rebind the existing voicemail to the moved asterisk voicemail
			VoiceMail voiceMail = asterskVoiceMailToVoiceMailMap.get(mark);
			if(voiceMail == null)
				throw new AsteriskDriverException("Failed to locate the voicemail for asterisk voicemail " + mark);
			
			// The new key is put before the mark's key is removed, so the PBX voicemail stays
			// reachable from at least one Asterisk key throughout.
			asterskVoiceMailToVoiceMailMap.put(asteriskVoiceMail, voiceMail);
			asterskVoiceMailToVoiceMailMap.remove(mark);
			voiceMailToAsteriskVoiceMailMap.put(voiceMail, asteriskVoiceMail);
			logger.debug("Marking voicemail {} as " + (read ? "Read" : "Unread"), voiceMail);
			voiceMail.setRead(read);
			// Clearing the mark ends the window in which removeAsteriskVoiceMail skips this
			// identifier.
			removeVoiceMailReadUnreadMark(mark);
		}
	}

	/**
	 * Returns early while a mark exists for the identifier, so the PBX voicemail survives until
	 * the matching add rebinds it. Otherwise it unmaps the voicemail in both directions and
	 * removes it from the PBX model and from its folder, throwing if either lookup fails.
	 */
	private void removeAsteriskVoiceMail(AsteriskVoiceMailFolder asteriskVoiceMailFolder, AsteriskVoiceMail asteriskVoiceMail) throws AsteriskDriverException {
		if(voiceMailReadUnreadMarks.containsKey(asteriskVoiceMail.getIdentifier()))
			return;
		
		logger.debug("Removing asterisk voice mail {}", asteriskVoiceMail);
		VoiceMailFolder voiceMailFolder = getVoiceMailFolderFromAsteriskVoiceMailFolder(asteriskVoiceMailFolder);
		if(voiceMailFolder == null)
			throw new AsteriskDriverException("Failed to locate the voicemail folder for asterisk voicemail folder " + asteriskVoiceMailFolder);
		
		VoiceMail voiceMail = asterskVoiceMailToVoiceMailMap.get(asteriskVoiceMail);
		if(voiceMail == null)
			throw new AsteriskDriverException("Failed to locate the voicemail for asterisk voicemail " + asteriskVoiceMail);
		
		asterskVoiceMailToVoiceMailMap.remove(asteriskVoiceMail);
		voiceMailToAsteriskVoiceMailMap.remove(voiceMail);
		logger.debug("Removing voicemail {} from voicemail folder {}", voiceMail, voiceMailFolder);
		getPbxModel().removeVoiceMail(voiceMail);
		voiceMailFolder.removeVoiceMail(voiceMail);
	}

	/**
	 * Only attaches property listeners; binding for a configuration happens when its box is added
	 * or one of the two properties changes.
	 */
	private void addAsteriskExtensionConfiguration(AsteriskExtensionConfiguration asteriskExtensionConfiguration) {
		logger.debug("Adding asterisk extension configuration {}", asteriskExtensionConfiguration);
		asteriskExtensionConfiguration.addPropertyChangeListener("voiceMailContext", asteriskExtensionVoiceMailConfigListener);
		asteriskExtensionConfiguration.addPropertyChangeListener("voiceMailBox", asteriskExtensionVoiceMailConfigListener);
	}

	private void removeAsteriskExtensionConfiguration(AsteriskExtensionConfiguration asteriskExtensionConfiguration) {
		logger.debug("Removing asterisk extension configuration {}", asteriskExtensionConfiguration);
		asteriskExtensionConfiguration.removePropertyChangeListener("voiceMailContext", asteriskExtensionVoiceMailConfigListener);
		asteriskExtensionConfiguration.removePropertyChangeListener("voiceMailBox", asteriskExtensionVoiceMailConfigListener);
	}

	/**
	 * Builds the old and new (context, box) pairs: the changed property takes its old value from
	 * the event, and the other comes from the current configuration. For example, if voiceMailBox
	 * changes from "100" to "200" in context "default", the old pair is ("default", "100") and the
	 * new one is ("default", "200"). The extension is unbound from the old box and bound to the
	 * new one, and each step is skipped if its group or box does not exist.
	 */
	private void updateAsteriskExtensionVoiceMailBox(AsteriskExtensionConfiguration asteriskExtensionConfiguration, String property, String oldValue) throws AsteriskDriverException {
		logger.debug("Updating asterisk extension voicemail box for extension configuration {}", asteriskExtensionConfiguration);
		String oldContext = property.equals("voiceMailContext") ? oldValue : asteriskExtensionConfiguration.getVoiceMailContext();
		String oldMailBox = property.equals("voiceMailBox") ? oldValue : asteriskExtensionConfiguration.getVoiceMailBox();
		String newContext = asteriskExtensionConfiguration.getVoiceMailContext();
		String newMailBox = asteriskExtensionConfiguration.getVoiceMailBox();

		Extension extension = getPbxModel().getExtensions().get("configurationId", asteriskExtensionConfiguration.getId());
		if(extension == null)
			throw new AsteriskDriverException("Failed to locate the pbx extension for asterisk extension configuration " + asteriskExtensionConfiguration);

		VoiceMailBoxGroup voiceMailBoxGroup = null;
		VoiceMailBox voiceMailBox = null;

		// The assignments inside the condition run in order; the box is looked up only when the
		// group was found.
		if((voiceMailBoxGroup = getPbxModel().getVoiceMailBoxGroups().get("name", oldContext)) != null && (voiceMailBox = voiceMailBoxGroup.getVoiceMailBoxes().get("name", oldMailBox)) != null) {
			logger.debug("UnSetting voicemail box {} on extension {}", voiceMailBox, extension);
			extension.setVoiceMailBox((VoiceMailBox)null);
			voiceMailBox.removeExtension(extension);
		}

		if((voiceMailBoxGroup = getPbxModel().getVoiceMailBoxGroups().get("name", newContext)) != null && (voiceMailBox = voiceMailBoxGroup.getVoiceMailBoxes().get("name", newMailBox)) != null) {
			logger.debug("Adding voicemail box {} to extension {}", voiceMailBox, extension);
			extension.setVoiceMailBox(voiceMailBox);
			voiceMailBox.addExtension(extension);
		}
	}

	/**
	 * Binds a newly added PBX extension to the box named by its configuration. It returns quietly
	 * when the group or box does not exist yet, since addAsteriskVoiceMailBox binds matching
	 * extensions once the box arrives. It throws only when no configuration matches the
	 * extension's configuration id.
	 */
	private void addPBXExtension(Extension extension) throws AsteriskDriverException {
		logger.debug("Adding extension {}", extension);
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getExtensions().get("id", extension.getConfigurationId());
		if(asteriskExtensionConfiguration == null)
			throw new AsteriskDriverException("Failed to locate asterisk extension configuration for pbx extension " + extension);

		VoiceMailBoxGroup voiceMailBoxGroup = getPbxModel().getVoiceMailBoxGroups().get("name", asteriskExtensionConfiguration.getVoiceMailContext());
		if(voiceMailBoxGroup == null)
			return;

		VoiceMailBox voiceMailBox = voiceMailBoxGroup.getVoiceMailBoxes().get("name", asteriskExtensionConfiguration.getVoiceMailBox());
		if(voiceMailBox == null)
			return;

		logger.debug("Adding voicemail box {} to extension {}", voiceMailBox, extension);
		extension.setVoiceMailBox(voiceMailBox);
		voiceMailBox.addExtension(extension);
	}

	/**
	 * Re-evaluates one identifier from the current state, whatever kind of event caused the call.
	 * It counts as registered only when the identifier is in the voicemail agent list and a remote
	 * agent with it exists. The model listener is added on the change to registered and removed on
	 * the change away from it, with requestingIdentifiers preventing a second add or remove. The
	 * model key is the fixed prefix followed by the identifier.
	 */
	private void checkForAsteriskVoiceMailModelBindState(String identifier) throws Exception {
		RemoteAgent remoteAgent = (RemoteAgent) mainServerConfigurationModel.getRemoteAgents().get("identifier", identifier, true);
		boolean registered = asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getVoiceMailAgentIdentifiers().contains(identifier) && remoteAgent != null;
		if(registered && !requestingIdentifiers.contains(identifier)) {
			logger.debug("Adding request for asterisk voicemail model for identifier {}", identifier);
			requestingIdentifiers.add(identifier);
			boundRemoteAgents.add(remoteAgent);
			asteriskDriver.getAsteriskManager().updateFreePBXLicenseProperty();
			asteriskDriver.getAsteriskManager().getModelClient().addModelListener("com.evleren.panel.asterisk.voicemail.model-" + identifier, asteriskVoiceMailModelListener);
		} else if(!registered && requestingIdentifiers.contains(identifier)) {
			logger.debug("Removing request for asterisk voicemail model for identifier {}", identifier);
			requestingIdentifiers.remove(identifier);
			boundRemoteAgents.remove(remoteAgent);
			asteriskDriver.getAsteriskManager().updateFreePBXLicenseProperty();
			asteriskDriver.getAsteriskManager().getModelClient().removeModelListener("com.evleren.panel.asterisk.voicemail.model-" + identifier, asteriskVoiceMailModelListener);
		}
	}
	
	/**
	 * The voicemail id comes from a channel variable and is looked up by "id" in the PBX model; a
	 * missing variable or voicemail throws rather than being ignored.
	 */
	public void handleVoiceMailListenChannelHangup(AsteriskChannel channel) throws AsteriskDriverException {
		logger.debug("Handling voicemail listener channel hangup for channel {}", channel);
		
		String voiceMailId = channel.getVariableValue("XMLNamespaceVoiceMailID");
		if(voiceMailId == null)
			throw new AsteriskDriverException("Failed to locate voicemail id variable");
		
		VoiceMail voiceMail = getPbxModel().getVoiceMail().get("id", voiceMailId);
		if(voiceMail == null)
			throw new AsteriskDriverException("Failed to locate voicemail object with id " + voiceMailId);
		
		markVoiceMailAsRead(voiceMail);
	}
	
	/**
	 * Acts only on messages whose Asterisk folder is INBOX, since messages in any other folder are
	 * already read. Any failure from the action handler is wrapped in AsteriskDriverException for
	 * the caller.
	 */
	private void markVoiceMailAsRead(VoiceMail voiceMail) throws AsteriskDriverException {
		AsteriskVoiceMail asteriskVoiceMail = voiceMailToAsteriskVoiceMailMap.get(voiceMail);
		if(asteriskVoiceMail == null)
			throw new AsteriskDriverException("Failed to locate the asterisk voice mail for voice mail " + voiceMail);
		
		if(asteriskVoiceMail.getFolder().getType() != AsteriskVoiceMailFolder.Type.INBOX)
			return;
		
		try {
			asteriskDriver.getAsteriskManager().getActionHandler().getVoiceMailActionHandler().markVoicemail(asteriskVoiceMail);
		} catch (Exception e) {
			throw new AsteriskDriverException(e);
		}
	}

	/**
	 * Ordering key for new PBX folders, from 0 for INBOX to 4 for FRIENDS; any other type gets 5.
	 */
	private static int getAsteriskVoiceMailFolderPrioirty(AsteriskVoiceMailFolder asteriskVoiceMailFolder) {
		switch(asteriskVoiceMailFolder.getType()) {
		case INBOX:
			return 0;
		case OLD:
			return 1;
		case WORK:
			return 2;
		case FAMILY:
			return 3;
		case FRIENDS:
			return 4;
		default:
			return 5;
		}
	}

	/**
	 * Any type not listed yields null as the image name.
	 */
	private static String getAsteriskVoiceMailFolderImageName(AsteriskVoiceMailFolder asteriskVoiceMailFolder) {
		switch(asteriskVoiceMailFolder.getType()) {
		case INBOX:
			return "voicemail_unread.png";
		case OLD:
			return "voicemail_read.png";
		case WORK:
			return "work.png";
		case FAMILY:
			return "family.png";
		case FRIENDS:
			return "friends.png";
		default:
			return null;
		}
	}

	/**
	 * INBOX and OLD share one key, so the shared inbox folder gets the same label whichever of the
	 * two creates it; other types not listed get null.
	 */
	private static String getI18nKeyFromAsteriskVoiceMailFolder(AsteriskVoiceMailFolder asteriskVoiceMailFolder) {
		switch(asteriskVoiceMailFolder.getType()) {
		case INBOX:
			return "com_evleren_panel_lib_asterisk_model_voicemail_AsteriskVoiceMailFolder_Inbox";
		case OLD:
			return "com_evleren_panel_lib_asterisk_model_voicemail_AsteriskVoiceMailFolder_Inbox";
		case WORK:
			return "com_evleren_panel_lib_asterisk_model_voicemail_AsteriskVoiceMailFolder_Work";
		case FAMILY:
			return "com_evleren_panel_lib_asterisk_model_voicemail_AsteriskVoiceMailFolder_Family";
		case FRIENDS:
			return "com_evleren_panel_lib_asterisk_model_voicemail_AsteriskVoiceMailFolder_Friends";
		default:
			return null;
		}
	}

	/**
	 * Any event type other than ADD is handled as a removal.
	 */
	private class AsteriskExtensionConfigCollectionListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if(event.getType() == CollectionChangeEvent.Type.ADD) {
				addAsteriskExtensionConfiguration((AsteriskExtensionConfiguration) event.getValue());
			} else {
				removeAsteriskExtensionConfiguration((AsteriskExtensionConfiguration) event.getValue());
			}
		}
	}

	/**
	 * The event source is the configuration that fired and the old value is taken as a String;
	 * failures are logged, not rethrown.
	 */
	private class AsteriskExtensionVoiceMailConfigListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				updateAsteriskExtensionVoiceMailBox((AsteriskExtensionConfiguration) evt.getSource(), evt.getPropertyName(), (String)evt.getOldValue());
			} catch (AsteriskDriverException e) {
				logger.error("Failed to update asterisk voicemail box", e);
			}
		}
	}

	/**
	 * The source is the context, since this listener is registered on each context's voiceMailBox
	 * collection.
	 */
	private class AsteriskVoiceMailBoxListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if(event.getType() == CollectionChangeEvent.Type.ADD) {
				try {
					addAsteriskVoiceMailBox((AsteriskVoiceMailContext) event.getSource(), (AsteriskVoiceMailBox) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk voicemail box", e);
				}
			} else {
				try {
					removeAsteriskVoiceMailBox((AsteriskVoiceMailContext) event.getSource(), (AsteriskVoiceMailBox) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk voicemail box", e);
				}
			}
		}
	}

	/**
	 * Registered on each model's context collection; any type other than ADD is handled as a
	 * removal.
	 */
	private class AsteriskVoiceMailContextListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			logger.debug("Collection change: {}", event);
			if(event.getType() == CollectionChangeEvent.Type.ADD) {
				try {
					addAsteriskVoiceMailContext((AsteriskVoiceMailContext) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk voicemail context", e);
				}
			} else {
				try {
					removeAsteriskVoiceMailContext((AsteriskVoiceMailContext) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk voicemail context", e);
				}
			}
		}
	}

	/**
	 * The source is the Asterisk box, since this listener is registered on each box's folder
	 * collection.
	 */
	private class AsteriskVoiceMailFolderListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if(event.getType() == CollectionChangeEvent.Type.ADD) {
				try {
					addAsteriskVoiceMailFolder((AsteriskVoiceMailBox) event.getSource(), (AsteriskVoiceMailFolder) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk voicemail folder", e);
				}
			} else {
				try {
					removeAsteriskVoiceMailFolder((AsteriskVoiceMailBox) event.getSource(), (AsteriskVoiceMailFolder) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk voicemail folder", e);
				}
			}
		}
	}

	/**
	 * Registered on each folder's voiceMail collection; unlike the initial load in
	 * addAsteriskVoiceMailFolder, these events are handled on the calling thread.
	 */
	private class AsteriskVoiceMailListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if(event.getType() == CollectionChangeEvent.Type.ADD) {
				try {
					addAsteriskVoiceMail((AsteriskVoiceMailFolder) event.getSource(), (AsteriskVoiceMail) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk voicemail", e);
				}
			} else {
				try {
					removeAsteriskVoiceMail((AsteriskVoiceMailFolder) event.getSource(), (AsteriskVoiceMail) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk voicemail", e);
				}
			}
		}
	}

	/**
	 * Both callbacks move the work onto the task executor, so the full walk of a model does not
	 * run on the model client's thread; the synchronized add and remove methods keep model changes
	 * from overlapping.
	 */
	private class AsteriskVoiceMailModelListener implements ModelClient.ModelListener {
		public void modelAvailable(String key, final Model model) {
			asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					try {
						addAsteriskVoiceMailModel((AsteriskVoiceMailModel)model);
					} catch(AsteriskDriverException e) {
						logger.error("Failed to add asterisk voicemail model", e);
					}
				}
			});
		}

		public void modelUnavailable(String key, final Model model) {
			asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					try {
						removeAsteriskVoiceMailModel((AsteriskVoiceMailModel)model);
					} catch(AsteriskDriverException e) {
						logger.error("Failed to remove asterisk voicemail model", e);
					}
				}
			});
		}
	}

	/**
	 * modelRegistered stores the model before raising the flag, so the waiting constructor sees a
	 * non-null model once it wakes.
	 */
	private class MainServerConfigurationModelListener implements IModelListener {
		public void modelRegistered(Model model) {
			mainServerConfigurationModel = (ConfigurationModel)model;
			mainServerConfigurationModelAvailable.setValue(true);
		}
		public void modelUnregistered(Model model) {
			mainServerConfigurationModelAvailable.setValue(false);
			mainServerConfigurationModel = (ConfigurationModel)model;
		}
	}

	/**
	 * Only ADD events are handled; removed extensions are ignored here.
	 */
	private class PBXExtensionAdditionListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if(event.getType() == CollectionChangeEvent.Type.ADD) {
				try {
					addPBXExtension((Extension)event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add pbx extension", e);
				}
			}
		}
	}

	/**
	 * The event value is the agent identifier string; both additions and removals lead to the same
	 * re-check.
	 */
	private class RegisteredAgentListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			try {
				checkForAsteriskVoiceMailModelBindState((String)event.getValue());
			} catch(Exception e) {
				logger.error("Failed to check asterisk voicemail bind", e);
			}
		}
	}

	/**
	 * The event value is a RemoteAgent, whose identifier drives the same re-check as
	 * RegisteredAgentListener.
	 */
	private class RemoteAgentListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			try {
				checkForAsteriskVoiceMailModelBindState(((RemoteAgent)event.getValue()).getIdentifier());
			} catch(Exception e) {
				logger.error("Failed to check asterisk voicemail bind", e);
			}
		}
	}
}
