package com.evleren.panel.lib.util.xml;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.Text;
import nu.xom.ValidityException;

import org.slf4j.LoggerFactory;

/**
 * These static helpers load, create and save XOM documents. Most element and attribute getters add
 * missing nodes to the parent they are given.
 */
public class XMLUtilities {

    /**
     * Loads the xml file. If the xml does not exist atm, creates and returns a basic one that is also written to system
     * 
     * @param filePath
     *            path to the xml file
     * 
     * @return loaded xml document
     * @throws ValidityException
     *             In case of validity issues with the xml
     * @throws ParsingException
     *             In case the xml could not be parsed for some reason
     * @throws IOException
     *             I/O errors
     */
    public static Document loadXML(String filePath) throws ValidityException, ParsingException, IOException {
        File mainXMLFile = new File(filePath);
        // Anything that is not a regular file, missing or a directory, takes the else branch. For
        // a directory the write fails with an IOException.
        if (mainXMLFile.isFile()) {
            Builder parser = new Builder();
            return parser.build(mainXMLFile.getAbsolutePath());
        } else {
            // A new document has only an empty Configuration root and is saved right away, so the
            // next load parses it instead of creating it again.
            Document doc = new Document(new Element("Configuration"));
            writeXML(filePath, doc);
            return doc;
        }
    }

    /**
     * Writes the given xml document to filePath
     * 
     * @param filePath
     *            file to write to
     * @param document
     *            xml doc to write to file
     * 
     * @throws IOException
     *             if writing fails
     *             <p>
     *             Properties are written with an indent of 4
     */
    public static void writeXML(String filePath, Document document) throws IOException {
        String xml = null;
        BufferedWriter writer = null;
        try {
            xml = formatXML(document);
            // This check runs before the file writer is opened, because opening it truncates the
            // target. A blank result therefore leaves the existing file untouched.
            if (xml == null || xml.trim().isEmpty()) {
                throw new IOException("The generated xml is blank.");
            }

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filePath)), "UTF-8"));
            writer.write(xml);
            writer.close();
        } catch (Throwable t) {
            // SLF4J takes a trailing Throwable beyond the placeholders as the exception, so the
            // stack trace is logged along with the path and the generated contents.
            LoggerFactory.getLogger(XMLUtilities.class).error("Write XML failed: filePath:{} contents:{}", new Object[] {filePath, xml, t});
            // Every failure, including the blank-xml IOException above, reaches the caller wrapped
            // as the cause of a new IOException.
            throw new IOException(t);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // nothing we can do at this point
                }
            }
        }
    }

    /**
     * Loads an element or creates and adds it to parent if it doesn't exist yet
     * 
     * @param parent
     *            parent elem
     * @param elementName
     *            element to load from parent if it exists
     * 
     * @return element
     */
    public static Element loadXmlElement(Element parent, String elementName) {
        // getFirstChildElement only matches children with this name in no namespace. A new child
        // is appended after any existing children.
        Element result = parent.getFirstChildElement(elementName);
        if (result == null) {
            result = new Element(elementName);
            parent.appendChild(result);
        }
        return result;
    }

    /**
     * Loads an element or creates and adds it to parent if it doesn't exist yet
     * 
     * @param parent
     *            parent element
     * @param elementName
     *            element name to load from parent if it exists
     * 
     * @return element
     */
    public static Element loadXMLElement(Element parent, String elementName) {
        Element element = null;
        if ((element = parent.getFirstChildElement(elementName)) == null) {
            element = new Element(elementName);
            parent.appendChild(element);
        }
        return element;
    }

    /**
     * Loads an element or creates it and adds it to parent with default value if it doesn't exist yet
     * 
     * @param parent
     *            parent element
     * @param elementName
     *            element name to load from parent if it exists
     * @param defaultValue
     *            default value to give to the element
     * 
     * @return element
     */
    public static Element loadXMLElement(Element parent, String elementName, String defaultValue) {
        Element element = null;
        // The default text is set only when the element is created. An existing element is
        // returned as is, even if it is empty.
        if ((element = parent.getFirstChildElement(elementName)) == null) {
            element = new Element(elementName);
            element.appendChild(new Text(defaultValue));
            parent.appendChild(element);
        }
        return element;
    }

    /**
     * Gets the value of an element or throw exception if null or blank
     * 
     * @param element
     *            element to get value from
     * 
     * @return value of input element, null if the value is the text "null"
     */
    public static String getElementValue(Element element) throws XMLException {
        if (element == null) {
            throw new XMLException("Null element");
        }
        if (element.getValue() == null) {
            throw new XMLException("Element " + element.getLocalName() + " has null value");
        }
        if (element.getValue().equals("")) {
            throw new XMLException("Element " + element.getLocalName() + " has blank value");
        }
        // The literal text "null" stands for a null value, matching what addElement writes for a
        // null value.
        if (element.getValue().equals("null")) {
            return null;
        }
        return element.getValue();
    }

    /**
     * Retrieves or creates and adds a child element with given name if it doesn't exist
     * 
     * @param parent
     *            loads close element within
     * @param name
     *            nested element, first found
     * 
     * @return element
     */
    public static Element getOrCreateFirstChild(Element parent, String name) {
        Element result = parent.getFirstChildElement(name);
        if (result == null) {
            result = new Element(name);
            parent.appendChild(result);
        }

        return result;
    }

    /**
     * Add a element with name name and value value into parent element
     * 
     * @param parent
     *            loads close element within
     * @param name
     *            element to add to loaded element
     * @param value
     *            value property to add to name, written as "null" if null
     * 
     * @return added element
     */
    public static Element addElement(Element parent, String name, String value) {
        Element newElement = new Element(name);
        // Null is stored as the text "null", which getElementValue turns back into null.
        newElement.appendChild(new Text((value == null ? "null" : value)));
        parent.appendChild(newElement);
        return newElement;
    }

    /**
     * Sets value to attribute attributeName in the loaded element parent
     * 
     * @param parent
     *            loads close element within
     * @param attributeName
     *            attribute of parent to create/update with value
     * @param value
     *            value to set
     * 
     * @return the updated or newly created attribute
     */
    public static Attribute setAttributeValue(Element parent, String attributeName, String value) {
        // An existing attribute is updated in place, so its position and identity on parent stay
        // the same.
        Attribute attr = parent.getAttribute(attributeName);
        if (attr != null) {
            attr.setValue(value);
        } else {
            attr = new Attribute(attributeName, value);
            parent.addAttribute(attr);
        }
        return attr;
    }

    /**
     * Loads a attribute
     * 
     * @param parent
     *            loads close element within
     * @param attributeName
     *            attribute to load in parent
     * @param defaultValue
     *            default value to give to attribute if it doesn't yet exist or has no value
     * @param canBeEmpty
     *            true if attribute can exist with an empty value, false otherwise
     * @param type
     *            type of data attr is
     * 
     * @return attribute if found in parent element, null otherwise
     * @throws XMLException
     *             if loading process failed
     */
    public static Attribute loadXMLAttribute(Element parent, String attributeName, String defaultValue, boolean canBeEmpty, Class<?> type) throws XMLException {
        Attribute attribute = parent.getAttribute(attributeName);
        // A missing or empty attribute throws when canBeEmpty is false, even if a default is
        // given. When it may be empty and defaultValue is null, null is returned and parent is
        // left unchanged.
        if (attribute == null || attribute.getValue().isEmpty()) {
            if (!canBeEmpty) {
                throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": required but does not exist.");
            }
            if (defaultValue == null) {
                return null;
            }
            // The default is written into parent, so it is saved the next time the document is
            // written.
            if (attribute == null) {
                attribute = new Attribute(attributeName, defaultValue);
                parent.addAttribute(attribute);
            } else {
                attribute.setValue(defaultValue);
            }
        }

        // isAssignableFrom matches supertypes as well, so passing Object.class, Number.class,
        // Serializable.class or Comparable.class takes this Integer branch. Only the exact types
        // Integer, Long, Boolean, UUID and String reach their own branches.
        if (type.isAssignableFrom(Integer.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    Integer.parseInt(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type integer");
                }
            }
        } else if (type.isAssignableFrom(Long.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    Long.parseLong(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type long");
                }
            }
        } else if (type.isAssignableFrom(Boolean.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    if (!"true".equalsIgnoreCase(attribute.getValue()) && !"false".equalsIgnoreCase(attribute.getValue())) {
                        throw new IllegalArgumentException(attribute.getValue());
                    }
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type boolean");
                }
            }
        } else if (type.isAssignableFrom(UUID.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    UUID.fromString(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type UUID");
                }
            }
        } else if (!type.isAssignableFrom(String.class)) {
            throw new IllegalArgumentException("type " + type + " is not a valid check type");
        }

        return attribute;
    }

    /**
     * Loads an attribute value, and if it does not exist, create it with given defaultValue
     * 
     * @param parent
     *            element containing the attribute
     * @param attributeName
     *            attribute name to parse
     * @param defaultValue
     *            default value in case the attribute doesn't exist yet or is empty when it may not be
     * @param canBeEmpty
     *            true if attribute can exist with an empty value, false otherwise
     * @param type
     *            type of attribute to parse
     * 
     * @return parsed obj
     * @throws XMLException
     *             if loading/parsing process fails
     */
    public static <T> T parseXmlAttribute(Element parent, String attributeName, String defaultValue, boolean canBeEmpty, Class<T> type) throws XMLException {
        Attribute attribute = null;
        // A missing attribute is always defaulted, whatever canBeEmpty says. An existing empty one
        // is defaulted only when canBeEmpty is false. Either way the default is stored on parent.
        if ((attribute = parent.getAttribute(attributeName)) == null) {
            if (defaultValue == null) {
                throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": could not be defaulted");
            }
            attribute = new Attribute(attributeName, defaultValue);
            parent.addAttribute(attribute);
        } else if (!canBeEmpty && attribute.getValue().equals("")) {
            if (defaultValue == null) {
                throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": could not be defaulted");
            }
            attribute.setValue(defaultValue);
        }

        // isAssignableFrom matches supertypes here too, so Object.class or Number.class is parsed
        // as Integer. An empty value skips every branch and falls through to the final return.
        if (type.isAssignableFrom(Integer.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    return (T) Integer.valueOf(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type integer");
                }
            }
        } else if (type.isAssignableFrom(Long.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    return (T) Long.valueOf(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type long");
                }
            }
        } else if (type.isAssignableFrom(Boolean.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    return (T) Boolean.valueOf(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type boolean");
                }
            }
        } else if (type.isAssignableFrom(UUID.class)) {
            if (!attribute.getValue().equals("")) {
                try {
                    return (T) UUID.fromString(attribute.getValue());
                } catch (Exception e) {
                    throw new XMLException("Failed to load a attribute " + attributeName + " in " + parent.getLocalName() + ": value needs to be of type UUID");
                }
            }
        } else if (!type.isAssignableFrom(String.class)) {
            throw new IllegalArgumentException("type " + type + " is not a valid check type");
        }
        if (!type.isAssignableFrom(String.class) && attribute.getValue().equals("")) {
            return null;
        }
        return (T) attribute.getValue();
    }

    /**
     * Formats an XML Document by adding prettyprint formatting with an indent of 4
     * 
     * @param document
     *            document to be formatted
     * 
     * @return XML still as a string but formatted
     * @throws IOException
     *             in case of error while writing
     */
    public static String formatXML(Document document) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            Serializer serializer = new Serializer(baos);
            // Each nesting level is indented by 4 spaces. The same formatting is used for
            // everything writeXML saves.
            serializer.setIndent(4);
            serializer.write(document);
            return baos.toString("UTF-8");
        } finally {
            if (baos != null) {
                baos.close();
            }
        }

    }

    /**
     * Escapes a string of all new lines
     * 
     * <p>
     * Replaces any occurrence of \n by ##nl##
     * 
     * @param str
     *            unescaped string
     * 
     * @return escaped string
     * 
     */
    public static String escapeNewLines(String str) {
        // Only \n is replaced, so "a\r\nb" becomes "a\r##nl##b". Input that already holds "##nl##"
        // turns into a newline when unescaped.
        return str.replace("\n", "##nl##");
    }

    /**
     * Unescapes a string with escaped new lines
     * 
     * <p>
     * Reverses the escaping of escapeNewLines
     * 
     * @param str
     *            escaped string
     * 
     * @return unescaped string
     * 
     * @see #escapeNewLines(String)
     */
    public static String unescapeNewLines(String str) {
        // This reverses escapeNewLines only for strings that held no "##nl##" before they were
        // escaped.
        return str.replace("##nl##", "\n");
    }

}
