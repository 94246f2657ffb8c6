/*
 * Shows a modal window that asks the core to build a support package and then offers it for
 * download. The constructor lays out a status label, a spinner, a results label and close and
 * download buttons. execute puts the window into a "creating" state, sends the request on rootUI's
 * executor service, and hands the reply or exception to a callback that updates the window inside
 * rootUI.access. When the reply reports a created package whose path is a regular file here, the
 * download button gets a FileDownloader for that path, replacing the one from any earlier execute
 * call.
 */
package com.evleren.panel.admin.ui.support;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.request.support.SupportPackageReply;
import com.evleren.panel.lib.admin.request.support.SupportPackageRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.naming.CommunicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog to create and download a support package from the core.
 */
public class SupportPackageDialog extends Window {
  private static final long serialVersionUID = -7553874918846527646L;

  private static final Logger logger = LoggerFactory.getLogger(SupportPackageDialog.class);

  private static final String I18M_KEY_STATUS_NOT_CREATED_ERROR = "com.evleren.panel.admin.support.package.dialog.status.not_created.error";
  private static final String I18M_KEY_STATUS_NOT_CREATED_NO_DATA = "com.evleren.panel.admin.support.package.dialog.status.not_created.no_data";
  private static final String I18M_KEY_NOT_CREATED = "com.evleren.panel.admin.support.package.dialog.status.not_created";
  private static final String I18M_KEY_STATUS_CREATED = "com.evleren.panel.admin.support.package.dialog.status.created";
  private static final String I18M_KEY_STATUS_CREATING = "com.evleren.panel.admin.support.package.dialog.status.creating";
  private static final String I18M_KEY_DOWNLOAD = "com.evleren.panel.admin.support.package.dialog.download";
  private static final String I18M_KEY_CLOSE = "com.evleren.panel.admin.support.package.dialog.close";
  private static final String I18M_KEY_TITLE = "com.evleren.panel.admin.support.package.dialog.title";

  /**
   * Used for translations, UI locking through access, the executor service and the communication
   * service.
   */
  private final AdministrationRootUI rootUI;
  private final Label statusLabel = new Label();
  private final ProgressBar spinner = new ProgressBar();
  private final Label resultsLabel = new Label();
  private final Button closeButton = new Button();
  private final Button downloadButton = new Button();
  /**
   * Null until a package file is first found; kept so a later execute can detach the old
   * downloader from the button before attaching a new one.
   */
  private FileDownloader fileDownloader;

  /**
   * Only lays out the window; nothing is requested until execute runs. The download button has no
   * click listener of its own, since the attached FileDownloader makes clicks start the download.
   */
  public SupportPackageDialog(final AdministrationRootUI rootUI) {
    this.rootUI = rootUI;

    // Setup window
    this.addStyleName("support-package-dialog");
    setCaption(rootUI.__(I18M_KEY_TITLE));
    setSizeUndefined();
    center();
    setModal(true);
    setClosable(true);
    setResizable(false);

    // Listen for ESCAPE
    setCloseShortcut(ShortcutAction.KeyCode.ESCAPE, null);

    // Setup main layout
    VerticalLayout mainLayout = new VerticalLayout();
    mainLayout.setMargin(true);
    mainLayout.setSpacing(true);
    mainLayout.setSizeUndefined();
    setContent(mainLayout);

    // Add status label
    statusLabel.setSizeUndefined();
    statusLabel.addStyleName("status");
    mainLayout.addComponent(statusLabel);
    mainLayout.setComponentAlignment(statusLabel, Alignment.TOP_CENTER);

    // Add progress indicator
    spinner.setSizeUndefined();
    spinner.setIndeterminate(true);
    mainLayout.addComponent(spinner);
    mainLayout.setComponentAlignment(spinner, Alignment.TOP_CENTER);

    // Add results label
    resultsLabel.setSizeUndefined();
    resultsLabel.addStyleName("results");
    mainLayout.addComponent(resultsLabel);
    mainLayout.setComponentAlignment(resultsLabel, Alignment.TOP_CENTER);

    // Add action button layout
    HorizontalLayout actionButtonLayout = new HorizontalLayout();
    actionButtonLayout.setSizeUndefined();
    actionButtonLayout.setMargin(false);
    actionButtonLayout.setSpacing(true);
    mainLayout.addComponent(actionButtonLayout);
    mainLayout.setComponentAlignment(actionButtonLayout, Alignment.BOTTOM_RIGHT);

    // Add close button
    closeButton.setCaption(rootUI.__(I18M_KEY_CLOSE));
    closeButton.setSizeUndefined();
    actionButtonLayout.addComponent(closeButton);
    closeButton.addClickListener(new Button.ClickListener() {
      private static final long serialVersionUID = 6406611112592021623L;

      @Override
      public void buttonClick(Button.ClickEvent event) {
        close();
      }
    });

    // Add download button
    downloadButton.setCaption(rootUI.__(I18M_KEY_DOWNLOAD));
    downloadButton.setSizeUndefined();
    actionButtonLayout.addComponent(downloadButton);
  }

  /**
   * Can run more than once on the same dialog, since each call resets the labels, buttons and
   * spinner before sending.
   */
  public void execute(final SupportPackageRequest request) {
    rootUI.access(new Runnable() {

      @Override
      public void run() {
        resultsLabel.setVisible(false);
        closeButton.setVisible(false);
        spinner.setVisible(true);
        downloadButton.setVisible(false);
        statusLabel.setValue(rootUI.__(I18M_KEY_STATUS_CREATING));
      }

    });
    final RequestClient.Callback callback = new RequestClient.Callback() {

      @Override
      public void onSuccess(final Reply reply) {
        rootUI.access(new Runnable() {

          @Override
          public void run() {
            // A null reply also fails instanceof and takes this branch, which returns before the
            // spinner is hidden or the close button shown.
            if (!(reply instanceof SupportPackageReply)) {
              logger.error("Unexpected reply type: {}", reply);
              rootUI.openErrorDialog("Unknown reply received", new CommunicationException());
              return;
            }

            SupportPackageReply supportPackageReply = (SupportPackageReply) reply;
            spinner.setVisible(false);
            closeButton.setVisible(true);

            if (supportPackageReply.isPackageCreated()) {
              // The results label shows the path the core reported, whether or not that path is
              // readable here.
              statusLabel.setValue(rootUI.__(I18M_KEY_STATUS_CREATED) + ":");
              resultsLabel.setValue(supportPackageReply.getPackageFilePath());
              resultsLabel.setVisible(true);

              File supportPackageFile = new File(supportPackageReply.getPackageFilePath());
              // The path is checked on this process's file system; if it is missing or a
              // directory, the path stays visible but the download button stays hidden.
              if (supportPackageFile.isFile()) {
                downloadButton.setVisible(true);
                String fileSize = Utilities.getReadableFileSize(supportPackageFile.length());
                // The caption becomes the translated download label followed by the readable size
                // in parentheses.
                downloadButton.setCaption(rootUI.__(I18M_KEY_DOWNLOAD) + " (" + fileSize + ")");
                // create a new file stream resource
                if (fileDownloader != null) {
                  // Removing the old extension keeps the button tied to the latest package file
                  // only.
                  downloadButton.removeExtension(fileDownloader);
                }
                fileDownloader = new FileDownloader(new FileStreamResource(new File(supportPackageReply.getPackageFilePath())));
                fileDownloader.extend(downloadButton);
              }
            }
            else {
              // The close button is already visible at this point and the download button stays
              // hidden from the reset in execute.
              statusLabel.setValue(rootUI.__(I18M_KEY_NOT_CREATED) + ": " + rootUI.__(I18M_KEY_STATUS_NOT_CREATED_NO_DATA));
            }
          }

        });

      }

      @Override
      public void onException(final Exception e) {
        rootUI.access(new Runnable() {

          @Override
          public void run() {
            // The download button stays hidden from the reset at the start of execute, so only
            // closing is offered.
            statusLabel.setValue(rootUI.__(I18M_KEY_NOT_CREATED) + ": " + rootUI.__(I18M_KEY_STATUS_NOT_CREATED_ERROR));
            closeButton.setVisible(true);
            spinner.setVisible(false);
            logger.error("Unexpected exception while generating support package", e);
            rootUI.openErrorDialog("There was a problem creating the support package", e);
          }

        });
      }

    };
    // The request waits for its reply off the UI thread, so the "creating" state shows meanwhile.
    rootUI.getExecutorService().execute(new Runnable() {

      @Override
      public void run() {
        try {
          // send blocks until the core replies, which is why it runs on the executor. A failed
          // cast to Reply, or any exception thrown while onSuccess runs, also goes to onException.
          callback.onSuccess((Reply) rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.core.support.package", request));
        } catch (Exception e) {
          callback.onException(e);
        }
      }

    });
  }

  /**
   * Stream resource serving a file for download.
   */
  private class FileStreamResource extends StreamResource {
    private static final long serialVersionUID = -6369823306484630601L;

    public FileStreamResource(final File file) {
      super(new StreamSource() {
        private static final long serialVersionUID = -5674571733860768469L;

        @Override
        public InputStream getStream() {
          try {
            return new FileInputStream(file);
          }
          catch (IOException e) {
            // The failure is logged and the stream source returns null instead of throwing.
            logger.error("Failed to create file output stream", e);
            return null;
          }
        }
      }, file.getName());
    }
  }

}
