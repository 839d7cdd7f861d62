package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mappings to, and from, an XML representation of
 * a Directory Service Markup Language v2.0 modifyRequest
 * to a corresponding LDAPv3 ModifyRequest (RFC 2251).
 */
public class ModifyRequest extends DsmlMessage {
    private String dn;
    /**
     * Stored as given, not copied; getModifications hands out this same array, so a caller's
     * changes show up in later encoding.
     */
    private ModificationItem mods[];

    public ModifyRequest(String dn, ModificationItem mods[], String requestID, Control[] controls) {
        super(requestID, controls);
        this.dn = dn;
        this.mods = mods;
    }

    public static ModifyRequest fromDom(org.w3c.dom.Element dsml) throws NamingException {
        // The cast throws ClassCastException if the decoder yields another message type for this
        // element.
        return  (ModifyRequest) DsmlDecoder.decodeDsmlRequest(dsml, "modifyRequest");
    }

    public String getDn() {
        return dn;
    }

    public ModificationItem[] getModifications() {
        return mods;
    }

    public Element toDom(Document factory) {
        try {
            return DsmlEncoder.encodeModifyRequest(factory, dn, mods, getControls(), getRequestId());
        } catch (NamingException e) {
            throw new IllegalArgumentException("Attempting to encode invalid ModifyRequest: " + e);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }


}
