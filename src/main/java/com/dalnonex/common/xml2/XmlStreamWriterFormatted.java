/*
 * Wraps another XMLStreamWriter and adds newline-and-indent text before each element, comment,
 * processing instruction and DTD, then hands every call on to the wrapped writer. A stack of
 * flags, one per open element, gives the depth and records whether that element has had a child
 * placed on its own line. newLine reads the depth and marks the parent element, and
 * writeEndElement pops a flag to decide whether the end tag needs a line of its own. Start and end
 * element calls must be balanced, because writeEndElement pops the stack without checking it
 * first.
 */
package com.dalnonex.common.xml2;

import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLStreamWriter that indents: every element, comment and processing instruction starts on
 * a new line, four spaces deeper per level. An element holding only text stays on one line, and
 * an element with child elements gets its end tag on a line of its own. writeStartDocument()
 * writes a UTF-8 declaration; the output ends with a newline.
 */
public class XmlStreamWriterFormatted implements XMLStreamWriter
{
    /**
     * One copy is written per open element, and the depth is the stack size.
     */
    private static final String INDENT = "    ";

    private final XMLStreamWriter out;
    /** For each open element: whether it has child elements (and so an end tag on its own line). */
    private final Deque<Boolean> hasChildElements = new ArrayDeque<Boolean>();
    /**
     * Stays false until the first node or declaration is written, so a document with no
     * declaration does not begin with a newline.
     */
    private boolean wroteSomething = false;

    public XmlStreamWriterFormatted(Writer writer) throws XMLStreamException
    {
        // XMLOutputFactory.newInstance picks the platform's StAX implementation, and all
        // formatting is added on top of it as character data.
        this.out = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
    }

    /** Starts a new line at the current depth and marks the enclosing element as having children. */
    private void newLine() throws XMLStreamException
    {
        // Example: with <a> and <b> open, the stack holds two flags, so this writes a newline
        // followed by eight spaces.
        if (wroteSomething) {
            StringBuilder line = new StringBuilder("\n");
            for (int i = 0; i < hasChildElements.size(); i++) {
                line.append(INDENT);
            }
            out.writeCharacters(line.toString());
        }
        wroteSomething = true;
        // Replaces the parent's flag with TRUE so that its end tag goes on a new line; at top
        // level the stack is empty and nothing is marked.
        if (!hasChildElements.isEmpty()) {
            hasChildElements.pop();
            hasChildElements.push(Boolean.TRUE);
        }
    }

    public void writeStartElement(String localName) throws XMLStreamException
    {
        newLine();
        // The flag is pushed after newLine so that newLine marks the parent rather than this
        // element; the new flag stays FALSE until a child arrives.
        hasChildElements.push(Boolean.FALSE);
        out.writeStartElement(localName);
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
    {
        newLine();
        hasChildElements.push(Boolean.FALSE);
        out.writeStartElement(namespaceURI, localName);
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        newLine();
        hasChildElements.push(Boolean.FALSE);
        out.writeStartElement(prefix, localName, namespaceURI);
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        // An empty element has no end tag, so it pushes no flag, but newLine still marks the
        // parent as having children.
        newLine();
        out.writeEmptyElement(namespaceURI, localName);
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        newLine();
        out.writeEmptyElement(prefix, localName, namespaceURI);
    }

    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        newLine();
        out.writeEmptyElement(localName);
    }

    public void writeEndElement() throws XMLStreamException
    {
        // Popping first leaves the stack at the parent's depth, so the end tag lines up with its
        // start tag. Example: <a>, then an empty <b>, then an end gives <a>, a newline, four
        // spaces, <b/>, a newline, </a>. An end with no matching start pops an empty deque, which
        // throws NoSuchElementException.
        boolean hadChildElements = hasChildElements.pop();
        if (hadChildElements) {
            StringBuilder line = new StringBuilder("\n");
            for (int i = 0; i < hasChildElements.size(); i++) {
                line.append(INDENT);
            }
            out.writeCharacters(line.toString());
        }
        out.writeEndElement();
    }

    public void writeEndDocument() throws XMLStreamException
    {
        // Elements that are still open are closed through writeEndElement, so their end tags are
        // indented as well.
        while (!hasChildElements.isEmpty()) {
            writeEndElement();
        }
        // The final newline comes after the last end tag.
        out.writeCharacters("\n");
        out.writeEndDocument();
    }

    public void writeComment(String data) throws XMLStreamException
    {
        // Comments, processing instructions and the DTD each take a line of their own and count as
        // children of the open element.
        newLine();
        out.writeComment(data);
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException
    {
        newLine();
        out.writeProcessingInstruction(target);
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException
    {
        newLine();
        out.writeProcessingInstruction(target, data);
    }

    public void writeDTD(String dtd) throws XMLStreamException
    {
        newLine();
        out.writeDTD(dtd);
    }

    public void writeStartDocument() throws XMLStreamException
    {
        // The declaration counts as output, so the first element after it starts on a new line.
        wroteSomething = true;
        // Only the declaration names UTF-8; the real byte encoding is whatever the Writer given to
        // the constructor uses.
        out.writeStartDocument("UTF-8", "1.0");
    }

    public void writeStartDocument(String version) throws XMLStreamException
    {
        wroteSomething = true;
        out.writeStartDocument(version);
    }

    public void writeStartDocument(String encoding, String version) throws XMLStreamException
    {
        wroteSomething = true;
        out.writeStartDocument(encoding, version);
    }

    // The rest goes to the underlying writer unchanged.

    public void close() throws XMLStreamException { out.close(); }
    public void flush() throws XMLStreamException { out.flush(); }
    /**
     * Attributes and namespaces belong to the open start tag, so they pass through without a
     * newline.
     */
    public void writeAttribute(String localName, String value) throws XMLStreamException { out.writeAttribute(localName, value); }
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException { out.writeAttribute(prefix, namespaceURI, localName, value); }
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException { out.writeAttribute(namespaceURI, localName, value); }
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException { out.writeNamespace(prefix, namespaceURI); }
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException { out.writeDefaultNamespace(namespaceURI); }
    public void writeCData(String data) throws XMLStreamException { out.writeCData(data); }
    public void writeEntityRef(String name) throws XMLStreamException { out.writeEntityRef(name); }
    /**
     * Text is written as given and leaves the flags unchanged, so <name>x</name> stays on one
     * line.
     */
    public void writeCharacters(String text) throws XMLStreamException { out.writeCharacters(text); }
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException { out.writeCharacters(text, start, len); }
    public String getPrefix(String uri) throws XMLStreamException { return out.getPrefix(uri); }
    public void setPrefix(String prefix, String uri) throws XMLStreamException { out.setPrefix(prefix, uri); }
    public void setDefaultNamespace(String uri) throws XMLStreamException { out.setDefaultNamespace(uri); }
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException { out.setNamespaceContext(context); }
    public NamespaceContext getNamespaceContext() { return out.getNamespaceContext(); }
    public Object getProperty(String name) { return out.getProperty(name); }
}
