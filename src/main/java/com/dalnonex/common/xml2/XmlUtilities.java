/*
 * Builds DOM parsers and turns a DOM tree back into text. Every parse goes through newBuilder,
 * which turns off validation and external DTD loading. serializeDocument writes the declaration
 * and then hands each top-level node to the recursive writeNode, which builds markup from the node
 * type and calls escape for text and attribute values.
 */
package com.dalnonex.common.xml2;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parsing and writing of DOM documents.
 *
 * Files and plain strings are parsed without namespace awareness, so XPath steps such as
 * {@code @name} also match prefixed names such as {@code android:name}. External DTDs (the
 * Info.plist DOCTYPE) are not fetched. Comments are kept.
 *
 * Writing keeps the document as it is: no whitespace is added or removed, comments, the DOCTYPE
 * and processing instructions are written back, and an XML declaration comes first.
 */
public class XmlUtilities
{
    /**
     * Each call makes a new factory and builder, so no parser state is shared between parses.
     */
    private static DocumentBuilder newBuilder(boolean namespaceAware) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(false);
        // This is a parser-specific feature name; setFeature throws ParserConfigurationException
        // if the factory's parser does not recognise it.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }

    public static Document getXMLDocumentFromFile(File file)
        throws ParserConfigurationException, SAXException, IOException
    {
        return newBuilder(false).parse(file);
    }

    public static Document getXMLDocument(String content)
        throws ParserConfigurationException, SAXException, IOException
    {
        return getXMLDocument(content, false);
    }

    public static Document getXMLDocument(String content, boolean namespaceAware)
        throws ParserConfigurationException, SAXException, IOException
    {
        // The string is read through a StringReader, so an encoding named in its declaration has
        // no effect on how its characters are decoded.
        return newBuilder(namespaceAware).parse(new InputSource(new StringReader(content)));
    }

    /**
     * The whole document as text: the XML declaration (always encoding UTF-8, as the callers
     * write the text in UTF-8), then every top-level node on its own line.
     */
    public static String serializeDocument(Document doc)
    {
        StringBuilder out = new StringBuilder();
        // A null version is written as 1.0. Example: a 1.0 document marked standalone gives <?xml
        // version="1.0" encoding="UTF-8" standalone="yes"?>.
        out.append("<?xml version=\"").append(doc.getXmlVersion() == null ? "1.0" : doc.getXmlVersion())
            .append("\" encoding=\"UTF-8\"");
        if (doc.getXmlStandalone()) {
            out.append(" standalone=\"yes\"");
        }
        out.append("?>\n");
        // Each top-level node, such as the DOCTYPE, a comment or the root element, is followed by
        // a newline.
        for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
            writeNode(child, out);
            out.append('\n');
        }
        return out.toString();
    }

    static void writeNode(Node node, StringBuilder out)
    {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            out.append('<').append(node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                // Only attributes present in the source are written, so values that a DTD would
                // supply by default are left out.
                if (attr.getSpecified()) {
                    out.append(' ').append(attr.getName()).append("=\"");
                    escape(attr.getValue(), true, out);
                    out.append('"');
                }
            }
            // An element with no child nodes at all becomes a self-closing tag, while one holding
            // even whitespace text gets both a start tag and an end tag.
            if (node.getFirstChild() == null) {
                out.append("/>");
            } else {
                out.append('>');
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    writeNode(child, out);
                }
                out.append("</").append(node.getNodeName()).append('>');
            }
            break;
        case Node.TEXT_NODE:
            // Text escapes &, < and >, and double quotes are kept as they are outside attributes.
            escape(node.getNodeValue(), false, out);
            break;
        case Node.CDATA_SECTION_NODE:
            // The contents of CDATA sections and comments are copied without escaping.
            out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
            break;
        case Node.COMMENT_NODE:
            out.append("<!--").append(node.getNodeValue()).append("-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            out.append("<?").append(node.getNodeName());
            // A space and the data are added only when there is data, so an empty instruction
            // comes out as <?target?>.
            if (node.getNodeValue() != null && node.getNodeValue().length() > 0) {
                out.append(' ').append(node.getNodeValue());
            }
            out.append("?>");
            break;
        case Node.ENTITY_REFERENCE_NODE:
            out.append('&').append(node.getNodeName()).append(';');
            break;
        case Node.DOCUMENT_TYPE_NODE:
            DocumentType type = (DocumentType) node;
            out.append("<!DOCTYPE ").append(type.getName());
            // A public ID is always written together with the system ID, and a system ID on its
            // own uses SYSTEM.
            if (type.getPublicId() != null) {
                out.append(" PUBLIC \"").append(type.getPublicId()).append("\" \"").append(type.getSystemId()).append('"');
            } else if (type.getSystemId() != null) {
                out.append(" SYSTEM \"").append(type.getSystemId()).append('"');
            }
            if (type.getInternalSubset() != null) {
                out.append(" [").append(type.getInternalSubset()).append(']');
            }
            out.append('>');
            break;
        // Document and fragment nodes, and any other node type, write only their children.
        default:
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                writeNode(child, out);
            }
        }
    }

    private static void escape(String text, boolean attribute, StringBuilder out)
    {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            // Example: a<"b" becomes a&lt;&quot;b&quot; as an attribute value and a&lt;"b" as
            // text.
            case '"':
                out.append(attribute ? "&quot;" : "\"");
                break;
            default: out.append(c);
            }
        }
    }
}
