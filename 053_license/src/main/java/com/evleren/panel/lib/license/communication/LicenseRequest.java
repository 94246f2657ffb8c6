/*
 * Gathers what a client sends to request a license and converts it to and from XML. The request
 * holds the serial key, brand id, version and its release date, a checkin flag, and a system
 * identity built from OS, host name and MAC addresses. parse reads the wrapped string into a XOM
 * document, fills the scalar fields from root children, then collects each MAC child of the MACs
 * element into a set before building the SystemId. getSerialized writes the same structure, so
 * element names and formats in the two methods must match.
 */
package com.evleren.panel.lib.license.communication;

import com.evleren.panel.lib.license.communication.xml.LicenseRequestXML;
import com.evleren.panel.lib.license.model.SystemId;
import com.evleren.panel.lib.license.model.Version;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LicenseRequest {

	private String serialKey;
	private SystemId systemId;
	private long brandId;
	private Version version;
	private boolean checkin;
	/**
	 * Travels in XML as its millisecond count since the epoch, not as formatted text.
	 */
	private Date versionReleaseDate;
	
	public String getSerialKey() {
		return serialKey;
	}
	public void setSerialKey(String serialKey) {
		this.serialKey = serialKey;
	}
	public SystemId getSystemId() {
		return systemId;
	}
	public void setSystemId(SystemId systemId) {
		this.systemId = systemId;
	}
	public long getBrandId() {
		return brandId;
	}
	public void setBrandId(long brandId) {
		this.brandId = brandId;
	}
	public Version getVersion() {
		return version;
	}
	public void setVersion(Version version) {
		this.version = version;
	}
	public boolean isCheckin() {
		return checkin;
	}
	public void setCheckin(boolean checkin) {
		this.checkin = checkin;
	}
	public Date getVersionReleaseDate() {
		return versionReleaseDate;
	}
	public void setVersionReleaseDate(Date versionReleaseDate) {
		this.versionReleaseDate = versionReleaseDate;
	}
	
	public static LicenseRequest parse(LicenseRequestXML licenseRequestXML) throws ValidityException, ParsingException, IOException, XMLException, NoSuchAlgorithmException {
		LicenseRequest licenseRequest = new LicenseRequest();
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
			is = new ByteArrayInputStream(licenseRequestXML.getXml().getBytes("UTF-8"));
			doc = parser.build(is);		
		} finally {
			is.close();
		}
		
		licenseRequest.setSerialKey(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Serial")));
		// BrandId must be decimal long text: "42" gives 42L, while an empty value throws
		// NumberFormatException.
		licenseRequest.setBrandId(Long.parseLong(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("BrandId"))));
		licenseRequest.setCheckin(Boolean.parseBoolean(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Checkin"))));
		licenseRequest.setVersion(Version.parseVerson(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Version"))));
		// Reads the same millisecond number that getSerialized writes from getTime, so the date
		// round-trips exactly to the millisecond.
		licenseRequest.setVersionReleaseDate(new Date(Long.parseLong(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("VersionReleaseDate")))));
		// OS and HostName are not stored as fields of their own; they go into the SystemId built
		// below, together with the MACs.
		String os = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("OS"));
		String hostName = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("HostName")); 
		
		Element macsElement = doc.getRootElement().getFirstChildElement("MACs");
		// Unlike the other children, a missing MACs element is reported explicitly with
		// XMLException. An empty MACs element passes and yields an empty MAC array.
		if(macsElement == null) {
			throw new XMLException("Failed to locate the HWID element");
		}
		
		Elements macElements = macsElement.getChildElements("MAC");
		// A HashSet drops repeated values and loses document order, so two MAC elements holding
		// the same text produce a one-entry array.
		Set<String> macs = new HashSet<String>();
		for(int i = 0; i < macElements.size(); i++) {
			macs.add(XMLUtilities.getElementValue(macElements.get(i)));
		}
		
		licenseRequest.setSystemId(new SystemId(macs.toArray(new String[macs.size()]), os, hostName));
		
		return licenseRequest;
		
	}
	
	/**
	 * version, versionReleaseDate and systemId must all be set first, since each is dereferenced
	 * below.
	 */
	public LicenseRequestXML getSerialized() {
		Element root = new Element("LicenseRequest");
		Document doc = new Document(root);
		
		
		XMLUtilities.addElement(root, "Serial", serialKey);
		XMLUtilities.addElement(root, "BrandId", String.valueOf(brandId));
		XMLUtilities.addElement(root, "Checkin", String.valueOf(checkin));
		// parse reads this text back through Version.parseVerson.
		XMLUtilities.addElement(root, "Version", version.toParsableString());
		XMLUtilities.addElement(root, "VersionReleaseDate", String.valueOf(versionReleaseDate.getTime()));
		XMLUtilities.addElement(root, "OS", systemId.getOs());
		XMLUtilities.addElement(root, "HostName", systemId.getHostname());
		
		// MACs is appended even when getMacs yields nothing, which keeps parse from throwing on a
		// missing element.
		Element macs = new Element("MACs");
		root.appendChild(macs);
		
		for(String mac : systemId.getMacs()) {
			XMLUtilities.addElement(macs, "MAC", mac);
		}
		
		return new LicenseRequestXML(doc.toXML());
	}
	
	
	@Override
	public String toString() {
		return "LicenseRequest [serialKey=" + serialKey + ", systemId="
				+ systemId + ", brandId=" + brandId + ", version=" + version
				+ ", checkin=" + checkin + ", versionReleaseDate="
				+ versionReleaseDate + "]";
	}
	
}
