package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlEncoder;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ExtendedResponse extends LdapResult {
    private byte[] responseVal;
    private String oid;

    public ExtendedResponse(String oid, byte[] responseVal,
                            int resultCode, String resultDescr,
                            String errMsg, String requestId, String matchedDn,
                            String[] referrals, Control[] controls) {
        // The constructor takes requestId before matchedDn, but the superclass takes matchedDn and
        // referrals first, so the arguments are reordered here.
        super("extendedResponse", resultCode, resultDescr, errMsg, matchedDn,
            referrals, requestId, controls);
        this.oid = oid;
        this.responseVal = responseVal;
    }

    public byte[] getEncodedValue() {
        return responseVal;
    }

    public String getOid() {
        return oid;
    }

    public Element toDom(Document owner) {
        try {
            return DsmlEncoder.encodeExtendedResponse(owner, this);
        } catch (NamingException ne) {
            throw new IllegalArgumentException(
                    "Attempting to encode invalid response: " + ne);
        }
    }
}
