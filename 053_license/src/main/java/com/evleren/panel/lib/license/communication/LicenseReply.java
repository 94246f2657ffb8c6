/*
 * Represents a reply whose type is GRANT, DENY or ERROR, with an optional message, and converts it
 * to and from XML. parse builds a XOM document from the wrapped string and reads the Type and
 * Message children of the root into a new instance. getSerialized writes those two children under
 * a LicenseReply root. The signed payload in licenseXML is reachable only through its getter and
 * setter and is not part of either XML form.
 */
package com.evleren.panel.lib.license.communication;

import com.evleren.panel.lib.license.communication.xml.LicenseReplyXML;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignedObject;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LicenseReply {
	
	public enum Type {
		GRANT,
		DENY, 
		ERROR;
	}
	
	private Type type;
	private String message; //Any message for the reply
	/**
	 * Left null by parse and by both constructors; only setLicenseXML assigns it.
	 */
	private SignedObject licenseXML;
	
	public LicenseReply(Type type, String message) {
		this.type = type;
		this.message = message;
	}
	
	/**
	 * Leaves type null, so setType must be called before getSerialized, which calls
	 * type.toString().
	 */
	public LicenseReply() {
		
	}

	public Type getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public SignedObject getLicenseXML() {
		return licenseXML;
	}

	public void setLicenseXML(SignedObject licenseXML) {
		this.licenseXML = licenseXML;
	}

	public static LicenseReply parse(LicenseReplyXML licenseReplyXML) throws ValidityException, ParsingException, IOException, XMLException, NoSuchAlgorithmException {
		LicenseReply licenseReply = new LicenseReply();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
			//Reject DOCTYPE declarations so no external entities get resolved
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException | SAXException e) {
			throw new XMLException(e.getMessage());
		}
		Document doc = null;
		InputStream is = null;
		try {
			Builder parser = new Builder(reader);
			is = new ByteArrayInputStream(licenseReplyXML.getXml().getBytes("UTF-8"));
			doc = parser.build(is);		
		} finally {
			is.close();
		}
		
		// Enum valueOf is exact and case-sensitive: "DENY" maps to Type.DENY, but "deny" or an
		// unknown name throws IllegalArgumentException, and null throws NullPointerException.
		licenseReply.setType(Type.valueOf(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Type"))));
		licenseReply.setMessage(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Message")));	
		
		return licenseReply;
		
	}
	
	public LicenseReplyXML getSerialized() {
		Element root = new Element("LicenseReply");
		Document doc = new Document(root);
		
		// The enum constant's name is written, since Type does not override toString, so parse can
		// map it back with valueOf.
		XMLUtilities.addElement(root, "Type", type.toString());
		XMLUtilities.addElement(root, "Message", message);
		
		return new LicenseReplyXML(doc.toXML());
	}

	@Override
	public String toString() {
		return "LicenseReply [type=" + type + ", message=" + message + "]";
	}

}
