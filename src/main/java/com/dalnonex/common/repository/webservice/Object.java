/*
 * Data carrier for one repository object, sent to and returned by RepositoryService over Hessian.
 * Its name shadows java.lang.Object inside this package, which is why other classes here write
 * java.lang.Object in full. The body is kept as text, and setBodyDOM is the only method shown that
 * fills it, turning a DOM element into that text.
 */
package com.dalnonex.common.repository.webservice;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A repository object: its id (given by the server), type, folder path and name, an XML body,
 * binary data, attributes and references to other objects.
 */
public class Object implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Zero until set; the server gives the real id.
     */
    private long id;
    private String type;
    private String name;
    private String path;
    private String body;
    /**
     * Arrays are stored and returned as given, not copied, so the caller and this object share
     * them.
     */
    private byte[] binaryData;
    private Attribute[] attributes;
    private Reference[] references;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The body as XML text. */
    public String getBody() {
        return body;
    }

    /** Sets the body to the XML text of the given element. */
    public void setBodyDOM(Element element) throws TransformerException {
        // A new transformer per call; newTransformer() with no stylesheet copies its source
        // unchanged.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Omitting the declaration leaves just the element's markup, e.g.
        // <mobileApp><name>Demo</name></mobileApp>, the same form AppDescriptor.create returns.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        body = writer.toString();
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public void setBinaryData(byte[] binaryData) {
        this.binaryData = binaryData;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public Reference[] getReferences() {
        return references;
    }

    public void setReferences(Reference[] references) {
        this.references = references;
    }
}
