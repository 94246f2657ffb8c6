package com.evleren.panel.lib.pbx;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.UserCallSettings;

/**
 * Utility methods for retrieving common PBX information/data.
 */
public class PbxUtilities {

    /**
     * Extracts the {@link com.evleren.panel.lib.pbx.model.UserCallSettings UserCallSettings}
     * from a {@link com.evleren.panel.lib.core.model.User User} object's call settings parameter.
     *
     * @param user  the user to use to retrieve the call settings
     * @return the user's call settings
     */
    public static UserCallSettings getUserCallSettings(User user) {
        // Looks up the parameter whose "key" field equals the call settings name. Its value must
        // be a UserCallSettings, or the cast throws ClassCastException.
        UserParameter liveParam = user.getParameters().get("key", PbxConstants.USER_PARAM_CALL_SETTINGS);
        return (UserCallSettings)liveParam.getValue();
    }

    /**
     * Finds the default extension of a {@link com.evleren.panel.lib.core.model.User User} from its default
     * extension parameter, falling back to the first of the user's extensions.
     *
     * @param user  the user
     * @return the default extension, or null if the user has none
     */
    public static Extension findDefaultExtension(User user) {
        // An existing parameter wins even if its value is null. The fallback to the extension list
        // runs only when the parameter itself is absent.
        UserParameter param = user.getParameters().get("key", PbxConstants.USER_PARAM_DEFAULT_EXT);
        if (param != null) {
            return (Extension) param.getValue();
        } else {
            // The loop returns its first element, which is the first extension in the collection's
            // iteration order. An empty collection falls through to null.
            for (Extension ext : getUserExtensions(user)) {
                return ext;
            }

            return null;
        }
    }

    /**
     * Convenience method for retrieving a collection of extensions for a user.
     * @param user  the user
     * @return  the collection of extensions
     */
    public static IndexedCollection<Extension> getUserExtensions(User user) {
        return user.getCollection(PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
    }


    /**
     * Convenience method for retrieving a collection of shared recording extensions for a user.
     * @param user  the user
     * @return  the collection of extensions
     */
    public static IndexedCollection<Extension> getUserSharedRecordingExtensions(User user) {
        return user.getCollection(PbxConstants.USER_PARAM_SHARED_REC_EXT_COLLECTION, Extension.class);
    }

    /**
     * Convenience method for getting extension change notices for a user.
     * @param user  the user
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void listenForExtensions(User user, CollectionChangeListener ccl) {
        // The listener is registered first, then the current contents are replayed. The listener
        // therefore sees existing extensions as ADD events followed by later live changes.
        user.addCollectionChangeListener(PbxConstants.USER_PARAM_EXT_COLLECTION, ccl);

        // Each existing extension is sent as a synthetic ADD event, so a late listener builds the
        // same view as one attached from the start.
        for (Extension e : getUserExtensions(user)) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, user, PbxConstants.USER_PARAM_EXT_COLLECTION, e);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Convenience method for getting shared recording extension change notices for a user.
     * @param user  the user
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void listenForSharedRecordingExtensions(User user, CollectionChangeListener ccl) {
        // Same register-then-replay order as listenForExtensions(User), using the shared recording
        // collection name.
        user.addCollectionChangeListener(PbxConstants.USER_PARAM_SHARED_REC_EXT_COLLECTION, ccl);

        for (Extension e : getUserSharedRecordingExtensions(user)) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, user, PbxConstants.USER_PARAM_SHARED_REC_EXT_COLLECTION, e);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Convenience method for getting extension change notices for a PBX model.
     * @param model the PBX model
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void listenForExtensions(PBXModel model, CollectionChangeListener ccl) {
        // "extension" is the model's collection name. The replayed events carry the same name so
        // listeners treat them like live ones.
        model.addCollectionChangeListener("extension", ccl);

        for (Extension e : model.getExtensions()) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, model, "extension", e);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Convenience method for unregistering extension change notices for a  user.
     * @param user  the user
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void unlistenForExtensions(User user, CollectionChangeListener ccl) {
        // REMOVE events for every current extension are sent before detaching. The listener can
        // then tear down everything it built from the ADD events.
        for (Extension e : getUserExtensions(user)) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, user, PbxConstants.USER_PARAM_EXT_COLLECTION, e);
            ccl.collectionChange(cce);
        }

        user.removeCollectionChangeListener(PbxConstants.USER_PARAM_EXT_COLLECTION, ccl);
    }
    
    /**
     * Convenience method for unregistering shared recording extension change notices for a  user.
     * @param user  the user
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void unlistenForSharedRecordingExtensions(User user, CollectionChangeListener ccl) {
        // Mirrors listenForSharedRecordingExtensions: current entries are reported as REMOVE, then
        // the listener is detached.
        for (Extension e : getUserSharedRecordingExtensions(user)) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, user, PbxConstants.USER_PARAM_SHARED_REC_EXT_COLLECTION, e);
            ccl.collectionChange(cce);
        }

        user.removeCollectionChangeListener(PbxConstants.USER_PARAM_SHARED_REC_EXT_COLLECTION, ccl);
    }

    /**
     * Convenience method for unregistering extension change notices for a PBX model.
     * @param model the PBX model
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void unlistenForExtensions(PBXModel model, CollectionChangeListener ccl) {
        // REMOVE for each model extension is sent before the listener is detached, mirroring the
        // listen order.
        for (Extension e : model.getExtensions()) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, model, "extension", e);
            ccl.collectionChange(cce);
        }

        model.removeCollectionChangeListener("extension", ccl);
    }

    /**
     * Same register-then-replay pattern as the extension listeners, using the model's "queue"
     * collection.
     */
    public static void listenForQueues(PBXModel model, CollectionChangeListener ccl) {
        model.addCollectionChangeListener("queue", ccl);

        for (Queue q : model.getQueues()) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, model, "queue", q);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Reports every current queue as REMOVE, then detaches the listener.
     */
    public static void unlistenForQueues(PBXModel model, CollectionChangeListener ccl) {
        for (Queue q : model.getQueues()) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, model, "queue", q);
            ccl.collectionChange(cce);
        }

        model.removeCollectionChangeListener("queue", ccl);
    }
    /**
     * Registers on "conferenceRoom", then replays existing rooms as ADD events.
     */
    public static void listenForConferenceRooms(PBXModel model, CollectionChangeListener ccl) {
        model.addCollectionChangeListener("conferenceRoom", ccl);

        for (ConferenceRoom cr : model.getConferenceRooms()) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, model, "conferenceRoom", cr);
            ccl.collectionChange(cce);
        }
    }

    /**
     * The listener is detached before the REMOVE replay. The replay calls ccl directly, so it
     * still receives every removal.
     */
    public static void unlistenForConferenceRooms(PBXModel model, CollectionChangeListener ccl) {
        model.removeCollectionChangeListener("conferenceRoom", ccl);

        for (ConferenceRoom cr : model.getConferenceRooms()) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, model, "conferenceRoom", cr);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Convenience method for retrieving a collection of {@link com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer PhoneNumberCallSegmentContainers}
     * for a user.
     * @param user  the user
     * @return  the collection of PhoneNumberCallSegmentContainers
     */
    public static IndexedCollection<PhoneNumberCallSegmentContainer> getUserPhoneNumbers(User user) {
        return user.getCollection(PbxConstants.USER_PARAM_PHONE_NUMBER_CS_COLLECTION, PhoneNumberCallSegmentContainer.class);
    }

    /**
     * Convenience method for getting notices for added or removed PhoneNumberCallSegmentContainers for a user.
     * Also, see {@link #getUserPhoneNumbers(User)}.
     * @param user  the user
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void listenForPhoneNumbers(User user, CollectionChangeListener ccl) {
        user.addCollectionChangeListener(PbxConstants.USER_PARAM_PHONE_NUMBER_CS_COLLECTION, ccl);

        for (PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer : getUserPhoneNumbers(user)) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, user, PbxConstants.USER_PARAM_PHONE_NUMBER_CS_COLLECTION, phoneNumberCallSegmentContainer);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Convenience method for unregistering notices for added or removed PhoneNumberCallSegmentContainers for a user.
     * Also, see {@link #getUserPhoneNumbers(User)}.
     * @param user  the user
     * @param ccl   the collection change listener to receive the notifications
     */
    public static void unlistenForPhoneNumbers(User user, CollectionChangeListener ccl) {
        // Detaches first, then replays REMOVE events by calling ccl directly, so the removals
        // still reach the listener.
        user.removeCollectionChangeListener(PbxConstants.USER_PARAM_PHONE_NUMBER_CS_COLLECTION, ccl);

        for (PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer : getUserPhoneNumbers(user)) {
            CollectionChangeEvent cce = new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, user, PbxConstants.USER_PARAM_PHONE_NUMBER_CS_COLLECTION, phoneNumberCallSegmentContainer);
            ccl.collectionChange(cce);
        }
    }

    /**
     * Convenience method for determining if this {@link com.evleren.panel.lib.pbx.model.CallSegment CallSegment} has a full {@link com.evleren.panel.lib.core.model.User User} related to it.
     *
     * @param callSegment the call segment
     * @return true if an enabled full user is related
     */
    public static boolean relatedToFullUser(CallSegment callSegment) {
        // A segment with no device, or a device with no extension, counts as not related to a full
        // user.
        Device device = callSegment.getDevice();
        if (device != null ){
            Extension extension = device.getExtension();
            if (extension != null){
                  return relatedToFullUser(extension);
            }

        }
        return false;
    }

    /**
     * Convenience method for determining if this {@link com.evleren.panel.lib.pbx.model.Agent Agent} has a full {@link User User} related to it.
     *
     * @param agent the call agent
     * @return true if an enabled full user is related
     */
    public static boolean relatedToFullUser(Agent agent) {
        Extension extension = agent.getExtension();
        if (extension != null){
            return relatedToFullUser(extension);
        }
        return false;
    }

    /**
     * Convenience method for determining if this {@link Extension} has a full {@link User User} related to it.
     *
     * @param extension the extension
     * @return true if an enabled full user is related
     */
    public static boolean relatedToFullUser(Extension extension) {
        // Returns true at the first user that is both enabled and full. An extension with no users
        // yields false.
        for(User user : extension.getUsers()){
            if (user.isEnabled() && user.isFull()){
                return true;
            }
        }
        return false;
    }

}
