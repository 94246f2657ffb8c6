/*
 * Downloads and unpacks the system update chosen by the last check, moving the shared
 * ModuleUpdateState through DOWNLOADING, DECOMPRESSING and READY_FOR_INSTALL. It holds the update
 * repository's monitor for the whole run: it first revalidates state and version, then forces a
 * fresh check and quits if the chosen repository or version changed. The archive is fetched into
 * the system update folder under the config path. Its unpacked size sets the second progress
 * total, and the archive is deleted after extraction. Any exception sets ERROR with its message
 * and clears the chosen version and repository.
 */
package com.evleren.panel.server.framework;

import com.evleren.panel.lib.admin.exception.ModuleException;
import com.evleren.panel.lib.admin.model.ModuleUpdateState;
import com.evleren.panel.lib.admin.model.Repository;
import com.evleren.panel.lib.admin.model.Resource;
import com.evleren.panel.lib.license.model.Version;
import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

final class SystemUpdateDownloadTask implements Runnable {

    private SystemUpdateManager updateManager = null;

    SystemUpdateDownloadTask(SystemUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    public final void run() {
        SystemUpdateManager.logger.debug("Downloading System Update");
        try {
            Repository repository;
            repository = Configuration.getConfigurationModel().getModuleUpdateState().getUpdateRepository();
            // The repository is read before locking, so null here means no check has selected an
            // update.
            if (repository == null)
                throw new Exception("System does not have an assigned update repository");
            // syncRepository and checkForUpdates lock this same object, so the lock keeps them
            // from changing it mid-download. Java monitors are reentrant, so the nested
            // checkForUpdates call below can take it again on this thread.
            synchronized (repository) {
                // Only UPDATE_AVAILABLE allows a download; any other state, for example one
                // already DOWNLOADING, ends in the catch below.
                if (!Configuration.getConfigurationModel().getModuleUpdateState().getState()
                        .equals(ModuleUpdateState.State.UPDATE_AVAILABLE)) {
                    throw new Exception("Not in a state to download the system update");
                }

                if (!repository.isValid())
                    throw new Exception("Repository is not valid");

                if (Configuration.getConfigurationModel().getModuleUpdateState().getUpdateVersion() == null)
                    throw new Exception("System does not have a update version");

                String updateVersion = Configuration.getConfigurationModel().getModuleUpdateState().getUpdateVersion();
                try {
                    // Parsing only validates the version string; the parsed value is discarded.
                    Version.parseVerson(updateVersion);
                } catch (Exception e) {
                    throw new ModuleException("Failed to parse system version", e);
                }

                // The forced check resyncs every repository. Because the state is still
                // UPDATE_AVAILABLE, it may set NONE and null out the stored version and repository
                // if the update is no longer newer.
                updateManager.checkForUpdates(true);

                // Compares against what the fresh check stored. In the NONE case above the stored
                // repository is null, so by the equals contract the test fails and the task
                // returns without touching state.
                if (!repository.equals(Configuration.getConfigurationModel().getModuleUpdateState().getUpdateRepository())
                        || !updateVersion.equals(Configuration.getConfigurationModel()
                        .getModuleUpdateState().getUpdateVersion())) {
                    SystemUpdateManager.logger.warn("Update repository not the same as current.");
                    return;
                }

                // Exactly one resource is required; it is the archive that gets downloaded and
                // extracted.
                if (repository.getResources().values().size() != 1)
                    throw new ModuleException("System update site must have only one resource");

                Resource resource = repository.getResources().values().iterator().next();

                // The folder is wiped and recreated so files from an earlier run are not mixed in.
                // mkdirs returns false, and the task errors, if the path still exists, for example
                // as a plain file.
                File path = new File(Configuration.getConfigPath() + File.separator + "update" + File.separator + "system");
                if (path.isDirectory()) {
                    if (!SystemUpdateManager.deleteRecursively(path.getAbsolutePath())) {
                        throw new ModuleException("Failed to delete system update directory");
                    }
                }
                if (!path.mkdirs()) {
                    throw new ModuleException("Failed to create system update directory");
                }

                // The resource name is appended to the repository URL with no separator added.
                String fileURL = repository.getUrl() + resource.getName();
                // setFollowRedirects is static, so this turns off redirect following for all later
                // HttpURLConnection instances, including the stream that downloadFile opens.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con = (HttpURLConnection) new URL(fileURL).openConnection();
                long totalWork;
                // This connection only probes. It reads the content length (-1 if the server sends
                // none) and throws FileNotFoundException unless the status is 200, disconnecting
                // either way.
                try {
                    totalWork = con.getContentLength();
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new FileNotFoundException("Failed to locate the file " + fileURL);
                    }
                } finally {
                    con.disconnect();
                }
                // Progress is reset before each phase; totalWork here is the byte length from the
                // probe.
                Configuration.getConfigurationModel().getModuleUpdateState().setWorkDone(0);
                Configuration.getConfigurationModel().getModuleUpdateState().setTotalWork(totalWork);
                Configuration.getConfigurationModel().getModuleUpdateState().setState(
                        ModuleUpdateState.State.DOWNLOADING);
                SystemUpdateManager.downloadFile(repository.getUrl() + resource.getName(), Configuration.getConfigPath() + File.separator + "update"
                        + File.separator + "system" + File.separator + resource.getName(), Configuration.getConfigurationModel().getModuleUpdateState());
                // The second phase's total is the uncompressed byte sum from getArchiveSize, so
                // workDone then counts extracted bytes against it.
                long resourceWorkSize = SystemUpdateManager.getArchiveSize(Configuration.getConfigPath() + File.separator + "update"
                        + File.separator + "system" + File.separator + resource.getName());
                Configuration.getConfigurationModel().getModuleUpdateState().setWorkDone(0);
                Configuration.getConfigurationModel().getModuleUpdateState().setTotalWork(resourceWorkSize);
                Configuration.getConfigurationModel().getModuleUpdateState().setState(
                        ModuleUpdateState.State.DECOMPRESSING);
                SystemUpdateManager.extractZip(Configuration.getConfigPath() + File.separator + "update" + File.separator + "system" + File.separator + resource.getName(), Configuration.getConfigPath() + File.separator + "update" + File.separator
                        + "system", Configuration.getConfigurationModel().getModuleUpdateState());

                // The archive is removed so only the extracted files remain in the folder.
                if (!new File(Configuration.getConfigPath() + File.separator + "update"
                        + File.separator + "system" + File.separator + resource.getName()).delete()) {
                    throw new ModuleException("Failed to delete system resource file");
                }
                Configuration.getConfigurationModel().getModuleUpdateState().setState(
                        ModuleUpdateState.State.READY_FOR_INSTALL);
            }

        } catch (Exception e) {
            // ERROR is one of the states in which checkForUpdates runs, so after this reset a
            // later check can select an update again.
            SystemUpdateManager.logger.error("Failed to download system update", e);
            Configuration.getConfigurationModel().getModuleUpdateState().setErrorMessage(e.getMessage());
            Configuration.getConfigurationModel().getModuleUpdateState().setState(
                    ModuleUpdateState.State.ERROR);
            Configuration.getConfigurationModel().getModuleUpdateState().setUpdateVersion(null);
            Configuration.getConfigurationModel().getModuleUpdateState().setUpdateRepository(null);

        }
    }

}
