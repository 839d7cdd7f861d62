package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mappings to, and from, an XML representation of
 * a Directory Service Markup Language v2.0 searchResultReference
 * to a corresponding LDAPv3 SearchResultReference (RFC 2251).
 */
public class SearchResultReference extends DsmlMessage {
    private String refs[];

    /**
     * The referral array is stored and returned as given, not copied.
     */
    public SearchResultReference(String refs[], String requestID, Control[] controls) {
        super(requestID, controls);
        this.refs = refs;
    }

    public String[] getReferrals() {
        return refs;
    }

    /**
     * A NamingException from encoding becomes IllegalArgumentException, which toString also
     * throws.
     */
    public Element toDom(Document factory) {
        try {
            return DsmlEncoder.encodeSearchReference(factory, this);
        } catch (NamingException e) {
            throw new IllegalArgumentException("Attempting to encode invalid response: " + e);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }


}
