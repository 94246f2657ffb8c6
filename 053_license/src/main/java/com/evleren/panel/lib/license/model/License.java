/*
 * Converts a license between its XML text form (LicenseXML) and a mutable object. parse reads
 * named child elements of the root into fields through the setters, and getSerialized writes the
 * same element names back in the same order: required values, optional values, ModuleLicenses,
 * then OS, HostName and MACs. Module licenses live in a map keyed by module id, so adding a second
 * license with an existing id replaces the first. The system id is rebuilt from the OS, HostName
 * and MAC elements, which recomputes its composite hash during parse. equals and hashCode compare
 * the license terms but leave out startDate, reactivateByDate and systemId.
 */
package com.evleren.panel.lib.license.model;

import com.evleren.panel.lib.license.model.api.ModuleLicense;
import com.evleren.panel.lib.license.model.api.ModuleLicenseProperty;
import com.evleren.panel.lib.license.model.xml.LicenseXML;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class License
{
  /**
   * Stored in XML by constant name; parse uses Type.valueOf, so the text must match a constant
   * exactly, e.g. "TRIAL", or an IllegalArgumentException is thrown.
   */
  public static enum Type
  {
    PERPETUAL,
    SUBSCRIPTION,
    TRIAL;    
  }
    
  private UUID serial;
  private Type type;
  private String licensedTo;
  private SystemId systemId;
  
  private long brandId;
  
  private Version maxVersion;
  private Version minVersion;
  
  private String popupText;
  /**
   * Boxed so an absent PopupInterval can stay null, unlike the primitive counts and brand id,
   * which always hold a number.
   */
  private Long popupInterval;
  
  /**
   * All four dates travel in XML as epoch milliseconds; parse requires startDate, while the other
   * three may be null.
   */
  private Date startDate;
  private Date expirationDate;
  private Date reactivateByDate;
  private Date maintenanceExpirationDate;
  
  private int clientConnections;
  private int configuredUsers;
  
  /**
   * Keyed by module id; addModuleLicense overwrites an entry with the same id, and
   * getModuleLicenses hands out this live map.
   */
  private Map<String, ModuleLicense> moduleLicenses = new HashMap<String, ModuleLicense>();
  
  /**
   * Builds a License from XML text by reading required elements first, then optional ones, then
   * module licenses, and last the system id. Malformed number, UUID or enum text surfaces as a
   * runtime exception from the JDK parsers, not an XMLException; the checked XMLException is
   * thrown here only for a missing ModuleLicenses or MACs element or a missing property attribute.
   */
  public static License parse(LicenseXML licenseXML) throws ValidityException, ParsingException, IOException, XMLException, NoSuchAlgorithmException
  {
    License license = new License();
    
    // Parse the license
    InputStream is = null;
    Document doc = null;
    
    try
    {
      // The string is encoded as UTF-8 bytes, the XML default when no encoding is declared in the
      // document.
      Builder parser = createParser();      
      is = new ByteArrayInputStream(licenseXML.getXml().getBytes("UTF-8"));
      doc = parser.build(is);
    }
    finally
    {
      // Close
      is.close();
    }

    // Serial must be a UUID in its standard hyphenated text form, otherwise UUID.fromString throws
    // IllegalArgumentException.
    license.setSerial(UUID.fromString(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Serial"))));
    license.setType(Type.valueOf(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("Type"))));
    license.setLicensedTo(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("LicensedTo")));
    
    // BrandId is parsed as a signed long; text outside the long range fails with
    // NumberFormatException.
    license.setBrandId(Long.parseLong(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("BrandId"))));
    
    // PopupText is stored exactly as getElementValue returns it, with no conversion or null check.
    license.setPopupText(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("PopupText")));
    
    // Dates are epoch milliseconds: text "1000" becomes a Date one second after the Unix epoch.
    license.setStartDate(new Date(Long.parseLong(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("StartDate")))));
    
    // Both counts are parsed as int, so a value above 2147483647 fails with NumberFormatException.
    license.setClientConnections(Integer.parseInt(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("ClientConnections"))));
    license.setConfiguredUsers(Integer.parseInt(XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("ConfiguredUsers"))));
    
    // Optional values
    String experationDateValue = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("ExpirationDate"));
    // A null value from getElementValue marks the optional date as absent and leaves the field
    // null; any other text must be a whole number of milliseconds.
    license.setExpirationDate(experationDateValue != null ? new Date(Long.parseLong(experationDateValue)) : null);
    
    String maintenanceExpirationDateValue = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("MaintenanceExpirationDate"));
    license.setMaintenanceExpirationDate(maintenanceExpirationDateValue != null ? new Date(Long.parseLong(maintenanceExpirationDateValue)) : null);
    
    String reactivateByDateValue = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("ReactivateByDate"));
    license.setReactivateByDate(reactivateByDateValue != null ? new Date(Long.parseLong(reactivateByDateValue)) : null);
    
    String popupIntervalValue = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("PopupInterval"));
    // Long.parseLong returns a primitive that the conditional boxes to Long, so the null branch is
    // kept as null.
    license.setPopupInterval(popupIntervalValue != null ? Long.parseLong(popupIntervalValue) : null);
    
    String maxVersionValue = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("MaxVersion"));
    // Version text goes through Version.parseVerson, the reader for the toParsableString form that
    // getSerialized writes.
    license.setMaxVersion(maxVersionValue != null ? Version.parseVerson(maxVersionValue) : null);
    
    String minVersionValue = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("MinVersion"));
    license.setMinVersion(minVersionValue != null ? Version.parseVerson(minVersionValue) : null);
            
    Element moduleLicenses = doc.getRootElement().getFirstChildElement("ModuleLicenses");
    // The ModuleLicenses container is mandatory even for a license with no modules.
    if (moduleLicenses == null) throw new XMLException("Failed to locate the module licenses");
    
    // Only children named ModuleLicense are read; any other child elements of the container are
    // ignored.
    Elements moduleElements = moduleLicenses.getChildElements("ModuleLicense");
    for (int i = 0; i < moduleElements.size(); i ++)
    {
      String id = XMLUtilities.getElementValue(moduleElements.get(i).getFirstChildElement("Id"));
      
      // A fresh map per module, so properties of one module never end up in another.
      Map<String, ModuleLicenseProperty> properties = new HashMap<String, ModuleLicenseProperty>();
      
      Elements moduleProperyElements = moduleElements.get(i).getChildElements("Property");
      // All five attributes are mandatory; the first one found missing aborts the whole parse with
      // an XMLException.
      for (int j = 0; j < moduleProperyElements.size(); j ++)
      {
        Attribute keyAttribute = moduleProperyElements.get(j).getAttribute("key");
        if (keyAttribute == null) throw new XMLException("Failed to locate key attribute");
        
        Attribute valueAttribute = moduleProperyElements.get(j).getAttribute("value");
        if (valueAttribute == null) throw new XMLException("Failed to locate value attribute");
        
        Attribute displayNameAttribute = moduleProperyElements.get(j).getAttribute("displayName");
        if (displayNameAttribute == null) throw new XMLException("Failed to locate display name attribute");
        
        Attribute descriptionAttribute = moduleProperyElements.get(j).getAttribute("description");
        if (descriptionAttribute == null) throw new XMLException("Failed to locate description attribute");
        
        Attribute displayAttribute = moduleProperyElements.get(j).getAttribute("display");
        if (displayAttribute == null) throw new XMLException("Failed to locate display attribute");
        
        // Create the property
        ModuleLicenseProperty moduleLicenseProperty = new ModuleLicenseProperty();
        moduleLicenseProperty.setKey(keyAttribute.getValue());
        moduleLicenseProperty.setValue(valueAttribute.getValue());
        moduleLicenseProperty.setDisplayName(displayNameAttribute.getValue());
        moduleLicenseProperty.setDescription(descriptionAttribute.getValue());
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes" or "1", gives false.
        moduleLicenseProperty.setDisplay(Boolean.valueOf(displayAttribute.getValue()));
        
        // Properties are keyed by their key attribute, so a repeated key keeps only the last
        // Property element with it.
        properties.put(keyAttribute.getValue(), moduleLicenseProperty);
      }
      
      // Add
      license.addModuleLicense(new ModuleLicense(id, properties));
    }
   
    // Read the system id elements
    String os = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("OS"));
    String hostName = XMLUtilities.getElementValue(doc.getRootElement().getFirstChildElement("HostName"));
        
    // MACs is mandatory even if it holds no MAC children; each MAC child contributes its text
    // value.
    Element macsElement = doc.getRootElement().getFirstChildElement("MACs");
    if (macsElement == null) throw new XMLException("Failed to locate the HWID element");
    
    Elements macElements = macsElement.getChildElements("MAC");
    // A HashSet drops repeated MAC values and does not keep document order, so the array passed to
    // SystemId follows the set's iteration order, and that order is what its composite hash
    // concatenates.
    Set<String> macs = new HashSet<String>();
    for (int i = 0; i < macElements.size(); i ++)
    {
      macs.add(XMLUtilities.getElementValue(macElements.get(i)));
    }

    // Create the system Id
    license.setSystemId(new SystemId(macs.toArray(new String[macs.size()]),
                                     os,
                                     hostName));
    
    // Reached only after the SystemId constructor has hashed the system values; a
    // NoSuchAlgorithmException from that hash propagates out of parse.
    return license;
  }
  
  // Parser that refuses document type declarations, so no external entities get resolved
  private static Builder createParser()
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // The feature name is a Xerces parser setting; a reader that does not recognise it throws a
      // SAXException, which is caught below.
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return new Builder(reader);
    }
    catch (ParserConfigurationException | SAXException e)
    {
      // On any configuration failure a default XOM Builder is returned instead, so parse never
      // receives an exception from this method.
      return new Builder();
    }
  }
  
  /**
   * Writes elements in the order parse reads them. serial, type, startDate and systemId must be
   * set, otherwise a NullPointerException is thrown when their values are read.
   */
  public LicenseXML getSerialized()
  {
    Element root = new Element("License");
    Document doc = new Document(root);
    
    XMLUtilities.addElement(root, "Serial", serial.toString());
    XMLUtilities.addElement(root, "Type", type.toString());
    XMLUtilities.addElement(root, "LicensedTo", licensedTo);
    
    XMLUtilities.addElement(root, "BrandId", String.valueOf(brandId));
    
    XMLUtilities.addElement(root, "PopupText", popupText);
    
    XMLUtilities.addElement(root, "StartDate", String.valueOf(startDate.getTime()));
    
    XMLUtilities.addElement(root, "ClientConnections", String.valueOf(clientConnections));
    XMLUtilities.addElement(root, "ConfiguredUsers", String.valueOf(configuredUsers));
    
    // Optional values
    XMLUtilities.addElement(root, "ExpirationDate", expirationDate != null ? String.valueOf(expirationDate.getTime()) : "null");
    XMLUtilities.addElement(root, "MaintenanceExpirationDate", maintenanceExpirationDate != null ? String.valueOf(maintenanceExpirationDate.getTime()) : "null");
    XMLUtilities.addElement(root, "ReactivateByDate", reactivateByDate != null ? String.valueOf(reactivateByDate.getTime()) : "null");
    
    XMLUtilities.addElement(root, "PopupInterval", popupInterval != null ? String.valueOf(popupInterval) : "null");
    
    XMLUtilities.addElement(root, "MaxVersion", maxVersion != null ? maxVersion.toParsableString() : "null");
    XMLUtilities.addElement(root, "MinVersion", minVersion != null ? minVersion.toParsableString() : "null");
    
    // Module licenses
    Element moduleLicenses = new Element("ModuleLicenses");
    // Module and property elements follow HashMap iteration order, not the order in which they
    // were added.
    root.appendChild(moduleLicenses);
    
    for (ModuleLicense moduleLicense : this.moduleLicenses.values())
    {
      Element moduleElement = new Element("ModuleLicense");
      moduleLicenses.appendChild(moduleElement);
      
      XMLUtilities.addElement(moduleElement, "Id", moduleLicense.getModuleId());
      
      for (ModuleLicenseProperty property : moduleLicense.getProperties().values())
      {
        Element propertyElement = new Element("Property");
        moduleElement.appendChild(propertyElement);
        
        propertyElement.addAttribute(new Attribute("key", property.getKey()));
        propertyElement.addAttribute(new Attribute("value", property.getValue()));
        propertyElement.addAttribute(new Attribute("displayName", property.getDisplayName()));
        propertyElement.addAttribute(new Attribute("description", property.getDescription()));
        // display is written as "true" or "false", the text that Boolean.valueOf in parse reads
        // back to the same value.
        propertyElement.addAttribute(new Attribute("display", String.valueOf(property.isDisplay())));
      }
    }
    
    // System id
    XMLUtilities.addElement(root, "OS", systemId.getOs());
    XMLUtilities.addElement(root, "HostName", systemId.getHostname());
    
    Element macs = new Element("MACs");
    root.appendChild(macs);
    
    // MACs are written in the array's order; parse gathers them back into a set.
    for (String mac : systemId.getMacs())
    {
      XMLUtilities.addElement(macs, "MAC", mac);
    }

    // doc.toXML() renders the whole tree as one string, which becomes the new LicenseXML.
    return new LicenseXML(doc.toXML());
  }

  public UUID getSerial()
  {
    return serial;
  }

  public Type getType()
  {
    return type;
  }

  public String getLicensedTo()
  {
    return licensedTo;
  }
  
  public SystemId getSystemId()
  {
    return systemId;
  }

  public long getBrandId()
  {
    return brandId;
  }

  public Version getMaxVersion()
  {
    return maxVersion;
  }
  
  public Version getMinVersion()
  {
    return minVersion;
  }

  public String getPopupText()
  {
    return popupText;
  }

  public Long getPopupInterval()
  {
    return popupInterval;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public Date getExpirationDate()
  {
    return expirationDate;
  } 
  
  public Date getMaintenanceExpirationDate()
  {
    return maintenanceExpirationDate;
  }
  
  public Date getReactivateByDate()
  {
    return reactivateByDate;
  }  

  public int getClientConnections()
  {
    return clientConnections;
  }

  public int getConfiguredUsers()
  {
    return configuredUsers;
  }
  
  public void setSerial(UUID serial)
  {
    this.serial = serial;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public void setLicensedTo(String licensedTo)
  {
    this.licensedTo = licensedTo;
  }

  public void setSystemId(SystemId systemId)
  {
    this.systemId = systemId;
  }
  
  public void setBrandId(long brandId)
  {
    this.brandId = brandId;
  }

  public void setMaxVersion(Version maxVersion)
  {
    this.maxVersion = maxVersion;
  }
  
  public void setMinVersion(Version minVersion)
  {
    this.minVersion = minVersion;
  }

  public void setPopupText(String popupText)
  {
    this.popupText = popupText;
  }

  public void setPopupInterval(Long popupInterval)
  {
    this.popupInterval = popupInterval;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public void setExpirationDate(Date expirationDate)
  {
    this.expirationDate = expirationDate;
  }
  
  public void setReactivateByDate(Date reactivateByDate)
  {
    this.reactivateByDate = reactivateByDate;
  }  
  
  public void setMaintenanceExpirationDate(Date maintenanceExpirationDate)
  {
    this.maintenanceExpirationDate = maintenanceExpirationDate;
  }  

  public void setClientConnections(int clientConnections)
  {
    this.clientConnections = clientConnections;
  }

  public void setConfiguredUsers(int configuredUsers)
  {
    this.configuredUsers = configuredUsers;
  }  
  
  /**
   * Returns the internal map itself, so changes made through it alter this license, including its
   * equals and hashCode results.
   */
  public Map<String, ModuleLicense> getModuleLicenses()
  {
    return moduleLicenses;
  }
  
  /**
   * Returns null when no module license has that id.
   */
  public ModuleLicense getModuleLicense(String moduleId)
  {    
    return moduleLicenses.get(moduleId);
  }

  /**
   * A later module license with the same id overwrites the earlier one; a null argument throws
   * NullPointerException at getModuleId.
   */
  public void addModuleLicense(ModuleLicense moduleLicense)
  {
    moduleLicenses.put(moduleLicense.getModuleId(), moduleLicense);
  }

  /**
   * Combines the same fields that equals compares, so equal licenses hash alike; startDate,
   * reactivateByDate and systemId are left out of both.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit brand id into an int by XORing its two halves, e.g. 2^32 + 5 gives 1 XOR 5
    // = 4.
    result = prime * result + (int) (brandId ^ (brandId >>> 32));
    result = prime * result + clientConnections;
    result = prime * result + configuredUsers;
    result = prime * result + ((expirationDate == null) ? 0 : expirationDate.hashCode());
    result = prime * result + ((maintenanceExpirationDate == null) ? 0 : maintenanceExpirationDate.hashCode());    
    result = prime * result + ((licensedTo == null) ? 0 : licensedTo.hashCode());
    result = prime * result + ((maxVersion == null) ? 0 : maxVersion.hashCode());
    result = prime * result + ((minVersion == null) ? 0 : minVersion.hashCode());
    result = prime * result + ((moduleLicenses == null) ? 0 : moduleLicenses.hashCode());
    result = prime * result + ((popupInterval == null) ? 0 : popupInterval.hashCode());
    result = prime * result + ((popupText == null) ? 0 : popupText.hashCode());
    result = prime * result + ((serial == null) ? 0 : serial.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  /**
   * Null-safe comparison of each field; type is compared by reference, which is exact for enum
   * constants.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    License other = (License) obj;
    if (brandId != other.brandId)
      return false;
    if (clientConnections != other.clientConnections)
      return false;
    if (configuredUsers != other.configuredUsers)
      return false;
    if (expirationDate == null)
    {
      if (other.expirationDate != null)
        return false;
    }
    else if (!expirationDate.equals(other.expirationDate))
      return false;
    if (maintenanceExpirationDate == null)
    {
      if (other.maintenanceExpirationDate != null)
        return false;
    }
    else if (!maintenanceExpirationDate.equals(other.maintenanceExpirationDate))
      return false;    
    if (licensedTo == null)
    {
      if (other.licensedTo != null)
        return false;
    }
    else if (!licensedTo.equals(other.licensedTo))
      return false;
    if (maxVersion == null)
    {
      if (other.maxVersion != null)
        return false;
    }
    else if (!maxVersion.equals(other.maxVersion))
      return false;
    if (minVersion == null)
    {
      if (other.minVersion != null)
        return false;
    }
    else if (!minVersion.equals(other.minVersion))
      return false;    
    if (moduleLicenses == null)
    {
      if (other.moduleLicenses != null)
        return false;
    }
    else if (!moduleLicenses.equals(other.moduleLicenses))
      return false;
    if (popupInterval == null)
    {
      if (other.popupInterval != null)
        return false;
    }
    else if (!popupInterval.equals(other.popupInterval))
      return false;
    if (popupText == null)
    {
      if (other.popupText != null)
        return false;
    }
    else if (!popupText.equals(other.popupText))
      return false;
    if (serial == null)
    {
      if (other.serial != null)
        return false;
    }
    else if (!serial.equals(other.serial))
      return false;
    if (type != other.type)
      return false;
    return true;
  }

  /**
   * Unlike equals, includes every field, systemId, startDate and reactivateByDate among them.
   */
  @Override
  public String toString()
  {
    return "License [serial=" + serial + 
           ", type=" + type + 
           ", licensedTo=" + licensedTo + 
           ", systemId=" + systemId +
           ", brandId=" + brandId +
           ", maxVersion=" + maxVersion + 
           ", minVersion=" + minVersion + 
           ", popupText=" + popupText + 
           ", popupInterval=" + popupInterval + 
           ", startDate=" + startDate + 
           ", expirationDate=" + expirationDate + 
           ", reactivateByDate=" + reactivateByDate + 
           ", maintenanceExpirationDate=" + maintenanceExpirationDate +
           ", clientConnections=" + clientConnections + 
           ", configuredUsers=" + configuredUsers +
           ", moduleLicenses=" + moduleLicenses + 
           "]";
  }  
}
