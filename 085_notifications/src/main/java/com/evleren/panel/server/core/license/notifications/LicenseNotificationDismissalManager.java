/*
 * Records per-administrator dismissals of license notifications in the database and answers
 * whether a notification may be shown. Requests arrive through a listener registered under a
 * channel name that ends with this server's id. A dismissal request stores a row tagged with a
 * hash of the current license, and an allowed request checks that row and its age. A change to the
 * license model's licenseInfo property compares the stored hash with the current one, and a
 * mismatch wipes every dismissal so notifications reappear for the new license. The request,
 * database and model services must be set before startup runs.
 */
package com.evleren.panel.server.core.license.notifications;

import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationAllowedReply;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationAllowedRequest;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationDismissalRequest;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.LicenseNotificationDismissal;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseNotificationDismissalManager implements RequestServer.RequestListener,
        PropertyChangeListener, ModelClient.ModelListener {

    private static Logger logger = LoggerFactory
            .getLogger(LicenseNotificationDismissalManager.class);

    private RequestServer requestServer;

    private MybatisDatabaseService databaseService;

    private CoreServerModelService coreModelService;

    private CoreServerLicenseModel licenseModel;

    /**
     * Read from the bundle properties in startup; it suffixes the request channel name so each
     * server listens on its own channel.
     */
    private String coreServerId;

    /**
     * Age after which a temporary dismissal lapses: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
     */
    private static final long REMIND_ME_DAYS = 7L;

    /**
     * Uses all three injected services, so they must be bound first. Throws
     * IllegalArgumentException before touching the database when the server id property is absent.
     */
    public void startup(ComponentContext cc) {
        coreServerId = cc.getBundleContext().getProperty(
                "com.evleren.panel.server.id");
        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        // The mapper is registered before any session asks for it, and the table is created here
        // so later calls can rely on it.
        databaseService.addMapper(LicenseNotificationDismissalMapper.class);
        SqlSession session = databaseService.openSession();
        try {
            LicenseNotificationDismissalMapper dismissalMapper = session
                    .getMapper(LicenseNotificationDismissalMapper.class);
            dismissalMapper.createTable();
        } finally {
            session.close();
        }

        // Registers this object as model listener; modelAvailable is what sets licenseModel and
        // hooks the property listener.
        coreModelService.loadLicenseModel(this);

        requestServer
                .registerRequestListener(
                        "com.evleren.panel.server.core.license.notifications.dismiss.action-"
                                + coreServerId, this);
    }

    /**
     * Builds the same channel name as startup, so coreServerId must not change between the two
     * calls.
     */
    public void shutdown() {
        requestServer.unregisterRequestListener("com.evleren.panel.server.core.license.notifications.dismiss.action-"
                + coreServerId);
        coreModelService.unloadLicenseModel(this);
    }

    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    public void bindDatabaseService(MybatisDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public void bindCoreModelService(CoreServerModelService coreModelService) {
        this.coreModelService = coreModelService;
    }

    @Override
    public void handleAction(Action action) {
        // We do not handle any actions.
    }

    /**
     * Any earlier dismissal for the same administrator config id is cleared before the new one is
     * added, so this path leaves one row per id.
     */
    private synchronized void addDismissal(LicenseNotificationDismissal dismissal) {
        logger.debug("Adding dismissal {}", dismissal);
        SqlSession session = databaseService.openSession();
        try {
            LicenseNotificationDismissalMapper dismissalMapper = session
                    .getMapper(LicenseNotificationDismissalMapper.class);
            dismissalMapper.clear(dismissal.getAdministratorConfigId());
            dismissalMapper.add(dismissal);
        } finally {
            session.close();
        }
    }

    /**
     * Only the first returned row is consulted. No row means allowed, and a permanent row means
     * never allowed. A temporary row blocks until it is older than REMIND_ME_DAYS; it is then
     * deleted and the notification is allowed again.
     */
    private synchronized boolean isNotificationAllowed(String adminConfigId) {
        SqlSession session = databaseService.openSession();
        try {
            LicenseNotificationDismissalMapper dismissalMapper = session
                    .getMapper(LicenseNotificationDismissalMapper.class);
            List<LicenseNotificationDismissal> dismissal = dismissalMapper
                    .get(adminConfigId);
            if (dismissal.isEmpty()) {
                return true;
            } else if (dismissal.get(0).isPermanent()) {
                return false;
            }

            // Example: a dismissal stored 8 days ago is 691,200,000 ms old, above 604,800,000, so
            // it is cleared and true is returned; one stored 6 days ago returns false.
            if (System.currentTimeMillis() - dismissal.get(0).getDateAndTime().getTime() > REMIND_ME_DAYS * 24 * 60 * 60 * 1000L) {
                dismissalMapper.clear(adminConfigId);
            } else {
                return false;
            }            
        } finally {
            session.close();
        }
        
        return true;
    }

    /**
     * Does nothing until a license model is available. Only the first row's hash is compared, on
     * the assumption that all rows share one license; any difference clears the whole table.
     */
    private synchronized void licenseUpdated() {
        if (licenseModel == null) {
            return;
        }

        String licenseHash = getCurrentLicenseHash();

        SqlSession session = databaseService.openSession();
        try {
            LicenseNotificationDismissalMapper dismissalMapper = session
                    .getMapper(LicenseNotificationDismissalMapper.class);
            List<LicenseNotificationDismissal> all = dismissalMapper.getAll();
            if (all.isEmpty()) {
                return;
            }
            if (!all.get(0).getLicenseHash().equals(licenseHash)) {
                logger.debug("Clearing all dismissals");
                dismissalMapper.clearAll();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Reads the license from the core model service rather than the licenseModel field. The hash
     * input is the serial text followed by the maintenance expiry in epoch milliseconds, using an
     * empty string for a missing serial and -1 for a missing expiry; e.g. serial ABC with no
     * expiry hashes the string ABC-1.
     */
    private String getCurrentLicenseHash() {
        LicenseInfo info = coreModelService.getCoreServerLicenseModel()
                .getLicenseInfo();
        long maintenanceExp = info.getMaintenanceExpirationDate() != null ? info
                .getMaintenanceExpirationDate().getTime() : -1;
        String serial = info.getSerial() != null ? info.getSerial().toString()
                : "";
        return Utilities.md5HashString(serial + String.valueOf(maintenanceExp));
    }

    /**
     * Dismissals are stamped with the current license hash and time; any other request type gets
     * null.
     */
    public Reply handleRequest(Request request) {
        if (request instanceof LicenseNotificationDismissalRequest) {
            LicenseNotificationDismissalRequest req = (LicenseNotificationDismissalRequest) request;
            addDismissal(new LicenseNotificationDismissal(getCurrentLicenseHash(),
                    req.getAdminConfigId(), req.isPermanent(), new Date()));
            return new Reply();
        } else if (request instanceof LicenseNotificationAllowedRequest) {
            LicenseNotificationAllowedRequest req = (LicenseNotificationAllowedRequest) request;
            return new LicenseNotificationAllowedReply(
                    isNotificationAllowed(req.getAdminConfigId()));
        }

        return null;
    }

    // Property change listener

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Registered only for the licenseInfo property, in modelAvailable.
        licenseUpdated();
    }

    // Model listener

    public void modelAvailable(String serviceName, Model model) {
        // The cast assumes the delivered model is a CoreServerLicenseModel; the immediate
        // licenseUpdated call clears dismissals stored under an earlier license.
        licenseModel = (CoreServerLicenseModel) model;
        licenseModel.addPropertyChangeListener("licenseInfo", this);
        licenseUpdated();
    }

    public void modelUnavailable(String serviceName, Model model) {
        licenseModel.removePropertyChangeListener("licenseInfo", this);
        licenseModel = null;
        // licenseModel is already null here, so licenseUpdated returns at once and no dismissals
        // are cleared while the model is gone.
        licenseUpdated();
    }
}
