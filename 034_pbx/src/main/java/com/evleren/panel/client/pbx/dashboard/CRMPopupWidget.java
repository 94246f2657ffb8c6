/*
 * Shows a CRM web page for the current user, built from a configured URL template, either in a
 * browser frame inside the widget or in a new browser window opened by script. applyConfig reads
 * the settings from the widget configuration, the modal SettingsWindow edits them, and
 * updateSettings writes them back and saves. While open, the widget watches the user's extensions:
 * each one gets an ExtStatePopListener that calls openCRM with the call segment when the chosen
 * trigger fires. A listener on the user's "full" property rebuilds the content and shows an
 * unlicensed message when that flag is false. startup must run before open, because open uses
 * currentUser and the error layout that startup creates.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.ExtensionStateWatcher;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Variable;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRMPopupWidget extends DashboardWidget {
    private static final String CRM_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.crm";
    private static final String OK_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.ok";
    private static final String URL_DESCRIPTION_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.url.description";
    private static final String URL_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.url";
    private static final String OPEN_ON_INTERNAL_DESCRIPTION_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.openOnInternal.description";
    private static final String OPEN_ON_INTERNAL_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.openOnInternal";
    private static final String OPEN_IN_NEW_WIDNOW_DESCRIPTION_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.openInNewWidnow.description";
    private static final String OPEN_IN_NEW_WIDNOW_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.openInNewWidnow";
    private static final String ANSWER_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.answer";
    private static final String RING_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.ring";
    private static final String ON_DEMAND_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.on_demand";
    private static final String ALWAYS_I18NKEY = "com.evleren.panel.client.pbx.dahsboard.crm.always";
    private static final String OPEN_ON_DESCRIPTION_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.openOn.description";
    private static final String OPEN_ON_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.openOn";
    private static final String NAME_DESCRIPTION_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.name.description";
    private static final String NAME_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.name";
    private static final String SETTINGS_I18NKEY = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.settings";
    private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget.unlicensed";
    private static final long serialVersionUID = 1L;

    /**
     * ON_DEMAND never pops on its own, ALWAYS opens the page without call data when the widget
     * opens or settings are saved, ON_RING pops on dialing-from segments, and ON_ANSWER pops on
     * linked segments that are not incoming. The enum name is what gets stored in the
     * configuration.
     */
    private static enum Trigger {
        ON_DEMAND, ALWAYS, ON_RING, ON_ANSWER
    }

    private static final Logger logger = LoggerFactory.getLogger(CRMPopupWidget.class);

    /**
     * All settings are stored in the configuration as strings. An absent NEW_CONFIG_KEY marks a
     * widget that has never been set up, which makes applyConfig show the settings window once.
     */
    private static final String NEW_CONFIG_KEY = "CRMPopupWidget.new";
    private static final String DISPLAY_NAME_CONFIG_KEY = "CRMPopupWidget.displayName";
    private static final String TRIGGER_CONFIG_KEY = "CRMPopupWidget.trigger";
    private static final String URL_CONFIG_KEY = "CRMPopupWidget.url";
    private static final String POP_ON_INTERNAL_CONFIG_KEY = "CRMPopupWidget.popOnInternal";
    private static final String OPEN_IN_NEW_WINDOW_CONFIG_KEY = "CRMPopupWidget.openInNewWindow";
    public static final String NAME = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget";

    private User currentUser;
    private UserLogin currentUserLogin;

    private VerticalLayout errorComponent;
    private Label errorLabel;

    private String displayName;
    private Trigger trigger = Trigger.ON_DEMAND;
    private String url;
    private boolean popOnInternal = false;
    private boolean openInNewWindow = false;

    /**
     * These hold the last popped call segment and the URL now shown in the frame, so repeated
     * events for the same call or URL do not reload the page unless forced.
     */
    private CallSegment lastPopCallSegment;
    private String lastPopUrl;
    private BrowserFrame frame;

    /**
     * The listeners are kept in fields so that close can remove the same instances that open
     * registered.
     */
    private final UserLicensedListener userLicensedListener = new UserLicensedListener();

    private final ExtensionListener extensionListener = new ExtensionListener();
    /**
     * Maps each watched extension to its watcher, so removeExtension can find and destroy the
     * right one.
     */
    private final Map<Extension, ExtStatePopListener> extStatePopListeners = new BPConcurrentHashMap<>();

    @Override
    public void startup(Map<String, Object> properties) {
        super.startup(properties);

        currentUser = rootUI.getCurrentUser();
        currentUserLogin = rootUI.getCurrentUserLogin();

        // The error layout is built once here and re-added by updateError whenever the user is not
        // licensed.
        errorComponent = new VerticalLayout();
        errorComponent.setSizeFull();
        errorLabel = new Label();
        errorLabel.setSizeUndefined();
        errorComponent.addComponent(errorLabel);
        errorComponent.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);
    }

    @Override
    public void open() {
        super.open();

        // updateError clears all components before the ALWAYS check, so the frame that openCRM
        // adds is not removed straight away.
        ClientPbxUtilities.listenForExtensions(currentUser, extensionListener);
        updateError();
        currentUser.addPropertyChangeListener("full", userLicensedListener);

        if(trigger == Trigger.ALWAYS) {
            openCRM();
        }
    }

    @Override
    public void close() {
        super.close();

        // Removes the listeners in reverse order of open.
        currentUser.removePropertyChangeListener("full", userLicensedListener);
        ClientPbxUtilities.unlistenForExtensions(currentUser, extensionListener);
    }

    /**
     * Clears the frame first so lastPopUrl is reset along with the components. A licensed user
     * gets an empty widget until the next pop, and the caption is refreshed in both cases.
     */
    private void updateError() {
        clearFrame();
        removeAllComponents();
        if(!currentUser.isFull()) {
            errorLabel.setValue(rootUI.__(I18N_KEY_UNLICENSED));
            setCaption(getTitle());
            addComponent(errorComponent);
        }
        else {
            setCaption(getTitle());
        }
    }

    private void addExtension(Extension extension) {
        // The listener is put in the map before init, so it can already be found by
        // removeExtension.
        ExtStatePopListener listener = new ExtStatePopListener(extension);

        extStatePopListeners.put(extension, listener);
        listener.init();
    }

    private void removeExtension(Extension extension) {
        // An extension with no registered watcher is ignored.
        ExtStatePopListener listener = extStatePopListeners.get(extension);

        if(listener != null) {
            listener.destroy();
            extStatePopListeners.remove(extension);
        }
    }

    /**
     * Header with a settings button; every click opens a new SettingsWindow.
     */
    public Component getHeaderComponent() {
        HorizontalLayout result = new HorizontalLayout();
        result.addStyleName("v-portlet-header-clickable");
        result.setWidth(null);
        result.setHeight("28px");

        Button settingsButton = new Button();
        settingsButton.setIcon(new ThemeResource("images/settings.png"));
        settingsButton.addStyleName("link");
        settingsButton.addStyleName("v-portlet-header-button");
        settingsButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 6342895145959253715L;

            public void buttonClick(Button.ClickEvent event) {
                rootUI.addWindow(new SettingsWindow());
            }
        });

        result.addComponent(settingsButton);
        result.setComponentAlignment(settingsButton, Alignment.TOP_RIGHT);

        return result;
    }

    @Override
    protected void applyConfig() {
        super.applyConfig();

        // Each setting overrides its field only when its key is present, so missing keys keep the
        // defaults: ON_DEMAND, no URL, and both flags false.
        String displayName = configuration.get(DISPLAY_NAME_CONFIG_KEY);

        if(displayName != null) {
            this.displayName = displayName;
            updateCaption();
        }

        String trigger = configuration.get(TRIGGER_CONFIG_KEY);

        if(trigger != null) {
            // The stored value "NEVER" is read as ON_DEMAND. Any other value must be an exact
            // Trigger name, because valueOf throws for unknown names.
            if(trigger.equals("NEVER"))
                this.trigger = Trigger.ON_DEMAND;
            else
                this.trigger = Trigger.valueOf(trigger);
        }

        String url = configuration.get(URL_CONFIG_KEY);

        if(url != null) {
            this.url = url;
        }

        String popOnInternalString = configuration.get(POP_ON_INTERNAL_CONFIG_KEY);

        if(popOnInternalString != null) {
            popOnInternal = Boolean.parseBoolean(popOnInternalString);
        }

        String openInNewWindowString = configuration.get(OPEN_IN_NEW_WINDOW_CONFIG_KEY);

        if(openInNewWindowString != null) {
            openInNewWindow = Boolean.parseBoolean(openInNewWindowString);
        }

        // The first time this runs, the settings window opens, the marker is stored as "false" and
        // the configuration is saved, so later calls skip this block.
        if(configuration.get(NEW_CONFIG_KEY) == null) {
            rootUI.addWindow(new SettingsWindow());
            configuration.put(NEW_CONFIG_KEY, Boolean.toString(false));

            rootUI.getModule(DashboardClientModule.class).save();
        }
    }

    private synchronized void openCRM() {
        if(!currentUser.isFull())
            return;

        if(url == null || url.isEmpty())
            return;

        String popUrlString = url;

        popUrlString = popUrlString.replace("${USER}", currentUser.getUserName());
        popUrlString = popUrlString.replace("${USER_ID}", currentUser.getId());
        popUrlString = popUrlString.replace("${USER_LOGIN_ID}", currentUserLogin.getId());

        openURL(popUrlString, false);
    }

    /**
     * Builds the URL for a call and opens it. It returns early when the user is not licensed or no
     * URL is set, and also, unless force or popOnInternal is set, when the segment's device
     * belongs to an extension. force also skips both duplicate checks.
     */
    public synchronized void openCRM(CallSegment callSegment, boolean force) {
        if(!currentUser.isFull())
            return;

        if(url == null || url.isEmpty())
            return;

        if(!force && !popOnInternal && callSegment.getDevice() != null && callSegment.getDevice().getExtension() != null)
            return;

        String popUrlString = url;

        popUrlString = popUrlString.replace("${USER}", currentUser.getUserName());
        popUrlString = popUrlString.replace("${USER_ID}", currentUser.getId());
        popUrlString = popUrlString.replace("${USER_LOGIN_ID}", currentUserLogin.getId());

        popUrlString = popUrlString.replace("${CALLER_ID_NAME}", callSegment.getCallerId().getName());
        popUrlString = popUrlString.replace("${CALLER_ID_NUMBER}", callSegment.getCallerId().getNumber());
        // A missing DID becomes an empty string, so the placeholder disappears instead of being
        // left in the URL.
        popUrlString = popUrlString.replace("${DID}", callSegment.getDid() != null ? callSegment.getDid() : "");

        // Matches ${PBX(name)} where the name is letters and digits only. For "?q=${PBX(queue)}",
        // group 1 is "queue", and the call variable with that key supplies the value; an unknown
        // key gives an empty string.
        Pattern pattern = Pattern.compile("\\$\\{PBX\\(([a-zA-Z0-9]*)\\)\\}");
        Matcher matcher = pattern.matcher(popUrlString);
        StringBuffer stringBuffer = new StringBuffer();

        while(matcher.find()) {
            Variable variable = callSegment.getVariables().get("key", matcher.group(1));

            String value = "";

            if(variable != null) {
                value = variable.getValue();
            }

            // quoteReplacement makes any "$" or "\" in the variable value literal, so
            // appendReplacement does not treat them as group references.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(value));
        }

        matcher.appendTail(stringBuffer);
        popUrlString = stringBuffer.toString();

        // The duplicate check comes after the URL is built, so a repeated event for the same
        // segment still costs the substitution work but opens nothing.
        if(!force && callSegment.equals(lastPopCallSegment)) {
            return;
        }

        // Recorded before openURL, so this segment counts as popped even if openURL later skips it
        // or fails to encode it.
        lastPopCallSegment = callSegment;

        openURL(popUrlString, force);
    }

    private void openURL(String url, boolean force) {
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if(!force && url.equals(lastPopUrl)) {
            return;
        }

        URL encodedUrl = null;

        try {
            encodedUrl = Utilities.encodeURL(url);
        }
        catch(Exception e) {
            logger.error("Failed to encode URL " + url, e);
            return;
        }

        if(openInNewWindow) {
            // In new-window mode the frame and lastPopUrl are left as they are.
            JavaScript.eval("window.open(\"" + encodedUrl.toString() + "\")");
        }
        else {
            // The old frame is removed before the new one is added, so the widget holds at most
            // one frame.
            clearFrame();
            lastPopUrl = url; // only tracked for the embedded frame
            frame = new BrowserFrame(null, new ExternalResource(encodedUrl.toString()));
            frame.setSizeFull();
            addComponent(frame);
        }
    }

    /**
     * When no frame exists, no component is removed, but lastPopUrl is always reset so the next
     * openURL is not treated as a duplicate.
     */
    private synchronized void clearFrame() {
        if(frame != null) {
            removeComponent(frame);
        }

        frame = null;
        lastPopUrl = null;
    }

    public String getName() {
        return NAME;
    }

    /**
     * The translated CRM text, followed by " [Sales]" when displayName is "Sales". A null or empty
     * name adds nothing.
     */
    public String getTitle() {
        return rootUI.__(CRM_I18NKEY) + ((displayName != null && !displayName.isEmpty()) ? " [" + displayName + "]" : "");
    }

    /**
     * True for every trigger except ALWAYS.
     */
    public boolean isForcible() {
        if(trigger != Trigger.ALWAYS) {
            return true;
        }

        return false;
    }

    private void updateCaption() {
        setCaption(getTitle());
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isOpenInNewWindow() {
        return openInNewWindow;
    }

    /**
     * Sets each field and its configuration entry, then saves once at the end. The trigger is
     * stored by enum name and the flags as "true" or "false", which is what applyConfig parses
     * back. An empty display name is stored as an empty string.
     */
    private void updateSettings(String displayName, Trigger trigger, String url, boolean popOnInternal, boolean openInNewWindow) {
        this.displayName = displayName;
        configuration.put(DISPLAY_NAME_CONFIG_KEY, displayName);
        updateCaption();

        this.trigger = trigger;
        configuration.put(TRIGGER_CONFIG_KEY, trigger.toString());

        this.url = url;
        configuration.put(URL_CONFIG_KEY, url);

        this.popOnInternal = popOnInternal;
        configuration.put(POP_ON_INTERNAL_CONFIG_KEY, String.valueOf(popOnInternal));

        this.openInNewWindow = openInNewWindow;
        configuration.put(OPEN_IN_NEW_WINDOW_CONFIG_KEY, String.valueOf(openInNewWindow));

        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * Modal editor whose fields start from the widget's current values. Only OK commits them;
     * Escape closes the window without saving.
     */
    private class SettingsWindow extends Window {
        private static final long serialVersionUID = 1L;

        public SettingsWindow() {
            setCaption(rootUI.__(SETTINGS_I18NKEY));
            setSizeUndefined();
            setModal(true);
            center();

            VerticalLayout mainLayout = new VerticalLayout();
            mainLayout.setMargin(true);
            mainLayout.setSpacing(true);
            mainLayout.setSizeUndefined();

            setContent(mainLayout);

            final TextField displayNameField = new TextField();
            displayNameField.setSizeUndefined();
            displayNameField.setCaption(rootUI.__(NAME_I18NKEY));
            displayNameField.setDescription(rootUI.__(NAME_DESCRIPTION_I18NKEY));
            displayNameField.setValue(displayName != null ? displayName : "");
            mainLayout.addComponent(displayNameField);

            final OptionGroup triggerGroup = new OptionGroup();
            triggerGroup.addStyleName("crm-trigger-group");
            triggerGroup.setSizeUndefined();
            triggerGroup.setCaption(rootUI.__(OPEN_ON_I18NKEY));
            triggerGroup.setDescription(rootUI.__(OPEN_ON_DESCRIPTION_I18NKEY));
            triggerGroup.addItem(Trigger.ON_DEMAND);
            triggerGroup.setItemCaption(Trigger.ON_DEMAND, rootUI.__(ON_DEMAND_I18NKEY));
            triggerGroup.addItem(Trigger.ALWAYS);
            triggerGroup.setItemCaption(Trigger.ALWAYS, rootUI.__(ALWAYS_I18NKEY));
            triggerGroup.addItem(Trigger.ON_RING);
            triggerGroup.setItemCaption(Trigger.ON_RING, rootUI.__(RING_I18NKEY));
            triggerGroup.addItem(Trigger.ON_ANSWER);
            triggerGroup.setItemCaption(Trigger.ON_ANSWER, rootUI.__(ANSWER_I18NKEY));
            triggerGroup.setValue(trigger);
            mainLayout.addComponent(triggerGroup);

            final CheckBox openInNewWindowCheckBox = new CheckBox();
            openInNewWindowCheckBox.setSizeUndefined();
            openInNewWindowCheckBox.setCaption(rootUI.__(OPEN_IN_NEW_WIDNOW_I18NKEY));
            openInNewWindowCheckBox.setDescription(rootUI.__(OPEN_IN_NEW_WIDNOW_DESCRIPTION_I18NKEY));
            openInNewWindowCheckBox.setValue(openInNewWindow);
            mainLayout.addComponent(openInNewWindowCheckBox);

            final CheckBox popOnInternalCheckBox = new CheckBox();
            // The internal-call option has no effect under ALWAYS, because openCRM without a
            // segment never checks it. The listener at the end keeps the enabled state in step
            // with the selected trigger.
            popOnInternalCheckBox.setEnabled(triggerGroup.getValue() != Trigger.ALWAYS);
            popOnInternalCheckBox.setSizeUndefined();
            popOnInternalCheckBox.setCaption(rootUI.__(OPEN_ON_INTERNAL_I18NKEY));
            popOnInternalCheckBox.setDescription(rootUI.__(OPEN_ON_INTERNAL_DESCRIPTION_I18NKEY));
            popOnInternalCheckBox.setValue(popOnInternal);
            mainLayout.addComponent(popOnInternalCheckBox);

            final TextField urlTextField = new TextField();
            urlTextField.setWidth("350px");
            urlTextField.setCaption(rootUI.__(URL_I18NKEY));
            urlTextField.setDescription(rootUI.__(URL_DESCRIPTION_I18NKEY));
            urlTextField.setValue(url != null ? url : "");
            mainLayout.addComponent(urlTextField);

            Button okButton = new Button();
            // Enter activates OK.
            okButton.setClickShortcut(KeyCode.ENTER, null);
            okButton.setSizeUndefined();
            okButton.setCaption(rootUI.__(OK_I18NKEY));
            okButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    // The old values are captured because updateSettings overwrites the fields
                    // that the checks below compare against.
                    Trigger oldTrigger = trigger;
                    boolean oldOpenInNewWindow = openInNewWindow;

                    updateSettings(displayNameField.getValue(), (Trigger) triggerGroup.getValue(), urlTextField.getValue(), popOnInternalCheckBox.getValue(), openInNewWindowCheckBox.getValue());

                    rootUI.removeWindow(SettingsWindow.this);

                    // The frame is cleared when leaving ALWAYS, so the page is not left showing;
                    // when entering ALWAYS; and when the window mode changes under ALWAYS. For
                    // example, ALWAYS with new window switched from false to true clears the
                    // frame, and openCRM then opens a browser window instead.
                    if((oldTrigger == Trigger.ALWAYS && trigger != Trigger.ALWAYS) || (trigger == Trigger.ALWAYS && (oldTrigger != Trigger.ALWAYS || openInNewWindow != oldOpenInNewWindow))) {
                        clearFrame();
                    }

                    // Saving under ALWAYS with unchanged settings keeps the frame, and openURL
                    // then skips the identical URL.
                    if(trigger == Trigger.ALWAYS) {
                        openCRM();
                    }
                }
            });
            mainLayout.addComponent(okButton);
            mainLayout.setComponentAlignment(okButton, Alignment.BOTTOM_RIGHT);

            setCloseShortcut(KeyCode.ESCAPE);

            triggerGroup.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 564459625587716178L;

                public void valueChange(Property.ValueChangeEvent event) {
                    popOnInternalCheckBox.setEnabled(triggerGroup.getValue() != Trigger.ALWAYS);
                }
            });
        }
    }

    /**
     * Calls the superclass first in each callback so the watcher's own state is updated, then
     * hands openCRM to rootUI.access instead of changing the UI inside the callback. trigger is
     * read when each event arrives, so saved settings apply to watchers that already exist.
     */
    private class ExtStatePopListener extends ExtensionStateWatcher {
        public ExtStatePopListener(Extension extension) {
            super(extension);
        }

        @Override
        protected void addLinkedCallSegment(CallSegment parent, final CallSegment callSegment) {
            super.addLinkedCallSegment(parent, callSegment);

            // ON_ANSWER pops only for linked segments that are not incoming.
            if(trigger == Trigger.ON_ANSWER && !callSegment.isIncoming()) {
                rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        openCRM(callSegment, false);
                    }
                });
            }
        }

        @Override
        protected void addDailingFromCallSegment(CallSegment parent, final CallSegment callSegment) {
            super.addDailingFromCallSegment(parent, callSegment);

            // ON_RING pops on every dialing-from segment, whatever its direction.
            if(trigger == Trigger.ON_RING) {
                rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        openCRM(callSegment, false);
                    }
                });
            }
        }
    }

    /**
     * On any change of the user's "full" property the content is rebuilt, which also clears an
     * open frame even when the user stays licensed.
     */
    private class UserLicensedListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    updateError();
                }
            });
        }
    }

    private class ExtensionListener implements CollectionChangeListener {
        public void collectionChange(CollectionChangeEvent event) {
            // ADD events start watching the extension, and every other event type is handled as a
            // removal.
            Extension extension = (Extension) event.getValue();
            if(event.getType() == CollectionChangeEvent.Type.ADD) {
                addExtension(extension);
            }
            else {
                removeExtension(extension);
            }
        }
    }
}
