/*
 * Serves an LDAP URL as a DSMLv2 document. connect runs the search named by the URL through the
 * JNDI ldap URL context, encodes the results as a batchResponse holding one searchResponse, and
 * keeps the XML as UTF-8 bytes. The length and input-stream methods call connect and then read
 * those bytes, and once a connect succeeds, later calls reuse them. setEnvironment must be called
 * before connect for its settings to reach the URL context.
 */
package com.sun.jndi.dsmlv2.protocol.ldap;

import com.sun.jndi.dsmlv2.EnvContainer;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.ldap.LdapURL;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DSMLv2 "protocol handler" for accessing LDAP data
 * and generate results as DSMLv2 outputs.
 */
public class LdapURLConnection extends URLConnection implements EnvContainer {

    private InputStream is;
    private Permission permission;
    private String stringURL; // The LDAP URL String.
    /**
     * DN part of the URL, found in the constructor and passed to encodeSearchResponse along with
     * the results.
     */
    private String rootDN;

    /**
     * Stays null until a connect succeeds; getContentLength reports 0 in that case.
     */
    private byte[] dsmlBytes = null; // The encoded DSML response.

    /**
     * Set through setEnvironment; null if that was never called, and passed as it is to
     * NamingManager.getURLContext.
     */
    private Hashtable env;

    private static final boolean debug = false;
    private static final int DEFAULT_SIZE = 1024;
    private static final String TEXT_XML = "text/xml";

    static private DocumentBuilder documentBuilder;
    static private Transformer transformer;

    static {
        // One builder and transformer are shared by all connections, so getDocument and writeTree
        // lock the class. The builder is namespace-aware, drops comments and merges CDATA into
        // text nodes.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            builderFactory.setNamespaceAware(true);
            builderFactory.setIgnoringComments(true);
            builderFactory.setCoalescing(true);
            documentBuilder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Never happens
        }
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            transformer = tf.newTransformer( );
        } catch (TransformerConfigurationException e) {
            // Never happens
        }

    }

    LdapURLConnection(URL url) throws MalformedURLException {
        super(url);
        stringURL = url.toExternalForm();
        try {
            // Parsing up front rejects a URL the LDAP URL parser cannot read, and reports it as
            // MalformedURLException when the connection is created.
            rootDN = new LdapURL(stringURL).getDN();
        } catch (NamingException e) {
            throw new MalformedURLException(e.toString());
        }
    }

    public void connect() throws IOException {
        if (!connected) {
            Context ctx = null;
            NamingEnumeration results = null;
            try {
                ctx = NamingManager.getURLContext("ldap", env);
                if (ctx instanceof DirContext) {

                    // The URL string itself is the name searched, and the objectclass filter
                    // matches any object; null controls means JNDI's default SearchControls.
                    results = ((DirContext)ctx).search(stringURL, "(objectclass=*)", null);

                    Document doc = getDocument();
                    Node root = DsmlEncoder.encodeBatchResponse(doc, null, true);
                    root.appendChild(DsmlEncoder.encodeSearchResponse(doc, results, rootDN));
                    // Closed and nulled as soon as encoding is done, so the finally block does not
                    // close it a second time.
                    ctx.close();
                    ctx = null;
                    CharArrayWriter out = new CharArrayWriter(DEFAULT_SIZE);
                    writeTree(root, out);
                    char[] temp = out.toCharArray();
                    // The characters are written to memory first and then encoded as UTF-8, which
                    // matches the encoding that getContentEncoding reports.
                    dsmlBytes = (new java.lang.String(temp)).getBytes("UTF8");

                } else {
                    // Thrown when the ldap URL context is missing or is not a DirContext; like the
                    // other naming errors it becomes an IOException.
                    throw new ConfigurationException("No LDAP provider");
                }

            } catch (NamingException ne) {
                throw new IOException(ne.toString());
            } catch (TransformerException e) {
                throw new IOException(e.toString());
            } finally {
                // Close errors are ignored so the exception already in flight is the one reported.
                // The results are closed too, so that their LDAP connection is released.
                try {
                    if (results != null) {
                        results.close();
                    }
                    if (ctx != null) {
                        ctx.close();
                    }
                } catch (NamingException e) {
                }
            }
            // Reached only when no exception escaped, so a failed connect leaves connected false
            // and a later call tries again.
            connected = true;
        }

    }

    public String getContentEncoding() {
        return "utf-8";
    }

    public int getContentLength() {
        try {
            // Failures are swallowed here, so a length of 0 may mean the search failed rather than
            // that the document is empty.
            connect();
        } catch (IOException io) {
        }

        if (dsmlBytes != null) {
            return dsmlBytes.length;
        } else {
            return 0;
        }
    }

    public String getContentType() {
        return TEXT_XML;
    }

    private static synchronized Document getDocument() {
        return documentBuilder.newDocument();
    }

    public synchronized InputStream getInputStream() throws IOException {
        connect();
        if (is == null) {
            is = new ByteArrayInputStream(dsmlBytes);
        }

        return is;
    }

    public Permission getPermission() throws IOException {
        if (permission == null) {
            int port = url.getPort();
            if (port == -1) {
                port = 389;
            }

            String hostname = url.getHost();
            if (hostname.equals("")) {
                hostname = "localhost";
            }

            permission = new java.net.SocketPermission(hostname
                    + ":"
                    + port, "connect");
        }
        return permission;
    }


    public void setEnvironment(Hashtable env) {
        this.env = env;
    }

    private static synchronized void writeTree(Node n, Writer wr) throws TransformerException {
        // Set up a transform
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(wr);

        // Serialize the node to the writer
        transformer.transform(source, result);
    }

}
