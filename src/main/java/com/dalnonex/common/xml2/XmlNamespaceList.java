/*
 * Namespace bindings collected into an insertion-ordered map and served through NamespaceContext,
 * so the list can be handed to XmlDocument.selectSingleNode(path, namespaces). Fill it with
 * addNamespacesFromDocument before running the XPath; a prefix it never saw resolves to no
 * namespace.
 */
package com.dalnonex.common.xml2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Prefix to namespace URI bindings for XPath expressions, e.g. those declared in a document.
 * The default namespace is bound to the prefix "".
 */
public class XmlNamespaceList implements NamespaceContext
{
    private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

    /** Adds every xmlns and xmlns:prefix declaration found on the document's elements. */
    public void addNamespacesFromDocument(XmlDocument document)
    {
        // Visits all elements in document order. When two of them bind the same prefix, the later
        // URI replaces the earlier one, but the map keeps the prefix where it was first added.
        NodeList elements = document.getDocument().getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            NamedNodeMap attributes = elements.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Attr attr = (Attr) attributes.item(j);
                String name = attr.getName();
                if (name.equals("xmlns")) {
                    namespaces.put(XMLConstants.DEFAULT_NS_PREFIX, attr.getValue());
                } else if (name.startsWith("xmlns:")) {
                    // The substring drops the six characters of xmlns:, so xmlns:soap binds the
                    // prefix soap.
                    namespaces.put(name.substring(6), attr.getValue());
                }
            }
        }
    }

    public String getNamespaceURI(String prefix)
    {
        String uri = namespaces.get(prefix);
        // NamespaceContext expects the empty string, not null, when a prefix is unbound.
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    public String getPrefix(String namespaceURI)
    {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        // Gives the first matching prefix in insertion order, or null when no prefix maps to that
        // URI.
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
        List<String> prefixes = new ArrayList<String>();
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                prefixes.add(entry.getKey());
            }
        }
        return prefixes.iterator();
    }
}
