package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import java.util.ArrayList;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an array list of DSML v.2 responses, where each
 * element of the list is one of the following:
 * <ul>
 * <li>ExtendedResponse
 * <li>SearchResponse
 * <li>ErrorResponse
 * <li>LdapResult
 * </ul>
 */

public class BatchResponse extends ArrayList {
    /**
     * SOAP 1.1 envelope namespace, shared with BatchRequest for locating and building Envelope and
     * Body elements.
     */
    static final String SOAP_NS_URI=
        "http://schemas.xmlsoap.org/soap/envelope/";
    private String requestId;

    public BatchResponse(String requestId) {
        this.requestId = requestId;
    }

    public static BatchResponse fromDom(Element batchResponse)
            throws NamingException {

        String batchResponseId = batchResponse.getAttribute("requestID");
        // A missing requestID attribute reads as an empty string and is stored as null.
        if (batchResponseId != null && batchResponseId.length() == 0) {
            batchResponseId = null;
        }
        BatchResponse resp = new BatchResponse(batchResponseId);

        for (Node child = batchResponse.getFirstChild();
             child != null; child = child.getNextSibling()) {

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) child;

                String name = elem.getTagName();
                Object o;
                // endsWith matches both bare and prefixed qualified names, such as
                // "dsml:searchResponse". Every element that is neither a search nor an error
                // response, for example an addResponse, is decoded as an LdapResult whose response
                // type is its tag name.
                if (name.endsWith("searchResponse")) {
                    o = DsmlDecoder.decodeSearchResponse(elem);
                } else if (name.endsWith("errorResponse")) {
                    o = DsmlDecoder.decodeErrorResponse(elem, false);
                } else {
                    o = DsmlDecoder.decodeLdapResult(elem, name);
                }
                resp.add(o);
            }
        }        
        return resp;
    }

    /**
     * Returns null when no SOAP Body or no core-namespace batchResponse is found; otherwise the
     * first match is decoded.
     */
    public static BatchResponse fromDomSoapEnvelope(Element envelope)
            throws NamingException {
        NodeList nl = envelope.getElementsByTagNameNS(SOAP_NS_URI, "Body");
        if (nl != null && nl.getLength() > 0) {
            NodeList nl2 = ((Element)nl.item(0))
                    .getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                            "batchResponse");
            if (nl2 != null && nl2.getLength() > 0) {
                return fromDom((Element)nl2.item(0));
            }
        }
        return null;
    }

    public String getRequestId() {
        return requestId;
    }

    public Element toDom(Document owner, boolean soapEnvelope) {

        Element batchResp = DsmlEncoder.encodeBatchResponse(owner,
            getRequestId(), soapEnvelope);

        int top = size();

        for (int i = 0; i < top; i++) {
            Object resp = get(i);
            Element elem;
            // ErrorResponse does not extend DsmlMessage, so it needs its own branch; LdapResult
            // and its subclasses fall through to the DsmlMessage case.
            if (resp instanceof SearchResponse) {
                elem = ((SearchResponse) resp).toDom(owner);
            } else if (resp instanceof ErrorResponse){
                elem = ((ErrorResponse)resp).toDom(owner);
            } else if (resp instanceof DsmlMessage) {
                elem = ((DsmlMessage) resp).toDom(owner);
            } else {
                // An unsupported item aborts encoding with an unchecked exception after earlier
                // items were already appended.
                throw new IllegalStateException(
                    "Invalid item in BatchResponse: " + resp);
            }
            batchResp.appendChild(elem);
        }
        return batchResp;
    }

    public String toString() {
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument(), false));
    }
}
