/*
 * Builds the DSMLv2 request and response elements that the providers send, from JNDI names,
 * attributes, controls and results. Each public encode method first calls createMessage, which
 * adds the optional requestID and one control child per Control, and then adds its own attributes
 * and children. Every value, text or binary, goes through encodeAttributeValue, which picks base64
 * or plain text, and entry attributes go through appendAttributes and encodeAttribute. The class
 * keeps no state, so calls can be made in any order, but the document passed in must be the one
 * the caller later appends the element to.
 */
package com.sun.jndi.dsmlv2.util;

import com.sun.jndi.dsmlv2.ErrorResponse;
import com.sun.jndi.dsmlv2.ExtendedResponse;
import com.sun.jndi.dsmlv2.LdapResult;
import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.SearchResultEntry;
import com.sun.jndi.dsmlv2.SearchResultReference;

import java.util.Base64;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers that build DSMLv2 DOM elements from requests and results; the inverse of
 * DsmlDecoder. Every element is created in the given document, in the DSML core namespace, and is
 * returned unattached.
 */
public final class DsmlEncoder {

    /**
     * Namespace of every element built here, so a reader can match elements by namespace and local
     * name.
     */
    private static final String DSML_NS = "urn:oasis:names:tc:DSML:2:0:core";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    /**
     * DOM needs this namespace on any attribute named xmlns:..., which is how encodeAttributeValue
     * declares the xsd prefix.
     */
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private DsmlEncoder() {}

    /**
     * The name has no prefix, so the element sits in the DSML namespace without depending on what
     * the caller's document declares.
     */
    private static Element createElement(Document doc, String name) {
        return doc.createElementNS(DSML_NS, name);
    }

    /**
     * Creates a request or response element with its optional requestID and its controls.
     */
    private static Element createMessage(Document doc, String name, Control[] controls,
            String requestId) {
        Element el = createElement(doc, name);
        // With a null id no requestID attribute is written at all, rather than an empty one.
        if (requestId != null) {
            el.setAttribute("requestID", requestId);
        }
        if (controls != null) {
            // Controls come out in array order, ahead of any child the caller adds afterwards.
            for (int i = 0; i < controls.length; i++) {
                Element control = createElement(doc, "control");
                control.setAttribute("type", controls[i].getID());
                // Criticality is always written, even for a non-critical control, as the literal
                // "true" or "false".
                control.setAttribute("criticality",
                    controls[i].isCritical() ? "true" : "false");
                // A control with no encoded value gets no controlValue child; a present value is a
                // byte[] and so goes out as base64.
                if (controls[i].getEncodedValue() != null) {
                    control.appendChild(encodeAttributeValue(doc, "controlValue",
                        controls[i].getEncodedValue()));
                }
                el.appendChild(control);
            }
        }
        return el;
    }

    /**
     * The soapEnvelope flag tells whether the batch goes into a SOAP Body. The element is the
     * same either way, since every element carries its own namespace.
     */
    public static Element encodeBatchRequest(Document doc, String batchId, boolean processing,
            boolean responseOrder, boolean onError, boolean soapEnvelope) {
        // The batch id is stored as requestID. The flags map true/false as follows: processing to
        // sequential/parallel, responseOrder to sequential/unordered, onError to exit/resume.
        Element el = createMessage(doc, "batchRequest", null, batchId);
        el.setAttribute("processing", processing ? "sequential" : "parallel");
        el.setAttribute("responseOrder", responseOrder ? "sequential" : "unordered");
        el.setAttribute("onError", onError ? "exit" : "resume");
        return el;
    }

    public static Element encodeBatchResponse(Document doc, String requestId,
            boolean soapEnvelope) {
        return createMessage(doc, "batchResponse", null, requestId);
    }

    public static Element encodeAddRequest(Document doc, String dn, Attributes attrs,
            Control[] controls, String requestId) throws NamingException {
        Element el = createMessage(doc, "addRequest", controls, requestId);
        el.setAttribute("dn", dn);
        // When attrs is null the request is written with a dn and no attr children.
        appendAttributes(doc, el, attrs);
        return el;
    }

    public static Element encodeDelRequest(Document doc, String dn, Control[] controls,
            String requestId) {
        Element el = createMessage(doc, "delRequest", controls, requestId);
        el.setAttribute("dn", dn);
        return el;
    }

    public static Element encodeModifyRequest(Document doc, String dn, ModificationItem[] mods,
            Control[] controls, String requestId) throws NamingException {
        Element el = createMessage(doc, "modifyRequest", controls, requestId);
        el.setAttribute("dn", dn);
        // Each ModificationItem becomes one modification element that holds the attribute name and
        // its values, and the operation is added after the values. For example, REMOVE_ATTRIBUTE
        // gives operation="delete".
        for (int i = 0; i < mods.length; i++) {
            Element mod = encodeAttribute(doc, "modification", mods[i].getAttribute());
            String operation;
            switch (mods[i].getModificationOp()) {
            case DirContext.ADD_ATTRIBUTE:
                operation = "add";
                break;
            case DirContext.REPLACE_ATTRIBUTE:
                operation = "replace";
                break;
            case DirContext.REMOVE_ATTRIBUTE:
                operation = "delete";
                break;
            default:
                // An unknown operation code ends the whole encoding with this exception, so the
                // partly built element never reaches the caller.
                throw new NamingException("Invalid modification operation: "
                    + mods[i].getModificationOp());
            }
            mod.setAttribute("operation", operation);
            el.appendChild(mod);
        }
        return el;
    }

    public static Element encodeModifyDnRequest(Document doc, String dn, String newRdn,
            boolean deleteOldRdn, String newSuperior, Control[] controls, String requestId) {
        Element el = createMessage(doc, "modDNRequest", controls, requestId);
        el.setAttribute("dn", dn);
        el.setAttribute("newrdn", newRdn);
        el.setAttribute("deleteoldrdn", deleteOldRdn ? "true" : "false");
        // With no new superior the attribute is left out, and no empty value is written.
        if (newSuperior != null) {
            el.setAttribute("newSuperior", newSuperior);
        }
        return el;
    }

    public static Element encodeCompareRequest(Document doc, String dn, String attrId,
            String value, Control[] controls, String requestId) throws NamingException {
        Element el = createMessage(doc, "compareRequest", controls, requestId);
        el.setAttribute("dn", dn);
        // The assertion is a single element named after attrId that holds one value child.
        el.appendChild(encodeAva(doc, "assertion", attrId, value));
        return el;
    }

    /**
     * The scope and deref names come from DsmlConstants; the limits are written as
     * SearchControls holds them.
     */
    public static Element encodeSearchRequest(Document doc, String dn, String filter,
            SearchControls cons, int derefAliases, boolean typesOnly, Control[] controls,
            String requestId) throws NamingException {
        Element el = createMessage(doc, "searchRequest", controls, requestId);
        el.setAttribute("dn", dn);
        // The scope and the deref value index the DsmlConstants arrays, so the scope must be 0 to
        // 2 and derefAliases 0 to 3, or an ArrayIndexOutOfBoundsException results. For example,
        // SearchControls.SUBTREE_SCOPE (2) gives "wholeSubtree".
        el.setAttribute("scope", DsmlConstants.SEARCH_SCOPE[cons.getSearchScope()]);
        el.setAttribute("derefAliases", DsmlConstants.SEARCH_DEREF[derefAliases]);
        // Both limits are copied from SearchControls without any conversion, so a zero count limit
        // is written as "0".
        el.setAttribute("sizeLimit", Long.toString(cons.getCountLimit()));
        el.setAttribute("timeLimit", Integer.toString(cons.getTimeLimit()));
        el.setAttribute("typesOnly", typesOnly ? "true" : "false");
        // DsmlFilter turns the filter string into a child element, and it must come before the
        // attributes element.
        el.appendChild(DsmlFilter.encodeSearchFilter(doc, filter));

        String[] returning = cons.getReturningAttributes();
        // A null list means all attributes and writes no attributes element. An empty array writes
        // an empty attributes element, which asks for none.
        if (returning != null) {
            Element attributes = createElement(doc, "attributes");
            for (int i = 0; i < returning.length; i++) {
                Element attribute = createElement(doc, "attribute");
                attribute.setAttribute("name", returning[i]);
                attributes.appendChild(attribute);
            }
            el.appendChild(attributes);
        }
        return el;
    }

    public static Element encodeExtendedRequest(Document doc, String oid, byte[] value,
            Control[] controls, String requestId) {
        Element el = createMessage(doc, "extendedRequest", controls, requestId);
        // The OID is a String and so is written as text, while a request value is a byte[] and is
        // written as base64.
        el.appendChild(encodeAttributeValue(doc, "requestName", oid));
        if (value != null) {
            el.appendChild(encodeAttributeValue(doc, "requestValue", value));
        }
        return el;
    }

    public static Element encodeAuthRequest(Document doc, String principal,
            Control[] controls, String requestId) throws NamingException {
        Element el = createMessage(doc, "authRequest", controls, requestId);
        el.setAttribute("principal", principal);
        return el;
    }

    public static Element encodeAbandonRequest(Document doc, String abandonId,
            Control[] controls, String requestId) {
        Element el = createMessage(doc, "abandonRequest", controls, requestId);
        el.setAttribute("abandonID", abandonId);
        return el;
    }

    /**
     * The element is named by the result's response type.
     */
    public static Element encodeLdapResult(Document doc, LdapResult result)
            throws NamingException {
        // The element takes its name from the result's response type, so one method encodes every
        // LdapResult kind.
        return encodeResult(doc, result.getResponseType(), result);
    }

    private static Element encodeResult(Document doc, String name, LdapResult result) {
        // Children are written in a fixed order: controls, resultCode, errorMessage, then one
        // referral per URL. The resultCode element holds the number in decimal and gets descr only
        // when a description is set.
        Element el = createMessage(doc, name, result.getControls(), result.getRequestId());
        if (result.getMatchedDn() != null) {
            el.setAttribute("matchedDN", result.getMatchedDn());
        }
        Element code = createElement(doc, "resultCode");
        code.setAttribute("code", Integer.toString(result.getResultCode()));
        if (result.getResultDescription() != null) {
            code.setAttribute("descr", result.getResultDescription());
        }
        el.appendChild(code);
        if (result.getErrorMessage() != null) {
            el.appendChild(encodeAttributeValue(doc, "errorMessage", result.getErrorMessage()));
        }
        String[] referrals = result.getReferrals();
        // The null check sits in the loop condition, so a null array gives no referral children.
        for (int i = 0; referrals != null && i < referrals.length; i++) {
            el.appendChild(encodeAttributeValue(doc, "referral", referrals[i]));
        }
        return el;
    }

    public static Element encodeExtendedResponse(Document doc, ExtendedResponse response)
            throws NamingException {
        // responseName and response are appended after the common result children, and each is
        // written only when present.
        Element el = encodeLdapResult(doc, response);
        if (response.getOid() != null) {
            el.appendChild(encodeAttributeValue(doc, "responseName", response.getOid()));
        }
        if (response.getEncodedValue() != null) {
            el.appendChild(encodeAttributeValue(doc, "response", response.getEncodedValue()));
        }
        return el;
    }

    public static Element encodeErrorResponse(Document doc, ErrorResponse response)
            throws NamingException {
        // An errorResponse carries an id, but no controls are ever written for it.
        Element el = createMessage(doc, "errorResponse", null, response.getRequestId());
        if (response.getType() != null) {
            el.setAttribute("type", response.getType());
        }
        if (response.getMessage() != null) {
            el.appendChild(encodeAttributeValue(doc, "message", response.getMessage()));
        }
        String[] detail = response.getDetail();
        // There is one detail element per string, and a null array gives none.
        for (int i = 0; detail != null && i < detail.length; i++) {
            el.appendChild(encodeAttributeValue(doc, "detail", detail[i]));
        }
        return el;
    }

    public static Element encodeSearchEntry(Document doc, SearchResultEntry entry)
            throws NamingException {
        // The entry's own controls and requestID are kept, unlike the enumeration overload below.
        return encodeEntry(doc, entry.getDn(), entry.getAttributes(), entry.getControls(),
            entry.getRequestId());
    }

    private static Element encodeEntry(Document doc, String dn, Attributes attrs,
            Control[] controls, String requestId) throws NamingException {
        Element el = createMessage(doc, "searchResultEntry", controls, requestId);
        el.setAttribute("dn", dn);
        appendAttributes(doc, el, attrs);
        return el;
    }

    public static Element encodeSearchReference(Document doc, SearchResultReference reference)
            throws NamingException {
        Element el = createMessage(doc, "searchResultReference", reference.getControls(),
            reference.getRequestId());
        String[] refs = reference.getReferrals();
        // Each referral URL becomes its own ref element, in array order.
        for (int i = 0; refs != null && i < refs.length; i++) {
            el.appendChild(encodeAttributeValue(doc, "ref", refs[i]));
        }
        return el;
    }

    /**
     * Entries, then references, then the searchResultDone that the response itself holds.
     */
    public static Element encodeSearchResponse(Document doc, SearchResponse response)
            throws NamingException {
        // The response object also serves as the LdapResult of its closing searchResultDone, whose
        // requestID comes from getRequestId, while the searchResponse element uses
        // getSearchResponseRequestId.
        Element el = createMessage(doc, "searchResponse", null,
            response.getSearchResponseRequestId());
        SearchResultEntry[] entries = response.getSearchResults();
        for (int i = 0; entries != null && i < entries.length; i++) {
            el.appendChild(encodeSearchEntry(doc, entries[i]));
        }
        SearchResultReference[] refs = response.getSearchReferences();
        for (int i = 0; refs != null && i < refs.length; i++) {
            el.appendChild(encodeSearchReference(doc, refs[i]));
        }
        // searchResultDone has to come last, after every entry and reference.
        el.appendChild(encodeResult(doc, "searchResultDone", response));
        return el;
    }

    /**
     * Encodes search results as a searchResponse ended by a successful searchResultDone. A
     * relative name is made a full DN under baseDn.
     */
    public static Element encodeSearchResponse(Document doc, NamingEnumeration results,
            String baseDn) throws NamingException {
        // The searchResponse gets no requestID, and neither do its entries or its done element.
        Element el = createMessage(doc, "searchResponse", null, null);
        // The loop reads the enumeration to its end, so the caller cannot iterate it again
        // afterwards.
        while (results.hasMore()) {
            SearchResult result = (SearchResult) results.next();
            String dn = result.getName();
            // An absolute result uses its full name. A relative empty name is the base itself.
            // Otherwise baseDn is appended: for example, name "cn=a" with baseDn "o=x" gives
            // "cn=a,o=x", and a null or empty baseDn leaves "cn=a" unchanged.
            if (!result.isRelative()) {
                dn = result.getNameInNamespace();
            } else if (dn.length() == 0) {
                dn = baseDn;
            } else if (baseDn != null && baseDn.length() > 0) {
                dn = dn + "," + baseDn;
            }
            el.appendChild(encodeEntry(doc, dn, result.getAttributes(), null, null));
        }
        // The done element always reports code 0 "success". A failure ends the loop with a
        // NamingException from hasMore or next instead.
        el.appendChild(encodeResult(doc, "searchResultDone",
            new LdapResult("searchResultDone", 0, "success", null, null, null, null, null)));
        return el;
    }

    /**
     * A byte[] value is written as base64 with xsi:type="xsd:base64Binary"; anything else as
     * its text.
     */
    public static Element encodeAttributeValue(Document doc, String tag, Object value) {
        Element el = createElement(doc, tag);
        String text;
        if (value instanceof byte[]) {
            // The xsd prefix is declared on the element itself, so the prefix inside the xsi:type
            // value resolves wherever the element is placed.
            el.setAttributeNS(XMLNS_NS, "xmlns:xsd", XSD_NS);
            el.setAttributeNS(XSI_NS, "xsi:type", "xsd:base64Binary");
            text = Base64.getEncoder().encodeToString((byte[]) value);
        } else {
            // String.valueOf turns a null value into the text "null", not into an empty element.
            text = String.valueOf(value);
        }
        el.appendChild(doc.createTextNode(text));
        return el;
    }

    /**
     * An attribute value assertion: the filterOp element named attrId, holding one value.
     */
    public static Element encodeAva(Document doc, String filterOp, String attrId,
            Object value) {
        Element el = createElement(doc, filterOp);
        el.setAttribute("name", attrId);
        el.appendChild(encodeAttributeValue(doc, "value", value));
        return el;
    }

    private static Element encodeAttribute(Document doc, String tag, Attribute attr)
            throws NamingException {
        Element el = createElement(doc, tag);
        el.setAttribute("name", attr.getID());
        // Each value in the attribute gets one value child, and an attribute with no values gives
        // an element that carries only its name.
        for (NamingEnumeration values = attr.getAll(); values.hasMore();) {
            el.appendChild(encodeAttributeValue(doc, "value", values.next()));
        }
        return el;
    }

    private static void appendAttributes(Document doc, Element el, Attributes attrs)
            throws NamingException {
        // A null set adds nothing, which lets add requests and entries pass null.
        if (attrs == null) {
            return;
        }
        for (NamingEnumeration all = attrs.getAll(); all.hasMore();) {
            el.appendChild(encodeAttribute(doc, "attr", (Attribute) all.next()));
        }
    }
}
