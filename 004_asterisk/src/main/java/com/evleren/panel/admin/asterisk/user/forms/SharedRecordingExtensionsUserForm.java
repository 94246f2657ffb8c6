/*
 * Edits the extensions a user shares recordings with, through a token field that works like
 * ExtensionsUserForm's but is backed by the user's shared-recording extension collection. At
 * startup, the choices are the configured extensions that are in neither the user's directly
 * assigned collection nor the shared-recording one, so no extension is offered in both roles. The
 * form also listens to the directly assigned collection. Assigning an extension there withdraws it
 * from the choices and from the shared-recording collection, and removing one offers it again.
 * postCommit sends the shared-recording collection to the active core server, and shutdown removes
 * the listener.
 */
package com.evleren.panel.admin.asterisk.user.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.user.service.UserFormSection;
import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserSharedRecordingExtensionAssociationEditRequest;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tokenfield.TokenField;

public class SharedRecordingExtensionsUserForm extends UserFormSection implements FieldGroup.CommitHandler, CollectionChangeListener {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(SharedRecordingExtensionsUserForm.class);
    private static final String I18N_KEY_TITLE = "com.evleren.panel.admin.asterisk.SharedRecordingExtensionsUserForm.Title";
    private static final String I18N_KEY_EXTENSION_TOKEN_DESCRIPTION = "com.evleren.panel.admin.asterisk.SharedRecordingExtensionsUserForm.Token.Description";
    private BeanItemContainer<AsteriskExtensionConfiguration> extensions;
    /**
     * Kept so that shutdown can remove the listener that startup registers on it.
     */
    private UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> userExtensionCollection;
    private TokenField extensionsTokenField;

    public void startup(ComponentContext context) {
        super.startup(context);

        Label title = new Label(rootUI.__(I18N_KEY_TITLE));
        title.addStyleName("h2");
        components.add(title);
        
        AsteriskAdministrationSession session;
        try {
            session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession(AsteriskAdministrationSession.class.getName());
        } catch (SessionNotAvailableException e) {
            throw new IllegalStateException("Couldn't load AsteriskAdministrationSession:", e);
        }

        // Both collections are loaded or created before they are used below to filter the choices.
        userExtensionCollection = AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user);
        UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> userSharedRecordingExtensionCollection = AsteriskAdminUtils
                .loadOrCreateUserSharedRecordingExtensionCollection(user);
        
        Set<AsteriskExtensionConfiguration> extensionCollection = new HashSet<>();
        for (AsteriskExtensionConfiguration ext : session.getConfigurationModel().getExtensions()) {
            // Example: with extensions A, B and C, where A is assigned directly and B is shared,
            // the choices are {C}.
            if (!userExtensionCollection.contains(ext) && !userSharedRecordingExtensionCollection.contains(ext)) {
                extensionCollection.add(ext);
            }
        }
        
        extensions = new BeanItemContainer<>(AsteriskExtensionConfiguration.class, extensionCollection);
        sortContainer();
        // Registered only once the container exists, because collectionChange edits it.
        userExtensionCollection.addCollectionChangeListener(this);

        extensionsTokenField = new TokenField(new VerticalLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onTokenInput(Object tokenId) {
                // Picking moves the extension out of the choices and into the user's
                // shared-recording collection.
                super.onTokenInput(tokenId);
                AsteriskExtensionConfiguration asteriskExtensionConfiguration = (AsteriskExtensionConfiguration) tokenId;
                extensions.removeItem(asteriskExtensionConfiguration);
                AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(user).addElement(asteriskExtensionConfiguration);
            }

            @Override
            protected void onTokenClick(Object tokenId) {
                // Clicking a token returns the extension to the choices, re-sorted, and removes it
                // from the shared-recording collection.
                super.onTokenClick(tokenId);
                AsteriskExtensionConfiguration asteriskExtensionConfiguration = (AsteriskExtensionConfiguration) tokenId;
                extensions.addItem(asteriskExtensionConfiguration);
                sortContainer();
                AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(user).removeElement(asteriskExtensionConfiguration);
            }

            @Override
            protected void configureTokenButton(Object tokenId, final Button button) {
                super.configureTokenButton(tokenId, button);

                // Tokens are captioned with displayName and carry their own translated tooltip
                // key.
                button.setDescription(rootUI.__(I18N_KEY_EXTENSION_TOKEN_DESCRIPTION));
                button.setCaption(((AsteriskExtensionConfiguration) tokenId).getDisplayName());
            }
        };

        extensionsTokenField.setStyleName("tokenfield");
        extensionsTokenField.setWidth("100%");
        extensionsTokenField.setInputWidth("300px");
        extensionsTokenField.setFilteringMode(FilteringMode.CONTAINS);
        extensionsTokenField.setTokenCaptionPropertyId("displayName");
        extensionsTokenField.setNewTokensAllowed(false);
        extensionsTokenField.setContainerDataSource(extensions);
        extensionsTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
        components.add(extensionsTokenField);

        // The starting tokens are the user's current shared-recording extensions, which startup
        // left out of the choices.
        for (AsteriskExtensionConfiguration ext : AsteriskAdminUtils.loadOrCreateUserSharedRecordingExtensionCollection(user)) {
            extensionsTokenField.addToken(ext);
        }
    }

    private void sortContainer() {
        extensions.sort(new String[] { "displayName" }, new boolean[] { true });
    }

    public void shutdown(ComponentContext context) {
        super.shutdown(context);
        // If startup failed to get the session, it threw before this field was set, hence the null
        // check.
        if (userExtensionCollection != null) {
            userExtensionCollection.removeCollectionChangeListener(this);
        }
    }

    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // Not needed.
    }

    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        logger.debug("Sending AsteriskUserExtensionAssociationEditRequest.");

        // Reads the shared-recording collection as it stands at commit time, including changes
        // from token input, token clicks and collectionChange.
        Collection<AsteriskExtensionConfiguration> extensions = AsteriskAdminUtils
                .loadUserSharedRecordingExtensionCollection(user).getElements().values();
        AsteriskUserSharedRecordingExtensionAssociationEditRequest request = new AsteriskUserSharedRecordingExtensionAssociationEditRequest(
                user, extensions);
        CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
        // The address ends with the id of rootUI's active core server.
        communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-" + rootUI.getActiveCoreServer().getId(), request,
                new RequestClient.Callback() {

                    @Override
                    public void onSuccess(Reply reply) {
                    }

                    @Override
                    public void onException(final Exception exception) {
                        // A failure is logged and shown in an error dialog through rootUI.access;
                        // a successful reply is ignored.
                        rootUI.access(new Runnable() {
                            public void run() {
                                logger.error("Exception saving user-shared-recording-extension relationships: ", exception);
                                rootUI.openErrorDialog(
                                        "There was a problem saving the user's shared recording extension relationships: "
                                                + exception.getMessage(), exception);
                            }
                        });
                    }
                });
    }

    @Override
    public int getSortOrder() {
        // Sort order 50, after the direct-extension form's 40.
        return 50;
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Events whose value is not an extension are ignored.
        if (event.getValue() instanceof AsteriskExtensionConfiguration) {
            // Extensions assigned directly to the user are not offered as shared recording extensions.
            final AsteriskExtensionConfiguration extension = (AsteriskExtensionConfiguration) event.getValue();
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                // UI changes run inside rootUI.access, and removeToken is skipped when the token
                // field holds no value.
                rootUI.access(() -> {
                    if(extensionsTokenField.getValue()!=null) {
                        extensionsTokenField.removeToken(extension);
                    }
                    extensions.removeItem(extension);
                });
                // The shared-recording collection is updated directly in the listener, outside
                // rootUI.access, so the extension leaves that role as soon as it is assigned
                // directly.
                AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(user).removeElement(extension);
            } else {
                // When an extension leaves the direct collection it becomes a choice again and the
                // list is re-sorted; for example, choices {C} plus a removed A become A, C.
                rootUI.access(() -> {
                    extensions.addItem(extension);
                    sortContainer();
                });
            }
        }
    }

}
