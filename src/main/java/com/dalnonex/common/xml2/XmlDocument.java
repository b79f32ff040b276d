package com.dalnonex.common.xml2;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * A DOM document with XPath look-ups and layout-keeping output (see XmlUtilities).
 */
public class XmlDocument
{
    private final Document document;

    public XmlDocument(Document document)
    {
        this.document = document;
    }

    /** Parses the file as XmlUtilities.getXMLDocumentFromFile does. */
    public XmlDocument(File file) throws ParserConfigurationException, SAXException, IOException
    {
        this(XmlUtilities.getXMLDocumentFromFile(file));
    }

    Document getDocument()
    {
        return document;
    }

    /** The first node the XPath expression finds, or null. */
    public XmlNode selectSingleNode(String path) throws XPathExpressionException
    {
        return XmlNode.selectSingleNode(document, path, null);
    }

    /** As selectSingleNode(path), with the prefixes the path uses bound by namespaces. */
    public XmlNode selectSingleNode(String path, XmlNamespaceList namespaces) throws XPathExpressionException
    {
        return XmlNode.selectSingleNode(document, path, namespaces);
    }

    /** Every node the XPath expression finds, in document order. */
    public XmlNodeList selectNodeList(String path) throws XPathExpressionException
    {
        return XmlNode.selectNodeList(document, path);
    }

    /** The XPath string value of the expression: "" when it finds nothing. */
    public String selectString(String path) throws XPathExpressionException
    {
        return (String) XmlNode.newXPath(null).evaluate(path, document, XPathConstants.STRING);
    }

    public Element getDocumentElement()
    {
        return document.getDocumentElement();
    }

    public Element createElement(String tagName)
    {
        return document.createElement(tagName);
    }

    public Text createTextNode(String data)
    {
        return document.createTextNode(data);
    }

    /** A copy of a node of another document (an XmlNode or a plain DOM node) owned by this one. */
    public Node importNode(Node node, boolean deep)
    {
        return document.importNode(XmlNode.unwrap(node), deep);
    }

    /** The whole document as text, as XmlUtilities.serializeDocument writes it. */
    public String getOuterXml()
    {
        return XmlUtilities.serializeDocument(document);
    }
}
