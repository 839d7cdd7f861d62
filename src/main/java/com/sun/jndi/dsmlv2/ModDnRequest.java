package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModDnRequest extends DsmlMessage {
    private String dn;
    private String newrdn;
    private String newsup;
    private boolean deleteOldRdn;

    public ModDnRequest(String dn, String newRdn, String newSup,
                        boolean deleteOldRdn, String requestId,
                        Control[] controls) {
        super(requestId, controls);
        this.dn = dn;
        this.newrdn = newRdn;
        this.newsup = newSup;
        this.deleteOldRdn = deleteOldRdn;
    }

    public static ModDnRequest fromDom(Element dsmlMessage)
            throws NamingException{
        // The tag passed is "modDNRequest", with capital DN, which must match the name the decoder
        // checks.
        return (ModDnRequest) DsmlDecoder
            .decodeDsmlRequest(dsmlMessage, "modDNRequest");
    }

    public String getDn() {
        return dn;
    }

    public String getNewRdn() {
        return newrdn;
    }

    public String getNewSuperior() {
        return newsup;
    }

    public boolean isDeleteOldRdn() {
        return deleteOldRdn;
    }

    public Element toDom(Document owner) {
        // The encoder takes deleteOldRdn before newsup, which is the reverse of the constructor's
        // order, so the arguments are swapped here.
        return DsmlEncoder.encodeModifyDnRequest(owner, dn, newrdn, deleteOldRdn,
            newsup, getControls(), getRequestId());
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
