package com.evleren.panel.client.pbx.account;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XAbstractDefaultUserAccountProvider;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XPBXAccountProvider is responsible for retrieving all of the important data for a specific user and then producing accounts linked to the data.
 *
 * For instance it will take the extension collection and produce an XExtensionAccount for each item in the collection. It will handle the same for PhoneNumbers in the users contact.
 *
 * It will also handle keeping an internal set of collections for things like extension to accounts map to make it easy to link events to and from accounts.
 */
public class XPBXAccountProvider extends XAbstractDefaultUserAccountProvider implements CollectionChangeListener, PropertyChangeListener {

    /**
     * Both maps key a domain object to the account built for it, because remove events carry only
     * the domain object and the account must be found again to take it out of the provider.
     */
    private final Map<PhoneNumber, XPhoneNumberAccount> phoneNumberToPhoneNumberAccountMap = new BPConcurrentHashMap<>();
    private final Map<Extension, XExtensionAccount> extensionToExtensionAccountMap = new BPConcurrentHashMap<>();
    private Contact contact;
    private UserParameter defaultExtensionUserParam;

    private static final Logger logger = LoggerFactory.getLogger(XPBXAccountProvider.class);




    @Override
    public void init(ClientRootUI app, User user) {
        super.init(app, user);

        // So lets start with extensions.

        //iterate over the extensions for the user and process them. This will create the initial
        //set of accounts for the extensions that a user owns.
        for (Extension extension : ClientPbxUtilities.getUserExtensions(user)) {
            // Extension accounts are created before the default extension parameter is loaded, so
            // the lookup in updateDefaultExtension can find the account. Reversing the order would
            // leave the default account null.
            createExtensionUserAccount(extension);
        }

        //next lets listen for changes to the extension collection. This will handle when an
        //extension is added or removed from the account
        user.addCollectionChangeListener("com.evleren.panel.pbx.user.param.ext_collection", this);


        // The parameter is found by its "key" index, and its value is cast through Object to
        // Contact. With no contact parameter, no phone number accounts exist until a parameter ADD
        // event arrives.
        UserParameter param = user.getParameters().get("key", "com.evleren.panel.user.param.contact");
        if(param != null) {
            loadContact((Contact)(Object)param.getValue());
        }

        param = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
        if(param != null) {
            loadDefaultExtensionParam(param);
        }

        //Finally watch for added  parameters. This is for handling when a contact is added
        // or when a default extension is set
        user.addCollectionChangeListener("parameter", this);

    }

    @Override
    public void destroy() {
        if(user != null) {
            user.removeCollectionChangeListener("parameter", this);
        }
        
        //stop listening to changes to extension collection as we are soon to delete ourselves
        user.removeCollectionChangeListener("com.evleren.panel.pbx.user.param.ext_collection", this);

        //make sure to remove all listeners
        if(contact != null) {
            // The phone number listener is detached first, so that no create or remove calls run
            // against the maps after they are cleared below.
            contact.removeCollectionChangeListener("phoneNumber", this);
            contact = null;
        }

        if(defaultExtensionUserParam != null) {
            defaultExtensionUserParam.removePropertyChangeListener("value", this);
            defaultExtensionUserParam = null;
        }

        // Clearing drops only the lookups. removeUserAccount is not called for these accounts
        // here.
        phoneNumberToPhoneNumberAccountMap.clear();
        extensionToExtensionAccountMap.clear();
    }

    /**
     * Handles loading the contact objects. This will create the initial phone number accounts for the
     * contact.
     * @param contact the contact to load
     */
    private void loadContact(Contact contact) {
        logger.debug("Loading contact {}", contact);
        // The contact is kept so that unloadContact and destroy can later detach the phone number
        // listener from it.
        this.contact = contact;

        // A contact with no phone numbers creates no accounts, but the listener is still attached
        // so that numbers added later get accounts.
        for(PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            createPhoneNumberUserAccount(phoneNumber);
        }

        //lastly add a collection change listener for when new phone numbers are added
        //or when phone numbers are deleted
        contact.addCollectionChangeListener("phoneNumber", this);
    }

    /**
     * This will handle when the contact collection is changed. it will remove all listeners
     * from the contact and the phone numbers and then remove the PhoneNumberAccounts
     */
    private void unloadContact() {
        logger.debug("Unloading contact");
        if(contact != null) {
            //first remove the listener for when phone numbers are added
            contact.removeCollectionChangeListener("phoneNumber", this);

            //now remove all account objects since the contact is going away
            for(PhoneNumber phoneNumber : phoneNumberToPhoneNumberAccountMap.keySet()) {
              // Every account in the map is removed, whichever contact it was created from.
              // removePhoneNumberUserAccount also deletes the map entry.
              removePhoneNumberUserAccount(phoneNumber);
            }

            contact = null;
        }
    }

    private void loadDefaultExtensionParam(UserParameter userParameter) {
        logger.debug("Loading default extension user parameter {}", userParameter);
        //set the default extension
        defaultExtensionUserParam = userParameter;
        // The default is resolved before the value listener is attached, so the initial state does
        // not depend on a change event.
        updateDefaultExtension();

        //make sure to listen for property changes so we will know
        //when the value changes within the parameter
        userParameter.addPropertyChangeListener("value", this);
    }

    private void unloadDefaultExtensionParam() {
        logger.debug("UnLoading default extension user parameter");
        if(defaultExtensionUserParam != null) {
            //remove listener
            defaultExtensionUserParam.removePropertyChangeListener("value", this);
            // The default is recomputed from the user's parameters, not from this field, so
            // nulling the field afterwards does not change the result.
            updateDefaultExtension();
            defaultExtensionUserParam = null;
        }
    }

    /**
     * This will create an extension account for the extension object passed
     * @param extension the extension object to create the account for
     */
    private void createExtensionUserAccount(Extension extension) {
        // If the same extension is passed twice, the map keeps only the newer account, while both
        // were handed to addUserAccount.
        logger.debug("Creating extension user account for extension {}", extension);
        //create the account
        XExtensionAccount extensionAccount = new XExtensionAccount(extension);

        //add it to our exten to account map
        extensionToExtensionAccountMap.put(extension, extensionAccount);

        //now add the user account
        addUserAccount(extensionAccount);
    }

    /**
     * An extension with no mapped account only logs a warning. Otherwise the map entry is dropped
     * only after the account is removed from the provider.
     */
    private void removeExtensionUserAccount(Extension extension) {
        logger.debug("Removing extension user account for extension {}", extension);
        //obtain the account based of of the extension object
        XExtensionAccount account =  extensionToExtensionAccountMap.get(extension);

        //if we have an account then remove it
        if(account == null) {
            //there is no account for this extension which is not normal. Lets log it
            logger.warn("Failed to locate the extension account for the extension {}", extension);
        } else {
            //remove the account
            removeUserAccount(account);

            //remove it from our extension account map
            extensionToExtensionAccountMap.remove(extension);
        }
    }

    /**
     * Same pattern as extensions. A repeated phone number replaces its map entry with the new
     * account.
     */
    private void createPhoneNumberUserAccount(PhoneNumber phoneNumber) {
        logger.debug("Creating phone number user account for phone number {}", phoneNumber);
        //create the phone number account object
        XPhoneNumberAccount phoneNumberAccount = new XPhoneNumberAccount(phoneNumber);

        //add it to our phone number to account map
        phoneNumberToPhoneNumberAccountMap.put(phoneNumber, phoneNumberAccount);

        //now add the user account
        addUserAccount(phoneNumberAccount);
    }

    /**
     * An unknown phone number only logs a warning. The map entry is removed after
     * removeUserAccount.
     */
    private void removePhoneNumberUserAccount(PhoneNumber phoneNumber) {
        logger.debug("Removing phone number user account for phone number {}", phoneNumber);
        //obtain the phone number account object for this phone number object
        XPhoneNumberAccount account = phoneNumberToPhoneNumberAccountMap.get(phoneNumber);

        //if we have one then remove it
        if(account == null) {
            //failed to locate phone number account
            logger.warn("Failed to locate the phone number account for the phone number {}", phoneNumber);
        } else {
            //remove the user account
            removeUserAccount(account);

            //remove it from our phone number account map
            phoneNumberToPhoneNumberAccountMap.remove(phoneNumber);
        }
    }

    /**
     * Will take the UserParameter object that stores the default extension for the user and use it to set the default XUserAccount
     * This will handle when the UserParameter object value is updated or when the UserParameter is deleted altogether.
     */
    private void updateDefaultExtension() {
        logger.debug("Updating default extension");
        //acquire the default extension. this it to be handled by the ClientPbxUtils so that the
        //logic is all centralized.
        Extension defaultExtension = ClientPbxUtilities.findDefaultExtension(user);
        // The default stays null when there is no default extension, or when that extension has no
        // account in the map, for example one the user does not own.
        XUserAccount defaultUserAccount = null;

        //if we have a default extension then obtain an XUserAccount for the extension. If we do
        // not have a default extension then just set to null
        if(defaultExtension != null) {
            defaultUserAccount = extensionToExtensionAccountMap.get(defaultExtension);
        }

        //we should now have an XUserAccount or null is there is not default extension.
        //set the default
        setDefaultUserAccount(defaultUserAccount);

    }

    /**
     * Any event type other than ADD is treated as a removal. Collections and parameter keys not
     * named here are ignored.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        logger.debug("Collection change event: {}", event);
        //determine which collection this change is for
        if(event.getCollectionName().equals("parameter")) {
            UserParameter param = (UserParameter)event.getValue();
            if(param.getKey().equals("com.evleren.panel.user.param.contact")) {
                //ok this is in reference to the contact
                if(event.getType() == CollectionChangeEvent.Type.ADD) {
                    loadContact((Contact)(Object)param.getValue());
                } else {
                    // A removed contact parameter unloads whichever contact is currently held. The
                    // event's value is not compared with it.
                    unloadContact();
                }
            } else if(param.getKey().equals("com.evleren.panel.pbx.user.param.default_ext")) {
                if(event.getType() == CollectionChangeEvent.Type.ADD) {
                    loadDefaultExtensionParam(param);
                } else {
                    unloadDefaultExtensionParam();
                }
            }
        } else if(event.getCollectionName().equals("com.evleren.panel.pbx.user.param.ext_collection")) {
            //so this has changed for the extension collection
            if(event.getType() == CollectionChangeEvent.Type.ADD) {
                createExtensionUserAccount((Extension)event.getValue());
            } else {
                removeExtensionUserAccount((Extension)event.getValue());
            }
        } else if(event.getCollectionName().equals("phoneNumber")) {
            //this is in reference to the phoneNumber collection in the Contact object
            if(event.getType() == CollectionChangeEvent.Type.ADD) {
                createPhoneNumberUserAccount((PhoneNumber)event.getValue());
            } else {
                removePhoneNumberUserAccount((PhoneNumber)event.getValue());
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the default extension parameter is acted on. The listener is registered for its
        // "value" property only.
        if(event.getSource() instanceof UserParameter) {
            UserParameter param = (UserParameter)event.getSource();
            if(param.getKey().equals("com.evleren.panel.pbx.user.param.default_ext")) {
                updateDefaultExtension();
            }
        }
    }
}
