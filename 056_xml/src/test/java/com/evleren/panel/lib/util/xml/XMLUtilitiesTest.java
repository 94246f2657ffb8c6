/*
 * Checks the XML configuration helpers against a file in a JUnit temporary folder. Loading a file
 * that does not exist yet and asking for absent elements and attributes fills in their defaults,
 * which survive a save and reload. A required attribute that is absent or not numeric raises
 * XMLException.
 */
package com.evleren.panel.lib.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import nu.xom.Document;
import nu.xom.Element;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLUtilitiesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultsAreWrittenAndReadBack() throws Exception
	{
		String path = new File(tmp.getRoot(), "config.xml").getPath();
		Document doc = XMLUtilities.loadXML(path);
		Element server = XMLUtilities.loadXMLElement(doc.getRootElement(), "Server", "pbx");
		XMLUtilities.loadXMLAttribute(server, "port", "5038", true, Integer.class);
		XMLUtilities.addElement(doc.getRootElement(), "Password", null);
		XMLUtilities.writeXML(path, doc);

		Element root = XMLUtilities.loadXML(path).getRootElement();
		assertEquals("pbx", root.getFirstChildElement("Server").getValue());
		assertEquals(Integer.valueOf(5038), XMLUtilities.parseXmlAttribute(root.getFirstChildElement("Server"), "port", null, false, Integer.class));
		// A Password element added with a null value reads back as null.
		assertEquals(null, XMLUtilities.getElementValue(root.getFirstChildElement("Password")));
	}

	@Test
	public void badOrMissingRequiredAttributeFails()
	{
		Element element = new Element("Server");
		try
		{
			// With the fourth argument false, the default 5038 is not applied, so the absent
			// attribute fails.
			XMLUtilities.loadXMLAttribute(element, "port", "5038", false, Integer.class);
			fail("missing required attribute accepted");
		}
		catch (XMLException expected)
		{
		}
		element.addAttribute(new nu.xom.Attribute("port", "abc"));
		try
		{
			// The attribute is present but holds "abc", which cannot become an Integer, so parsing
			// fails.
			XMLUtilities.loadXMLAttribute(element, "port", null, true, Integer.class);
			fail("non-numeric attribute accepted");
		}
		catch (XMLException expected)
		{
		}
	}
}
