package com.dalnonex.common.xml2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A DOM node with XPath look-ups and a few helpers.
 *
 * It is itself an org.w3c.dom.Node: every Node method goes to the wrapped node, and node
 * arguments that are XmlNodes are unwrapped first, so XmlNodes can be appended to, inserted into
 * and removed from each other. A DOM implementation's own nodes only accept real DOM nodes as
 * children, so append {@link #getNode()} to those (importNode takes an XmlNode as it is, as it
 * only reads the source through the Node interface).
 */
public class XmlNode implements Node
{
    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    private final Node node;

    public XmlNode(Node node)
    {
        this.node = unwrap(node);
    }

    /** The wrapped DOM node. */
    public Node getNode()
    {
        return node;
    }

    static Node unwrap(Node n)
    {
        return (n instanceof XmlNode) ? ((XmlNode) n).node : n;
    }

    static XPath newXPath(NamespaceContext namespaces)
    {
        XPath xpath = XPATH_FACTORY.newXPath();
        if (namespaces != null) {
            xpath.setNamespaceContext(namespaces);
        }
        return xpath;
    }

    static XmlNode selectSingleNode(Node context, String path, NamespaceContext namespaces)
        throws XPathExpressionException
    {
        Node found = (Node) newXPath(namespaces).evaluate(path, context, XPathConstants.NODE);
        return found == null ? null : new XmlNode(found);
    }

    static XmlNodeList selectNodeList(Node context, String path) throws XPathExpressionException
    {
        return new XmlNodeList((NodeList) newXPath(null).evaluate(path, context, XPathConstants.NODESET));
    }

    /** The first node the XPath expression finds from this node, or null. */
    public XmlNode selectSingleNode(String path) throws XPathExpressionException
    {
        return selectSingleNode(node, path, null);
    }

    /** Every node the XPath expression finds from this node, in document order. */
    public XmlNodeList selectNodeList(String path) throws XPathExpressionException
    {
        return selectNodeList(node, path);
    }

    /** The parent node, or null. */
    public XmlNode getParentXmlNode()
    {
        Node parent = node.getParentNode();
        return parent == null ? null : new XmlNode(parent);
    }

    /** The attribute's value; "" when the attribute is absent or this is not an element. */
    public String getAttribute(String name)
    {
        return (node instanceof Element) ? ((Element) node).getAttribute(name) : "";
    }

    public void setAttribute(String name, String value)
    {
        ((Element) node).setAttribute(name, value);
    }

    /** The text of the node and all its descendants. */
    public String getInnerText()
    {
        return node.getTextContent();
    }

    /** Replaces the node's children with one text node. */
    public void setInnerText(String text)
    {
        node.setTextContent(text);
    }

    /**
     * The first child element of that name whose attributes attributeNames[i] have the values
     * attributeValues[i], or null.
     */
    public XmlNode findChildNodeWithName(String name, String[] attributeNames, String[] attributeValues)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE || !child.getNodeName().equals(name)) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < attributeNames.length; i++) {
                if (!((Element) child).getAttribute(attributeNames[i]).equals(attributeValues[i])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return new XmlNode(child);
            }
        }
        return null;
    }

    /** The child elements of that name, in document order. */
    public XmlNodeList findChildNodesWithName(String name)
    {
        List<Node> found = new ArrayList<Node>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                found.add(child);
            }
        }
        return new XmlNodeList(found);
    }

    // org.w3c.dom.Node, delegated to the wrapped node

    public String getNodeName() { return node.getNodeName(); }
    public String getNodeValue() { return node.getNodeValue(); }
    public void setNodeValue(String nodeValue) { node.setNodeValue(nodeValue); }
    public short getNodeType() { return node.getNodeType(); }
    public Node getParentNode() { return node.getParentNode(); }
    public NodeList getChildNodes() { return node.getChildNodes(); }
    public Node getFirstChild() { return node.getFirstChild(); }
    public Node getLastChild() { return node.getLastChild(); }
    public Node getPreviousSibling() { return node.getPreviousSibling(); }
    public Node getNextSibling() { return node.getNextSibling(); }
    public NamedNodeMap getAttributes() { return node.getAttributes(); }
    public Document getOwnerDocument() { return node.getOwnerDocument(); }
    public Node insertBefore(Node newChild, Node refChild) { return node.insertBefore(unwrap(newChild), unwrap(refChild)); }
    public Node replaceChild(Node newChild, Node oldChild) { return node.replaceChild(unwrap(newChild), unwrap(oldChild)); }
    public Node removeChild(Node oldChild) { return node.removeChild(unwrap(oldChild)); }
    public Node appendChild(Node newChild) { return node.appendChild(unwrap(newChild)); }
    public boolean hasChildNodes() { return node.hasChildNodes(); }
    public Node cloneNode(boolean deep) { return node.cloneNode(deep); }
    public void normalize() { node.normalize(); }
    public boolean isSupported(String feature, String version) { return node.isSupported(feature, version); }
    public String getNamespaceURI() { return node.getNamespaceURI(); }
    public String getPrefix() { return node.getPrefix(); }
    public void setPrefix(String prefix) { node.setPrefix(prefix); }
    public String getLocalName() { return node.getLocalName(); }
    public boolean hasAttributes() { return node.hasAttributes(); }
    public String getBaseURI() { return node.getBaseURI(); }
    public short compareDocumentPosition(Node other) { return node.compareDocumentPosition(unwrap(other)); }
    public String getTextContent() { return node.getTextContent(); }
    public void setTextContent(String textContent) { node.setTextContent(textContent); }
    public boolean isSameNode(Node other) { return node.isSameNode(unwrap(other)); }
    public String lookupPrefix(String namespaceURI) { return node.lookupPrefix(namespaceURI); }
    public boolean isDefaultNamespace(String namespaceURI) { return node.isDefaultNamespace(namespaceURI); }
    public String lookupNamespaceURI(String prefix) { return node.lookupNamespaceURI(prefix); }
    public boolean isEqualNode(Node arg) { return node.isEqualNode(unwrap(arg)); }
    public Object getFeature(String feature, String version) { return node.getFeature(feature, version); }
    public Object setUserData(String key, Object data, UserDataHandler handler) { return node.setUserData(key, data, handler); }
    public Object getUserData(String key) { return node.getUserData(key); }
}
