/*
 * Supplies a user's default-extension setting as a row with a label and a combo box of that user's
 * extensions. startup fetches the Asterisk administration session and any stored default_ext
 * parameter. getRow builds the row once; building it fills the combo box, preselects the current
 * default and subscribes to changes in the user's extension collection. save sends the chosen
 * extension to the core server as a DefaultExtensionSaveRequest, and shutdown drops the
 * subscription. The row reads session and defaultExt set in startup, and save reads the row, so
 * startup must come first, then getRow, then save.
 */
package com.evleren.panel.admin.asterisk.user.defaults;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.user.defaults.UserDefaultConfiguration;
import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExtensionConfiguration extends UserDefaultConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(DefaultExtensionConfiguration.class);

    /**
     * Built on the first getRow call and null before it, which is why shutdown checks it and save
     * needs it set.
     */
    private DefaultExtensionRow row;
    private AsteriskAdministrationSession session;
    /**
     * Default taken from the user's default_ext parameter in startup; it stays null when the user
     * has no such parameter.
     */
    private AsteriskExtensionConfiguration defaultExt;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession(AsteriskAdministrationSession.class.getName());

        // The parameter is looked up by its "key" attribute, and a missing parameter leaves
        // defaultExt null instead of failing.
        UserConfigurationParameter defaultExtParam = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
        if(defaultExtParam != null){
            defaultExt = (AsteriskExtensionConfiguration)defaultExtParam.getValue();
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The row registers itself as a listener in its constructor, so there is only something to
        // unregister once getRow has built it.
        if (row != null) {
            user.removeCollectionChangeListener("com.evleren.panel.asterisk.user.config.param.ext_collection", row);
        }
    }

    public int getSortOrder() {
        return 10;
    }

    @Override
    public synchronized Component getRow() {
        if (row == null) {
            row = new DefaultExtensionRow();
        }
        return row;
    }

    public void save() {

        // Takes whatever the combo box currently holds; getRow must already have run, or row is
        // null here.
        AsteriskExtensionConfiguration ext = (AsteriskExtensionConfiguration)row.extensionSelector.getValue();
        UserExtensionConfiguration userExt = new UserExtensionConfiguration(user, ext);
        DefaultExtensionSaveRequest request = new DefaultExtensionSaveRequest(userExt);

        CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
        // The address is the request prefix followed by the session's core server id, so an id of
        // 7 gives a name ending in "request-7".
        communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-" + session.getCoreServer().getId(), request,
                new RequestClient.Callback() {

                    @Override
                    public void onSuccess(Reply reply) {
                    }

                    @Override
                    public void onException(final Exception exception) {
                        // The failure is logged and the error dialog opened inside rootUI.access
                        // rather than directly in the callback; a successful reply needs no
                        // action.
                        rootUI.access(new Runnable() {
                            public void run() {
                                logger.error("Exception saving user's default extension: ", exception);
                                rootUI.openErrorDialog(
                                        "There was a problem saving the user's default extension: " + exception.getMessage(),
                                        exception);
                            }
                        });
                    }
                });
    }

    /**
     * Label on the left, combo box on the right, plus a listener that keeps the combo box items in
     * step with the user's extension collection.
     */
    private class DefaultExtensionRow extends CustomComponent implements CollectionChangeListener {

        private static final long serialVersionUID = -7298142141690658065L;

        private final HorizontalLayout layout = new HorizontalLayout();
        private final ComboBox extensionSelector;
        private final BeanItemContainer<AsteriskExtensionConfiguration> extensionCollection;


        public DefaultExtensionRow() {
            layout.setWidth("100%");
            layout.setMargin(true);

            setCompositionRoot(layout);

            Label extensionLabel = new Label(rootUI.__("com_evleren_panel_admin_asterisk_user_defaults_DefaultExtensionConfiguration_ExtensionLabel"));
            extensionLabel.addStyleName("h2");
            layout.addComponent(extensionLabel);
            // As the only component with an expand ratio, the label takes all the width the fixed
            // 200px combo box leaves over; 0.5 only matters relative to other ratios.
            layout.setExpandRatio(extensionLabel, 0.5f);

            extensionCollection = new BeanItemContainer<>(AsteriskExtensionConfiguration.class);
            // Starts from the user's current extensions; the listener registered next keeps the
            // container up to date afterwards.
            extensionCollection.addAll(AsteriskAdminUtils.loadOrCreateUserExtensionCollection(user).values());
            user.addCollectionChangeListener("com.evleren.panel.asterisk.user.config.param.ext_collection", this);

            extensionSelector = new ComboBox();
            extensionSelector.setWidth("200px");
            extensionSelector.setNullSelectionAllowed(false);
            // Items are the extension beans themselves, captioned by their displayName property,
            // and typed text cannot create new items.
            extensionSelector.setContainerDataSource(extensionCollection);
            extensionSelector.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
            extensionSelector.setItemCaptionPropertyId("displayName");
            extensionSelector.setNewItemsAllowed(false);
            extensionSelector.setNullSelectionAllowed(false);
            // First preselects the default from the user parameter; the session's
            // default-extension entry for this user, when there is one, overrides it.
            extensionSelector.setValue(defaultExt);
            UserExtensionConfiguration defaultExtension = session.getConfigurationModel(100L).getDefaultExtensions().get("user", user);
            if(defaultExtension != null){
                extensionSelector.setValue(defaultExtension.getExtension());
            }

            layout.addComponent(extensionSelector);

        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            AsteriskExtensionConfiguration ext = (AsteriskExtensionConfiguration) event.getValue();
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                extensionCollection.addBean(ext);
                // When the added extension is the only item, it is selected at once, so the user
                // has a default without picking one.
                if(extensionCollection.size() == 1) {
                    extensionSelector.select(extensionCollection.getIdByIndex(0));
                }
            } else {
                extensionCollection.removeItem(ext);
                // If the removed extension was selected, selection moves to the first remaining
                // item, or to null when none is left; with items A and B and A selected, removing
                // A selects B.
                if (ext.equals(extensionSelector.getValue())) {
                    if (extensionCollection.size() > 0) {
                        extensionSelector.select(extensionCollection.getIdByIndex(0));
                    } else {
                        extensionSelector.select(null);
                    }
                }
            }
        }
    }
}
