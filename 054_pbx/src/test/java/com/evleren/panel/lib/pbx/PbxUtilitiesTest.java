/*
 * Checks three behaviours of the PBX helpers and the call segment model on in-memory users. It
 * tests how a user's default extension is chosen, and how an extension listener is first told of
 * the current extensions and then sees live changes. It also tests how a segment's variables are
 * found by their key index. Each test builds its own User and collections, so the tests share no
 * state.
 */
package com.evleren.panel.lib.pbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Variable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PbxUtilitiesTest {

    @Test
    public void defaultExtensionParameterWinsOverTheFirstUserExtension() {
        User user = new User();
        // A user with neither an extension collection nor a default parameter has no default.
        assertNull(PbxUtilities.findDefaultExtension(user));

        Extension first = new Extension("ext-1", "101");
        User.UserCollection<Extension> extensions =
                new User.UserCollection<Extension>(user, PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
        user.addCollection(extensions);
        extensions.addElement(first);
        // With only the collection present, its first extension is the default.
        assertSame(first, PbxUtilities.findDefaultExtension(user));

        Extension chosen = new Extension("ext-2", "102");
        UserParameter<Extension> parameter = new UserParameter<Extension>(user);
        parameter.setKey(PbxConstants.USER_PARAM_DEFAULT_EXT);
        parameter.setValue(chosen);
        user.addParameter(parameter);
        // Once the USER_PARAM_DEFAULT_EXT parameter is set, it takes precedence over the
        // collection's first element.
        assertSame(chosen, PbxUtilities.findDefaultExtension(user));
    }

    @Test
    public void extensionListenerGetsExistingExtensionsThenLiveChanges() {
        User user = new User();
        User.UserCollection<Extension> extensions =
                new User.UserCollection<Extension>(user, PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
        user.addCollection(extensions);
        Extension existing = new Extension("ext-1", "101");
        extensions.addElement(existing);

        final List<CollectionChangeEvent> events = new ArrayList<CollectionChangeEvent>();
        CollectionChangeListener listener = new CollectionChangeListener() {
            @Override
            public void collectionChange(CollectionChangeEvent event) {
                events.add(event);
            }
        };
        // Registering replays the existing extension to the listener as an ADD event before any
        // live change.
        PbxUtilities.listenForExtensions(user, listener);
        Extension added = new Extension("ext-2", "102");
        extensions.addElement(added);
        PbxUtilities.unlistenForExtensions(user, listener);
        // This removal comes after unlistening, so it must not reach the listener.
        extensions.removeElement(existing);

        // Four events: the replayed ADD of existing, the live ADD of added, and two REMOVE events
        // sent on unlistening, one per extension. The removal after unlistening adds none.
        assertEquals(4, events.size());
        assertEquals(CollectionChangeEvent.Type.ADD, events.get(0).getType());
        assertSame(existing, events.get(0).getValue());
        assertSame(added, events.get(1).getValue());
        assertEquals(CollectionChangeEvent.Type.REMOVE, events.get(2).getType());
        assertEquals(CollectionChangeEvent.Type.REMOVE, events.get(3).getType());
    }

    @Test
    public void callSegmentVariablesAreLookedUpByKey() {
        CallSegment callSegment = new CallSegment();
        Variable variable = new Variable("c-x-3-operator-panel-parked-by-name", "Ann");
        callSegment.addVariable(variable);
        // The variable is found through the collection's "key" index, not by scanning.
        assertSame(variable, callSegment.getVariables().get("key", "c-x-3-operator-panel-parked-by-name"));

        callSegment.removeVariable(variable);
        // Removing the variable also drops its index entry.
        assertFalse(callSegment.getVariables().containsIndex("key", "c-x-3-operator-panel-parked-by-name"));
    }
}
