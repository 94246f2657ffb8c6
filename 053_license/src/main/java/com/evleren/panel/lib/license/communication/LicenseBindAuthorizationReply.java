/*
 * Carries the answer to a license bind authorization (whether binding is allowed, plus the
 * licensee name and email) and converts it to and from XML. parse builds a XOM document from the
 * wrapped XML string through a namespace-aware SAX reader and copies three children of the root
 * into a fresh instance. getSerialized writes the same three children under a
 * LicenseBindAuthorizationReply root. The element names LicensedTo, Email and BindAuthorized must
 * stay identical in both methods, or a serialized reply will not parse back.
 */
package com.evleren.panel.lib.license.communication;

import com.evleren.panel.lib.license.communication.xml.LicenseBindAuthorizationReplyXML;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LicenseBindAuthorizationReply {
	
	private boolean bindAuthorized;
	private String licenseTo;
	private String email;
	
	public boolean isBindAuthorized() {
		return bindAuthorized;
	}
	public String getLicenseTo() {
		return licenseTo;
	}
	public String getEmail() {
		return email;
	}
	public void setBindAuthorized(boolean bindAuthorized) {
		this.bindAuthorized = bindAuthorized;
	}
	public void setLicenseTo(String licenseTo) {
		this.licenseTo = licenseTo;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Only the first child with each name is read through getFirstChildElement, so a repeated
	 * element is ignored.
	 */
	public static LicenseBindAuthorizationReply parse(LicenseBindAuthorizationReplyXML licenseBindAuthorizationReplyXML) throws ValidityException, ParsingException, IOException, XMLException, NoSuchAlgorithmException {
		LicenseBindAuthorizationReply licenseBindAuthorizationReply = new LicenseBindAuthorizationReply();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
			//Reject DOCTYPE declarations so no external entities get resolved
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup failures are rethrown as XMLException carrying only the message, so
			// callers handle one exception type for configuration problems.
			throw new XMLException(e.getMessage());
		}
		Document doc = null;
		InputStream is = null;
		try {
			Builder parser = new Builder(reader);
			is = new ByteArrayInputStream(licenseBindAuthorizationReplyXML.getXml().getBytes("UTF-8"));
			doc = parser.build(is);		
		} finally {
			is.close();
		}
		
		licenseBindAuthorizationReply.setLicenseTo(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("LicensedTo")));
		licenseBindAuthorizationReply.setEmail(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Email")));
		// Boolean.parseBoolean is lenient: "true" in any letter case gives true, while "yes", "1",
		// any other text or null gives false. A malformed value therefore leaves the bind
		// unauthorized rather than failing the parse.
		licenseBindAuthorizationReply.setBindAuthorized(Boolean.parseBoolean(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("BindAuthorized"))));
		
		return licenseBindAuthorizationReply;
		
	}
	
	public LicenseBindAuthorizationReplyXML getSerialized() {
		Element root = new Element("LicenseBindAuthorizationReply");
		Document doc = new Document(root);
		
		XMLUtilities.addElement(root, "LicensedTo", licenseTo);
		XMLUtilities.addElement(root, "Email", email);
		// The boolean is written as "true" or "false", the exact form parse reads back.
		XMLUtilities.addElement(root, "BindAuthorized", String.valueOf(bindAuthorized));
		
		return new LicenseBindAuthorizationReplyXML(doc.toXML());
	}
	
	@Override
	public String toString() {
		return "LicenseBindAuthorizationReply [bindAuthorized=" + bindAuthorized
				+ ", licenseTo=" + licenseTo + ", email=" + email + "]";
	}

}
