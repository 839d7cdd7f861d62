package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompareRequest extends DsmlMessage {
    private String dn;
    private Attribute ava;

    public CompareRequest(String dn, Attribute ava, String requestId,
                          Control[] controls) {
        super(requestId, controls);
        this.dn = dn;
        this.ava = ava;
    }

    public static CompareRequest fromDom(Element top)
            throws NamingException{
        return (CompareRequest) DsmlDecoder.decodeDsmlRequest(top,
            "compareRequest");
    }

    public Attribute getAssertion() {
        return ava;

    }

    public String getDn() {
        return dn;
    }

    public Element toDom(Document owner) {
        try {
            // Only the attribute's id and its first value are encoded, and that value must be a
            // String or the cast throws ClassCastException. A NamingException from reading the
            // value becomes an IllegalArgumentException.
            return DsmlEncoder.encodeCompareRequest(owner, dn, ava.getID(),
                (String) ava.get(), getControls(), getRequestId());
        } catch (NamingException ne) {
            throw new IllegalArgumentException(
                "Attempting to encode invalid CompareRequest: " + ne);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
