/*
 * Edits which extensions are assigned to a user, through a token field. startup offers as choices
 * the extensions that no user owns and adds a token for each of the user's current extensions.
 * Picking a choice moves it into the user's extension collection, and clicking a token moves it
 * back to the choices. postCommit then sends the collection's contents to the active core server
 * as an AsteriskUserExtensionAssociationEditRequest, reporting failures in an error dialog.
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
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserExtensionAssociationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tokenfield.TokenField;

/**
 * Allows the editing of an asterisk user's associated extensions.
 */
public class ExtensionsUserForm extends UserFormSection implements FieldGroup.CommitHandler {

    private static final long serialVersionUID = 1455370373219454109L;

    private static final Logger logger = LoggerFactory.getLogger(ExtensionsUserForm.class);

    private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_asterisk_ExtensionUserForm_UserExtensionsLabel";
    private static final String I18N_KEY_EXTENSION_TOKEN_DESCRIPTION = "com.evleren.panel.admin.asterisk.ExtensionUserForm.extension.token.description";
    /**
     * Choices for the token field: extensions with no user that have not been picked yet, kept
     * sorted by displayName.
     */
    private BeanItemContainer<AsteriskExtensionConfiguration> extensions;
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
            // Without the session there is no configuration model to list extensions from, so
            // startup fails with an unchecked exception that wraps the cause.
            throw new IllegalStateException("Couldn't load AsteriskAdministrationSession:", e);
        }
        
        Set<AsteriskExtensionConfiguration> extensionCollection = new HashSet<>();
        // Only extensions whose getUser() is null are offered, and the HashSet drops duplicates
        // before the container is built from it.
        for(AsteriskExtensionConfiguration ext : session.getConfigurationModel().getExtensions()){
            if(ext.getUser() == null){
                extensionCollection.add(ext);
            }
        }
        
        extensions = new BeanItemContainer<>(AsteriskExtensionConfiguration.class, extensionCollection);
        sortContainer();

        extensionsTokenField = new TokenField(new VerticalLayout()) {

            private static final long serialVersionUID = -8133005075010972348L;

            @Override
            protected void onTokenInput(Object tokenId) {
                // A picked extension leaves the choice container, so it cannot be picked twice,
                // and is added to the user's extension collection.
                super.onTokenInput(tokenId);
                AsteriskExtensionConfiguration asteriskExtensionConfiguration = (AsteriskExtensionConfiguration) tokenId;
                extensions.removeItem(asteriskExtensionConfiguration);
                AsteriskAdminUtils.loadUserExtensionCollection(user).addElement((AsteriskExtensionConfiguration) tokenId);
            }

            @Override
            protected void onTokenClick(Object tokenId) {
                // The reverse of onTokenInput: the extension returns to the choices and is
                // re-sorted, because addItem does not keep the sort order, and it leaves the
                // user's collection.
                super.onTokenClick(tokenId);
                AsteriskExtensionConfiguration asteriskExtensionConfiguration = (AsteriskExtensionConfiguration) tokenId;
                extensions.addItem(asteriskExtensionConfiguration);
                sortContainer();
                AsteriskAdminUtils.loadUserExtensionCollection(user).removeElement((AsteriskExtensionConfiguration) tokenId);
            }

            @Override
            protected void configureTokenButton(Object tokenId, final Button button) {
                super.configureTokenButton(tokenId, button);

                // Token buttons are captioned with the extension's displayName and carry a
                // translated tooltip.
                button.setDescription(rootUI.__(I18N_KEY_EXTENSION_TOKEN_DESCRIPTION));
                button.setCaption(((AsteriskExtensionConfiguration) tokenId).getDisplayName());
            }
        };

        extensionsTokenField.setStyleName("tokenfield");
        extensionsTokenField.setWidth("100%");
        extensionsTokenField.setInputWidth("300px");
        // CONTAINS lets typed text match anywhere in the caption, and because new tokens are
        // disallowed, only container items can become tokens.
        extensionsTokenField.setFilteringMode(FilteringMode.CONTAINS);
        extensionsTokenField.setTokenCaptionPropertyId("displayName");
        extensionsTokenField.setNewTokensAllowed(false);
        extensionsTokenField.setContainerDataSource(extensions);
        extensionsTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
        components.add(extensionsTokenField);

        // The user's current extensions become the starting tokens.
        for (AsteriskExtensionConfiguration ext : AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user)) {
            extensionsTokenField.addToken(ext);
        }
    }

    private void sortContainer() {
        // Ascending sort on displayName, the same property used for token captions.
        extensions.sort(new String[] {"displayName"}, new boolean[] {true});
    }

    public void shutdown(ComponentContext context) {
        super.shutdown(context);
    }

    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // Not needed.
    }

    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        logger.debug("Sending AsteriskUserExtensionAssociationEditRequest.");

        // Copying the values into a new list gives the request a fixed snapshot of the collection
        // as it stands at commit time.
        Collection<AsteriskExtensionConfiguration> extensions = new ArrayList<>(AsteriskAdminUtils.loadUserExtensionCollection(
                user).getElements().values());
        AsteriskUserExtensionAssociationEditRequest request = new AsteriskUserExtensionAssociationEditRequest(user, extensions);
        CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
        // Unlike the default-extension save, this address uses the id of rootUI's active core
        // server rather than the session's.
        communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-" + rootUI.getActiveCoreServer().getId(), request,
                new RequestClient.Callback(){

                    @Override
                    public void onSuccess(Reply reply) {
                    }

                    @Override
                    public void onException(final Exception exception) {
                        // A failure is logged and shown in an error dialog through rootUI.access;
                        // a successful reply is ignored.
                        rootUI.access(() -> {
                            logger.error("Exception saving user-extension relationships: ", exception);
                            rootUI.openErrorDialog(
                                    "There was a problem saving the user's extension relationships: " + exception.getMessage(),
                                    exception);
                        });
                    }
                });
    }

    @Override
    public int getSortOrder() {
        // Sort order 40; the shared-recording form returns 50.
        return 40;
    }
}
