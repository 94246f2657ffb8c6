/*
 * Keeps each user's contact details (names, phone numbers, email addresses, postal addresses, IM
 * accounts and notes) in an XML file under the configured path, and mirrors them onto user
 * configurations as a parameter keyed "com.evleren.panel.user.param.contact". startup reads the
 * server id and config path, loads the file, parses each stored contact onto its user, and gives
 * every user still lacking one an empty Contact. It then registers for update requests and for
 * user collection changes. An update request merges the incoming contact into the stored one,
 * rewrites that user's XML element and saves the whole document. A user removal detaches the
 * user's element and saves. The loaded Document in xml is the state that every later read and
 * write goes through, so startup must run before any request or event.
 */
package com.evleren.panel.server.core.contact;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.contact.ContactUtils;
import com.evleren.panel.lib.contact.model.Address;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.EmailAddress;
import com.evleren.panel.lib.contact.model.IMAccount;
import com.evleren.panel.lib.contact.model.Note;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.contact.request.UpdateUserContactRequest;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import java.io.File;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the contact configuration for the core server and its connected users.
 */
public class ContactConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener {
    
    /**
     * The name of the contact configuration file.
     */
    private static final String CONFIG_FILENAME = "contacts.xml";
    
    /**
     * This class's logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ContactConfigurationManager.class);
    /**
     * The request server.
     */
    private RequestServer requestServer;
    /**
     * The core server model service.
     */
    private CoreServerModelService coreServerModelService;
    /**
     * The user service.
     */
    private UserService userService;
    /**
     * The contact configuration xml.
     */
    private Document xml;
    /**
     * The id of the core server.
     */
    private String coreServerId;
    /**
     * The path to the contact configuration.
     */
    private String configPath;
    
    /**
     * Binds the core server model service.
     * 
     * @param service The core server model service.
     */
    public void bindCoreServerModelService(CoreServerModelService service) {
        // Must be bound before startup, which reads the user list from this service's
        // configuration model; parseXmlData and the update handler also look users up through it.
        this.coreServerModelService = service;
    }
    
    /**
     * Setter method.
     * 
     * @param requestServer the request server
     */
    public void setRequestServer(RequestServer requestServer) {
        // Must be set before startup, which registers on it, and must stay set until shutdown,
        // which unregisters from it.
        this.requestServer = requestServer;
    }
    
    /**
     * Sets the user service.
     * 
     * @param service The user service.
     */
    public void setUserService(UserService service) {
        // Needed before startup, which adds this manager as a collection change listener so that
        // removed users lose their stored contact.
        this.userService = service;
    }
    
    /**
     * Starts this manager.
     * 
     * @param componentContext The component context.
     * @throws Exception If the configuration cannot be loaded.
     */
    public void startup(ComponentContext componentContext) throws Exception {
        logger.debug("Starting contact core.");
        BundleContext bundleContext = componentContext.getBundleContext();
        // The server id becomes part of the request listener name, so each core server listens on
        // its own channel; startup stops here if the id is missing.
        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        // Both a missing path and an empty string are rejected before any file is touched.
        configPath = bundleContext.getProperty("com.evleren.panel.config.path");
        if (configPath == null || configPath.isEmpty()) {
            throw new IllegalArgumentException("No configuration path provided.");
        }
        
        File contactXML = new File(configPath + File.separator + CONFIG_FILENAME);
        // Called with the target file and the same-named class-path resource before the file is
        // loaded below.
        Utilities.checkAndWriteDefaultConfig(ContactConfigurationManager.class, contactXML, "/" + CONFIG_FILENAME);
        xml = XMLUtilities.loadXML(contactXML.getAbsolutePath());
        // Must follow the load above, because parseXmlData throws if xml is still null.
        parseXmlData();
        
        // Add missing contacts for any users without one.
        for (UserConfiguration user : coreServerModelService.getCoreServerConfigurationModel().getUsers()) {
            // Runs after parseXmlData, so only users the file gave no contact get an empty one,
            // and users loaded from the file keep their parsed contact. These empty contacts exist
            // only in memory until an update request writes them out.
            UserConfigurationParameter param =
                    user.getParameters().get("key", "com.evleren.panel.user.param.contact");
            if (param == null) {
                logger.info("No contact found for user configuration, adding a new one: {}", user);
                user.addParameter(createParameter(user, "com.evleren.panel.user.param.contact", new Contact()));
            }
        }
        
        try {
            // With a server id of "core1", the listener name is
            // "com.evleren.panel.server.core.contact.request-core1". A failure here is only
            // logged, so startup still finishes and removal events still arrive, but no update
            // requests reach this manager.
            requestServer.registerRequestListener("com.evleren.panel.server.core.contact.request-" + coreServerId, this);
        }
        catch (Exception e) {
            logger.error("Exception listening for contact configuration requests.");
        }
        // Registered last, after every configured user has been given a contact parameter.
        userService.addCollectionChangeListener(this);
    }
    
    /**
     * Shuts down this manager.
     */
    public void shutdown() {
        userService.removeCollectionChangeListener(this);
        // Builds the same name from coreServerId as startup did, so the listener registered there
        // is the one removed.
        requestServer.unregisterRequestListener("com.evleren.panel.server.core.contact.request-" + coreServerId);
    }
    
    /**
     * Parses the contact xml data.
     * 
     * @throws XMLException If an error occurs parsing xml.
     */
    private void parseXmlData() throws XMLException {
        if (this.xml == null) {
            throw new IllegalStateException("Contact xml data has not been loaded.");
        }
        
        XMLUtilities.loadXMLElement(xml.getRootElement(), "Users");
        
        // The query matches User elements under any Users element anywhere in the document, not
        // only under the root.
        Nodes userNodes = xml.query("//Users/User");
        for (int i = 0; i < userNodes.size(); i++) {
            Element userElement = (Element) userNodes.get(i);
            String userId = XMLUtilities.loadXMLAttribute(userElement, "id", "", true, String.class).getValue();
            UserConfiguration user = coreServerModelService.getCoreServerConfigurationModel().getUsers().get("id", userId);
            // Entries for ids missing from the configuration model are logged and skipped, but
            // they stay in the XML and are written back on the next save.
            if (user == null) {
                logger.error("Found user in contacts data that does not exist: {}", userId);
                continue;
            }
            
            Element contactElement = XMLUtilities.loadXMLElement(userElement, "Contact");
            Contact contact = parseContact(contactElement);
            
            // Add or replace the user parameter.
            UserConfigurationParameter param =
                    user.getParameters().get("key", "com.evleren.panel.user.param.contact");
            // Replacing the value keeps the existing parameter object in place; a new parameter is
            // built only when the user has none.
            if (param == null) {
                logger.debug("Creating new contact parameter for user configuration: {}", user);
                user.addParameter(createParameter(user, "com.evleren.panel.user.param.contact", contact));
            }
            else {
                logger.debug("Updating contact parameter for user configuration: {}", user);
                param.setValue(contact);
            }
            /*
             * Update the display name on the user configuration object using the first and last name of the
             * contact object we just parsed in.
             */
            String displayName = null;
            // Both names are non-null here because parseContact reads them with an empty-string
            // default. With first name F and last name L the result is "F L"; with only F it is
            // "F"; with only L it is "L".
            if (!contact.getFirstName().isEmpty()) {
                displayName = contact.getFirstName();
                if (!contact.getLastName().isEmpty()) {
                    displayName += " " + contact.getLastName();
                }
            }
            else if (!contact.getLastName().isEmpty()) {
                displayName = contact.getLastName();
            }
            // When both names are empty, displayName is still null and that null is set on the
            // user.
            user.setDisplayName(displayName);
        }
    }
    
    /**
     * Parses the xml into a contact object.
     * 
     * @param contactElement The element to parse.
     * @return The parsed contact object.
     * @throws XMLException If an error occurs parsing the xml.
     */
    private Contact parseContact(Element contactElement) throws XMLException {
        // Each list section is read from the direct children with the matching name inside its
        // container element. Other child names are ignored, and a container without children
        // yields an empty list.
        Contact result = new Contact();
        result.setFirstName(XMLUtilities.loadXMLElement(contactElement, "FirstName", "").getValue());
        result.setLastName(XMLUtilities.loadXMLElement(contactElement, "LastName", "").getValue());
        
        Element phoneNumbersElement = XMLUtilities.loadXMLElement(contactElement, "PhoneNumbers");
        Elements phoneNumberElements = phoneNumbersElement.getChildElements("PhoneNumber");
        int phoneNumberCount = phoneNumberElements.size();
        for (int i = 0; i < phoneNumberCount; i++) {
            Element phoneNumberElement = phoneNumberElements.get(i);
            // A phone number without a type falls back to "other".
            String type = XMLUtilities.loadXMLAttribute(phoneNumberElement, "type", "other", true, String.class).getValue();
            String number = XMLUtilities.loadXMLAttribute(phoneNumberElement, "number", null, false, String.class).getValue();
            PhoneNumber phoneNumber = new PhoneNumber(number, type);
            result.addPhoneNumber(phoneNumber);
            
            logger.debug("Adding phone number '{}' to {}", number, result);
        }
        
        Element emailAddressesElement = XMLUtilities.loadXMLElement(contactElement, "EmailAddresses");
        Elements emailAddressElements = emailAddressesElement.getChildElements("EmailAddress");
        int emailAddressCount = emailAddressElements.size();
        for (int i = 0; i < emailAddressCount; i++) {
            Element emailAddressElement = emailAddressElements.get(i);
            String type = XMLUtilities.loadXMLAttribute(emailAddressElement, "type", "other", true, String.class).getValue();
            // Email type and address fall back to "other" and the empty string.
            String address = XMLUtilities.loadXMLAttribute(emailAddressElement, "address", "", true, String.class).getValue();
            EmailAddress emailAddress = new EmailAddress(address, type);
            result.addEmailAddress(emailAddress);
            
            logger.debug("Adding email address '{}' to {}", address, result);
        }
        
        Element addressesElement = XMLUtilities.loadXMLElement(contactElement, "Addresses");
        Elements addressElements = addressesElement.getChildElements("Address");
        int addressCount = addressElements.size();
        for (int i = 0; i < addressCount; i++) {
            Element addressElement = addressElements.get(i);
            
            String street1 = XMLUtilities.loadXMLAttribute(addressElement, "street1", "", true, String.class).getValue();
            String street2 = XMLUtilities.loadXMLAttribute(addressElement, "street2", "", true, String.class).getValue();
            String city = XMLUtilities.loadXMLAttribute(addressElement, "city", "", true, String.class).getValue();
            String region = XMLUtilities.loadXMLAttribute(addressElement, "region", "", true, String.class).getValue();
            String postalCode = XMLUtilities.loadXMLAttribute(addressElement, "postalCode", "", true, String.class).getValue();
            String country = XMLUtilities.loadXMLAttribute(addressElement, "country", "", true, String.class).getValue();
            // The address type falls back to "Other" with a capital letter, unlike the lower-case
            // "other" used for phones and emails. It is stored exactly as read.
            String type = XMLUtilities.loadXMLAttribute(addressElement, "type", "Other", false, String.class).getValue();
            
            Address address = new Address();
            address.setStreet1(street1);
            address.setStreet2(street2);
            address.setCity(city);
            address.setRegion(region);
            address.setPostalCode(postalCode);
            address.setCountry(country);
            address.setType(type);
            
            result.addAddress(address);
        }
        
        Element accountsElement = XMLUtilities.loadXMLElement(contactElement, "IMAccounts");
        Elements accountElements = accountsElement.getChildElements("IMAccount");
        int accountsCount = accountElements.size();
        for (int i = 0; i < accountsCount; i++) {
            Element accountElement = accountElements.get(i);
            String username = XMLUtilities.loadXMLAttribute(accountElement, "username", "", true, String.class).getValue();
            // The IM type is held in the XML as an enum constant name, which is how
            // saveContactToXml writes it.
            String typeString = XMLUtilities.loadXMLAttribute(accountElement, "type", "OTHER", true, String.class).getValue();
            
            IMAccount.Type type = null;
            try {
                // valueOf is case-sensitive and throws for any name it does not know. A stored
                // "other" in lower case, for example, falls to the catch and becomes OTHER instead
                // of failing the whole parse.
                type = IMAccount.Type.valueOf(typeString);
            }
            catch (Exception e) {
                type = IMAccount.Type.OTHER;
            }
            IMAccount account = new IMAccount(username, type);
            result.addImAccount(account);
        }
        
        Element notesElement = XMLUtilities.loadXMLElement(contactElement, "Notes");
        Elements noteElements = notesElement.getChildElements("Note");
        int notesCount = noteElements.size();
        for (int i = 0; i < notesCount; i++) {
            Element noteElement = noteElements.get(i);
            // A note's title and body are both attributes, not child text, matching how
            // saveContactToXml writes them.
            String title = XMLUtilities.loadXMLAttribute(noteElement, "title", "", true, String.class).getValue();
            String body = XMLUtilities.loadXMLAttribute(noteElement, "body", "", true, String.class).getValue();
            
            Note note = new Note();
            note.setTitle(title);
            note.setBody(body);
            
            result.addNote(note);
        }        
        return result;
    }
    
    /**
     * Adds contact data to XML.
     * 
     * @param contact The contact object.
     * @param contactElement The contact xml element to add to.
     */
    private void saveContactToXml(Contact contact, Element contactElement) {
        // Clearing first makes this a full rewrite. Without it, every save would append a second
        // copy of each list under the same element. Sections are written in a different order than
        // parseContact reads them, which is harmless because parsing looks each section up by
        // name.
        contactElement.removeChildren();
        // Null names are written as empty strings, so a later parse and its isEmpty checks on the
        // names get "" and not null.
        XMLUtilities.addElement(contactElement, "FirstName", contact.getFirstName() == null ? "" : contact.getFirstName());
        XMLUtilities.addElement(contactElement, "LastName", contact.getLastName() == null ? "" : contact.getLastName());
        
        // Save email addresses.
        Element emailsElement = XMLUtilities.loadXmlElement(contactElement, "EmailAddresses");
        for (EmailAddress email : contact.getEmailAddresses()) {
            Element emailElement = new Element("EmailAddress");
            emailElement.addAttribute(new Attribute("type", email.getType()));
            emailElement.addAttribute(new Attribute("address", email.getAddress()));
            emailsElement.appendChild(emailElement);
        }
        
        // Save phone numbers.
        Element phonesElement = XMLUtilities.loadXmlElement(contactElement, "PhoneNumbers");
        for (PhoneNumber phone : contact.getPhoneNumbers()) {
            Element phoneElement = new Element("PhoneNumber");
            phoneElement.addAttribute(new Attribute("type", phone.getType()));
            phoneElement.addAttribute(new Attribute("number", phone.getNumber()));
            phonesElement.appendChild(phoneElement);
        }
        
        // Save addresses.
        Element addressesElement = XMLUtilities.loadXmlElement(contactElement, "Addresses");
        for (Address address : contact.getAddresses()) {
            Element addressElement = new Element("Address");
            addressElement.addAttribute(new Attribute("street1", address.getStreet1()));
            addressElement.addAttribute(new Attribute("street2", address.getStreet2()));
            addressElement.addAttribute(new Attribute("city", address.getCity()));
            addressElement.addAttribute(new Attribute("region", address.getRegion()));
            addressElement.addAttribute(new Attribute("postalCode", address.getPostalCode()));
            addressElement.addAttribute(new Attribute("country", address.getCountry()));
            addressElement.addAttribute(new Attribute("type", address.getType()));
            addressesElement.appendChild(addressElement);
        }
        
        // Save IM accounts.
        Element accountsElement = XMLUtilities.loadXmlElement(contactElement, "IMAccounts");
        for (IMAccount account : contact.getImAccounts()) {
            Element accountElement = new Element("IMAccount");
            accountElement.addAttribute(new Attribute("username", account.getUsername()));
            // Written as the enum constant name so that valueOf in parseContact can read it back.
            accountElement.addAttribute(new Attribute("type", account.getType().name()));
            accountsElement.appendChild(accountElement);
        }
        
        // Save notes.
        Element notesElement = XMLUtilities.loadXmlElement(contactElement, "Notes");
        for (Note note : contact.getNotes()) {
            Element noteElement = new Element("Note");
            noteElement.addAttribute(new Attribute("title", note.getTitle()));
            noteElement.addAttribute(new Attribute("body", note.getBody()));
            notesElement.appendChild(noteElement);
        }
    }
    
    /**
     * Creates a new parameter for a user configuration and sets the value to the
     * given value.
     * 
     * @param user The user to add the parameter to.
     * @param key The key for the parameter.
     * @param value The value to set for the parameter.
     * @return The new parameter.
     */
    private UserConfigurationParameter createParameter(UserConfiguration user, String key, ModelObject value) {
        // The parameter is bound to the given user but not added to it; callers attach it with
        // addParameter.
        UserConfigurationParameter param = new UserConfigurationParameter(user);
        param.setKey(key);
        param.setValue(value);
        return param;
    }
    
    @Override
    public Reply handleRequest(Request request) {
        // Only contact update requests are answered. Every other request type gets a null reply.
        if (request instanceof UpdateUserContactRequest) {
            return handle((UpdateUserContactRequest) request);
        }
        return null;
    }
    
    /**
     * Handles a contact update request.
     * 
     * @param request The contact update request.
     * @return The contact update reply.
     */
    private Reply handle(UpdateUserContactRequest request) {
        // The target is found by the id of the user carried in the request. An unknown id is
        // answered with an error reply and nothing is changed.
        UserConfiguration user =
                coreServerModelService.getCoreServerConfigurationModel().getUsers().get("id", request.getUser().getId());
        if (user == null) {
            return new Reply(new IllegalStateException("No such user."));
        }
        
        Contact c = request.getContact();
        
        /*
         * Get the contact of the user.
         */
        Contact contact = ContactUtils.loadUserContact(user);
        // A user with no contact parameter gets a new empty Contact attached first, so the merge
        // below always has a stored contact to write into.
        if (contact == null) {
            contact = new Contact();
            UserConfigurationParameter param = new UserConfigurationParameter(user);
            param.setKey("com.evleren.panel.user.param.contact");
            param.setValue(contact);
            
            user.addParameter(param);
        }
        
        /*
         * Update data.
         */
        logger.debug("Updating user contact with new values: {}", contact);
        // Only names, email addresses and phone numbers come from the request. The stored
        // contact's addresses, IM accounts and notes stay as they were.
        contact.setFirstName(c.getFirstName());
        contact.setLastName(c.getLastName());
        
        // Entries are matched by id. With stored ids 1 and 2 and incoming ids 2 and 3, entry 2 is
        // updated in place, and the incoming object for 3 itself is added to the stored contact.
        // The next loop then drops entry 1.
        for (EmailAddress email : c.getEmailAddresses()) {
            EmailAddress oldEmail = contact.getEmailAddresses().get("id", email.getId());
            
            if (oldEmail == null) {
                oldEmail = email;
                contact.addEmailAddress(email);
                continue;
            }
            
            oldEmail.setAddress(email.getAddress());
            oldEmail.setType(email.getType());
        }
        // Removes every stored email whose id the request no longer carries, so the stored list
        // ends with exactly the request's ids.
        for (EmailAddress email : contact.getEmailAddresses()) {
            if (!c.getEmailAddresses().containsIndex("id", email.getId())) {
                contact.removeEmailAddress(email);
            }
        }
        
        for (PhoneNumber phone : c.getPhoneNumbers()) {
            PhoneNumber oldPhone = contact.getPhoneNumbers().get("id", phone.getId());
            if (oldPhone == null) {
                oldPhone = phone;
                contact.addPhoneNumber(phone);
                continue;
            }
            
            oldPhone.setNumber(phone.getNumber());
            oldPhone.setType(phone.getType());
        }
        // Same pruning as for email addresses: any stored phone number whose id is absent from the
        // request is removed.
        for (PhoneNumber phone : contact.getPhoneNumbers()) {
            if (!c.getPhoneNumbers().containsIndex("id", phone.getId())) {
                contact.removePhoneNumber(phone);
            }
        }
        
        try {
            Nodes userNodes = this.xml.query("//Users/User[@id='" + user.getId() + "']");
            Element userElement = null;
            // A user whose contact was never saved gets a new User element with that id under the
            // root's Users element.
            if (userNodes.size() == 0) {
                userElement = new Element("User");
                userElement.addAttribute(new Attribute("id", user.getId()));
                XMLUtilities.loadXMLElement(xml.getRootElement(), "Users").appendChild(userElement);
            }
            else {
                userElement = (Element) userNodes.get(0);
            }
            // Reuses the user's existing Contact child when there is one and creates it otherwise;
            // saveContactToXml then replaces all of its content.
            Element contactElement = XMLUtilities.getOrCreateFirstChild(userElement, "Contact");
            // Writes the merged in-memory contact, so the unchanged addresses, IM accounts and
            // notes are written back along with the updated lists.
            saveContactToXml(contact, contactElement);
            saveXmlConfiguration();
        }
        catch (Exception e) {
            logger.error("Exception attempting to save contacts XML");
            // The in-memory contact was already changed before the save. On failure the error
            // reply goes back to the caller, but the merged values stay on the user.
            return new Reply(e);
        }
        
        // An empty reply signals success to the requester.
        return new Reply();
    }
    
    /**
     * Removes a contact from the xml.
     * 
     * @param user The user whose contact will be removed.
     */
    private void removeUserContact(User user) {
        logger.debug("Removing user contact from xml user:{}", user);
        // This query is absolute, so it only matches when the root element is named Configuration.
        // The user is matched by its configuration id.
        Nodes userNodes = this.xml.query("/Configuration/Users/User[@id='" + user.getConfigurationId() + "']");
        if (userNodes.size() == 0) {
            // A user with no stored contact leaves the document and file untouched.
            return;
        }
        
        // Only the first matching User element is detached.
        userNodes.get(0).detach();
        try {
            saveXmlConfiguration();
        }
        catch (Exception e) {
            // A failed save is only logged. The detached element is already gone from the
            // in-memory document and will be left out of the next successful save.
            logger.error("Failed to save contacts XML");
        }
        
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Only removals are acted on. Newly added users get no contact here; they get one on their
        // first update request or on the next startup.
        if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
            removeUserContact((User) event.getValue());
        }
    }

    @Override
    public void handleAction(Action action) {
        // Actions are not supported; any action passed here raises an exception.
        throw new UnsupportedOperationException();
    }

    /**
     * Saves the contact configuration xml.
     * 
     * @throws Exception If an error occurs saving the xml.
     */
    private synchronized void saveXmlConfiguration() throws Exception {
        // Synchronized on this manager so that two saves never write the file at the same time.
        // The whole document is written to the same path that startup loaded.
        logger.debug("Saving contacts xml to {}/{}", configPath, CONFIG_FILENAME);
        XMLUtilities.writeXML(configPath + File.separator + CONFIG_FILENAME, this.xml);
        
    }
}
