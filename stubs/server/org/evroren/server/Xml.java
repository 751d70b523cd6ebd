/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: small XML helpers
 * (DOM parsing of one frame, lookups, and writing elements back out with escaping).
 */
package org.evroren.server;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class Xml {

    private Xml() {
    }

    static DocumentBuilder newBuilder() {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);

            DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors are thrown to the caller instead of being printed.
            builder.setErrorHandler(new DefaultHandler());

            return builder;

        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Parses one frame and returns its root element.
     */
    static Element parse(DocumentBuilder builder, String text) throws Exception {

        return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    static String escape(String value) {
        if (value == null) {

            return "";
        }

        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;

                case '<':
                    sb.append("&lt;");
                    break;

                case '>':
                    sb.append("&gt;");
                    break;

                case '"':
                    sb.append("&quot;");
                    break;

                case '\'':
                    sb.append("&apos;");
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Writes " name='value'" with the value escaped; nothing when the value is null.
     */
    static void attribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("='").append(escape(value)).append('\'');
        }
    }

    static List<Element> children(Element element) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }

        return result;
    }

    static Element firstChild(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {

                return (Element) node;
            }
        }

        return null;
    }

    static Element child(Element element, String localName) {
        for (Element child : children(element)) {
            if (localName.equals(child.getLocalName())) {

                return child;
            }
        }

        return null;
    }

    static String childText(Element element, String localName) {
        Element child = child(element, localName);

        return child == null ? null : child.getTextContent();
    }

    /**
     * An attribute without namespace, or null when absent (DOM gives "" for a missing one).
     */
    static String attr(Element element, String name) {

        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    static String toXml(Element element) {

        return toXml(element, null, null, null);
    }

    /**
     * Writes an element back out as it arrived, with its from and to attributes replaced when
     * from or to is not null, and extra inner XML appended before its end tag.
     */
    static String toXml(Element element, String from, String to, String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getName();
            if ((from != null && name.equals("from")) || (to != null && name.equals("to"))) {
                continue;
            }
            attribute(sb, name, attribute.getValue());
        }
        attribute(sb, "from", from);
        attribute(sb, "to", to);

        if (element.getFirstChild() == null && extra == null) {
            sb.append("/>");

            return sb.toString();
        }

        sb.append('>');
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    sb.append(toXml((Element) node, null, null, null));
                    break;

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sb.append(escape(node.getNodeValue()));
                    break;

                default:
                    break;
            }
        }
        if (extra != null) {
            sb.append(extra);
        }
        sb.append("</").append(element.getNodeName()).append('>');

        return sb.toString();
    }

    /**
     * Writes the children of an element (e.g. show and status of a presence).
     */
    static String innerXml(Element element) {
        StringBuilder sb = new StringBuilder();
        for (Element child : children(element)) {
            sb.append(toXml(child));
        }

        return sb.toString();
    }
}
