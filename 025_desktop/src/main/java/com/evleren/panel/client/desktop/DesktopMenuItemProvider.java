/*
 * Adds a "download desktop client" entry to the misc section of the user menu and opens a download
 * window when that entry is clicked. The click handler builds a base URL at the server root from
 * the current page location. It queries that URL's latest-version endpoint and reads the leading
 * digit of the reply as a major version. That number picks the connection text to show, and
 * whether the window's download button is enabled. Items are added in startup and removed in
 * shutdown on the shared display, and window text comes through rootUI.__ message keys.
 */
package com.evleren.panel.client.desktop;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.core.user.menu.CoreUserMenuItemProvider;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuItem;
import com.evleren.panel.client.user.menu.UserMenuSection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BaseUserMenuItemProvider} that provides a menu item for downloading the desktop client.
 * Based on the latest version reported by the {@code client/desktop/client} endpoint the UI of the download dialog differs.
 */
public class DesktopMenuItemProvider extends BaseUserMenuItemProvider {

    private static final Logger logger = LoggerFactory.getLogger(DesktopMenuItemProvider.class);

    private static final String I18N_KEY_DOWNLOAD_DESKTOP_CLIENT =
        "com.evleren.panel.client.desktop.menu.download_desktop_client";
    private static final String I18N_KEY_DOWNLOAD = "com.evleren.panel.client.desktop.menu.client_download_window.download";
    private static final String I18N_KEY_APPLICATION_URL = "com.evleren.panel.client.desktop.menu.application_url";
    private static final String I18N_KEY_HOST = "com.evleren.panel.client.desktop.menu.host";
    private static final String I18N_KEY_PORT = "com.evleren.panel.client.desktop.menu.port";
    private static final String I18N_KEY_NO_INSTALLERS = "com.evleren.panel.client.desktop.menu.no_installers";

    /**
     * Appended to the server root to form the download base URL, and then extended with
     * "/latest-version" for the version query.
     */
    private static final String DOWNLOAD_URL_POSTFIX = "client/desktop/client";

    /**
     * A single instance is kept so that shutdown removes the same object that startup added.
     */
    private final UserMenuItem desktopClientDownloadMenuItem = new DesktopClientDownloadMenuItem();

    private String downloadUrl;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        display.addItem(desktopClientDownloadMenuItem);
    }

    public void shutdown(ComponentContext context) {
        display.removeItem(desktopClientDownloadMenuItem);
    }

    private class DesktopClientDownloadMenuItem extends BaseUserMenuItem {

        /**
         * Position of this entry relative to the other items of the misc section.
         */
        public int getSortOrder() {
            return 50;
        }

        public UserMenuSection getMenuSection() {
            return CoreUserMenuItemProvider.MISC_SECTION;
        }

        public Resource getIcon() {
            return null;
        }

        public String getText() {
            return rootUI.__(I18N_KEY_DOWNLOAD_DESKTOP_CLIENT);
        }

        public void onClick() {
            try {
                // Page.getCurrent() only has a value while a UI request is being handled, which
                // holds inside a click callback.
                URL url = Page.getCurrent().getLocation().toURL();
                if (url.getPort() == -1)
                    url = new URL(url.getProtocol(), url.getHost(), url.getDefaultPort(), url.getFile());
                String baseUrl = new StringBuilder().append(url.getProtocol()).append("://").append(url.getHost())
                    .append(":").append(url.getPort()).append("/").append(DOWNLOAD_URL_POSTFIX).toString();

                URL versionUrl = new URL(new StringBuilder(String.valueOf(baseUrl)).append("/latest-version").toString());
                logger.debug("Using version URL: {}", versionUrl.toString());

                String version = getVersion(versionUrl);
                logger.info("Detected Desktop latest-version: {}", version.toString());

                // Only the first character is parsed, so "2.4.1" gives 2 and "10.0" gives 1. An
                // empty reply throws StringIndexOutOfBoundsException and a non-digit throws
                // NumberFormatException; both are caught below.
                int majorVersion = Integer.parseInt(version.toString().substring(0, 1));

                String connectionInformation = getHostOrUrlString(majorVersion, url);
                // An empty string means getHostOrUrlString has already shown an error dialog, so
                // no window is opened.
                if (connectionInformation.equals(""))
                    return;

                // Major version 0 opens the window with the download button disabled.
                rootUI.addWindow(new DesktopClientDownloadWindow(baseUrl, connectionInformation, majorVersion == 0));
            } catch (IOException e) {
                logger.error("Failed to initialize desktop client download menu item URLs", e);
                rootUI.openErrorDialog("Failed to initialize desktop client download menu URL.", e);
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                logger.error("The HTTP GET request returned invalid results for the latest version.");
                rootUI.openErrorDialog("The HTTP GET request returned invalid results for the latest version.", e);
            }
        }
    }

    private class DesktopClientDownloadWindow extends Window {

        private static final long serialVersionUID = 3085083830678587367L;

        /**
         * Here downloadUrl is the base URL built in onClick, and it becomes the target of the
         * download button.
         */
        private DesktopClientDownloadWindow(String downloadUrl, String connectionInformation, boolean disable) {

            // setup
            setSizeUndefined();
            setCaption(rootUI.__(I18N_KEY_DOWNLOAD_DESKTOP_CLIENT));
            setModal(false);
            setResizable(false);
            center();
            // Escape closes the window.
            setCloseShortcut(KeyCode.ESCAPE, null);

            // main layout
            VerticalLayout mainLayout = new VerticalLayout();
            mainLayout.setMargin(true);
            mainLayout.setSpacing(true);
            mainLayout.setSizeUndefined();
            setContent(mainLayout);

            Label applicationUrlDescLabel = new Label(rootUI.__(I18N_KEY_APPLICATION_URL));
            applicationUrlDescLabel.setSizeUndefined();
            mainLayout.addComponent(applicationUrlDescLabel);
            mainLayout.setComponentAlignment(applicationUrlDescLabel, Alignment.TOP_CENTER);

            // HTML content mode is used only to show the connection text in bold.
            Label applicationUrlLabel = new Label(new StringBuilder().append("<b>").append(connectionInformation)
                .append("</b>").toString(), ContentMode.HTML);
            applicationUrlLabel.setSizeUndefined();
            mainLayout.addComponent(applicationUrlLabel);
            mainLayout.setComponentAlignment(applicationUrlLabel, Alignment.TOP_CENTER);

            // download button
            Button downloadButton = new Button(rootUI.__(I18N_KEY_DOWNLOAD));
            downloadButton.setSizeUndefined();
            mainLayout.addComponent(downloadButton);
            mainLayout.setComponentAlignment(downloadButton, Alignment.TOP_CENTER);
            // The FileDownloader extension makes a click on the button start a browser download of
            // the resource at downloadUrl.
            FileDownloader fileDownloader = new FileDownloader(new ExternalResource(downloadUrl));
            fileDownloader.extend(downloadButton);
            downloadButton.focus();
            // With disable set, the button cannot start a download and the description label is
            // hidden. Only the bold text, the no-installers message in that case, remains.
            if (disable) {
                downloadButton.setEnabled(false);
                applicationUrlDescLabel.setVisible(false);
            }
        }
    }

    /**
     * Returns the whole response body with its lines joined and no separators, so "2.4.1\n"
     * becomes "2.4.1". A failed connection or an error status makes getInputStream throw
     * IOException to the caller.
     */
    private String getVersion(URL versionEndpoint) throws IOException {
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) versionEndpoint.openConnection();
        // The hostname verifier is replaced only on HTTPS connections; plain HTTP connections are
        // used as opened.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection sllCon = (HttpsURLConnection) conn;
            sllCon.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    // The connection is accepted only when the default hostname verifier accepts
                    // the hostname for this session.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                }
            });
        }
        conn.setRequestMethod("GET");
        // try-with-resources closes the reader and, through it, the connection's input stream.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = rd.readLine()) != null)
                result.append(line);
        }
        return result.toString();
    }

    /**
     * Maps the major version to display text. Version 2 or higher gives the localized "host: h /
     * port: p" text; version 1 gives a WebSocket URL; anything lower gives the no-installers
     * message. The port is always explicit here because onClick has filled in the default port.
     */
    private String getHostOrUrlString(int version, URL url) throws MalformedURLException, IOException {
        try {
            String wsProtocol = url.getProtocol().equals("https") ? "wss" : "ws";
            String wsURL = new StringBuilder().append(wsProtocol).append("://").append(url.getHost()).append(":")
                .append(url.getPort()).toString();
            if (version >= 2)
                    return new StringBuilder().append(rootUI.__(I18N_KEY_HOST)).append(": ").append(url.getHost())
                        .append(" / ").append(rootUI.__(I18N_KEY_PORT)).append(": ").append(url.getPort()).toString();
            else if (version >= 1)
                return wsURL;
            else {
                return rootUI.__(I18N_KEY_NO_INSTALLERS);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            logger.error("The HTTP GET request returned invalid results for the latest version.");
            rootUI.openErrorDialog("The HTTP GET request to {} returned invalid results for the latest version.", e);
            return "";
        }
    }
}
