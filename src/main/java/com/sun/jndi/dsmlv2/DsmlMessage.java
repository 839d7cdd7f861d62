package com.sun.jndi.dsmlv2;

import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the abstract form of a DSML v.2 request or
 * response, and is extended by:
 * <ul>
 * <li>AddRequest
 * <li>DelRequest
 * <li>ModifyRequest
 * <li>AuthRequest
 * <li>AbandonRequest
 * <li>ExtendedRequest
 * <li>CompareRequest
 * <li>ModDnRequest
 * <li>LdapResult
 * </ul>
 */

public abstract class DsmlMessage {
    /**
     * The controls array is stored and returned by reference, so callers share it with this
     * message.
     */
    private Control[] controls;
    private String requestId;

    protected DsmlMessage(String requestId, Control[] controls) {
        this.requestId = requestId;
        this.controls = controls;
    }

    public Control[] getControls() {
        return controls;
    }

    public String getRequestId() {
        return requestId;
    }
    /**
     * Implementations build their element in owner. They can report failure only through unchecked
     * exceptions.
     */
    public abstract Element toDom(Document owner);
}
