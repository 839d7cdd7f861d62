package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtendedRequest extends DsmlMessage {
    private String oid;
    private byte[] value;

    public ExtendedRequest(String oid, byte[] value, String requestId,
                           Control[] controls) {
        super(requestId, controls);
        this.oid = oid;
        this.value = value;
    }

    public static ExtendedRequest fromDom(Element top)
            throws NamingException{
        return (ExtendedRequest) DsmlDecoder.decodeDsmlRequest(top,
            "extendedRequest");
    }

    /**
     * Returns the stored array itself, so changes made by the caller are visible in this request
     * and in later encodings.
     */
    public byte[] getEncodedValue() {
        return value;
    }

    public String getOid() {
        return oid;
    }

    public Element toDom(Document owner) {
        return DsmlEncoder.encodeExtendedRequest(owner, oid, value,
            getControls(), getRequestId());
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
