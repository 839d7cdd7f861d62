package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LdapResult extends DsmlMessage {
    private String[] referrals;
    private int resultCode;
    private String responseType;
    private String resultDescr;
    private String errorMsg;
    private String matchedDn;

    /**
     * Copies every field from another result; the referrals and controls arrays are shared, not
     * cloned.
     */
    protected LdapResult(LdapResult result) {
        super(result.getRequestId(), result.getControls());
        this.responseType = result.responseType;
        this.resultCode = result.resultCode;
        this.resultDescr = result.resultDescr;
        this.errorMsg = result.errorMsg;
        this.matchedDn = result.matchedDn;
        this.referrals = result.referrals;
    }

    public LdapResult(String responseType, int resultCode,
                      String resultDescr, String errorMsg, String matchedDn,
                      String[] referrals, String requestId, Control[] controls) {
        super(requestId, controls);
        this.responseType = responseType;
        this.resultCode = resultCode;
        this.resultDescr = resultDescr;
        this.errorMsg = errorMsg;
        this.matchedDn = matchedDn;
        this.referrals = referrals;
    }

    /**
     * Note that the root/top element may not be ldap result.
     * This may be the case if this element is part of a searchResponse
     * and is an object inside of a list as the root element would then
     * be an object type.
     */

    public static LdapResult fromDom(Element response) throws NamingException{
        // Passing the element's own tag name lets one decoder build results for any response
        // element, for example "delResponse".
        return DsmlDecoder.decodeLdapResult(response, response.getTagName());
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public String getMatchedDn() {
        return matchedDn;
    }

    public String[] getReferrals() {
        return referrals;
    }

    public String getResponseType() {
        return responseType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDescription() {
        return resultDescr;
    }

    /**
     * Only a result code of 0 counts as success; every non-zero code returns false.
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }

    public Element toDom(Document owner) {
        try {
            return DsmlEncoder.encodeLdapResult(owner, this);
        } catch (NamingException ne) {
            throw new IllegalArgumentException(
                    "Attempting to encode invalid response: " + ne);
        }
    }

    public String toString() {
        return toString(this);
    }

    static String toString(LdapResult result) {
        return DsmlIoUtil.stringifyDom(result.toDom(DsmlIoUtil.newDocument()));
    }
}
