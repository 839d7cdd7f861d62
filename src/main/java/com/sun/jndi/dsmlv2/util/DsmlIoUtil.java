/*
 * Creates, parses and serializes DOM documents for the DSML code. Each call builds its own
 * factory, builder or transformer, so calls share no parser or transformer state and can run from
 * separate threads. Configuration and parse failures come back as unchecked exceptions, with the
 * cause text in the message.
 */
package com.sun.jndi.dsmlv2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers shared by the providers: creating, parsing and serializing documents. Failures are
 * reported as unchecked exceptions.
 */
public final class DsmlIoUtil {

    private DsmlIoUtil() {}

    private static DocumentBuilderFactory newFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because the encoder creates elements with createElementNS
        // and readers match by namespace.
        factory.setNamespaceAware(true);
        return factory;
    }

    /**
     * Returns a new, empty, namespace-aware document.
     */
    public static Document newDocument() {
        try {
            return newFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Cannot create DOM document: " + e);
        }
    }

    /**
     * Returns an identity transformer.
     */
    public static Transformer getTransformer() {
        try {
            // A transformer built without a stylesheet copies the tree unchanged, so transform
            // only serializes.
            return TransformerFactory.newInstance().newTransformer();
        } catch (TransformerException e) {
            throw new IllegalStateException("Cannot create XML transformer: " + e);
        }
    }

    /**
     * Serializes the node to a string, without an XML declaration.
     */
    public static String stringifyDom(Node node) {
        StringWriter out = new StringWriter();
        Transformer t = getTransformer();
        // Only the string form drops the declaration, so the result can be embedded in other text.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transform(t, node, new StreamResult(out));
        return out.toString();
    }

    /**
     * Writes the node to the stream as UTF-8 XML.
     */
    public static void writeTree(Node node, OutputStream os) {
        Transformer t = getTransformer();
        // The encoding is set here, and the declaration is left on, so the stream carries a UTF-8
        // declaration.
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transform(t, node, new StreamResult(os));
    }

    private static void transform(Transformer t, Node node, StreamResult result) {
        try {
            // A serialization failure is reported as IllegalArgumentException, because it is
            // blamed on the node passed in.
            t.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            throw new IllegalArgumentException("Cannot serialize XML: " + e);
        }
    }

    /**
     * Parses the stream, namespace-aware, and returns the Document.
     */
    public static Node readTree(InputStream is) {
        try {
            // The result is the whole Document, not its root element.
            return newFactory().newDocumentBuilder().parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Cannot read XML: " + e);
        }
    }
}
