/*
 * Holds the id of the operation to abandon, plus the inherited request id and controls, and
 * converts it to and from a DOM element. Decoding goes through DsmlDecoder with the tag
 * "abandonRequest", encoding through DsmlEncoder, and toString serialises a freshly encoded
 * element.
 */
package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AbandonRequest extends DsmlMessage {
    private String abandonId;

    public AbandonRequest(String abandonId, String requestId,
                          Control[] controls) {
        super(requestId, controls);
        this.abandonId = abandonId;
    }

    public static AbandonRequest fromDom(Element dsmlMessage)
            throws NamingException {
        // The cast throws ClassCastException if the decoder returns another type for this tag.
        return (AbandonRequest)
            DsmlDecoder.decodeDsmlRequest(dsmlMessage, "abandonRequest");
    }

    public String getAbandonId() {
        return abandonId;
    }

    public Element toDom(Document owner) {
        return DsmlEncoder.encodeAbandonRequest(owner, abandonId,
            getControls(), getRequestId());
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
