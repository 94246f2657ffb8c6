/*
 * Extends ServerInstance with security settings: four on/off flags, a collection of realm users,
 * and allow and deny sets of IP strings. Each setter and each add or remove method changes the
 * state first, then fires a property or collection event so listeners stay in step. All of these
 * fields are marked @JsonIgnore, so Jackson serialization skips them. The getters return the live
 * collections, and changes made through them fire no events.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SecureableServerInstance extends ServerInstance {
    private static final long serialVersionUID = 1L;

    /**
     * All four flags start false until a setter changes them.
     */
    @JsonIgnore
    private boolean securityEnabled = false;

    @JsonIgnore
    private boolean realmAuthEnabled = false;

    @JsonIgnore
    private boolean sslEnabled = false;

    @JsonIgnore
    private boolean ipListEnabled = false;

    /**
     * Final and created here, so the collection exists even after the no-argument constructor.
     */
    @JsonIgnore
    private final BaseIndexedCollection<RealmAuthUser> realmAuthUsers = new BaseIndexedCollection<RealmAuthUser>(
            RealmAuthUser.class);

    /**
     * CopyOnWriteArraySet copies its storage on every write, so a loop over the set sees a
     * snapshot and does not throw if the set changes during iteration.
     */
    @JsonIgnore
    private final Set<String> whiteListIps = new CopyOnWriteArraySet<String>();

    @JsonIgnore
    private final Set<String> blackListIps = new CopyOnWriteArraySet<String>();

    public SecureableServerInstance() {
    }

    /**
     * Passes all four values straight to the ServerInstance constructor.
     */
    public SecureableServerInstance(final String id, final String slug,
            final String configPath, final String logPath) {
        super(id, slug, configPath, logPath);
    }

    public boolean isSecurityEnabled() {
        return this.securityEnabled;
    }

    @SuppressWarnings("synthetic-access")
    public void setSecurityEnabled(boolean securityEnabled) {
        // The old flag value is read before the assignment, so the event carries (old, new).
        this.getPropertyChangeSupport().firePropertyChange("securityEnabled",
                this.securityEnabled, this.securityEnabled = securityEnabled);
    }

    public boolean isRealmAuthEnabled() {
        return this.realmAuthEnabled;
    }

    @SuppressWarnings("synthetic-access")
    public void setRealmAuthEnabled(final boolean realmAuthEnabled) {
        this.getPropertyChangeSupport().firePropertyChange("realmAuthEnabled",
                this.realmAuthEnabled, this.realmAuthEnabled = realmAuthEnabled);
    }

    public boolean isSslEnabled() {
        return this.sslEnabled;
    }

    @SuppressWarnings("synthetic-access")
    public void setSslEnabled(boolean sslEnabled) {
        this.getPropertyChangeSupport().firePropertyChange("sslEnabled",
                this.sslEnabled, this.sslEnabled = sslEnabled);
    }

    public boolean isIpListEnabled() {
        return this.ipListEnabled;
    }

    @SuppressWarnings("synthetic-access")
    public void setIpListEnabled(boolean ipListEnabled) {
        this.getPropertyChangeSupport().firePropertyChange("ipListEnabled",
                this.ipListEnabled, this.ipListEnabled = ipListEnabled);
    }

    public IndexedCollection<RealmAuthUser> getRealmAuthUsers() {
        return this.realmAuthUsers;
    }

    @SuppressWarnings("synthetic-access")
    public void addRealmAuthUser(final RealmAuthUser realmAuthUser) {
        // The ADD event fires after the add, whatever the collection did with the user.
        this.realmAuthUsers.add(realmAuthUser);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD, "realmAuthUser", realmAuthUser);
    }

    @SuppressWarnings("synthetic-access")
    public void removeRealmAuthUser(final RealmAuthUser realmAuthUser) {
        // Looks up the user by its "id" index first; if it is absent, nothing is removed and no
        // event fires. If it is found, the event carries whatever remove returns.
        if (this.realmAuthUsers.containsIndex("id", realmAuthUser.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE, "realmAuthUser",
                    this.realmAuthUsers.remove(realmAuthUser));
        }
    }

    public Set<String> getWhiteListIps() {
        return this.whiteListIps;
    }

    @SuppressWarnings("synthetic-access")
    public void addWhiteListIp(final String whiteListIp) {
        this.whiteListIps.add(whiteListIp);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD, "whiteListIp", whiteListIp);
    }

    @SuppressWarnings("synthetic-access")
    public void removeWhiteListIp(final String whiteListIp) {
        // Unlike removeRealmAuthUser, this fires REMOVE even when the address was not in the set.
        this.whiteListIps.remove(whiteListIp);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.REMOVE, "whiteListIp", whiteListIp);
    }

    public Set<String> getBlackListIps() {
        return this.blackListIps;
    }

    @SuppressWarnings("synthetic-access")
    public void addBlackListIp(final String blackListIp) {
        // A duplicate address leaves the set as it was, but ADD still fires.
        this.blackListIps.add(blackListIp);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD, "blackListIp", blackListIp);
    }

    @SuppressWarnings("synthetic-access")
    public void removeBlackListIp(final String blackListIp) {
        // As with the allow list, REMOVE fires whether or not the address was present.
        this.blackListIps.remove(blackListIp);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.REMOVE, "blackListIp", blackListIp);
    }

    @Override
    public String toString() {
        // getClass() gives the runtime class, so a subclass such as ResourceServerInstance prints
        // its own name; the IP sets and the user collection are left out.
        return getClass().getName() + " [securityEnabled=" + securityEnabled
                + ", realmAuthEnabled=" + realmAuthEnabled + ", sslEnabled="
                + sslEnabled + ", ipListEnabled=" + ipListEnabled
                + ", getSlug()=" + getSlug() + "]";
    }

}
