package com.evleren.panel.server.license;

import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.admin.exception.LicenseException;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.communication.mtl.api.ImmutableIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.license.communication.LicenseBindAuthorizationReply;
import com.evleren.panel.lib.license.communication.LicenseBindAuthorizationRequest;
import com.evleren.panel.lib.license.communication.LicenseReply;
import com.evleren.panel.lib.license.communication.LicenseRequest;
import com.evleren.panel.lib.license.communication.xml.LicenseBindAuthorizationRequestXML;
import com.evleren.panel.lib.license.communication.xml.LicenseReplyXML;
import com.evleren.panel.lib.license.model.License;
import com.evleren.panel.lib.license.model.SystemId;
import com.evleren.panel.lib.license.model.Version;
import com.evleren.panel.lib.license.model.api.ModuleLicense;
import com.evleren.panel.lib.license.model.api.ModuleLicenseProperty;
import com.evleren.panel.lib.license.model.xml.LicenseXML;
import com.evleren.panel.lib.util.Encrypter;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;
import com.evleren.panel.server.Server;
import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignedObject;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseManager {

    private CoreServerInstance server;
    private License license;
    private boolean active = false;
    private CoreServerLicenseModel licenseModel;
    private LicenseExpirationTimer expirationTimer;
    private LicenseCheckinTimer checkinTimer;
    private CopyOnWriteArraySet listeners;
    private LicenseInfo defaultLicenseInfo;
    private static String keyStoreName;
    private static String keyStorePassword;
    private static String keyManagerStoreName;
    private static String keyManagerPassword;
    private static String trustStoreName;
    private static String trustStorePassword;
    private static String jceKeyStoreName;
    private static String keyAlias;
    private static String jceKeyStorePassword;


    static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.license.LicenseDriver");

    static {
        try {
            keyStoreName = new String(Xvrks.decode(""));
            keyStorePassword = new String(Xvrks.decode(""));
            keyManagerStoreName = new String(Xvrks.decode(""));
            keyManagerPassword = new String(Xvrks.decode(""));
            trustStoreName = new String(Xvrks.decode(""));
            trustStorePassword = new String(Xvrks.decode(""));
            jceKeyStoreName = new String(Xvrks.decode(""));
            keyAlias = new String(Xvrks.decode(""));
            jceKeyStorePassword = new String(Xvrks.decode(""));
        } catch (Exception e) {
            System.err.println("FAILED TO DECODE LICENSE SSL INFO");
        }
    }

    /**
     * Creates a new instance of LicenseManager
     *
     * @param server server this license manager belongs to
     */
    public LicenseManager(CoreServerInstance server) {
        this.server = server;
        listeners = new CopyOnWriteArraySet();
        licenseModel = new CoreServerLicenseModel();

        //Set model to free user
        IndexedCollection moduleInfos = new BaseIndexedCollection(ModuleLicenseInfo.class);
        //Create core info property
        IndexedCollection coreInfoProperties = new BaseIndexedCollection(ModuleLicensePropertyInfo.class);
        coreInfoProperties.add(new ModuleLicensePropertyInfo("licensed_users", "5", "Licensed Users", "The total amount of active users allowed.", true));
        //Add core module info
        moduleInfos.add(new ModuleLicenseInfo("core", new ImmutableIndexedCollection(ModuleLicensePropertyInfo.class, coreInfoProperties)));
        //Create asterisk info property
        IndexedCollection asteriskProperties = new BaseIndexedCollection(ModuleLicensePropertyInfo.class);
        asteriskProperties.add(new ModuleLicensePropertyInfo("pbx_connections", "1", "PBX Connections", "The total amount of PBX connections allowed.", true));
        //Add asterisk module info
        moduleInfos.add(new ModuleLicenseInfo("asterisk", new ImmutableIndexedCollection(ModuleLicensePropertyInfo.class, asteriskProperties)));
        this.defaultLicenseInfo = new LicenseInfo(null, LicenseInfo.Type.FREE, "Free User", null, null, -1, -1, new ImmutableIndexedCollection(ModuleLicenseInfo.class, moduleInfos));
        server.setLicenseInfo(defaultLicenseInfo);
        licenseModel.setLicenseInfo(defaultLicenseInfo);
    }

    /**
     * Starts this license manager. If a valid license is found intializes the
     * license and performs checkin.
     */
    public synchronized void start() {
        logger.info("Starting LicenseManager");
        File licenseFile;
        licenseFile = new File(Configuration.getConfigPath() + File.separator + "conf" + File.separator + "servers" + File.separator + server.getSlug() + File.separator + "license.lic");
        if (licenseFile.isFile()) {
            try {
                //Load license file
                loadLicenseFile(licenseFile);
                //Check in with server
                checkin();
            } catch (LicenseException e) {
                //Log and proceed as inactive
                logger.error("Failed to load license", e);
            }
        }
        checkinTimer = new LicenseCheckinTimer(this);
        checkinTimer.start();
        try {
            Server.getServiceContainer().getModelTransportManager().registerModel("com.evleren.panel.server.model.license-" + server.getId(), licenseModel);
        } catch (Exception e) {
            throw new LicenseException("Failed to register the license model", e);
        }
        logger.info("LicenseManager started");
    }

    /**
     * Stops this license manager, cancelling all timers and clearing the
     * license
     */
    public synchronized void stop() {
        logger.info("Stopping LicenseManager");
        try {
            Server.getServiceContainer().getModelTransportManager().unregisterModel("com.evleren.panel.server.model.license-" + server.getId(), licenseModel);
        } catch (Exception e) {
            logger.error("Failed to unregister the license model", e);
        }
        if (checkinTimer != null) {
            checkinTimer.stop();
            checkinTimer = null;
        }
        if (expirationTimer != null) {
            expirationTimer.stop();
            expirationTimer = null;
        }
        this.license = null;
        logger.info("LicenseManager stopped");
    }

    /**
     * Loads license from a license file
     *
     * @param licenseFile pathname of file
     */
    private synchronized void loadLicenseFile(File licenseFile) {
        logger.debug("Activating license from file " + licenseFile.getAbsolutePath());
        activateLicense(readLicenseFile(licenseFile.getAbsolutePath(), this.getClass()));
    }

    /**
     * Creates and performs a license request with the provided serial key
     *
     * @param serialKey serial key to activate
     * @throws LicenseException throw if it fails to process the request or if
     * the request is error or denied outright due to a bad serial.
     * @return String message if license denied
     */
    public synchronized String activateFromSerialKey(String serialKey, LicenseBindHandler bindHandler) {
        logger.debug("Activating license from serial key");
        LicenseRequest request;
        try {
            request = new LicenseRequest();
            request.setSerialKey(serialKey);
            request.setSystemId(SystemId.generateSystemID());
            request.setBrandId(Branding.getBrandId());
            request.setVersion(Version.parseVerson(Branding.getVersion()));
            request.setCheckin(false);
            request.setVersionReleaseDate(new Date(Branding.getReleaseDate()));
        } catch (Exception e) {
            throw new LicenseException("Failed to create license request.", e);
        }
        LicenseReply reply;
        try {
            reply = sendLicenseRequest(request, bindHandler);
        } catch (Exception e) {
            throw new LicenseException("Failed to process license request", e);
        }
        switch (reply.getType()) {
            default:
                activateLicense(reply.getLicenseXML());
                break;
            case DENY:
                return "The license request was denied: " + reply.getMessage();
            case ERROR:
                throw new LicenseException("The license server encountered an error: " + reply.getMessage());
        }
        return null;
    }

    /**
     * Activates the license from a licenseXML object sent by the license server
     *
     * @param licenseXML signed LicenseXML object
     * @throws LicenseException throw if this license cannot be activated
     */
    private synchronized void activateLicense(SignedObject licenseXML) {
        logger.debug("Activating license object");
        //Verify license
        this.verifyLicense(licenseXML);
        //Check server activation
        Date currentDate = new Date();
        boolean wasActive = this.active;
        License license = null;
        try {
            license = License.parse((LicenseXML) licenseXML.getObject());
            this.active = license.getReactivateByDate() == null || license.getReactivateByDate().after(currentDate);
        } catch (Exception e) {
            throw new LicenseException("Failed to check license reactivation date", e);
        }
        //Uninstall existing license
        this.uninstallLicense(false);
        //Install the license
        this.installLicense(licenseXML);
        //See if we changed status or if we have a new license
        if (this.active != wasActive || !license.equals(this.license)) {
            //Notify listeners of status change
            this.notifyListeners();
        }
    }

    /**
     * Performs a checkin with the license server. If granted the returned
     * license is activated, if denied the license is uninstalled. If it fails
     * to create or process the request, it will log the error and do nothing.
     */
    public synchronized void checkin() {
        if (this.license == null) {
            return;
        }
        //Create checkin request
        logger.debug("Performing license checkin");
        LicenseRequest request;
        try {
            request = new LicenseRequest();
            request.setSerialKey(this.license.getSerial().toString());
            request.setSystemId(SystemId.generateSystemID());
            request.setBrandId(Branding.getBrandId());
            request.setVersion(Version.parseVerson(Branding.getVersion()));
            request.setCheckin(true);
            request.setVersionReleaseDate(new Date(Branding.getReleaseDate()));
        } catch (Exception e) {
            //Log and proceed as inactive
            logger.error("Failed to create license request.", e);
            return;
        }
        //Process the reqeust
        LicenseReply reply;
        try {
            reply = sendLicenseRequest(request, null);
        } catch (Exception e) {
            logger.error("Failed to process license request.", e);
            return;
        }
        //Handle response
        switch (reply.getType()) {
            case GRANT:
                try {
                    //Activate the new license
                    activateLicense(reply.getLicenseXML());
                } catch (LicenseException e) {
                    //Log and proceed as inactive
                    logger.error("Failed to update license", e);
                }
                break;
            case DENY:
                //Log, uninstall, and notify listeners
                logger.debug("License check in was denied:" + reply.getMessage());
                try {
                    uninstallLicense(true);
                    notifyListeners();
                } catch (LicenseException e) {
                    //Log and proceed as inactive
                    logger.error("Failed to unistall license", e);
                }
                break;
            case ERROR:
                //Log and proceed as inactive
                logger.error("License server encountered an error while performing check in:" + reply.getMessage());
                break;
        }
    }

    /**
     * Deactivates this license manager, notifying listeners if the status
     * changed.
     */
    synchronized void deactivate() {
        logger.debug("Deactivating license");
        boolean wasActive = this.active;
        this.active = false;
        if (this.active != wasActive) {
            notifyListeners();
        }
    }

    /**
     * Verifies that the license can be activated. This checks the following:
     * Signature, system ID, version, brand ID, start date, expiration date, and
     * maintenance expiration date.
     *
     * @param licenseXML signed license to check
     * @throws LicenseException throw if the license fails to verify or if
     * verification fails
     */
    private synchronized void verifyLicense(SignedObject licenseXML) {
        logger.debug("Verifying license");
        KeyStore keyStore;
        License license = null;
        try {
            //Load key store
            keyStore = Utilities.loadKeyStore(keyStoreName, keyStorePassword, this.getClass());
            //Get certificate from key store
            Certificate cert = keyStore.getCertificate("license");
            //Get public key
            java.security.PublicKey publicKey = cert.getPublicKey();
            //Validate object
            if (!licenseXML.verify(publicKey, Signature.getInstance("MD5withRSA"))) {
                throw new LicenseException("License signature cannot be verified.");
            }
            //Make sure the object is an instance of license
            if (!(licenseXML.getObject() instanceof LicenseXML)) {
                throw new LicenseException("License object is of invalid type");
            }
            //Parse the license
            license = License.parse((LicenseXML) licenseXML.getObject());
        } catch (Exception e) {
            throw new LicenseException("Failed to verify license", e);
        }
        //Check systemd ID
        {
            boolean matchingSystemId;
            try {
                SystemId localId;
                //Generate local system ID
                localId = SystemId.generateSystemID();
                //Check to see if system IDs match
                matchingSystemId = localId.getCompositeId().equals(license.getSystemId().getCompositeId());
                //If the system IDs match skip all additional checks
                if (!matchingSystemId) {
                    //Loop through all mac addresses in the license and see if any 
                    //match the local system ID
                    for (String mac : license.getSystemId().getMacs()) {
                        if (Arrays.asList(localId.getMacs()).contains(mac)) {
                            matchingSystemId = true;
                            break;
                        }
                    }
                }
                //if it does not belong send exception
                if (!matchingSystemId) {
                    throw new LicenseException("License does not belong to this system");
                }
            } catch (Exception e) {
                throw new LicenseException("Failed to verify license", e);
            }
        }
        //Check brand id
        if (license.getBrandId() != Branding.getBrandId()) {
            throw new LicenseException("Server does not support this license");
        }
        //Check version
        Version currentVersion = Version.parseVerson(Branding.getVersion());
        if (currentVersion.compareTo(license.getMaxVersion()) >= 0) {
            throw new LicenseException("Server does not support this license");
        }
        if (currentVersion.compareTo(license.getMinVersion()) < 0) {
            throw new LicenseException("Server does not support this license");
        }
        Date now = new Date();
        //Check start date
        if (!now.after(license.getStartDate())) {
            throw new LicenseException("License not yet valid");
        }
        //Check expiration date
        if (license.getExpirationDate() != null && now.after(license.getExpirationDate())) {
            throw new LicenseException("License expired");
        }
        //Check maintenance
        if (license.getMaintenanceExpirationDate() != null && license.getMaintenanceExpirationDate().before(new Date(Branding.getReleaseDate()))) {
            throw new LicenseException("License cannot be activated on this version. Maintenance has expired");
        }
    }

    /**
     * Writes license to file system
     *
     * @param licenseXML sgined LicenseXML
     */
    private synchronized void installLicense(SignedObject licenseXML) {
        logger.debug("Installing license ");

        //PATHNAME TO WRITE TO      
        String licenseDirectory = Configuration.getConfigPath() + File.separator + "conf" + File.separator + "servers" + File.separator + server.getSlug();
        //CLASS THE KEY STORE IS LOADED WITH
        Class clazz = this.getClass();
        //FILENAME OF LICENSE
        String filename = "license.lic";
        ObjectOutputStream licenseOutput = null;
        try {
            //Load JCE key store
            KeyStore keystore = Utilities.loadJCEKeyStore(jceKeyStoreName, jceKeyStorePassword, clazz);
            //Get encryption key
            Key encryptionKey = keystore.getKey(keyAlias, jceKeyStorePassword.toCharArray());
            //Create encrypter
            Encrypter encrypter = new Encrypter(encryptionKey);
            //Create licensing directory
            (new File(licenseDirectory)).mkdirs();
            //Create cipher stream
            CipherOutputStream cipherOutput = encrypter.generateCipherOutputStream(new FileOutputStream(licenseDirectory + File.separator + filename));
            //Create license writer
            licenseOutput = new ObjectOutputStream(cipherOutput);
            //Write object to file
            licenseOutput.writeObject(licenseXML);
        } catch (Exception e) {
            //Throw friendly message
            throw new LicenseException("Failed to write license to file", e);
        } finally {
            //Close the stream if it exist
            try {
                if (licenseOutput != null) {
                    licenseOutput.close();
                }
            } catch (IOException e) {
                logger.error("Failed to close output stream.");
            }
        }

        //Parse license
        License license;
        try {
            license = License.parse((LicenseXML) licenseXML.getObject());
        } catch (Exception e) {
            throw new LicenseException("Failed to install license", e);
        }
        this.license = license;
        //Set license info based on new license
        {
            //Create module info object
            IndexedCollection moduleInfos = new BaseIndexedCollection(ModuleLicenseInfo.class);
            //Loop through each module license and add it to module info object
            for (ModuleLicense moduleLicense : license.getModuleLicenses().values()) {
                //Create properties info object
                IndexedCollection properties = new BaseIndexedCollection(ModuleLicensePropertyInfo.class);
                //Loop through module license properties
                for (ModuleLicenseProperty property : moduleLicense.getProperties().values()) {
                    //Add module property to properties info object
                    properties.add(new ModuleLicensePropertyInfo(property.getKey(), property.getValue(), property.getDisplayName(), property.getDescription(), property.isDisplay()));
                }
                //Add module info with propeties object
                moduleInfos.add(new ModuleLicenseInfo(moduleLicense.getModuleId(), new ImmutableIndexedCollection(ModuleLicensePropertyInfo.class, properties)));
            }
            LicenseInfo licenseInfo = new LicenseInfo(license.getSerial(), LicenseInfo.Type.valueOf(license.getType().toString()), license.getLicensedTo(), license.getExpirationDate(), license.getMaintenanceExpirationDate(), license.getClientConnections(), license.getConfiguredUsers(), moduleInfos);
            //Update license info
            server.setLicenseInfo(licenseInfo);
            licenseModel.setLicenseInfo(licenseInfo);
        }
        if (license.getExpirationDate() != null && license.getReactivateByDate() != null && (license.getExpirationDate().before(license.getReactivateByDate()) || license.getExpirationDate().equals(license.getReactivateByDate()))
                || (license.getExpirationDate() != null && license.getReactivateByDate() == null)) {
            logger.debug("Starting expiration uninstall timer executing on " + new SimpleDateFormat().format(license.getExpirationDate()));
            expirationTimer = new LicenseExpirationTimer(this, license.getExpirationDate(), true);
            expirationTimer.schedule2();
        } else if ((license.getExpirationDate() != null && license.getReactivateByDate() != null && license.getReactivateByDate().before(license.getExpirationDate()))
                || (license.getExpirationDate() == null && license.getReactivateByDate() != null)) {
            logger.debug("Starting expiration deactivate timer executing on " + new SimpleDateFormat().format(license.getReactivateByDate()));
            expirationTimer = new LicenseExpirationTimer(this, license.getReactivateByDate(), false);
            expirationTimer.schedule2();
        }
    }

    /**
     * Deletes the license file and clears all references to the license.
     *
     * @param force if true the license info is reset to the free user defaults.
     */
    synchronized void uninstallLicense(boolean force) {
        //Check for local reference to uninstall
        if (this.license == null) {
            return;
        }

        logger.debug("Uninstalling license");
        //Find license file
        File licenseFile;
        licenseFile = new File(Configuration.getConfigPath() + File.separator + "conf" + File.separator + "servers" + File.separator + server.getSlug() + File.separator + "license.lic");
        //Check for existance
        if (licenseFile.isFile()) {
            //Try to delete it
            if (licenseFile.delete()) {
                //Successfully deleted it, remove the local reference to the license
                this.license = null;
                if (force) {
                    licenseModel.setLicenseInfo(defaultLicenseInfo);
                    server.setLicenseInfo(defaultLicenseInfo);
                }
                if (expirationTimer != null) {
                    expirationTimer.stop();
                    expirationTimer = null;
                }
            } else {
                //Could not delete file
                throw new LicenseException("Failed to uninstall license: License file could not be deleted");
            }
        } else {
            //File does not exist         
            throw new LicenseException("Failed to uninstall license: License file does not exist");
        }
    }

    /**
     * Communicates a license request to the remote server
     *
     * @param request XML request to send
     * @return Reply object returned from the remote server
     */
    private LicenseReply sendLicenseRequest(LicenseRequest request, LicenseBindHandler bindHandler) throws Exception {
        logger.debug("Sending license request with system ID " + (request).getSystemId().getCompositeId());
        SSLSocket socket = null;
        Timer timer = null;
        try {
            KeyManager[] keyManagers = Utilities.getKeyManagers(keyManagerStoreName, keyManagerPassword, keyManagerPassword, this.getClass());
            TrustManager[] trustManagers = Utilities.getTrustManagers(trustStoreName, trustStorePassword, this.getClass());
            //Create ssl context
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            SSLSocketFactory factory = sslContext.getSocketFactory();
            //Create socket object
            socket = (SSLSocket) factory.createSocket("3.license.vendor.example", 49996);
            //Set default socket timeout
            socket.setSoTimeout(10000);
            //Create object steam writer
            ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
            //Send signed object
            output.writeObject(request.getSerialized());
            //Create object stream reader
            ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
            //Read signed license object
            Object input1 = input.readObject();
            //Make sure input is expected object
            if (!(input1 instanceof LicenseReplyXML)) {

                if (input1 instanceof LicenseBindAuthorizationRequestXML) {
                    LicenseBindAuthorizationRequest authRequest = LicenseBindAuthorizationRequest.parse((LicenseBindAuthorizationRequestXML) input1);
                    if (bindHandler == null) {
                        throw new LicenseException("Reply was of type bind request but no bind handler was given.");
                    }
                    bindHandler.handleBindAuthorization(authRequest);
                    Thread currentThread = Thread.currentThread();
                    timer = new Timer();
                    timer.schedule(new ThreadInterruptTask(this, currentThread), authRequest.getTimeout());
                    boolean authorized;
                    try {
                        authorized = bindHandler.takeResult();
                    } catch (InterruptedException e) {
                        throw new LicenseException("License request timed out.");
                    }
                    LicenseBindAuthorizationReply reply = new LicenseBindAuthorizationReply();
                    reply.setBindAuthorized(authorized);
                    reply.setLicenseTo(bindHandler.getPrimaryValue());
                    reply.setEmail(bindHandler.getSecondaryValue());

                    output.writeObject(reply.getSerialized());
                    if (!authorized) {
                        throw new LicenseException("License bind was canceled.");
                    }
                    //Read signed license object
                    input1 = input.readObject();
                    //Make sure input is expected object
                    if (!(input1 instanceof LicenseReplyXML)) {
                        throw new LicenseException("Reply was of unexpected type");
                    }
                } else {
                    throw new LicenseException("Reply was of unknown type");
                }
            }
            //Parse XML into reply object
            LicenseReply reply = LicenseReply.parse((LicenseReplyXML) input1);
            if (reply.getType().equals(LicenseReply.Type.GRANT)) {
                //If it is a grant than read the license as well
                input1 = input.readObject();
                //Make sure input is expected object
                if (!(input1 instanceof SignedObject)) {
                    throw new LicenseException("Reply was of unexpected type");
                }
                reply.setLicenseXML((SignedObject) input1);
            }
            return reply;
        } finally {
            if (timer != null) {
                timer.cancel();
            }
            if (socket != null) {
                try {
                    //Close socket
                    socket.close();
                } catch (IOException e) {
                    logger.error("Failed to close socket", e);
                }
            }
        }
    }

    /**
     * Notifes listeners that the status of the license manager has changed.
     */
    void notifyListeners() {
        for (Object listener : listeners) {
            //Listeners are not notified of anything yet
        }
    }

    /**
     * Reads a license file.
     *
     * @param licensePathname Full pathname to license file.
     * @param clazz class to use to load the JCE key store
     * @return SignedObject containing the license
     * @throws LicenseException throw if it fails to read the file
     */
    private static SignedObject readLicenseFile(String licensePathname, Class clazz) {
        ObjectInputStream in = null;
        try {
            //Load JCE key store
            KeyStore keystore = Utilities.loadJCEKeyStore(jceKeyStoreName, jceKeyStorePassword, clazz);
            //Get encryption key
            Key encryptionKey = keystore.getKey(keyAlias, jceKeyStorePassword.toCharArray());
            //Create decrypter
            Encrypter decrypter = new Encrypter(encryptionKey);
            //Create cipher stream
            CipherInputStream cipherInput = decrypter.generateCipherInputStream(new FileInputStream(licensePathname));
            //Create object reader
            in = new ObjectInputStream(cipherInput);
            //Read license		 
            Object input = in.readObject();
            //Make sure input is expected object
            if (!(input instanceof SignedObject)) {
                throw new LicenseException("License file is not a signed object");
            }
            //Cast object to proper type
            return (SignedObject) input;
        } catch (Exception e) {
            throw new LicenseException("Failed to read license from file", e);
        } finally {
            try {
                if (in != null) {
                    //CLose stream if it exist
                    in.close();
                }
            } catch (IOException e) {
                logger.error("Failed to close input stream.");
            }
        }
    }
}
