/*
 * Holds the fields of a DSML errorResponse: request id, type, message and detail strings. It
 * converts to and from a DOM element through DsmlDecoder and DsmlEncoder. It is a standalone class
 * rather than a DsmlMessage, so it carries no controls.
 */
package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErrorResponse {
    private String message;
    private String requestId;
    private String type;
    private String[] detail;

    public ErrorResponse(String requestId, String type, String message,
                         String[] detail) {
        this.requestId = requestId;
        this.type = type;
        this.message = message;
        this.detail = detail;
    }

    public static ErrorResponse fromDom(Element dsmlMessage)
            throws NamingException {
        // The boolean passed to the decoder here matches the one BatchResponse uses for
        // errorResponse children.
        return DsmlDecoder.decodeErrorResponse(dsmlMessage, false);
    }

    public String[] getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getType() {
        return type;
    }

    public Element toDom(Document owner) {
        try {
            // The encoder receives this object and reads its values through the getters. A
            // NamingException becomes an IllegalArgumentException, so toString can also throw it.
            return DsmlEncoder.encodeErrorResponse(owner, this);
        } catch (NamingException ne) {
            throw new IllegalArgumentException(
                "Attempting to encode invalid response: " + ne);
        }
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument()));
    }
}
