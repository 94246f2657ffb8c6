/*
 * Base for dashboard widgets: an AbsoluteLayout that fills its slot and carries a string-keyed
 * configuration map plus a modal settings window. A widget first receives its UI and serialized
 * configuration through startup, which parses the string into the map and then calls the
 * applyConfig hook; buildConfiguration turns the map back into the same string form. Subclasses
 * fill settingsLayout, override applyConfig and edit configuration. Closing the settings window
 * runs onSettingsSave, which reapplies the map and asks the dashboard module to save. The open and
 * moving flags are plain state set by callers.
 */
package com.evleren.panel.client.dashboard;

import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;

import java.util.HashMap;
import java.util.Map;

public abstract class DashboardWidget extends AbsoluteLayout {

    private static final long serialVersionUID = -2801638271091453908L;
    public static final String PROPERTY_APP = "app";
    public static final String PROPERTY_CONFIG_STRING = "config";

    /**
     * Masks stand in for '=', ',' and ';' inside keys and values so that the stored string can be
     * split again.
     */
    private static final String CONF_ENCODE_EQUALS_MASK = "#eq#";
    private static final String CONF_ENCODE_COMMA_MASK = "#com#";
    private static final String CONF_ENCODE_SEMICOLON_MASK = "#sem#";

    /**
     * Set only by startup; the OK button and onSettingsSave both dereference it, so startup has to
     * run before either is used.
     */
    protected ClientRootUI rootUI;
    protected final Window settingsWindow;
    protected VerticalLayout settingsLayout = new VerticalLayout();
    private final Button okButton;
    private PortalDashboard portalDashboard;


    /**
     * Holds decoded keys and values; parseConfig merges into it without clearing, so keys absent
     * from a later string keep their earlier values.
     */
    protected final Map<String, String> configuration = new HashMap<>();

    protected boolean moving;

    public abstract String getName();

    public abstract String getTitle();

    /**
     * Set by open() and cleared by close(); DashboardWidgetSelector calls open() right after
     * placing a newly built widget.
     */
    protected boolean open = false;

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Builds the settings window once; its caption and the OK label stay empty until startup
     * localizes them through rootUI.
     */
    public DashboardWidget() {
        setSizeFull();

        settingsLayout.setMargin(true);
        settingsLayout.setWidth("100%");
        settingsLayout.setHeight(null);

        settingsWindow = new Window();
        settingsWindow.setModal(true);
        settingsWindow.center();
        settingsWindow.setWidth("400px");
        settingsWindow.setHeight(null);
        // Every close of the window, whatever triggers it, runs onSettingsSave.
        settingsWindow.addCloseListener(new Window.CloseListener() {
            private static final long serialVersionUID = -5768218576725046417L;

            @Override
            public void windowClose(Window.CloseEvent e) {
                onSettingsSave();
            }
        });

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidth("100%");
        buttonsLayout.setHeight(null);
        settingsLayout.addComponent(buttonsLayout);
        settingsLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_CENTER);

        okButton = new Button();
        okButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 3710016178386171457L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Uses the UI given at startup, so clicking OK before startup fails with a
                // NullPointerException.
                rootUI.removeWindow(settingsWindow);
            }
        });

        buttonsLayout.addComponent(okButton);
        buttonsLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        settingsWindow.setContent(settingsLayout);
    }

    /**
     * Both properties are required: a missing or non-ClientRootUI "app" throws
     * IllegalArgumentException, and a missing or non-String "config" throws IllegalStateException
     * after rootUI and the captions have already been set.
     */
    public void startup(Map<String, Object> properties) {
        Object appObj = properties.get(PROPERTY_APP);
        if(!(appObj instanceof ClientRootUI)) {
            throw new IllegalArgumentException("No ClientApplication provided.");
        }
        rootUI = (ClientRootUI)appObj;

        settingsWindow.setCaption(rootUI.__("com_evleren_panel_client_dashboard_DashboardWidget_SettingsLabel"));
        okButton.setCaption(rootUI.__("com_evleren_panel_client_dashboard_DashboardWidget_OKLabel"));

        Object configObj = properties.get(PROPERTY_CONFIG_STRING);
        if(! (configObj instanceof  String)) {
            throw new IllegalStateException("No configuration string provided.");
        }
        setConfiguration((String)configObj);
    }

    public void shutdown() {

    }

    /**
     * Same as parseConfig: merges the string into the map, then calls applyConfig.
     */
    public final void setConfiguration(String config) {
        parseConfig(config);
    }

    /**
     * Writes each entry as encoded key, '=', encoded value, ';', so {title: "a;b"} gives
     * "title=a#sem#b;". Pair order follows HashMap iteration and is not fixed; an empty map yields
     * an empty string.
     */
    public final String buildConfiguration() {
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> entry : configuration.entrySet()) {
            builder.append(encodeConfigString(entry.getKey()))
                    .append("=")
                    .append(encodeConfigString(entry.getValue()))
                    .append(";");
        }
        return builder.toString();
    }

    /**
     * A null or blank string still triggers applyConfig. Otherwise "a=1;b=;" splits into "a=1" and
     * "b="; the latter splits to just "b", so b maps to the empty string. Pieces after a second
     * unmasked '=' in one pair are dropped.
     */
    private void parseConfig(String config) {
        if(config == null || config.trim().isEmpty()) {
            applyConfig();
            return;
        }
        for(String keyValue : config.split(";")) {
            String[] parts = keyValue.split("=");
            configuration.put(decodeConfigString(parts[0]), parts.length==1?"":decodeConfigString(parts[1]));
        }
        applyConfig();
    }

    protected void applyConfig() {
        // Children should override
    }

    /**
     * Applies the current map before save() is requested; throws IllegalStateException when the UI
     * has no DashboardClientModule.
     */
    public void onSettingsSave() {
        applyConfig();
        final DashboardClientModule dashboard = rootUI.getModule(DashboardClientModule.class);
        if (dashboard != null) {
            dashboard.save();
        } else {
            throw new IllegalStateException("No dashboard available.");
        }
    }

    public Component getHeaderComponent() {
        return null;
    }

    public void addComponent(Component c) {
        // Anchors the child at 0px on all four sides, so a component added this way stretches over
        // the whole widget instead of sitting at the top-left corner.
        this.addComponent(c, "top:0px;right:0px;bottom:0px;left:0px");
    }

    @Override
    public String toString() {
        return "DashboardWidget [title=" +getTitle()+ "]";
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public PortalDashboard getPortalDashboard() {
        return portalDashboard;
    }

    public void setPortalDashboard(PortalDashboard portalDashboard) {
        this.portalDashboard = portalDashboard;
    }

    /**
     * Masks '=', ',' and ';' in that order and decodeConfigString reverses them, so "a=b"
     * round-trips through "a#eq#b".
     */
    private static String encodeConfigString(String s) {
        return s.replace("=", CONF_ENCODE_EQUALS_MASK).replace(",", CONF_ENCODE_COMMA_MASK)
                .replace(";", CONF_ENCODE_SEMICOLON_MASK);
    }

    private static String decodeConfigString(String s) {
        return s.replace(CONF_ENCODE_EQUALS_MASK, "=").replace(CONF_ENCODE_COMMA_MASK, ",")
                .replace(CONF_ENCODE_SEMICOLON_MASK, ";");
    }

}
