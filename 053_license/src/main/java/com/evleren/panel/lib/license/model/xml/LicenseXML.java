/*
 * Typed license XML wrapper whose behaviour all comes from SerializableXML, given the raw XML
 * string.
 */
package com.evleren.panel.lib.license.model.xml;

import com.evleren.panel.lib.license.xml.SerializableXML;

public class LicenseXML extends SerializableXML {
	
	private static final long serialVersionUID = 1L;

	public LicenseXML(String xml) {
		super(xml);
	}
}
