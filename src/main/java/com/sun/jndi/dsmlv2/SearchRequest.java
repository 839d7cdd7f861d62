package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mappings to, and from, an XML representation of
 * a Directory Service Markup Language v2.0 searchRequest
 * to a corresponding LDAPv3 SearchRequest (RFC 2251).
 */
public class SearchRequest extends DsmlMessage {

    /*
     * Dereferencing modes (from LDAPv3 RFC 2251)
     */
    public static final int DEREF_ALIAS_NEVER = 0;
    public static final int DEREF_ALIAS_SEARCH = 1;
    public static final int DEREF_ALIAS_RESOLVE = 2;
    public static final int DEREF_ALIAS_ALWAYS = 3;

    private String dn;
    private String filter;
    private SearchControls searchCtls;
    private boolean typesOnly;
    /**
     * Meant to be one of the DEREF_ALIAS_* values, but the constructor stores whatever int it is
     * given.
     */
    private int deref;

    public SearchRequest(String dn, String filter, SearchControls searchCtls, int deref, boolean typesOnly, String reqID, Control[] controls) {
        super(reqID, controls);
        this.dn = dn;
        this.filter = filter;
        // A null argument is replaced by a fresh SearchControls, so getSearchControls never
        // returns null and the encoder always gets a controls object.
        if (searchCtls != null) {
            this.searchCtls = searchCtls;
        } else {
            this.searchCtls = new SearchControls();
        }
        this.deref = deref;
        this.typesOnly = typesOnly;
    }

    public static SearchRequest fromDom(org.w3c.dom.Element dsml) throws NamingException {
        return  (SearchRequest) DsmlDecoder.decodeDsmlRequest(dsml, "searchRequest");
    }

    public int getDereferencingMode() {
        return deref;
    }

    public String getDn() {
        return dn;
    }

    public SearchControls getSearchControls() {
        return searchCtls;
    }

    public String getSearchFilter() {
        return filter;
    }

    public boolean isTypesOnly() {
        return typesOnly;
    }

    public Element toDom(Document factory) {
        try {
            return DsmlEncoder.encodeSearchRequest(factory, dn, filter, searchCtls, deref, typesOnly, getControls(), getRequestId());
        } catch (NamingException e) {
            throw new IllegalArgumentException("Attempting to encode invalid SearchRequest: " + e);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }


}
