/*
 * Holds one permission rule: a subject id and a permission key, whether the key is allowed, and a
 * set of exceptions. All fields are final and set once in the constructor. The subject id and key
 * carry the index annotation, so indexed collections of these rules can be looked up by either
 * value.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Set;

public class LivePermissionDefinition extends ModelObject {
    private static final long serialVersionUID = -7267424479003057067L;
    @IndexedCollection.Indexed
    private final String subjectId;
    @IndexedCollection.Indexed
    private final String key;
    private final boolean allowed;
    private final Set<String> exceptions;

    public LivePermissionDefinition(String subjectId, String key, boolean allowed, Set<String> exceptions) {
	super();
	this.subjectId = subjectId;
	this.key = key;
	this.allowed = allowed;
	// The set is stored exactly as passed, and getExceptions returns that same object, so later
	// changes the caller makes to it show through here.
	this.exceptions = exceptions;
    }

    public String getSubjectId() {
	return subjectId;
    }

    public String getKey() {
	return key;
    }

    public Set<String> getExceptions() {
	return exceptions;
    }

    public boolean isAllowed() {
	return allowed;
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("LivePermissionDefinition [subjectId=");
	builder.append(subjectId);
	builder.append(", key=");
	builder.append(key);
	builder.append(", allowed=");
	builder.append(allowed);
	builder.append(", exceptions=");
	builder.append(exceptions);
	// The exceptions set is printed with its own toString, so a null set appears as "null".
	builder.append("]");
	return builder.toString();
    }
}
