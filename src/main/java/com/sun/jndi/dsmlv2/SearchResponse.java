/*
 * Groups the entries and references returned by a DSMLv2 search with the final done result. The
 * class extends LdapResult and is initialised from that done result, so it is itself that result.
 * The batch-level request ID is kept separately, and encoding passes the whole object to the
 * encoder.
 */
package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mappings to, and from, an XML representation of
 * a Directory Service Markup Language v2.0 searchResponse
 * to a corresponding LDAPv3 SearchResponse (RFC 2251).
 */
public class SearchResponse extends LdapResult {

    private String respRequestId;
    private SearchResultEntry entries[];
    private SearchResultReference refs[];
    private LdapResult doneRes;

    public SearchResponse(SearchResultEntry entries[],
                 SearchResultReference refs[], LdapResult done, String batchID) {
        // The done result seeds the inherited LdapResult state, and the same reference is also
        // kept in doneRes.
        super(done);
        doneRes = done;
        this.entries = entries;
        this.refs = refs;
        this.respRequestId = batchID;
    }

    public static LdapResult fromDom(org.w3c.dom.Element dsml) throws NamingException {
        // Declared to return the decoder's LdapResult type rather than SearchResponse, so callers
        // must check the type before casting.
        return DsmlDecoder.decodeSearchResponse(dsml);
    }

    public SearchResultReference[] getSearchReferences() {
        return refs;
    }

    public String getSearchResponseRequestId() {
        return respRequestId;
    }

    public SearchResultEntry[] getSearchResults() {
        return entries;
    }

    public Element toDom(Document factory) {
        try {
            return DsmlEncoder.encodeSearchResponse(factory, this);
        } catch (NamingException e) {
            throw new IllegalArgumentException("Attempting to encode invalid response: " + e);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }


}
