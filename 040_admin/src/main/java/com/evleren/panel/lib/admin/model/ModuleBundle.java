/*
 * Plain bundle entry with public fields and setters that fire no change events.
 * toOSGIConfigINIString renders the entry in the name@level:start form used in an OSGi config.ini
 * bundle list.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class ModuleBundle extends ModelObject {
    @IndexedCollection.Indexed(true)
    public String name;
    public boolean start = false;
    /**
     * The value -1 means no start level, and toOSGIConfigINIString then leaves the level part out.
     */
    public int startLevel = -1;
    public String version;

    private static final long serialVersionUID = 1L;

    public ModuleBundle() {}

    public ModuleBundle(String name, boolean start, int startLevel) {
	this.name = name;
	this.start = start;
	this.startLevel = startLevel;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public boolean isStart() {
	return start;
    }

    public void setStart(boolean start) {
	this.start = start;
    }

    public int getStartLevel() {
	return startLevel;
    }

    public void setStartLevel(int startLevel) {
	this.startLevel = startLevel;
    }

    public String getVersion() {
	return version;
    }

    public void setVersion(String version) {
	this.version = version;
    }

    /**
     * Worked cases for name "a.b": start true with level 4 gives "a.b@4:start", start true with
     * level -1 gives "a.b@start", and start false gives "a.b" whatever the level. A null name is
     * appended by StringBuilder as the text "null".
     */
    public String toOSGIConfigINIString() {
	StringBuilder builder = new StringBuilder();
	builder.append(this.name)
		.append(
			(this.start ? "@" : ""))
		.append(
			(this.start && this.startLevel != -1) ? "" + this.startLevel + ":"
				: "")
		.append(
			(this.start ? "start" : ""));

	return builder.toString();
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("ModuleBundle [name=").append(this.name)
		.append(", start=").append(this.start)
		.append(", startLevel=").append(this.startLevel)
		.append(", version=").append(this.version)
		.append("]");
	return builder.toString();
    }

}
