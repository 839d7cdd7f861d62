package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * authRequest carries only a principal besides the request id and controls shared by all messages.
 */
public class AuthRequest extends DsmlMessage {
    private String principal;

    public AuthRequest(String principal, String requestId, Control[] controls) {
        super(requestId, controls);
        this.principal = principal;
    }

    /**
     * The cast depends on the decoder returning an AuthRequest for "authRequest".
     */
    public static AuthRequest fromDom(Element top) throws NamingException {
        return (AuthRequest)
            DsmlDecoder.decodeDsmlRequest(top, "authRequest");
    }

    public String getPrincipal() {
        return principal;
    }

    public Element toDom(Document owner) {
        try {
            return DsmlEncoder.encodeAuthRequest(owner, principal, getControls(),
                getRequestId());
        } catch (NamingException ne) {
            throw new IllegalArgumentException(
                "Attempting to encode invalid AuthRequest: " + ne);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
