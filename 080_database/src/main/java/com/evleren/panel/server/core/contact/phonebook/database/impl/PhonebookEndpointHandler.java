/*
 * Exposes a phonebook service to remote clients and publishes change events after some of its
 * calls. startup wires a contact mapper, a batching index and a DefaultPhonebookService, syncs and
 * flushes the index, then binds the service and registers this listener under a name that ends
 * with the core server id; shutdown unregisters under the same name. A
 * user-name-to-configuration-id map is seeded from the user service and kept current by a
 * collection listener, so that removal events, which carry only a user name, can still find the
 * owner id whose directories must be deleted or reassigned. afterRequestInvocation picks its
 * action by the invoked method's name and casts arguments and result to that method's signature,
 * sending events to the owner, to shared users or to the public channel.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.contact.ContactConstants;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;
import com.evleren.panel.lib.contact.database.model.ChangeEventType;
import com.evleren.panel.lib.contact.database.model.ContactChangeEvent;
import com.evleren.panel.lib.contact.database.model.DirectoryChangeEvent;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.server.core.configuration.LiveUserDriver;
import com.evleren.panel.server.core.contact.phonebook.database.service.PhonebookEndpointService;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.lucene.service.LuceneService;
import com.evleren.panel.server.core.model.service.UserService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Remote request invocation listener for remote access to the phone book.
 * Wraps the phone book service and sends notifications relating to certain
 * operations.
 *
 */
@Slf4j
public class PhonebookEndpointHandler
        extends RemoteRequestInvocationListener<PhonebookService>
        implements PhonebookEndpointService {

    /**
     * Read from bundle properties and used in the registration name; if it stays null, startup
     * stopped early and shutdown does nothing.
     */
    private String coreServerId;
    private String configPath;

    private LuceneService luceneService;
    private BatchingPhonebookIndex indexingService;
    private MybatisDatabaseService databaseService;
    private DefaultPhonebookService service;
    private RequestServer requestServer;

    private TaskExecutorService taskExecutorService;
    private EventPublisher eventPub;
    private UserService userService;
    private CollectionChangeListener userListener;

    // user name -> configuration id
    private final Map<String, String> users = new ConcurrentHashMap<>();

    public PhonebookEndpointHandler() {
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setEventPub(EventPublisher eventPub) {
        this.eventPub = eventPub;
    }

    public void setDatabaseService(MybatisDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public void setLuceneService(LuceneService luceneService) {
        this.luceneService = luceneService;
    }

    public void setTaskExecutorService(TaskExecutorService taskExecutorService) {
        this.taskExecutorService = taskExecutorService;
    }

    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    /**
     * Order matters: the mapper is added before the service is built, and the index is started
     * before the sync and flushed after it, all before the service is bound and registered. A
     * missing server id is logged and startup returns without registering anything, while a
     * missing or empty config path throws.
     */
    public void startup(ComponentContext context) {
        log.debug("PhonnebookEndpoint Starting up.");
        BundleContext bundleContext = context.getBundleContext();
        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        if(coreServerId == null) {
            log.error("Failed to load core server id.", new IllegalStateException());
            return;
        }
        configPath = bundleContext.getProperty("com.evleren.panel.config.path");
        if(configPath == null || configPath.isEmpty()) {
            throw new IllegalArgumentException("No configuration path provided.");
        }

        databaseService.addMapper(ContactMapper.class);
        
        // Needs the Lucene and executor services to be set first; it is passed to the service and
        // stopped again in shutdown.
        indexingService = new BatchingPhonebookIndex(luceneService, taskExecutorService);
        indexingService.start();

        service = new DefaultPhonebookService(databaseService, indexingService, new MTLDirectoryOwnerProvider(userService));
        // Syncs the index with the stored contacts, then flushes so that the queued index work is
        // pushed out before remote requests can arrive.
        service.synxIndex();
        indexingService.flush();

        // Bind the phonebook service to this listener and register it with the request server.
        super.bindInstance(service);
        // Name is the class name plus ".RRI-" plus the server id, so a server id of "core1" gives
        // "...PhonebookEndpointHandler.RRI-core1"; shutdown must build the identical string.
        requestServer.registerRequestListener(new StringBuilder(PhonebookEndpointHandler.class.getName())
                .append(".RRI-")
                .append(coreServerId).toString(), this);

        // The map is filled before the listener is added, and the listener is kept in a field so
        // shutdown can remove the same instance.
        userService.getAll().forEach((usr)->users.put(usr.getUserName(), usr.getConfigurationId()));
        userService.addCollectionChangeListener(userListener = e -> {

            CollectionChangeEvent.Type type = e.getType();
            // On removal the event value is the user name; removing it from the map returns the
            // configuration id that owns the directories. A DELETE strategy deletes them, ASSIGN
            // moves them to the configured user, and any other strategy leaves them alone.
            if (type == CollectionChangeEvent.Type.REMOVE) {
                String removedUserId = users.remove(e.getValue().toString());

                log.debug("User deleted running contact delete propagation strategy");
                ContactConstants.PropagationStrategy strategy = service.getPropagationStrategy();
                if(strategy.getStrategyType() == ContactConstants.StrategyType.DELETE) {
                    Set<FullContactDirectory> dirs = service.deleteDirectoriesOwnedBy(removedUserId);
                    // Calls the notification hook directly so a user removal sends the same events
                    // as the matching remote call; null arguments are fine because that case reads
                    // only the result.
                    afterRequestInvocation("deleteDirectoriesOwnedBy", null, dirs);
                } else if(strategy.getStrategyType() == ContactConstants.StrategyType.ASSIGN) {
                    Set<ContactDirectory> dirs = service.reAssignDirsToUser(removedUserId, strategy.getAssignToUserUUID());
                    afterRequestInvocation("reAssignDirsToUser", new Object[]{strategy.getAssignToUserUUID()}, dirs);
                }
            }
            else {
                // Every event that is not a removal is treated as a new user: the source is cast
                // to LiveUserDriver, the user is looked up by name, the map is updated and a
                // default directory named after the user is created.
                log.trace("Manually mapping username to UUID by replicating the MTL state. " +
                        "This needs to happend because of short coming in the MTL");
                LiveUserDriver userDriver = (LiveUserDriver)e.getSource();

                User user = userDriver.getByUsername(e.getValue().toString());
                users.put(user.getUserName(), user.getConfigurationId());
                FullContactDirectory defaultBook = new FullContactDirectory();
                defaultBook.setOwnerUUID(user.getConfigurationId());
                defaultBook.setName(user.getDisplayedName());
                service.createDefaultDirectory(user.getConfigurationId(), defaultBook);
            }
        });
    }

    /**
     * Skips everything when startup returned early for a missing server id, since nothing was
     * registered then.
     */
    public void shutdown() {
        if(coreServerId == null) {
            return;
        }
        requestServer.unregisterRequestListener(new StringBuilder(PhonebookEndpointHandler.class.getName())
                .append(".RRI-")
                .append(coreServerId).toString());
        userService.removeCollectionChangeListener(userListener);

        indexingService.stop();
    }

    /**
     * Returns null until startup has built the service.
     */
    @Override
    public PhonebookService getPhoneBookService() {
        return service;
    }

    //Intercept method calls here to perform actions after they occur
    @Override
    protected void afterRequestInvocation(String methodName, Object[] arguments, Object result) {
        switch(methodName) {
            // When an owner has no directories, a default one is created and added to the returned
            // set, so the caller already sees it in this response; this needs the returned set to
            // be mutable.
            case "listDirectories":
                Set<ContactDirectory> contactDirs = (Set<ContactDirectory>) result;
                if(contactDirs.isEmpty()) {
                    String ownerUUId = (String) arguments[0];
                    FullContactDirectory createdDefault = createDefaultPhoneBook(userService.getByConfigurationId(ownerUUId));
                    contactDirs.add(createdDefault.toContactDirectory());
                    log.debug("Created default phonebook for user: " + ownerUUId);
                }
                break;
            case "createDirectory":
                FullContactDirectory created = (FullContactDirectory) result;
                notifyShared(created, ChangeEventType.NEW);
                notifyOwner((FullContactDirectory) result, ChangeEventType.NEW);
                break;
            // Arguments are owner id, directory id and new flag: true sends NEW on the public
            // channel and false sends DELETE, so clients add or drop the directory.
            case "modifyDirPublicFlag":
                boolean success = (Boolean) result;
                if (success) {
                    //need to send the full directory so if the
                    //directory is now public then all clients get it.
                    Optional<ContactDirectory> pubDir = service.findDirectory(
                            (String) arguments[0], (Long) arguments[1]);
                    pubDir.ifPresent((dir) -> notifyPublic(dir.toFullDirectory(), (Boolean) arguments[2] ? ChangeEventType.NEW : ChangeEventType.DELETE));
                }
                break;
            // A public directory is announced on the public channel, any other to each user with a
            // permission; the owner is told in both cases.
            case "updateDirectory":
                Optional<FullContactDirectory> update = (Optional<FullContactDirectory>) result;
                update.ifPresent((d) -> {
                    if (d.isPublicDirectory()) {
                        notifyPublic(d, ChangeEventType.UPDATE);
                    } else {
                        notifyShared(d, ChangeEventType.UPDATE);
                    }
                    notifyOwner(d, ChangeEventType.UPDATE);
                });
                break;
            case "deleteDirectory":
                Optional<FullContactDirectory> deleted = (Optional<FullContactDirectory>) result;
                deleted.ifPresent((d) -> {
                    if (d.isPublicDirectory()) {
                        notifyPublic(d, ChangeEventType.DELETE);
                    } else {
                        notifyShared(d, ChangeEventType.DELETE);
                    }
                    notifyOwner(d, ChangeEventType.DELETE);
                });
                break;
            // createContact returns the new contact id, which is used as the event's contact id.
            case "createContact":
                //Second argument is directory ID. Return value is contact id
                notifyUsersAboutContact((Long) arguments[1], (Long) result, ChangeEventType.NEW);
                break;
            case "updateContact":
                //Second argument is directory ID. Third argument is contact id
                notifyUsersAboutContact((Long) arguments[1], (Long) arguments[2], ChangeEventType.UPDATE);
                break;
            case "deleteContact":
                //Second argument is directory ID. Third argument is contact id
                notifyUsersAboutContact((Long) arguments[1], (Long) arguments[2], ChangeEventType.DELETE);
                break;
            // Bulk deletions notify public or shared users only; unlike deleteDirectory, no owner
            // event is sent.
            case "deleteAllZombieDirs":
            case "deleteDirectoriesOwnedBy":
                Set<FullContactDirectory> deletedZombies = (Set<FullContactDirectory>)result;
                deletedZombies.forEach(d -> {
                    if(d.isPublicDirectory()) notifyPublic(d, ChangeEventType.DELETE);
                    else notifyShared(d, ChangeEventType.DELETE);
                });
                break;
            // Each reassigned directory is announced with NEW to its new owner only.
            case "assignZombieDirs":
            case "reAssignDirsToUser":
                Set<ContactDirectory> assignedZombies = (Set<ContactDirectory>)result;
                //Notify the new owners about their directories
                assignedZombies.forEach(dir -> notifyOwner(dir.toFullDirectory(), ChangeEventType.NEW));
                break;
            default:
                log.debug("No afterRequestInvocation for method: " + methodName);
        }
    }

    /**
     * Names the default directory after the user's displayed name and stores it under the user's
     * configuration id.
     */
    private FullContactDirectory createDefaultPhoneBook(User user) {
        FullContactDirectory defaultBook = new FullContactDirectory();
        defaultBook.setOwnerUUID(user.getConfigurationId());
        defaultBook.setName(user.getDisplayedName());
        return service.createDefaultDirectory(user.getConfigurationId(), defaultBook);
    }

    /**
     * One event is built and copied for the channel of contacts in the given directory.
     */
    private void notifyUsersAboutContact(long directoryId, long contactId, ChangeEventType changeType) {
        ContactChangeEvent event = new ContactChangeEvent(contactId, changeType);
        log.debug("Publishing contact " + changeType + " event for: " + contactId);
        eventPub.send(event.copyForDirectoryContacts(directoryId));
    }

    /**
     * Sent on the owner's user-directories channel; unlike the public and shared events it carries
     * no directory entity.
     */
    private void notifyOwner(FullContactDirectory directory, ChangeEventType changeType) {
        DirectoryChangeEvent dirEvent =
                new DirectoryChangeEvent(directory.getId(), changeType);
        log.debug("Publishing directory " + changeType + " event for directory: "
                + directory.getName() + " with OWNER: " + directory.getOwnerUUID());

        eventPub.send(dirEvent.copyForUserDirectories(directory.getOwnerUUID()));

    }

    /**
     * The event carries the directory as its entity, so clients can add it without a further
     * request.
     */
    private void notifyPublic(FullContactDirectory directory, ChangeEventType changeType) {
        //publicDirectories() broadcast channel
        DirectoryChangeEvent event =
                new DirectoryChangeEvent(directory.getId(), changeType);
        event.setEntity(directory.toContactDirectory());
        log.debug("Publishing directory " + changeType + " event for PUBLIC directory: " + directory.getName());
        eventPub.send(event.copyForPublicDirectories());
    }

    /**
     * Sends one event per permission entry, so a directory with no permissions sends nothing. For
     * UPDATE, a permission whose viewer flag is false gets DELETE instead, while NEW and DELETE
     * are passed on unchanged.
     */
    private void notifyShared(FullContactDirectory directory, ChangeEventType changeType) {
        //Shared directories
        log.debug("Publishing " + directory.getPermissions().size()
                + " directory events for SHARED directory: " + directory.getName());
        DirectoryChangeEvent event =
                new DirectoryChangeEvent(directory.getId(), changeType);

        directory.getPermissions().forEach((ContactDirectoryPermission permission) ->
        {
            DirectoryChangeEvent userEvent = event.copyForUserSharedDirectories(permission.getUserId());
            userEvent.setEntity(directory.toContactDirectory());
            if(changeType == ChangeEventType.UPDATE) {
                //users who are no longer viewers get a delete instead of an update
                userEvent.setType(permission.isViewer() ? ChangeEventType.UPDATE : ChangeEventType.DELETE);
            }
            log.trace("sending event: " + userEvent);
            eventPub.send(userEvent);
        });
    }
}
