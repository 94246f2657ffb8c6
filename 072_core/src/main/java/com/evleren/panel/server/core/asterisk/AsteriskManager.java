/*
 * Connects this core server to Asterisk PBX event traffic and keeps the per-connection set-up in
 * step with the shared models. `startup` reads the server id and config path from bundle
 * properties, builds the feature managers, driver and action handler, loads the Asterisk
 * configuration and subscribes to manager-event topics for each configured PBX server. Connection
 * models arriving through the model client are walked down to their core server references, and
 * each reference naming this server gets an `AsteriskServerInitializer` keyed by connection hash.
 * `handleEvent` then sends each incoming manager event either to that initializer's reload
 * handling or to the managers and registered listeners. The injected services must all be set
 * before `startup`, which uses the configuration service, model client, event subscriber and
 * request client and server.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.admin.model.UserStatusConfigDescriptor;
import com.evleren.panel.lib.asterisk.event.ManagerMessageEvent;
import com.evleren.panel.lib.asterisk.model.AsteriskRemoteAgent;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnectionModel;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.service.CommunicationService;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.action.ActionHandler;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;
import com.evleren.panel.server.core.asterisk.service.AsteriskConfigurationService;
import com.evleren.panel.server.core.asterisk.service.AsteriskDriverService;
import com.evleren.panel.server.core.configuration.CoreServerConfigurationService;
import com.evleren.panel.server.core.license.activation.LicenseActivationPropertyService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.recording.service.RecordingService;
import com.evleren.panel.lib.util.Constants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import nu.xom.ParsingException;

import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.asteriskjava.manager.event.ReloadEvent;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the listener for several sources at once: manager-event topics, the connection model
 * key, `hashId` changes on PBX server entries and the `pbxServer` collection of the configuration
 * model. It also exposes the configuration model and driver through the two service interfaces it
 * implements.
 */
public class AsteriskManager implements EventSubscriber.EventListener, ModelClient.ModelListener, PropertyChangeListener,
        CollectionChangeListener, AsteriskConfigurationService, AsteriskDriverService
{
    /**
     * Running initializers keyed by Asterisk server connection hash. An entry appears only when a
     * connection holds a core server reference whose id equals `coreServerId`. `handleEvent` drops
     * any event whose hash has no entry here.
     */
    private final Map<String, AsteriskServerInitializer> asteriskServerInitializers =
            new ConcurrentHashMap<String, AsteriskServerInitializer>();
    /**
     * Read from a bundle property in `startup` and compared with `CoreServerInstance` ids to
     * decide which connections this server initializes.
     */
    private String coreServerId;
    private String configPath;
    private EventPublisher eventPublisher;
    private EventSubscriber eventSubscriber;
    private ModelClient modelClient;
    private ModelServer modelServer;
    private RequestServer requestServer;
    private RequestClient requestClient;
    private CommunicationService communicationService;
    private RecordingService recordingService;
    private CoreServerModelService coreModelService;
    private CoreServerPbxModelService pbxModelService;
    private CoreServerConfigurationService configurationService;
    private CoreServerPermissionService permissionService;
    private UserService userService;
    private CoreServerLicenseService licenseService;
    private LicenseActivationPropertyService licenseActivationPropertyService;

    /**
     * Created in `startup` with this manager as its owner. Its voice mail and recording drivers
     * supply the remote agents checked by `updateFreePBXLicenseProperty`.
     */
    private AsteriskDriver asteriskDriver;

    private ActionHandler actionHandler;
    private AsteriskConfigurationManager asteriskConfigurationManager;
    private TaskExecutorService taskExecutorService;

    /**
     * Holds the last model handed to `loadAsteriskServerConnectionModel`, so
     * `unloadAsteriskServerConnectionModel` can detach from the same object later.
     */
    private AsteriskServerConnectionModel asteriskServerConnectionModel;
    private AsteriskChannelManager asteriskChannelManager;
    private AsteriskPeerManager asteriskPeerManager;
    private AsteriskQueueManager asteriskQueueManager;
    private AsteriskParkingLotManager asteriskParkingLotManager;
    private AsteriskConferenceRoomManager asteriskConferenceRoomManager;

    /**
     * A single instance is kept so the listener passed to `removeCollectionChangeListener` is the
     * same object that was added.
     */
    private final AsteriskServerConnectionCollectionChangeListener asteriskServerConnectionCollectionChangeListener =
            new AsteriskServerConnectionCollectionChangeListener();

    /**
     * This one instance is attached to every connection's `coreServerReference` collection.
     * Because it is shared, add and remove calls match, and the source of each event tells which
     * connection changed.
     */
    private final CoreServerReferenceCollectionChangeListener coreServerReferenceCollectionChangeListener =
            new CoreServerReferenceCollectionChangeListener();

    /**
     * Notified at the end of `handleEvent` for every non-reload event that has an initializer. A
     * copy-on-write set lets listeners be added or removed while a notification loop is iterating
     * over its snapshot.
     */
    private final Set<AsteriskManagerMessageEventListener> asteriskManagerMessageEventListeners =
            new CopyOnWriteArraySet<AsteriskManagerMessageEventListener>();

    /**
     * Static and public, so it is shared by every instance of this class. The static block fills
     * it once with seven descriptors, which `startup` hands to the configuration service and
     * `shutdown` withdraws. The priorities run from 40 for `unregistered` to 100 for `dialing`,
     * and the colors are six-digit hex strings with no leading sign.
     */
    public static Set<UserStatusConfigDescriptor> userStatusDescriptors =
            new CopyOnWriteArraySet<UserStatusConfigDescriptor>();

    static {
        // The `des` variable is reassigned to a new descriptor before each block, so every `add`
        // receives a separate object rather than a mutated earlier one.
        UserStatusConfigDescriptor des = new UserStatusConfigDescriptor();
        des.setIdentifier("unregistered");
        des.setName("Unregistered");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_UnregisteredUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_UnregisteredUserStatusDescriptionLabel");
        des.setDefaultColor("EEEEEE");
        des.setPriority(40);
        AsteriskManager.userStatusDescriptors.add(des);

        des = new UserStatusConfigDescriptor();
        des.setIdentifier("hold");
        des.setName("Hold");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_HoldUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_HoldUserStatusDescriptionLabel");
        des.setDefaultColor("AAAAAA");
        des.setPriority(80);
        AsteriskManager.userStatusDescriptors.add(des);

        des = new UserStatusConfigDescriptor();
        des.setIdentifier("queueCall");
        des.setName("Queue Call");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_QueueCallUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_QueueCallUserStatusDescriptionLabel");
        des.setDefaultColor("FFB366");
        des.setPriority(50);
        AsteriskManager.userStatusDescriptors.add(des);

        des = new UserStatusConfigDescriptor();
        des.setIdentifier("internalCall");
        des.setName("Internal Call");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_InternalCallUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_InternalCallUserStatusDescriptionLabel");
        des.setDefaultColor("6EDC6E");
        des.setPriority(60);
        AsteriskManager.userStatusDescriptors.add(des);

        des = new UserStatusConfigDescriptor();
        des.setIdentifier("externalCall");
        des.setName("External Call");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_ExternalCallUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_ExternalCallUserStatusDescriptionLabel");
        des.setDefaultColor("80FF80");
        des.setPriority(70);
        AsteriskManager.userStatusDescriptors.add(des);

        des = new UserStatusConfigDescriptor();
        des.setIdentifier("dialing");
        des.setName("Dialing");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_DialingUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_DialingUserStatusDescriptionLabel");
        des.setDefaultColor("FFFF80");
        des.setPriority(100);
        AsteriskManager.userStatusDescriptors.add(des);

        des = new UserStatusConfigDescriptor();
        des.setIdentifier("ringing");
        des.setName("Ringing");
        des.setI18nKey("com_evleren_panel_server_core_asterisk_RingingUserStatusLabel");
        des.setDescriptionI18nKey("com_evleren_panel_server_core_asterisk_RingingUserStatusDescriptionLabel");
        des.setDefaultColor("FFFF80");
        des.setPriority(90);
        AsteriskManager.userStatusDescriptors.add(des);
    }

    private static Logger logger = LoggerFactory.getLogger(AsteriskManager.class);

    public void bindCoreServerPbxModelService(CoreServerPbxModelService service)
    {
        this.pbxModelService = service;
    }

    public CoreServerPbxModelService getPbxModelService()
    {
        return this.pbxModelService;
    }

    public void bindCoreServerModelService(CoreServerModelService service)
    {
        this.coreModelService = service;
    }

    public CoreServerModelService getCoreServerModelService()
    {
        return this.coreModelService;
    }

    public void setTaskExecutor(TaskExecutorService taskExecutorService)
    {
        this.taskExecutorService = taskExecutorService;
    }

    public TaskExecutorService getTaskExecutorService()
    {
        return taskExecutorService;
    }

    public void setRecordingService(RecordingService recordingService)
    {
        this.recordingService = recordingService;
    }

    public RecordingService getRecordingService()
    {
        return this.recordingService;
    }

    /**
     * Delegates to the core model service, so `bindCoreServerModelService` must already have run,
     * or this throws a `NullPointerException`.
     */
    public CoreServerConfigurationModel getCoreServerConfigurationModel()
    {
        return this.coreModelService.getCoreServerConfigurationModel();
    }

    public CoreServerLicenseModel getCoreServerLicenseModel()
    {
        return this.coreModelService.getCoreServerLicenseModel();
    }

    public void bindCoreServerConfigurationService(CoreServerConfigurationService service)
    {
        this.configurationService = service;
    }

    public void bindPermissionEngineService(CoreServerPermissionService service)
    {
        this.permissionService = service;
    }

    public CoreServerPermissionService getPermissionEngineService()
    {
        return this.permissionService;
    }

    public void bindUserService(UserService service)
    {
        this.userService = service;
    }

    public UserService getUserService()
    {
        return this.userService;
    }

    public void setLicenseActivationPropertyService(LicenseActivationPropertyService
            licenseActivationPropertyService)
    {
        this.licenseActivationPropertyService = licenseActivationPropertyService;
    }

    public String getConfigPath()
    {
        return this.configPath;
    }

    /**
     * The configuration manager is only created in `startup`, so calling this earlier throws a
     * `NullPointerException`.
     */
    @Override
    public AsteriskConfigurationModel getAsteriskConfigurationModel()
    {
        return this.asteriskConfigurationManager.getConfigurationModel();
    }

    /**
     * Synchronized with `shutdown` and the model handlers, so set-up cannot interleave with
     * connection changes. The order matters: the managers exist before the configuration loads and
     * before any listener is registered that could route events to them.
     */
    public synchronized void startup(ComponentContext context)
    {
        BundleContext bundleContext = context.getBundleContext();

        // A missing server id aborts start-up, because every core server reference comparison
        // later depends on it.
        this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");

        if (this.coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        this.configPath = bundleContext.getProperty("com.evleren.panel.config.path");

        // Unlike the id check, this also rejects an empty path.
        if (this.configPath == null || this.configPath.isEmpty()) {
            throw new IllegalArgumentException("No configuration path provided.");
        }

        logger.debug("Starting Asterisk Driver");

        // Each manager receives this object so it can reach the shared services through the
        // getters below.
        this.asteriskChannelManager = new AsteriskChannelManager(this);
        this.asteriskPeerManager = new AsteriskPeerManager(this);
        this.asteriskQueueManager = new AsteriskQueueManager(this);
        this.asteriskParkingLotManager = new AsteriskParkingLotManager(this);
        this.asteriskConferenceRoomManager = new AsteriskConferenceRoomManager(this);
        this.asteriskConfigurationManager = new AsteriskConfigurationManager(this, this.coreServerId);
        this.asteriskDriver = new AsteriskDriver(this);

        // `requestClient` and `requestServer` must have been set through their setters before
        // `startup`; otherwise the handler receives `null`.
        this.actionHandler = new ActionHandler(coreServerId, asteriskDriver);
        this.actionHandler.setRequestClient(requestClient);
        this.actionHandler.setRequestServer(requestServer);

        this.configurationService.addUserStatusDescriptors(userStatusDescriptors);

        this.asteriskChannelManager.start();
        this.asteriskPeerManager.start();
        this.actionHandler.start();

        // A failed configuration load is only logged. Start-up goes on and walks whatever PBX
        // server list the configuration manager then exposes.
        try
        {
            this.asteriskConfigurationManager.start();
        }
        catch (IOException | ParsingException | XMLException e)
        {
            logger.error("Exception loading asterisk configuration", e);
        }

        // Registers for the connection model under this key. `modelAvailable` and
        // `modelUnavailable` then load or unload it.
        this.modelClient.addModelListener("com.evleren.panel.proxy.asterisk.model", this);

        // Existing PBX servers are subscribed before the collection listener is attached, so
        // entries present at start are handled here and later ones through `collectionChange`.
        for (AsteriskPbxServerConfiguration pbxServer : this.getAsteriskConfigurationModel().getPbxServers()) {
            this.addPbxServer(pbxServer);
        }

        this.getAsteriskConfigurationModel().addCollectionChangeListener("pbxServer", this);

        // Evaluated once at the end of start-up, after the driver exists, because the check reads
        // the driver's bound remote agents.
        this.updateFreePBXLicenseProperty();
    }

    /**
     * Detaches the collection listener first, so no add or remove arrives while each PBX server's
     * topic subscription is being removed.
     */
    public synchronized void shutdown()
    {
        logger.debug("Stopping Asterisk Driver");

        // Must run before the loop below, or a concurrent removal could try to unsubscribe the
        // same server twice.
        this.getAsteriskConfigurationModel().removeCollectionChangeListener("pbxServer", this);

        for (AsteriskPbxServerConfiguration pbxServer : this.getAsteriskConfigurationModel().getPbxServers()) {
            this.removePbxServer(pbxServer);
        }

        this.configurationService.removeUserStatusDescriptors(userStatusDescriptors);

        // The action handler and configuration manager stop before the model listener is removed.
        // The channel and peer managers, the only managers started in `startup`, stop last.
        this.actionHandler.stop();
        this.asteriskConfigurationManager.stop();
        this.modelClient.removeModelListener("com.evleren.panel.proxy.asterisk.model", this);

        this.asteriskChannelManager.stop();
        this.asteriskPeerManager.stop();
    }

    public EventPublisher getEventPublisher()
    {
        return this.eventPublisher;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    public EventSubscriber getEventSubscriber()
    {
        return this.eventSubscriber;
    }

    public void setEventSubscriber(EventSubscriber eventSubscriber)
    {
        this.eventSubscriber = eventSubscriber;
    }

    public ModelClient getModelClient()
    {
        return this.modelClient;
    }

    public void setModelClient(ModelClient modelClient)
    {
        this.modelClient = modelClient;
    }

    public ModelServer getModelServer()
    {
        return this.modelServer;
    }

    public void setModelServer(ModelServer modelServer)
    {
        this.modelServer = modelServer;
    }

    public RequestServer getRequestServer()
    {
        return requestServer;
    }

    public void setRequestServer(RequestServer requestServer)
    {
        this.requestServer = requestServer;
    }

    public RequestClient getRequestClient()
    {
        return requestClient;
    }

    public void setRequestClient(RequestClient requestClient)
    {
        this.requestClient = requestClient;
    }

    public void bindCommunicationService(CommunicationService service)
    {
        this.communicationService = service;
    }

    public CommunicationService getCommunicationService()
    {
        return this.communicationService;
    }

    public void setLicenseService(CoreServerLicenseService licenseService)
    {
        this.licenseService = licenseService;
    }

    public CoreServerLicenseService getLicenseService()
    {
        return this.licenseService;
    }

    public AsteriskChannelManager getAsteriskChannelManager()
    {
        return asteriskChannelManager;
    }

    public String getCoreServerId()
    {
        return coreServerId;
    }

    public AsteriskPeerManager getAsteriskPeerManager()
    {
        return this.asteriskPeerManager;
    }

    public AsteriskQueueManager getAsteriskQueueManager()
    {
        return this.asteriskQueueManager;
    }

    public AsteriskParkingLotManager getAsteriskParkingLotManager()
    {
        return this.asteriskParkingLotManager;
    }

    public AsteriskConferenceRoomManager getAsteriskConferenceRoomManager()
    {
        return this.asteriskConferenceRoomManager;
    }

    public AsteriskConfigurationManager getAsteriskConfigurationManager()
    {
        return this.asteriskConfigurationManager;
    }

    @Override
    public AsteriskDriver getAsteriskDriver()
    {
        return this.asteriskDriver;
    }

    public ActionHandler getActionHandler()
    {
        return actionHandler;
    }

    public void addAsteriskManagerMessageEventListener(AsteriskManagerMessageEventListener listener)
    {
        this.asteriskManagerMessageEventListeners.add(listener);
    }

    public void removeAsteriskManagerMessageEventListener(AsteriskManagerMessageEventListener listener)
    {
        this.asteriskManagerMessageEventListeners.remove(listener);
    }

    /**
     * Sets the `isFreePBX` activation property to `"true"` on the first positive finding, and to
     * `null` if nothing matches. The checks run in order: the local `/etc/freepbx.conf` file, then
     * the voice mail driver's bound agents, then the recording driver's. Only
     * `AsteriskRemoteAgent` instances are asked. For example, with no file, no voice mail agents
     * and one recording agent reporting FreePBX, the property becomes `"true"` at the third loop.
     */
    public void updateFreePBXLicenseProperty()
    {
        if (new File("/etc/freepbx.conf").isFile()) {
            this.licenseActivationPropertyService.setProperty("isFreePBX", "true");

            return;
        }

        for (RemoteAgent remoteAgent : this.getAsteriskDriver().getVoiceMailDriver().getBoundRemoteAgents()) {
            if (remoteAgent instanceof AsteriskRemoteAgent) {
                if (((AsteriskRemoteAgent) remoteAgent).isFreePBX()) {
                    this.licenseActivationPropertyService.setProperty("isFreePBX", "true");

                    return;
                }
            }
        }

        for (RemoteAgent remoteAgent : this.getAsteriskDriver().getRecordingDriver().getBoundRemoteAgents()) {
            if (remoteAgent instanceof AsteriskRemoteAgent) {
                if (((AsteriskRemoteAgent) remoteAgent).isFreePBX()) {
                    this.licenseActivationPropertyService.setProperty("isFreePBX", "true");

                    return;
                }
            }
        }

        // Reached only when all three checks fail, which clears any value set by an earlier call.
        this.licenseActivationPropertyService.setProperty("isFreePBX", null);
    }

    /**
     * Synchronized like the other connection methods, so connection and reference changes are
     * applied one at a time. A model of the wrong type is logged and ignored, which leaves any
     * previously loaded model in place.
     */
    private synchronized void loadAsteriskServerConnectionModel(Model model)
    {
        logger.debug("Loading Asterisk server connection model");

        if (!(model instanceof AsteriskServerConnectionModel)) {
            logger.error("Model received was of invalid type");

            return;
        }

        this.asteriskServerConnectionModel = (AsteriskServerConnectionModel) model;

        // The listener is attached before existing connections are walked, so a connection added
        // while the loop runs still reaches `addAsteriskServerConnection`.
        this.asteriskServerConnectionModel.addCollectionChangeListener("asteriskServerConnection",
                this.asteriskServerConnectionCollectionChangeListener);
        for (AsteriskServerConnection asteriskServerConnection : this.asteriskServerConnectionModel.getAsteriskServerConnections().values()) {
            this.addAsteriskServerConnection(asteriskServerConnection);
        }
    }

    /**
     * Mirrors `loadAsteriskServerConnectionModel`: it detaches the listener and treats every
     * current connection as removed. It returns quietly if no model was ever loaded.
     */
    private synchronized void unloadAsteriskServerConnectionModel()
    {
        logger.debug("Unloading Asterisk server connection model");

        if (this.asteriskServerConnectionModel == null) {
            return;
        }

        this.asteriskServerConnectionModel.removeCollectionChangeListener("asteriskServerConnection",
                this.asteriskServerConnectionCollectionChangeListener);
        for (AsteriskServerConnection asteriskServerConnection : this.asteriskServerConnectionModel.getAsteriskServerConnections().values()) {
            this.removeAsteriskServerConnection(asteriskServerConnection);
        }
    }

    /**
     * Attaches the shared reference listener, then treats each reference the connection already
     * has as newly added. This way only references naming this server start an initializer.
     */
    private synchronized void addAsteriskServerConnection(AsteriskServerConnection asteriskServerConnection)
    {
        logger.debug("Adding asterisk server connection {}", asteriskServerConnection.getHashId());

        asteriskServerConnection.addCollectionChangeListener("coreServerReference",
                this.coreServerReferenceCollectionChangeListener);
        for (CoreServerInstance coreServerInstance : asteriskServerConnection.getCoreServerInstanceReferences().values()) {
            this.addCoreServerInstanceReference(asteriskServerConnection, coreServerInstance);
        }
    }

    /**
     * Reverses `addAsteriskServerConnection`. Each current reference is handed to
     * `removeCoreServerInstanceReference`, which stops the initializer only for a reference naming
     * this server.
     */
    private synchronized void removeAsteriskServerConnection(AsteriskServerConnection asteriskServerConnection)
    {
        logger.debug("Removing asterisk server connection {}", asteriskServerConnection.getHashId());

        asteriskServerConnection.removeCollectionChangeListener("coreServerReference",
                this.coreServerReferenceCollectionChangeListener);
        for (CoreServerInstance coreServerInstance : asteriskServerConnection.getCoreServerInstanceReferences().values()) {
            this.removeCoreServerInstanceReference(asteriskServerConnection, coreServerInstance);
        }
    }

    private synchronized void addCoreServerInstanceReference(AsteriskServerConnection asteriskServerConnection, CoreServerInstance coreServerInstance)
    {
        logger.debug("Adding core server instance reference for asterisk server connection {} with core server id {}",
                asteriskServerConnection.getHashId(), coreServerInstance.getId());

        // References to other core servers are logged but otherwise ignored. Only a matching id
        // starts an initializer for the connection.
        if (coreServerInstance.getId().equals(this.coreServerId)) {
            this.addAsteriskServerConnectionInitializer(asteriskServerConnection);
        }
    }

    private synchronized void removeCoreServerInstanceReference(AsteriskServerConnection asteriskServerConnection, CoreServerInstance coreServerInstance)
    {
        // Uses the same id test as the add path, so only a reference that could have started an
        // initializer can stop one.
        if (coreServerInstance.getId().equals(this.coreServerId)) {
            this.removeAsteriskServerConnectionInitializer(asteriskServerConnection);
        }
    }

    /**
     * Builds an initializer for the connection and stores it under the connection hash before
     * starting it. From then on, `handleEvent` routes events carrying that hash through it.
     */
    private synchronized void addAsteriskServerConnectionInitializer(AsteriskServerConnection asteriskServerConnection)
    {
        logger.debug("Adding asterisk server connection initializer with server connection hash {}",
                asteriskServerConnection.getHashId());

        AsteriskServerInitializer asteriskServerInitializer = new AsteriskServerInitializer(asteriskServerConnection, this);
        this.asteriskServerInitializers.put(asteriskServerConnection.getHashId(), asteriskServerInitializer);
        asteriskServerInitializer.start();
    }

    /**
     * A hash with no stored initializer is a no-op. Otherwise the initializer is stopped before
     * its map entry is removed.
     */
    private synchronized void removeAsteriskServerConnectionInitializer(AsteriskServerConnection asteriskServerConnection)
    {
        logger.debug("Removing asterisk server connection initializer with server connection hash {}",
                asteriskServerConnection.getHashId());

        AsteriskServerInitializer asteriskServerInitializer = null;
        if ((asteriskServerInitializer =
                this.asteriskServerInitializers.get(asteriskServerConnection.getHashId())) != null) {
            asteriskServerInitializer.stop();
            this.asteriskServerInitializers.remove(asteriskServerConnection.getHashId());
        }
    }

    /**
     * Subscribes to the topic formed from the fixed prefix plus the server's hash; hash `abc`
     * gives `...managerevent-abc`. It also watches `hashId`, so `propertyChange` can move the
     * subscription if the hash changes.
     */
    private void addPbxServer(AsteriskPbxServerConfiguration pbxServer)
    {
        logger.debug("Adding PBX server; now listening on {}",
                "com.evleren.panel.proxy.asterisk.managerevent-" + pbxServer.getHashId());
        pbxServer.addPropertyChangeListener("hashId", this);
        this.eventSubscriber.addEventListener(
                "com.evleren.panel.proxy.asterisk.managerevent-" + pbxServer.getHashId(), this);
    }

    /**
     * Builds the topic from the current hash. After a hash change, `propertyChange` has already
     * moved the subscription to the new hash, so this removes the matching one.
     */
    private void removePbxServer(AsteriskPbxServerConfiguration pbxServer)
    {
        pbxServer.removePropertyChangeListener("hashId", this);
        this.eventSubscriber.removeEventListener(
                "com.evleren.panel.proxy.asterisk.managerevent-" + pbxServer.getHashId(), this);
    }

    /**
     * Registered only for `hashId` on PBX server entries, so the old and new values are hashes.
     * For example, a change from `a` to `b` unsubscribes `...managerevent-a` and subscribes
     * `...managerevent-b`.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        this.eventSubscriber.removeEventListener(
                "com.evleren.panel.proxy.asterisk.managerevent-" + event.getOldValue(), this);
        this.eventSubscriber.addEventListener(
                "com.evleren.panel.proxy.asterisk.managerevent-" + event.getNewValue(), this);
    }

    /**
     * Registered on the configuration model's `pbxServer` collection. Any change type other than
     * ADD is handled as a removal.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event)
    {
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            this.addPbxServer((AsteriskPbxServerConfiguration) event.getValue());
        } else {
            this.removePbxServer((AsteriskPbxServerConfiguration) event.getValue());
        }
    }

    /**
     * Synchronized, so manager events are processed one at a time and never overlap connection or
     * model changes. The initializer is looked up by the hash carried inside the event, not by the
     * topic the event arrived on.
     */
    public synchronized void handleEvent(Event event)
    {
        if (!(event instanceof ManagerMessageEvent)) {
            logger.error("Message was of an invalid type.");

            return;
        }

        final ManagerMessageEvent managerMessageEvent = (ManagerMessageEvent) event;

        final ManagerEvent managerEvent = managerMessageEvent.getManagerEvent();
        final String asteriskServerHash = managerMessageEvent.getAsteriskServerHash();

        logger.debug("Received manager event on core server {} from ami connection {} {}",
                this.coreServerId, asteriskServerHash, managerEvent);

        AsteriskServerInitializer asteriskServerInitializer = null;
        // An event whose connection has no initializer on this server is dropped before reaching
        // any manager or listener.
        if ((asteriskServerInitializer = this.asteriskServerInitializers.get(asteriskServerHash)) == null) {
            logger.error("Received event from asterisk server that does not have a relative initializer");
            return;
        }

        // The looked-up variable is assigned inside a condition, so it is not effectively final.
        // The anonymous `Runnable` needs this final copy to capture it.
        final AsteriskServerInitializer finalServerInitializer = asteriskServerInitializer;

        if (managerEvent instanceof ReloadEvent) {
            logger.debug("Handling ReloadEvent");
            // A reload is deferred to the task executor, reached through the driver's manager
            // reference. The method then returns, so reload events never reach the managers or the
            // message listeners.
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    finalServerInitializer.handleReload();
                }
            };

            // Reloads are handled after a short delay
            this.asteriskDriver.getAsteriskManager().getTaskExecutorService().schedule(
                    runnable, Constants.ASTERISK_DRIVER_DIAL_PLAN_RELOAD_DELAY, TimeUnit.MILLISECONDS);

            return;
        }

        // Peer events are routed only after the initializer reports its peer manager as
        // initialized. Earlier ones are not passed to the peer manager.
        if (asteriskServerInitializer.isPeerManagerInitialized()) {
            if (managerEvent instanceof PeerStatusEvent) {
                PeerStatusEvent peerStatusEvent = (PeerStatusEvent) managerEvent;

                String peerName = peerStatusEvent.getPeer();

                // Strips the channel type prefix: peer `SIP/1001` with channel type `SIP` becomes
                // `1001`. `replace` removes every occurrence of the prefix, not just the leading
                // one.
                String peerNameNoChan =
                        peerName.replace(peerStatusEvent.getChannelType() + "/", "");

                // The lookup uses the full name, such as `SIP/1001`, in the `peerName` index. When
                // it finds nothing, the initializer is asked to add the peer under the stripped
                // name, and this status event is not routed to the peer manager.
                if (this.asteriskPeerManager.getAsteriskPeers().get("peerName",
                        peerName) == null) {
                    logger.debug("Failed to locate asterisk peer with name {}", peerName);

                    // Unknown peer: let the initializer add it
                    finalServerInitializer.addNewPeer(peerNameNoChan);
                }
                else {
                    this.asteriskPeerManager.eventRouter(asteriskServerHash, managerEvent);
                }
            }
            else {
                this.asteriskPeerManager.eventRouter(asteriskServerHash, managerEvent);
            }
        }

        // Channel events follow the same gating as peer events, using the initializer's own
        // channel flag.
        if (asteriskServerInitializer.isChannelManagerInitialized()) {
            this.asteriskChannelManager.eventRouter(asteriskServerHash, managerEvent);
        }

        // Queue, parking lot and conference room managers receive every non-reload event, whatever
        // the initializer flags say.
        this.asteriskQueueManager.routeEvent(asteriskServerHash, managerEvent);
        this.asteriskParkingLotManager.routeEvent(asteriskServerHash, managerEvent);
        this.asteriskConferenceRoomManager.routeEvent(asteriskServerHash, managerEvent);

        // Each listener's exception is caught and logged, so one failing listener cannot stop
        // later ones or abort the method. Listeners run while this object's lock is held.
        for (AsteriskManagerMessageEventListener listener : this.asteriskManagerMessageEventListeners) {
            try {
                listener.eventReceived(managerMessageEvent);
            }
            catch (Exception e) {
                logger.error("Uncaught exception while firing AsteriskManagerMessageEventListener "
                        + listener, e);
            }
        }

        logger.debug("Done handling event: {}", event);
    }

    /**
     * The key is not checked. `startup` registers this listener under a single key only.
     */
    public void modelAvailable(String key, Model model)
    {
        this.loadAsteriskServerConnectionModel(model);
    }

    /**
     * Both arguments are ignored. The model stored by the last load is the one unloaded.
     */
    public void modelUnavailable(String key, Model model)
    {
        this.unloadAsteriskServerConnectionModel();
    }

    /**
     * Follows connections being added to or removed from the loaded connection model. Any change
     * type other than ADD is treated as a removal.
     */
    private class AsteriskServerConnectionCollectionChangeListener
            implements
            CollectionChangeListener
    {
        @Override
        public void collectionChange(CollectionChangeEvent event)
        {
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                AsteriskManager.this.addAsteriskServerConnection((AsteriskServerConnection) event.getValue());
            } else {
                AsteriskManager.this.removeAsteriskServerConnection((AsteriskServerConnection) event.getValue());
            }
        }
    }

    /**
     * Attached to each connection in `addAsteriskServerConnection`, so the event source is cast
     * back to that connection and the value to the core server reference that changed. Any change
     * type other than ADD is treated as a removal.
     */
    private class CoreServerReferenceCollectionChangeListener
            implements
            CollectionChangeListener
    {
        @Override
        public void collectionChange(CollectionChangeEvent event)
        {
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                AsteriskManager.this.addCoreServerInstanceReference(
                        (AsteriskServerConnection) event.getSource(), (CoreServerInstance) event.getValue());
            } else {
                AsteriskManager.this.removeCoreServerInstanceReference(
                        (AsteriskServerConnection) event.getSource(), (CoreServerInstance) event.getValue());
            }
        }
    }
}
