package com.dalnonex.common.xml2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed list of DOM nodes (a snapshot: later document edits do not change it). item returns
 * the plain DOM node; wrap it in an XmlNode for the helpers.
 */
public class XmlNodeList implements NodeList
{
    private final List<Node> nodes;

    public XmlNodeList(List<Node> nodes)
    {
        this.nodes = nodes;
    }

    public XmlNodeList(NodeList list)
    {
        this.nodes = new ArrayList<Node>(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            nodes.add(list.item(i));
        }
    }

    public Node item(int index)
    {
        return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
    }

    public int getLength()
    {
        return nodes.size();
    }
}
