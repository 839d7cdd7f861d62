package com.sun.jndi.dsmlv2;

import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlImplConstants;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an array list of DSML v.2 requests, where each
 * element of the list is one of the following:
 * <ul>
 * <li>AbandonRequest
 * <li>AuthRequest
 * <li>CompareRequest
 * <li>SearchRequest
 * <li>add, modify, modifyDN, or del request
 * </ul>
 */

public class BatchRequest extends ArrayList {
    private String requestId;
    private AuthRequest auth;
    /**
     * True means exit on error, false means resume; the constants below give each boolean a name.
     */
    private boolean onError;
    private boolean responseOrder;
    private boolean processing;

    /**
     * Each pair of constants names the two values of one flag, so call sites can pass readable
     * names instead of bare true or false.
     */
    public static final boolean RESUME_ON_ERROR = false;
    public static final boolean EXIT_ON_ERROR = true;

    public static final boolean SEQUENTIAL_RESPONSE_ORDER = true;
    public static final boolean UNORDERED_RESPONSE_ORDER = false;

    public static final boolean SEQUENTIAL_PROCESSING = true;
    public static final boolean PARALLEL_PROCESSING = false;

    /**
     * Defaults are sequential processing, sequential response order and exit on error.
     */
    public BatchRequest(String requestId) {
        this(requestId, SEQUENTIAL_PROCESSING, SEQUENTIAL_RESPONSE_ORDER,
            EXIT_ON_ERROR);
    }

    public BatchRequest(String requestId, boolean processing,
                        boolean responseOrder, boolean onError) {
        this.requestId = requestId;
        this.processing = processing;
        this.responseOrder = responseOrder;
        this.onError = onError;
    }

    public static BatchRequest fromDom(Element batchRequest)
            throws NamingException {

        //requestID
        //processing
        //responseOrder
        //onError

        String batchRequestId = batchRequest.getAttribute("requestID");
        // getAttribute returns an empty string when the attribute is missing, so an absent
        // requestID is stored as null rather than as "".
        if (batchRequestId!=null && batchRequestId.length() == 0) {
            batchRequestId = null;
        }
        // Only the exact value "parallel" gives false (PARALLEL_PROCESSING). Any other value,
        // including a missing attribute, gives sequential; the next two flags follow the same
        // pattern with "unordered" and "resume".
        boolean batchProcessing = !"parallel".equals(
                batchRequest.getAttribute("processing"));

        boolean batchResponseOrder = !"unordered".equals(
                batchRequest.getAttribute("responseOrder"));

        boolean batchOnError = !"resume".equals(
                batchRequest.getAttribute("onError"));

        BatchRequest req =
            new BatchRequest(batchRequestId, batchProcessing,
                batchResponseOrder, batchOnError);

        for (Node child = batchRequest.getFirstChild();
             child != null; child = child.getNextSibling()) {

            // Text, whitespace and comment nodes between requests are skipped, and only elements
            // are decoded.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) child;
                // The element's own tag name tells the decoder which request type to build; a
                // child it cannot decode makes the NamingException propagate, and the partly built
                // batch is discarded.
                req.add(DsmlDecoder.decodeDsmlRequest(elem, elem.getTagName()));
            }
        }
        return req;
    }

    /**
     * Uses the first SOAP Body and the first batchRequest in the DSML core namespace beneath it.
     * Returns null when either is missing instead of throwing.
     */
    public static BatchRequest fromDomSoapEnvelope(Element envelope)
            throws NamingException {
        NodeList nl = envelope.getElementsByTagNameNS(
                BatchResponse.SOAP_NS_URI, "Body");
        if (nl != null && nl.getLength() > 0) {
            NodeList nl2 = ((Element)nl.item(0))
                    .getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                            "batchRequest");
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
        Element batchReq = DsmlEncoder.encodeBatchRequest(
                owner, getRequestId(), processing,
                responseOrder, onError, soapEnvelope
        );

        int top = size();

        // When an auth request is set, it is written before all list items.
        if (auth != null) {
            batchReq.appendChild(auth.toDom(owner));
        }

        for (int i = 0; i < top; i++) {
            Object req = get(i);
            Element elem = null;
            // Items must be SearchRequest or DsmlMessage instances; anything else throws
            // IllegalStateException midway, after earlier children have already been appended.
            if (req instanceof SearchRequest) {
                elem = ((SearchRequest) req).toDom(owner);
            } else if (req instanceof DsmlMessage) {
                elem = ((DsmlMessage) req).toDom(owner);
            } else {
                throw new IllegalStateException(
                    "Invalid item in BatchRequest: " + req);
            }
            batchReq.appendChild(elem);
        }
        return batchReq;
    }

    /**
     * Looks up an element stored in the context environment under BATCHREQ_PROP. A NamingException
     * from getEnvironment is swallowed, so it ends in the same IllegalArgumentException as a
     * missing value.
     */
    public static Element toDomFromContext(Context ctx) {

        Element retVal = null;
        try {
            retVal =
                    (Element) ctx.getEnvironment().get(
                            DsmlImplConstants.BATCHREQ_PROP
                    );
        } catch (NamingException ne) {}

        if (retVal != null) {
            return retVal;
        }

        throw new IllegalArgumentException("Context does not represent a list of "
                + "batchRequests");
    }

    /**
     * Builds the envelope in the batch element's own owner document. Because appendChild moves a
     * node that already has a parent, the batch element is detached from any previous parent and
     * placed under se:Body.
     */
    public static Element toDomSoapEnvelopeFromContext(Context ctx) {
        Node batchRequest = toDomFromContext(ctx);

        Document doc = batchRequest.getOwnerDocument();
        Element envelope = doc.createElementNS(
                BatchResponse.SOAP_NS_URI, "se:Envelope");
        Node soapBody = doc.createElementNS(
                BatchResponse.SOAP_NS_URI, "se:Body");

        // The explicit xmlns:se attribute declares the prefix used by both element names when the
        // tree is serialised.
        envelope.setAttribute("xmlns:se", BatchResponse.SOAP_NS_URI);
        envelope.appendChild(soapBody);
        soapBody.appendChild(batchRequest);

        return envelope;
    }

    public String toString() {
        // toString renders the bare batchRequest without a SOAP envelope.
        return DsmlIoUtil.stringifyDom(toDom(DsmlIoUtil.newDocument(), false));
    }
}
