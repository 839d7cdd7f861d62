package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a DSML v.2 addRequest.
 *
 */

public class AddRequest extends DsmlMessage {
    /**
     * dn and attrs are stored as given, with no copy, so later changes to attrs show up when this
     * request is encoded.
     */
    private String dn;
    private Attributes attrs;

    public AddRequest(String dn, Attributes attrs, String requestId,
                      Control[] controls) {
        super(requestId, controls);
        this.dn = dn;
        this.attrs = attrs;
    }

    /**
     * The cast depends on the decoder returning an AddRequest for "addRequest".
     */
    public static AddRequest fromDom(Element dsmlMessage)
            throws NamingException {
        return (AddRequest) DsmlDecoder.decodeDsmlRequest(dsmlMessage,
            "addRequest");
    }

    public Attributes getAttributes() {
        return attrs;
    }

    public String getDn() {
        return dn;
    }

    public Element toDom(Document owner) {
        try {
            return DsmlEncoder.encodeAddRequest(owner, dn, attrs, getControls(),
                getRequestId());
        } catch (NamingException ne) {
            throw new IllegalArgumentException(
                "Attempting to encode invalid AddRequest: " + ne);
        }
    }

    /**
     * This can throw IllegalArgumentException when the attributes cannot be encoded.
     */
    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
