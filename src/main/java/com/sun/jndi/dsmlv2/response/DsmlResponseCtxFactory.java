package com.sun.jndi.dsmlv2.response;

import com.sun.jndi.dsmlv2.EnvContainer;
import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.SearchResultEntry;
import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlImplConstants;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;
import com.sun.jndi.dsmlv2.util.LdapNameParser;
import com.sun.jndi.ldap.LdapName;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.spi.InitialContextFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Factory for creating DSMLv2 response contexts.
 * <p>
 * If <code>Context.PROVIDER_URL</code> is set, it is assumed to be a
 * url pointing to file containing the XML.
 * <p>
 * else, initial context is configured with <code>com.sun.jndi.dsmlv2.batchResponse</code>
 * environment property, which is a DOM tree of <code>&lt;batchResponse&gt;</code> XML
 * element, whose <code>&lt;searchResponse&gt;</code> elements populate the DIT.
 *
 * @see DsmlResponseCtx
 */
public final class DsmlResponseCtxFactory implements InitialContextFactory {


    /**
     * The dirContexts and entries are created using createSubcontext.  This
     * method traverses the DIT along the name, creating missing contexts,
     * and returns the last one.
     */
    private static DirContext createDirContexts(DsmlResponseCtx parent, Name name)
            throws NamingException {

        DsmlResponseCtx parentCtx = parent;
        int n = name.size();
        for (int i = 0; i < n; i++) {
            String atom = name.get(i);
            Name atomName = new LdapName("").add(atom);
            DsmlResponseCtx ctx;
            try {
                ctx = (DsmlResponseCtx)(parentCtx.doLookup(atomName, false));
            } catch (NameNotFoundException e) {
                ctx = (DsmlResponseCtx)(parentCtx.createSubcontext(atomName));
                ctx.setName(atom, parentCtx);
            }
            parentCtx = ctx;
        }
        return parentCtx;
    }

    /**
     * Creates a response context out of an XML document.
     *
     * @param environment       a hashtable of environment properties used
     *                          to create the response context.
     */
    public Context getInitialContext(Hashtable environment)
            throws NamingException {

        Element batchResp = null;

        String fileUrl = null;
        if (environment != null) {
           fileUrl = (String) environment.get(Context.PROVIDER_URL);
        }

        if (fileUrl != null) {
            InputStream stream = getStreamFromUrl(fileUrl, environment);
            Document doc = (Document) DsmlIoUtil.readTree(stream);
            batchResp = doc.getDocumentElement();
        } else if (environment != null) {
            batchResp = (Element) environment.get(DsmlImplConstants.BATCHRESP_PROP);
        }

        if (batchResp == null) {
            throw new ConfigurationException(
                    "DSML document missing; supply file in " +
                    Context.PROVIDER_URL + " property or supply DOM tree in " +
                    DsmlImplConstants.BATCHRESP_PROP + " property.");
        }

        DsmlResponseCtx ctx = new DsmlResponseCtx(environment);
        initDit(ctx, batchResp, environment);
        return ctx;
    }

    /**
     * Use the url and the appropriate URL factory methods to produce a readable stream
     * @param url Url of resource to open
     * @param prop Properties to pass in to the url factory.
     */
    private static InputStream getStreamFromUrl(String url, Hashtable prop) throws NamingException {

        try {
            URL reply = new URL(url);
            URLConnection replyConn = reply.openConnection();
            if (replyConn instanceof EnvContainer) {
                ((EnvContainer) replyConn).setEnvironment(prop);
            }

            try {
                return replyConn.getInputStream();
            } catch (UnknownServiceException e) {
                return new FileInputStream(reply.getFile());
            }

        } catch (IOException e) {
            NamingException e2 = new ConfigurationException(
                    "Error opening a readable stream to : " +url);
            e2.setRootCause(e);
            throw e2;
        }
    }

    /**
     * Initialize the whole DIT to include all contexts described in the DSML document.
     * Each entry is created with createSubcontext() and its attributes are
     * replaced with those of the search result entry.
     * @param ctx  DsmlResponseCtx to populate with the XML data.
     * @param batchResp XML batchResponse document to parse in to the DIT
     * @param environment  Hashtable containing environment properties.
     */
    private static void initDit(DsmlResponseCtx ctx, Element batchResp,
            Hashtable environment) throws NamingException {

        // process all searchResponse elements
        NodeList searches = batchResp.getElementsByTagNameNS(
                "urn:oasis:names:tc:DSML:2:0:core",
                "searchResponse");

        // process responses
        for (int i = 0; i < searches.getLength(); i++) {
            SearchResponse response = DsmlDecoder.decodeSearchResponse(
                    (Element) searches.item(i));
            SearchResultEntry[] entries = response.getSearchResults();

            // process search result entries
            for (int j = 0; entries != null && j < entries.length; j++) {

                Name name = LdapNameParser.parser.parse(entries[j].getDn());
                DirContext parentCtx = createDirContexts(ctx, name);
                parentCtx.modifyAttributes("",
                        DirContext.REPLACE_ATTRIBUTE, entries[j].getAttributes());
            }
        }
    }

}
