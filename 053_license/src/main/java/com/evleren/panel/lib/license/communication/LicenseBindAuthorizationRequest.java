/*
 * Holds a request to authorize binding a license and maps it to and from XML. The request carries
 * the licensee name and email, a rebind flag with a day count, and a timeout. parse reads the
 * wrapped XML string into a XOM document with a namespace-aware SAX reader, then fills a new
 * instance from five children of the root. getSerialized emits those five children under a
 * LicenseBindAuthorizationRequest root. Both methods must use the same element names, and numeric
 * fields travel as decimal text.
 */
package com.evleren.panel.lib.license.communication;

import com.evleren.panel.lib.license.communication.xml.LicenseBindAuthorizationRequestXML;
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

public class LicenseBindAuthorizationRequest {
	
	/**
	 * Serialized under the element name LicensedTo, which parse also expects.
	 */
	private String licenseTo;
	private String email;
	private boolean rebind;
	private int rebindDays;
	private long timeout;
	
	public String getLicenseTo() {
		return licenseTo;
	}
	public String getEmail() {
		return email;
	}
	public boolean isRebind() {
		return rebind;
	}
	public int getRebindDays() {
		return rebindDays;
	}
	public long getTimeout() {
		return timeout;
	}
	public void setLicenseTo(String licenseTo) {
		this.licenseTo = licenseTo;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setRebind(boolean rebind) {
		this.rebind = rebind;
	}
	public void setRebindDays(int rebindDays) {
		this.rebindDays = rebindDays;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public static LicenseBindAuthorizationRequest parse(LicenseBindAuthorizationRequestXML licenseBindAuthorizationRequestXML) throws ValidityException, ParsingException, IOException, XMLException, NoSuchAlgorithmException {
		LicenseBindAuthorizationRequest licenseBindAuthorizationRequest = new LicenseBindAuthorizationRequest();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
			//Reject DOCTYPE declarations so no external entities get resolved
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException | SAXException e) {
			// Configuration failures lose their original exception type and keep only the message
			// text.
			throw new XMLException(e.getMessage());
		}
		Document doc = null;
		InputStream is = null;
		try {
			Builder parser = new Builder(reader);
			is = new ByteArrayInputStream(licenseBindAuthorizationRequestXML.getXml().getBytes("UTF-8"));
			doc = parser.build(is);		
		} finally {
			is.close();
		}
		
		licenseBindAuthorizationRequest.setLicenseTo(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("LicensedTo")));
		licenseBindAuthorizationRequest.setEmail(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Email")));
		// Long.parseLong accepts only an optional sign and digits. A Timeout of "5000" parses,
		// while "5s" or null throws NumberFormatException, which is unchecked and not among the
		// declared exceptions.
		licenseBindAuthorizationRequest.setTimeout(Long.parseLong(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Timeout"))));
		licenseBindAuthorizationRequest.setRebind(Boolean.parseBoolean(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Rebind"))));
		// RebindDays must fit in an int: "30" gives 30, but "30 " with a trailing space, "3.5", or
		// "2147483648" (above Integer.MAX_VALUE) all throw NumberFormatException instead of being
		// trimmed or wrapped.
		licenseBindAuthorizationRequest.setRebindDays(Integer.parseInt(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("RebindDays"))));
		
		return licenseBindAuthorizationRequest;
		
	}
	
	public LicenseBindAuthorizationRequestXML getSerialized() {
		Element root = new Element("LicenseBindAuthorizationRequest");
		Document doc = new Document(root);
		
		XMLUtilities.addElement(root, "LicensedTo", licenseTo);
		XMLUtilities.addElement(root, "Email", email);
		// String.valueOf gives plain decimal text, so a timeout of 5000L becomes "5000", which
		// parse turns back into the same long.
		XMLUtilities.addElement(root, "Timeout", String.valueOf(timeout));
		XMLUtilities.addElement(root, "Rebind", String.valueOf(rebind));
		XMLUtilities.addElement(root, "RebindDays", String.valueOf(rebindDays));
		
		return new LicenseBindAuthorizationRequestXML(doc.toXML());
	}
	
	

	@Override
	public String toString() {
		return "LicenseBindAuthorizationRequest [licenseTo=" + licenseTo
				+ ", email=" + email + ", rebind=" + rebind + ", rebindDays="
				+ rebindDays + ", timeout=" + timeout + "]";
	}

}
