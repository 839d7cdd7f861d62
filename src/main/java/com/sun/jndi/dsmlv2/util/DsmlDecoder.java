package com.sun.jndi.dsmlv2.util;

import com.sun.jndi.dsmlv2.AbandonRequest;
import com.sun.jndi.dsmlv2.AddRequest;
import com.sun.jndi.dsmlv2.AuthRequest;
import com.sun.jndi.dsmlv2.CompareRequest;
import com.sun.jndi.dsmlv2.DelRequest;
import com.sun.jndi.dsmlv2.ErrorResponse;
import com.sun.jndi.dsmlv2.ExtendedRequest;
import com.sun.jndi.dsmlv2.ExtendedResponse;
import com.sun.jndi.dsmlv2.LdapResult;
import com.sun.jndi.dsmlv2.ModDnRequest;
import com.sun.jndi.dsmlv2.ModifyRequest;
import com.sun.jndi.dsmlv2.SearchRequest;
import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.SearchResultEntry;
import com.sun.jndi.dsmlv2.SearchResultReference;
import com.sun.jndi.ldap.BasicControl;
import com.sun.jndi.toolkit.chars.BASE64Decoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that turn DSMLv2 DOM elements into request and result objects. Every lookup uses
 * getElementsByTagNameNS with the DSML core namespace, which matches descendants at any depth in
 * document order, not just direct children, so item(0) is the first such element anywhere below
 * the given one.
 */
public final class DsmlDecoder {

    /**
     * Only static methods; no instances are created.
     */
    private DsmlDecoder() {}

    /**
     * Decodes a batch response element and returns an LdapResult object.
     * 'types' is an array of the valid response types.  It is used to
     * find the return type of the batch response.
     */
    public static LdapResult decodeDsmlResponse(Element el, String types[]) throws NamingException {
        // The types are tried from last to first, and the first one found is decoded, so when
        // several listed types appear in the batch, the one later in the array wins. A
        // searchResponse type is decoded with its entries, references and done result; any other
        // type is decoded as a plain LdapResult.
        for (int i = types.length - 1; i >= 0; i--) {
            String type = types[i];
            NodeList nl =
                    el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", type);
            // Is this the type of the response?
            if (nl != null && nl.getLength() > 0) {
                // Is it a searchResponse or a generic response?
                if (type.endsWith("searchResponse")) {
                    // Decode the searchResponse
                    return decodeSearchResponse((Element)nl.item(0));
                } else {
                    // Decode the generic response (LdapResult)
                    return decodeLdapResult((Element)nl.item(0), type);
                }
            }
        }

        // Check if it is an error response
        NodeList errorList = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "errorResponse");
        // An errorResponse is looked at only when none of the listed types matched.
        if (errorList != null && errorList.getLength() > 0) {
            // Decode it
            decodeErrorResponse((Element)errorList.item(0), true);
            // decodeErrorResponse always throws when its flag is true, so this null is never
            // actually returned.
            return null;
        } else {
            // The types array must hold at least one element, because stringifyArray reads
            // types[0] to size its buffer.
            throw new CommunicationException("batchResponse contained no " +
                "relevant response types " + stringifyArray(types) + " nor an " +
                "errorResponse");
        }
    }

    private static String stringifyArray(String[] types) {
        // types[0] only sets the initial capacity. Names are appended with no separator, so
        // {"a","b"} gives "ab".
        StringBuffer b = new StringBuffer(types[0].length());
        for (int i = 0; i < types.length; i++) {
            b.append(types[i]);
        }
        return b.toString();
    }

    /**
     * Decodes an error response.
     *
     * @param el  The ErrorResponse element to extract information from.
     * @param throwException
     *            If true, throw a CommunicationException if errorResponse is well-formed.
     *            Else return an instance of ErrorResponse.
     *
     * @return an instance of ErrorResponse if 'throwException' is false.
     */
     public static ErrorResponse decodeErrorResponse(Element el,
        boolean throwException)
        throws NamingException {

        // Server did not process request
        String requestID = el.getAttribute("requestID");
        // DOM getAttribute returns "" for an absent attribute, so absent and empty both become
        // null here. The same step recurs for other optional attributes below.
        requestID = (requestID != null && requestID.length() == 0) ? null : requestID;

        // Extract the type
        String errType = el.getAttribute("type");
        errType = (errType != null && errType.length() == 0) ? null : errType;

        // Extract the message
        String errMsg = null;
        NodeList messageList = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "message");
        if (messageList != null && messageList.getLength() > 0) {
            errMsg = getTextFromElement(messageList.item(0));
        }

        // Extract any details
        String[] details = null;
        NodeList nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "detail");
        if (nl != null && nl.getLength() > 0) {
            details = new String[nl.getLength()];

            for (int i = 0; i < nl.getLength(); i++) {
                details[i] = getTextFromElement(nl.item(i));
            }
        }

        // Throw the exception
        if (throwException) {
            // Example: type "other", requestID "7" and message "x" give "[DSML: error type other -
            // request id = 7] message = x", followed by one " detail = ..." for each detail
            // element.
            StringBuffer message = new StringBuffer("[DSML: error type ");
            if (errType != null) {
                message.append(errType);
            }
            if (requestID != null) {
                message.append(" - request id = ");
                message.append(requestID);
            }
            message.append("]");

            if (errMsg != null && errMsg.length() != 0) {
                message.append(" message = ");
                message.append(errMsg);
            }
            if (details != null && details.length != 0) {
                for (int i = 0; i < details.length; i++) {
                    message.append(" detail = ");
                    message.append(details[i]);
                }
            }
            throw new CommunicationException(message.toString());
        }
        return new ErrorResponse(requestID, errType, errMsg, details);
    }

    /**
     * Decodes an LdapResult response.
     *
     * @param el  The element which contains the LdapResult data. Its
     * name is specified in 'type'.
     * @param type The reponse element name.
     * @return an LdapResult instance.
     */
    public static LdapResult decodeLdapResult(Element el, String type)
        throws NamingException {


        // Decode the result code
        int        code  = -1;
        String     descr = null;
        NodeList   nl    = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                "resultCode");

        // Without a resultCode element the code stays -1 and descr stays null. If the element is
        // present, its code attribute must be a non-empty decimal int, or a CommunicationException
        // is thrown.
        if (nl != null && nl.getLength() > 0) {
            Element rcEl = (Element)nl.item(0);
            String  rc   = rcEl.getAttribute("code");
            descr = rcEl.getAttribute("descr");
            descr = descr != null && descr.length() == 0 ? null : descr;

            if (rc == null || rc.length() == 0) {
                throw new CommunicationException("Result code not found in response");
            }

            try {
                code = Integer.parseInt(rc);
            } catch (NumberFormatException e) {
                CommunicationException ce =
                        new CommunicationException("Result code is non-Integer: " + rc);
                ce.setRootCause(e);
                throw ce;
            }
        }

        // Decode the error message
        String error = null;
        nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "errorMessage");
        if (nl != null && nl.getLength() > 0) {
            // Decode this if it is present
            error = getTextFromElement(nl.item(0));
        }

        // Decode the request id
        String requestID = el.getAttribute("requestID");
        requestID = (requestID != null && requestID.length() == 0) ? null : requestID;

        // Decode the matched DN
        String matchedDN = el.getAttribute("matchedDN");
        matchedDN = (matchedDN != null && matchedDN.length() == 0) ? null : matchedDN;

        // Decode the referrals from the ref elements
        String referrals[] = decodeReferrals(el);


        // Decode the controls
        Control controls[] = decodeControls(el);


        // Is this an extendedResponse?
        if (type.endsWith("extendedResponse")) {
            // Ok, extract the OID
            String oid = null;
            nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "responseName");
            if (nl != null && nl.getLength() > 0) {
                oid = getTextFromElement(nl.item(0));
            }

            // Extract the response data
            byte[] value = null;
            nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "response");

            if (nl != null && nl.getLength() > 0) {
                // Data is present
                value = (byte[])decodeAny((Element)nl.item(0), false);
            }
            return new ExtendedResponse(oid, value, code, descr, error,
                    requestID, matchedDN, referrals, controls);
        } else {
            // Normal response
            return new LdapResult(type, code, descr, error, matchedDN, referrals, requestID, controls);
        }
    }

    /**
     * Decodes a searchResponse.
     *
     * @param el  The SearchResponse element to extract information from.
     * @return a SearchResponse instance.
     */
    public static SearchResponse decodeSearchResponse(Element el)
        throws NamingException {

        // SearchResponse should contain 0 or more searchResultEntry or
        // searchResultReference responses, and exactly one
        // searchResultDone response.

        // Extract the request id
        String requestID = el.getAttribute("requestID");
        requestID = (requestID != null && requestID.length() == 0) ? null : requestID;

        // Extract the searchResultEntry responses
        String responseType = "searchResultEntry";
        NodeList nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", responseType);
        // Only doneCount starts at 0. This keeps the "missing" message correct when the
        // searchResultDone lookup finds nothing and the count is never assigned.
        int entryCount, refCount, doneCount = 0;
        SearchResultEntry[] resultEntries = null;
        if (nl != null && (entryCount = nl.getLength()) > 0) {
            resultEntries = new SearchResultEntry[entryCount];
            for (int i = 0; (i < entryCount); i++) {
                Element resultEl = (Element)nl.item(i);
                String reqID = resultEl.getAttribute("requestID");
                reqID = (reqID != null && reqID.length() == 0) ? null : reqID;

                // Extract any controls
                Control[] controls = decodeControls(resultEl);

                String dn = resultEl.getAttribute("dn");

                // Extract the attributes
                Attributes attrs = null;
                NodeList attrList = resultEl.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "attr");

                // refCount is reused here as the attr count of the current entry.
                if (attrList != null && (refCount = attrList.getLength()) > 0) {
                    attrs = new BasicAttributes(true);

                    for (int j = 0; j < refCount; j++) {
                        decodeAttribute(attrs, (Element)attrList.item(j));
                    }
                }
                // attrs stays null for an entry with no attr elements, and dn is "" when the
                // attribute is absent.
                resultEntries[i] = new SearchResultEntry(dn, attrs, reqID, controls);
            }
        }

        // Entries collected.  Gather references
        responseType = "searchResultReference";
        nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", responseType);
        SearchResultReference[] resultReferences = null;

        // entryCount is reused for the number of searchResultReference elements.
        if (nl != null && (entryCount = nl.getLength()) > 0) {
            resultReferences = new SearchResultReference[entryCount];
            for (int i = 0; i < entryCount; i++) {
                Element resElement = (Element)nl.item(i);

                String reqID = resElement.getAttribute("requestID");
                reqID = (reqID != null && reqID.length() == 0) ? null : reqID;

                // Controls
                Control[] controls = decodeControls(resElement);

                // Refs
                String[] refs = null;
                NodeList refList = resElement.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                        "ref");

                if (refList != null && (refCount = refList.getLength()) > 0) {
                    refs = new String[refCount];
                    for (int j = 0; j < refCount; j++) {
                        refs[j] = getTextFromElement(refList.item(j));
                    }
                }
                resultReferences[i] = new SearchResultReference(refs, reqID, controls);
            }
        }

        // Finally collect the searchResultDone. Only one of these is allowed
        responseType = "searchResultDone";
        nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", responseType);
        LdapResult searchDone = null;

        // Exactly one searchResultDone is required; zero or more than one throws.
        if (nl != null && (doneCount = nl.getLength()) == 1) {
            searchDone = decodeLdapResult((Element)nl.item(0), responseType);
        } else {
            throw new CommunicationException(doneCount == 0
                    ? "SearchResponse is missing a searchResultDone"
                    : "SearchResponse has > 1 searchResultDone");
        }
        return new SearchResponse(resultEntries, resultReferences, searchDone, requestID);
    }

    /**
     * Decodes a generic DSML request. An instance of one of the various
     * DSML request types is returned according to the request type.
     */
    public static Object decodeDsmlRequest(Element el, String type)
        throws NamingException {

        Control controls[];
        String reqID;
        Object result;

        // Check type
        if (!el.getTagName().endsWith(type)) {
            throw new CommunicationException("Element name does not match expected tag name: " +
                    el.getTagName() + "/" + type);
        }

        // Extract request id and any controls
        reqID = el.getAttribute("requestID");
        reqID = (reqID != null && reqID.length() == 0) ? null : reqID;
        controls = decodeControls(el);

        // What request are we trying to decode here?
        if (type.endsWith("abandonRequest")) {
            // 1: Abandon request. Extract the abandonID (mandatory)
            String abandonID = el.getAttribute("abandonID");
            // abandonID is mandatory and passed on as the raw string, with no numeric check.
            if (abandonID == null || abandonID.length() == 0) {
                throw new CommunicationException("Message id missing from abandon request: " + el);
            }
            result = new AbandonRequest(abandonID, reqID, controls);
        } else if (type.endsWith("authRequest")) {
            // 2: Auth request. Simply extract the principal
            String principal = el.getAttribute("principal");
            if (principal == null || principal.length() == 0) {
                throw new CommunicationException("Principal missing from auth request: " + el);
            }
            result = new AuthRequest(principal, reqID, controls);
        } else if (type.endsWith("extendedRequest")) {
            // 3: Extended request.
            // Extract the request name, this is mandatory.
            String reqName = null;
            NodeList requestNameList = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                    "requestName");
            // Exactly one requestName is required; two or more also end here with the same
            // "missing" message.
            if (requestNameList != null && requestNameList.getLength() == 1) {
                reqName = getTextFromElement(requestNameList.item(0));
            } else {
                throw new CommunicationException("OID missing from extended request: " + el);
            }

            // Extract the request value
            byte[] value = null;
            NodeList nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "requestValue");

            if (nl != null && nl.getLength() > 0) {
                // If present, extract the data
                value = (byte[])decodeAny((Element)nl.item(0), false);
            }
            result = new ExtendedRequest(reqName, value, reqID, controls);
        } else {
            // All the rest require dn. Optional and multivalued attributes
            // need to be handled differently
            String dn = el.getAttribute("dn");
            dn = (dn != null && dn.length() == 0) ? null : dn;

            // Every branch below this point needs a non-empty dn.
            if (dn == null) {
                throw new CommunicationException("DN missing in request: " + el);
            }

            if (type.endsWith("addRequest")) {
                // Add request. Contains 'attr' elements
                Attributes attrs;
                int count;
                NodeList attrList = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "attr");

                // An addRequest needs at least one attr element. Repeated attr elements with the
                // same name, compared case-insensitively because of BasicAttributes(true), merge
                // their values into one attribute.
                if (attrList == null || (count = attrList.getLength()) == 0) {
                    // Error, must contain a least one attribute
                    throw new CommunicationException("No attributes in add request: " + el);
                }

                // Process the attr elements
                attrs = new BasicAttributes(true);
                for (int i = 0; i < count; i++) {
                    decodeAttribute(attrs, (Element)attrList.item(i));
                }
                result = new AddRequest(dn, attrs, reqID, controls);
            } else if (type.endsWith("compareRequest")) {
                NodeList assertionList =
                        el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "assertion");
                Attribute attr;

                // Exactly one assertion element is required; its name and value children form the
                // compared attribute.
                if (assertionList != null && assertionList.getLength() == 1) {
                    // Create the attribute instance
                    attr = decodeAttribute(null, (Element)assertionList.item(0));

                    result = new CompareRequest(dn, attr, reqID, controls);
                } else {
                    // Error - no attribute
                    throw new CommunicationException("Assertion missing in compare request: " + el);
                }
            } else if (type.endsWith("delRequest")) {
                result = new DelRequest(dn, reqID, controls);
            } else if (type.endsWith("modifyRequest")) {
                ModificationItem modifications[];

                NodeList modList =
                        el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "modification");
                int modCount;

                // At least one modification is required.
                if (modList == null || (modCount = modList.getLength()) == 0) {
                    // We need at least one modification
                    throw new CommunicationException("Modify request contains no modifications: " + el);
                }

                modifications = new ModificationItem[modCount];

                for (int i = 0; i < modCount; i++) {
                    Element elem = (Element)modList.item(i);
                    String modStr = elem.getAttribute("operation");
                    int mod;

                    // The operation must be exactly "replace", "add" or "delete" in lower case;
                    // anything else, including an absent attribute, throws.
                    if (modStr.equals("replace")) {
                        mod = DirContext.REPLACE_ATTRIBUTE;
                    } else if (modStr.equals("add")) {
                        mod = DirContext.ADD_ATTRIBUTE;
                    } else if (modStr.equals("delete")) {
                        mod = DirContext.REMOVE_ATTRIBUTE;
                    } else {
                        throw new CommunicationException("Invalid modification type in modify request: " + elem);
                    }

                    // Decode the attribute
                    modifications[i] = new ModificationItem(mod, decodeAttribute(null, elem));
                }
                result = new ModifyRequest(dn, modifications, reqID, controls);
            } else if (type.endsWith("modDNRequest")) {
                // Extract the new RDN
                String newRDN = el.getAttribute("newrdn");

                if (newRDN == null || newRDN.length() == 0) {
                    throw new CommunicationException("New RDN missing from modifydn request: " + el);
                }

                String newSuperior = el.getAttribute("newSuperior");
                newSuperior = (newSuperior != null && newSuperior.length() == 0) ? null : newSuperior;

                String dso = el.getAttribute("deleteoldrdn");
                // deleteoldrdn is true unless the attribute is literally "false", so an absent
                // attribute deletes the old RDN.
                boolean delete = !"false".equals(dso);

                result = new ModDnRequest(dn, newRDN, newSuperior, delete, reqID, controls);
            } else if (type.endsWith("searchRequest")) {
                // Extract the scope
                String scope = el.getAttribute("scope");

                if (scope == null || scope.length() == 0) {
                    throw new CommunicationException("Scope missing from search request: " + el);
                }

                // Get scope index
                int iscope = 0;
                // The scope index follows the order of DsmlConstants.SEARCH_SCOPE, which is passed
                // straight to SearchControls.setSearchScope.
                if (scope.equals(DsmlConstants.SEARCH_SCOPE[0])) {
                    iscope = 0;
                } else if (scope.equals(DsmlConstants.SEARCH_SCOPE[1])) {
                    iscope = 1;
                } else if (scope.equals(DsmlConstants.SEARCH_SCOPE[2])) {
                    iscope = 2;
                }

                // Extract the deref aliases
                String deref = el.getAttribute("derefAliases");
                String sizeLimit = el.getAttribute("sizeLimit");
                String timeLimit = el.getAttribute("timeLimit");
                String types = el.getAttribute("typesOnly");
                // Only the exact string "true" turns typesOnly on; "1" or "TRUE" leave it false.
                boolean typesOnly = "true".equals(types);
                int ideref = 0;

                // derefAliases is required. The index then follows the order of
                // DsmlConstants.SEARCH_DEREF.
                if (deref == null || deref.length() == 0) {
                    throw new CommunicationException("Dereference specifier missing from search request: " + el);
                }

                if (deref.equals(DsmlConstants.SEARCH_DEREF[0])) {
                    ideref = 0;
                } else if (deref.equals(DsmlConstants.SEARCH_DEREF[1])) {
                    ideref = 1;
                } else if (deref.equals(DsmlConstants.SEARCH_DEREF[2])) {
                    ideref = 2;
                } else if (deref.equals(DsmlConstants.SEARCH_DEREF[3])) {
                    ideref = 3;
                }

                // Optional values
                String returnAttrs[] = null;
                NodeList returning = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                        "attributes");

                // Only the first attributes element is used. A nested attribute element without a
                // name yields "" in returnAttrs.
                if (returning != null && returning.getLength() > 0) {
                    NodeList attrNames =
                            ((Element)returning.item(0)).getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                            "attribute");

                    int attrCount;
                    if (attrNames != null && (attrCount = attrNames.getLength()) > 0) {
                        returnAttrs = new String[attrCount];
                        for (int i = 0; i < attrCount; i++) {
                            Element el2 = (Element)attrNames.item(i);
                            returnAttrs[i] = el2.getAttribute("name");
                        }
                    }
                }

                // First extract the search constraints
                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(iscope);

                if (returnAttrs != null && returnAttrs.length > 0) {
                    constraints.setReturningAttributes(returnAttrs);
                }

                // An empty or absent sizeLimit or timeLimit leaves the SearchControls defaults.
                // sizeLimit is parsed as a long and timeLimit as an int, and a non-numeric value
                // is rethrown with the parse error as root cause.
                if (sizeLimit != null && sizeLimit.length() > 0) {
                    try {
                        constraints.setCountLimit(Long.parseLong(sizeLimit));
                    } catch (NumberFormatException e) {
                        CommunicationException ce =
                                new CommunicationException("Invalid size specifier in search request: " + sizeLimit);
                        ce.setRootCause(e);
                        throw ce;
                    }
                }

                if (timeLimit != null && timeLimit.length() > 0) {
                    try {
                        constraints.setTimeLimit(Integer.parseInt(timeLimit));
                    } catch (NumberFormatException e) {
                        CommunicationException ce =
                                new CommunicationException("Invalid time specifier in search request: " + timeLimit);
                        ce.setRootCause(e);
                        throw ce;
                    }
                }

                // Now for the required parameter, we have only one filter
                String searchFilter = null;
                NodeList filterList =
                        el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "filter");

                // Exactly one filter element is allowed.
                if (filterList != null && filterList.getLength() == 1) {
                    searchFilter = DsmlFilter.decodeSearchFilter((Element)filterList.item(0));
                } else {
                    throw new CommunicationException("Exactly one search filter needs to be in a search request: " + el);
                }

                result = new SearchRequest(dn, searchFilter, constraints,
                        ideref, typesOnly, reqID, controls);
            } else {
                // Unrecognized tag name
                throw new CommunicationException("Unrecognized tag name : " + type);
            }
        }
        return result;
    }

    /**
     * Decodes a L{attr} element.
     *
     * @param dest The certain Attributes instance to which the attribute
     * is added. Can be null and then a fresh instance of
     * BasicAttribute is returned.
     * @param el  The attr element to extract information from.
     * @return The extracted attribute.
     */
    static Attribute decodeAttribute(Attributes dest, Element el)
        throws CommunicationException {
        int count;
        String type = el.getAttribute("name");

        // The name attribute is mandatory for attr, assertion and modification elements alike.
        if (type == null || type.length() == 0) {
            throw new CommunicationException("Attribute missing type name");
        }

        // Do we already have this attribute?
        Attribute attr = dest != null ? dest.get(type) : null;

        if (attr == null) {
            attr = new BasicAttribute(type);

            if (dest != null) {
                // Put it in the destination
                dest.put(attr);
            }
        }

        // Extract all the values
        NodeList valueNodes =
                el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "value");

        if (valueNodes != null && (count = valueNodes.getLength()) > 0) {
            // If this is missing, then no values
            // Extract each of them and add them
            for (int i = 0; i < count; i++) {
                // Values are requested as Strings, but a base64Binary value still comes back as a
                // byte[].
                attr.add(decodeAny((Element)valueNodes.item(i), true));
            }
        }

        // Return the decoded attribute
        return attr;
    }

    /**
     * Extract the controls from an element.
     *
     * @param el  The element to extract controls from.
     * @return an array of controls. If no controls are present then
     *  this method will return null.
     */
    private static Control[] decodeControls(Element el)
        throws CommunicationException {

        String oid;
        Control controls[] = null;
        NodeList nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "control");

        int length;
        // Returns null rather than an empty array when no control is present.
        if (nl != null && (length = nl.getLength()) > 0) {
            controls = new Control[length];

            for (int i = 0; i < length; i++) {
                Element controlElement = (Element)nl.item(i);

                // An OID is mandatory
                oid = controlElement.getAttribute("type");
                // The control type attribute is mandatory.
                if (oid == null || oid.length() == 0) {
                    throw new CommunicationException("Control is missing OID");
                }

                // Criticality
                String critAttr = controlElement.getAttribute("criticality");
                // Criticality is true only for the exact string "true".
                boolean critical = "true".equals(critAttr);

                // Try to extract control value
                byte[] value = null;
                NodeList valueList =
                        controlElement.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core",
                        "controlValue");

                // Only the first controlValue is used; an absent one gives a null value.
                if (valueList != null && valueList.getLength() > 0) {
                    value = (byte[])decodeAny((Element)valueList.item(0), false);
                }
                controls[i] = new BasicControl(oid, critical, value);
            }
        }
        return controls;
    }

    /**
     * Extract any L{referral} elements from an element.
     *
     * @param el The element to extract referrals from.
     * @return an array of strings containing the referral elements.
     */
    private static String[] decodeReferrals(Element el) {
        // Do we have any referrals to decode?
        String[] referrals = null;
        int length;
        NodeList refList = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "referral");

        // Returns null, not an empty array, when there are no referral elements.
        if (refList != null && (length = refList.getLength()) > 0) {
            referrals = new String[length];

            for (int i = 0; i < length; i++) {
                referrals[i] = getTextFromElement(refList.item(i));
            }
        }
        return referrals;
    }

    /**
     * Decode the anyType type used to hold value in DSML. Handles byte[] and String.
     */
    private static Object decodeAny(Element el, boolean isString)
        throws CommunicationException {

        String value, type;
        // Only the literal prefixed string "xsd:base64Binary" selects base64 decoding. Any other
        // xsi:type, or none, is treated as text.
        type = el.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        value = getTextFromElement(el);

        // The only alternatives are base64binary and string. If the
        // type indicates that this is base64, decode it.
        if ("xsd:base64Binary".equals(type)) {
            // Ok, base64
            return base64Decode(value);
        }
        // emit a String if requested
        if (isString) {
            return value;
        }
        // Else get an encoder
        try {
            // Plain text requested as binary becomes its UTF-8 bytes; "é" gives two bytes.
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // There is guaranteed to be a UTF-8 encoder.
            throw new IllegalStateException("UTF-8 encoder missing");
        }
    }

    /**
     * Returns the text contained in a single-valued Element.
     */
    private static String getTextFromElement(Node node) {
        // Only direct TEXT_NODE children are joined. CDATA sections and text inside child elements
        // are skipped, and the result is trimmed. Example: children " a", an element <b/>, and "c
        // " give "ac".
        NodeList nl = node.getChildNodes();
        StringBuffer value = new StringBuffer();
        Node child;

        for (int i = 0; i < nl.getLength(); i++) {
            child = nl.item(i);

            if (child.getNodeType() == Node.TEXT_NODE) {
                value.append(child.getNodeValue());
            }
        }
        return value.toString().trim();
    }

    /**
     * Removes spaces from a string.
     *
     * @param s The string for which spaces should be removed.
     */
    private static String ridSpace(String s) {
        // Character.isSpaceChar removes Unicode space, line and paragraph separators, but not tab,
        // carriage return or line feed. Example: "ab cd" becomes "abcd".
        char[] cin = s.toCharArray();
        char[] cout = new char[cin.length];
        int j = 0;
        for (int i = 0; i < cin.length; i++) {
            if (!Character.isSpaceChar(cin[i])) {
                cout[j++] = cin[i];
            }
        }
        return new String(cout, 0, j);
    }

    /**
     * One decoder instance is shared by every call to base64Decode.
     */
    private static BASE64Decoder b64d = new BASE64Decoder();

    private static byte[] base64Decode(String value)
            throws CommunicationException {
        try {
            // Space characters are stripped before decoding. A decoder IOException becomes a
            // CommunicationException that carries the original text.
            return b64d.decodeBuffer(ridSpace(value));
        } catch (IOException e) {
            throw new CommunicationException("Base 64 decoding failed on : " + value);
        }
    }

    //----------------------------------------------------------------------
    // Methods used to fetch attribute values
    //----------------------------------------------------------------------

    /**
     * Extract a single-valued attribute value from an Element.
     */
    static String decodeAttributeValue(Element el, String valueTag)
        throws NamingException {
        NodeList nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", valueTag);
        String value = null;
        // Returns null when the tag is absent, and only the first match is read.
        if (nl != null && nl.getLength() > 0) {
            value = DsmlFilter.toFilterValue(decodeAny((Element)nl.item(0), true));
        }
        return value;
    }

    /**
     * Extract a multi-valued attribute value from an Element.
     */
    static String[] decodeAttributeValues(Element el, String values)
        throws NamingException {

        NodeList nl = el.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", values);
        String[] stringList = null;
        int count;
        // Returns null rather than an empty array when no element matches.
        if (nl != null && (count = nl.getLength()) > 0) {

            stringList = new String[count];
            for (int i = 0; i < count; i++) {
                stringList[i] = DsmlFilter.toFilterValue(decodeAny((Element)nl.item(i), true));
            }
        }
        return stringList;
    }
}
