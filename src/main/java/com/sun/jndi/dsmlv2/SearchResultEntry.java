/*
 * Holds one entry from a search result: its DN and its attributes, plus the request ID and
 * controls kept by the parent message. Encoding passes this object to the encoder, and toString
 * serializes that DOM into a new document.
 */
package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mappings to, and from, an XML representation of
 * a Directory Service Markup Language v2.0 searchResultEntry
 * to a corresponding LDAPv3 SearchResultEntry (RFC 2251).
 */
public class SearchResultEntry extends DsmlMessage {
    private String dn;
    private Attributes attrs;

    public SearchResultEntry(String dn, Attributes attrs, String requestID, Control[] controls) {
        super(requestID, controls);
        this.attrs = attrs;
        this.dn = dn;
    }

    public Attributes getAttributes() {
        return attrs;
    }

    public String getDn() {
        return dn;
    }

    public Element toDom(Document factory) {
        try {
            return DsmlEncoder.encodeSearchEntry(factory, this);
        } catch (NamingException e) {
            throw new IllegalArgumentException("Attempting to encode invalid response: " + e);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }


}
