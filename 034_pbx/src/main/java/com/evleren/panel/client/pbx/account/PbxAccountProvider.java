/*
 * Keeps, for each registered account listener, its own set of user accounts built from one user:
 * an ExtensionAccount for each extension the user has and a PhoneNumberAccount for each phone
 * number on the user's contact parameter. startup must run first, because it stores the user and
 * subscribes to the contact's phone numbers, the user's parameters and the user's extension
 * collection. shutdown unregisters every listener and drops those subscriptions. Registering a
 * listener builds the accounts that exist now, and collectionChange then adds or removes accounts
 * for every listener as extensions, phone numbers or the contact parameter change. Registration,
 * unregistration and change handling are synchronized on the provider.
 */
package com.evleren.panel.client.pbx.account;

import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.UserAccountProvider;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PbxAccountProvider class provides the UserAccount for a user.
 */
public class PbxAccountProvider implements UserAccountProvider, CollectionChangeListener {
    
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(PbxAccountProvider.class);

    /**
     * User for the provider
     */
    private User user;
    
    /**
     * Accounts per UserAccountListener
     */
    private final Map<UserAccountListener,Set<UserAccount>> accounts;
    
    /**
     * Extension accounts per UserAccountListener
     */
    private final Map<UserAccountListener,Map<Extension,ExtensionAccount>> extensionAccounts;
    
    /**
     * Phone number accounts per UserAccountListener
     */
    private final Map<UserAccountListener,Map<PhoneNumber,PhoneNumberAccount>> phoneNumberAccounts;
    
    /**
     * Constructor
     */
    public PbxAccountProvider() {
        super();
        
        // All three maps use the same listener keys: registerUserAccountListener adds a listener
        // to each of them, and unregisterUserAccountListener removes it from each of them.
        accounts = new BPConcurrentHashMap<UserAccountListener,Set<UserAccount>>();
        extensionAccounts = new BPConcurrentHashMap<UserAccountListener,Map<Extension,ExtensionAccount>>();
        phoneNumberAccounts = new BPConcurrentHashMap<UserAccountListener,Map<PhoneNumber,PhoneNumberAccount>>();
    }

    /**
     * @see com.evleren.panel.client.account.UserAccountProvider#startup(java.util.Map)
     */
    public void startup(Map<String,Object> properties) {
        // The user must be supplied under the key "user". A missing entry or a value of another
        // type fails with IllegalArgumentException before any subscription is made.
        Object userObj = properties.get("user");
        
        if (!(userObj instanceof User)) {
            throw new IllegalArgumentException("No User provided.");
        }
        
        user = (User) userObj;
        
        logger.debug("Starting up PbxAccountProvider [user={}]", user);
        
        // Contact PhoneNumber
        UserParameter param = user.getParameters().get("key","com.evleren.panel.user.param.contact");
        
        // Without a contact parameter, no phone-number subscription is made now. A contact added
        // later is picked up through the parameter subscription below.
        if (param != null) {
            Contact contact = (Contact) param.getValue();
            contact.addCollectionChangeListener("phoneNumber", this);
        }
        else {
            logger.warn("No contact found: [user={}]", user);
        }
        
        // Watching the user's parameters lets collectionChange attach to or detach from a contact
        // that is added or removed after startup.
        user.addCollectionChangeListener("parameter", this);
        
        // Extensions
        user.addCollectionChangeListener("com.evleren.panel.pbx.user.param.ext_collection", this);
    }

    /**
     * @see com.evleren.panel.client.account.UserAccountProvider#shutdown()
     */
    public void shutdown() {
        logger.debug("Shutting down PbxAccountProvider [user={}]", user);
        
        // Unregistering each listener first reports each of its accounts as removed and shuts it
        // down, before the provider stops listening to the user.
        for (UserAccountListener listener : accounts.keySet()) {
            unregisterUserAccountListener(listener);
        }
        
        // Subscriptions are dropped in reverse order of startup. The contact is looked up again
        // because the parameter may have changed since startup.
        user.removeCollectionChangeListener("com.evleren.panel.pbx.user.param.ext_collection", this);
        user.removeCollectionChangeListener("parameter", this);
        
        UserParameter param = user.getParameters().get("key","com.evleren.panel.user.param.contact");
        if (param != null) {
            ((Contact) param.getValue()).removeCollectionChangeListener("phoneNumber", this);
        }
    }

    /**
     * @see com.evleren.panel.client.account.UserAccountProvider#registerUserAccountListener(com.evleren.panel.client.account.UserAccountListener)
     */
    @Override
    public synchronized void registerUserAccountListener(UserAccountListener listener) {
        logger.debug("Registering UserAccountListener: [user={},provider={}]",user,listener);

        // Each listener gets its own account instances, never shared with other listeners. The set
        // and both keyed maps are stored before any account is built.
        Set<UserAccount> userAccounts = new CopyOnWriteArraySet<UserAccount>();
        accounts.put(listener,userAccounts);
        
        Map<Extension,ExtensionAccount> extensionAccounts = new BPConcurrentHashMap<Extension,ExtensionAccount>();
        this.extensionAccounts.put(listener,extensionAccounts);
        
        Map<PhoneNumber,PhoneNumberAccount> phoneNumberAccounts = new BPConcurrentHashMap<PhoneNumber,PhoneNumberAccount>();
        this.phoneNumberAccounts.put(listener,phoneNumberAccounts);
        
        // Add extensions
        for (Extension ext : ClientPbxUtilities.getUserExtensions(user)) {
            // Each account goes into both the flat set and the keyed map before the listener hears
            // of it, so a later removal event can find it by its extension.
            ExtensionAccount account = new ExtensionAccount(listener.getClientApplication(), user, ext, listener);
            userAccounts.add(account);
            extensionAccounts.put(ext, account);
            listener.userAccountAdded(account);
        }
        
        // Create Phone Number Accounts
        UserParameter param = user.getParameters().get("key","com.evleren.panel.user.param.contact");
        
        // With no contact parameter, only extension accounts are created. Otherwise one
        // PhoneNumberAccount is created per value in the contact's phone number map.
        if (param != null) {
            Contact contact = (Contact) param.getValue();
            
            for (PhoneNumber number : contact.getPhoneNumbers().values()) {
                PhoneNumberAccount account = new PhoneNumberAccount(user, number, listener);
                userAccounts.add(account);
                phoneNumberAccounts.put(number,account);
                listener.userAccountAdded(account);
            }
        }
    }

    /**
     * @see com.evleren.panel.client.account.UserAccountProvider#unregisterUserAccountListener(com.evleren.panel.client.account.UserAccountListener)
     */
    @Override
    public synchronized void unregisterUserAccountListener(UserAccountListener listener) {
        logger.debug("Unregistering UserAccountListener: [user={},provider={}]",user,listener);
        
        // The keyed lookups are dropped first. The flat set is then used to tell the listener of
        // each removal before that account is shut down. An unknown listener yields null, and
        // nothing is reported.
        extensionAccounts.remove(listener);
        phoneNumberAccounts.remove(listener);
        
        Set<UserAccount> accounts = this.accounts.remove(listener);
        
        if (accounts != null) {
            for (UserAccount account : accounts) {
                listener.userAccountRemoved(account);
                account.shutdown();
            }
        }
    }

    /**
     * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
     */
    @Override
    public synchronized void collectionChange(CollectionChangeEvent event) {
        logger.debug("CollectionChangeEvent: [event={}]",event);
        
     // Handle Extensions
        if (event.getValue() instanceof Extension) {
            Extension ext = (Extension) event.getValue();

            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                logger.debug("Adding extension to user: [user={},ext={}]",user,ext);
                // Every registered listener gets its own new account for the added extension. It
                // is stored under the extension key and announced to that listener.
                for (UserAccountListener listener : accounts.keySet()) {
                    Set<UserAccount> accountSet = accounts.get(listener);
                    ExtensionAccount account = new ExtensionAccount(listener.getClientApplication(), user, ext, listener);
                    extensionAccounts.get(listener).put(ext, account);
                    accountSet.add(account);
                    listener.userAccountAdded(account);
                }
            }
            else {
                logger.debug("Removing extension from user: [user={},ext={}]",user,ext);
                // The account stored for this extension is removed from both per-listener
                // structures, shut down, and then reported as removed.
                for (UserAccountListener listener : accounts.keySet()) {
                    Set<UserAccount> userAccounts = accounts.get(listener);
                    Map<Extension,ExtensionAccount> extensionAccounts = this.extensionAccounts.get(listener); 
                    ExtensionAccount account = extensionAccounts.remove(ext);
                    userAccounts.remove(account);
                    account.shutdown();
                    listener.userAccountRemoved(account);
                }
            }
        }
        // Handle PhoneNumber changes
        else if (event.getValue() instanceof PhoneNumber) {
            PhoneNumber phoneNumber = (PhoneNumber) event.getValue();
            
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                logger.debug("Adding phone number to user: [user={},phoneNumber={}]",user,phoneNumber);
                // As with extensions, each listener gets one new account, keyed by the phone
                // number so that a later removal event can find it.
                for (UserAccountListener listener : accounts.keySet()) {
                    Set<UserAccount> accountSet = accounts.get(listener);
                    PhoneNumberAccount account = new PhoneNumberAccount(user, phoneNumber, listener);
                    phoneNumberAccounts.get(listener).put(phoneNumber, account);
                    accountSet.add(account);
                    listener.userAccountAdded(account);
                }
            }
            else {
                logger.debug("Removing phone number from user: [user={},phoneNumber={}]",user,phoneNumber);
                for (UserAccountListener listener : accounts.keySet()) {
                    Set<UserAccount> userAccounts = accounts.get(listener);
                    Map<PhoneNumber,PhoneNumberAccount> phoneNumberAccounts = this.phoneNumberAccounts.get(listener); 
                    // Unlike for extensions, a listener may hold no account for this number.
                    PhoneNumberAccount account = phoneNumberAccounts.remove(phoneNumber);
                    if (account != null) {
                        userAccounts.remove(account);
                        account.shutdown();
                        listener.userAccountRemoved(account);
                    }
                }
            }
        }
        // Handle UserParameter changes
        else if (event.getValue() instanceof UserParameter) {
            UserParameter param = (UserParameter) event.getValue();
            
            // Only the contact parameter matters here; other parameter keys are ignored.
            if (param.getKey().equals("com.evleren.panel.user.param.contact")) {
                Contact contact = (Contact) param.getValue();
                // Only the phone-number subscription follows the contact. No account is created or
                // removed in this branch, so existing PhoneNumberAccount instances stay as they
                // are.
                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    contact.addCollectionChangeListener("phoneNumber", this);
                }
                else {
                    contact.removeCollectionChangeListener("phoneNumber", this);
                }
            }
        }
    }
    
}
