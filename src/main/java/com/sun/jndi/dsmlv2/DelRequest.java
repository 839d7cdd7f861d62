/*
 * Holds the DN of a DSML delRequest and converts it to and from a DOM element. Decoding uses the
 * tag "delRequest" through DsmlDecoder, and encoding goes through DsmlEncoder with the inherited
 * controls and request id.
 */
package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DelRequest extends DsmlMessage {
    private String dn;

    public DelRequest(String dn, String requestId, Control[] controls) {
        super(requestId, controls);
        this.dn = dn;
    }

    public static DelRequest fromDom(Element top) throws NamingException {
        return (DelRequest) DsmlDecoder.decodeDsmlRequest(top, "delRequest");
    }

    public String getDn() {
        return dn;
    }

    public Element toDom(Document owner) {
        return DsmlEncoder.encodeDelRequest(owner, dn, getControls(),
            getRequestId());
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
