package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.DsmlMessage;
import com.sun.jndi.dsmlv2.LdapResult;
import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.request.DsmlRequestCtx.SearchArgs;
import com.sun.jndi.dsmlv2.SearchResultEntry;
import com.sun.jndi.dsmlv2.SearchResultReference;
import com.sun.jndi.dsmlv2.util.DsmlConstants;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlImplConstants;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;
import com.sun.jndi.dsmlv2.util.JavaAttributes;
import com.sun.jndi.dsmlv2.util.LdapNameParser;
import com.sun.jndi.ldap.LdapName;
import com.sun.jndi.toolkit.ctx.ComponentDirContext;
import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.ControlFactory;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapReferralException;
import javax.naming.spi.DirectoryManager;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of DirContext interface.  Maps DirContext methods to DSMLv2
 * Requests and then uses the DsmlSoapClnt class to send DSMLv2 requests
 * to a server.  The DSMLv2 responses are converted back to the
 * return values defined in the interface.
 *
 * DsmlSoapCtx is not intended to be used by applications directly.
 * Instead it is instantiated and used via
 * javax.naming.directory.InitialDirContext or
 * javax.naming.ldap.InitialLdapContext.
 *
 */
final class DsmlSoapCtx extends ComponentDirContext implements LdapContext {

    static final int LDAP_REF_FOLLOW = 1;
    static final int LDAP_REF_THROW = 2;
    static final int LDAP_REF_IGNORE = 3;

    private static final int DEFAULT_REFERRAL_LIMIT = 10;
    private static final int DEFAULT_REFERRAL_MODE = LDAP_REF_IGNORE;

    // environment properties
    Hashtable envprops = null;

    // current context
    private String currentDN; // this context's dn
    Name currentParsedDN; // parsed dn

    // controls this context uses for ldap search requests
    private Control[] respCtls = null; // response controls
    private Control[] reqCtls = null;

    private boolean parentIsDsmlCtx = false; // parent is a dsml context

    private boolean useAdsSession = false;

    private boolean useSsl = false;

    // specifies referral handling mode
    int handleReferrals = DEFAULT_REFERRAL_MODE;   // default
    // keeps track of how deeply nested we are in referral processing
    int hopCount = 1;
    // limit to number of referral we follow before we throw exception
    int referralHopLimit = DEFAULT_REFERRAL_LIMIT;

    // default value for soapAction HTTP header
    private String soapActionUri = DsmlImplConstants.DEFAULT_SOAP_ACTION_URI;

    // specifies identity of batch authorization
    private String authzid = null;
    // DSMLv2 batchId information.
    private int batchId = DsmlImplConstants.DEFAULT_BATCHID;
    private String batchPrefix = null;
    // DSMLv2 requestID information.
    private int startReqId = DsmlImplConstants.DEFAULT_REQID;
    /**
     * Advanced by getRequestId and reset from startReqId before each operation.
     */
    private int currentReqId = 0;
    private String reqIdPrefix = null;

    // connection to DSML server for this context.
    private DsmlSoapClnt clnt = null;

    // controls used on bind request
    private Control[] bindCtls = null;

    // Cached LDAP schema for looking up schema elements.
    private Hashtable schemaTrees = null;

    // convenience ivars from environment properties
    private boolean deleteRDN = DsmlImplConstants.DEFAULT_DELETE_RDN;
    private boolean typesOnly = DsmlImplConstants.DEFAULT_TYPES_ONLY;
    /**
     * 3 stands for "always" in the mapping of setDerefAliases.
     */
    private int derefAliases = DsmlImplConstants.DEFAULT_DEREF_ALIASES; // always
    private char addrEncodingSeparator = DsmlImplConstants.DEFAULT_REF_SEPARATOR;

    /**
     * Creates a new DSMLv2 DirContext.
     *
     * @param ctx    The parent DSMLv2 Context.
     * @param newDN  new DN for this Context.
     */
    DsmlSoapCtx(DsmlSoapCtx ctx, String newDN) throws NamingException {

        // Request and response controls, the referral mode and the hop count are not inherited.
        // The new context starts with no request controls and the default referral settings.
        currentDN = newDN;
        // The parent's parsed DN is reused only when the very same String object is passed, as
        // newInstance does; any other DN is parsed again.
        if (ctx.currentDN == currentDN) {
            currentParsedDN = ctx.currentParsedDN;
        } else {
            currentParsedDN = new LdapName(currentDN);
        }
        // Set when this context moved to a different DN than its parent, or the parent already had
        // it. composeName then merges name components into one DN.
        parentIsDsmlCtx = newDN != null && !newDN.equals(ctx.currentDN) ||
            ctx.parentIsDsmlCtx;
        batchId = ctx.batchId;
        batchPrefix = ctx.batchPrefix;
        // Request numbering restarts at the parent's startReqId.
        currentReqId = startReqId = ctx.startReqId;
        reqIdPrefix = ctx.reqIdPrefix;
        bindCtls = cloneControls(ctx.bindCtls);
        authzid = ctx.authzid;
        deleteRDN = ctx.deleteRDN;
        derefAliases = ctx.derefAliases;
        typesOnly = ctx.typesOnly;
        addrEncodingSeparator = ctx.addrEncodingSeparator;
        // envprops and schemaTrees are shared by reference. Environment changes therefore clone
        // envprops before modifying it, so other contexts are not affected.
        envprops = ctx.envprops;
        schemaTrees = ctx.schemaTrees;
        useSsl = ctx.useSsl;
        useAdsSession = ctx.useAdsSession;
        // All contexts derived from one root through this constructor use the same clnt object.
        clnt = ctx.clnt;
    }

    /**
     * Creates a new root DSMLv2 DirContext.
     *
     * @param   conn  Used to make soap request
     * @param   messageFac  Creates DSMLv2 objects and a SOAP message
     * @param   providerUrl Contains the URL of the DSMLv2 server end point.
     * @param   props Contains any environment properties.
     */
    DsmlSoapCtx(SOAPConnection conn, MessageFactory messageFac,
            Object providerUrl, Hashtable props) throws NamingException {

        // envprops must be set before init, because init reads the connect controls, ADS session
        // flag and security protocol from envprops rather than from props.
        if (props != null) {
            envprops = (Hashtable)props.clone();
        }
        init(props);

        // The client is created after init, since batchId, batchPrefix and soapActionUri come from
        // the properties.
        clnt = new DsmlSoapClnt(conn, providerUrl, messageFac, batchId,
            batchPrefix, soapActionUri);
        // Indicate this is the root context
        currentDN = "";

        // The root DN is empty, so fullyQualifiedName leaves names unchanged here.
        currentParsedDN = new LdapName("");
    }

    /**
     * Hook for adding JNDI attributes derived from the RDN of
     * <code>fqName</code> to <code>attrs</code>. Currently returns
     * <code>attrs</code> unchanged.
     *
     * @param fqName Fully Qualified Name of entry or ""
     * @param attrs See bind() method discussion.
     */
    private static Attributes addRdnAttributes(String fqName, Attributes attrs,
        boolean attrsAlreadyCloned) throws NamingException {

        return attrs;
    }

    /**
     * Adds the given environment property the context.
     *
     * @param propName The String name of the property.
     * @param propVal The object value of the property
     */
    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException {

        // Setting a property to null is treated as removing it.
        if (propVal == null) {
            return removeFromEnvironment(propName);
        }

        // Check whether useful property being set
        if (propName.equals(DsmlImplConstants.REF_SEPARATOR_PROP)) {
            setRefSeparator((String)propVal);
        } else if (propName.equals(DsmlImplConstants.TYPES_ONLY_PROP)) {
            typesOnly = ("true".equalsIgnoreCase((String)propVal));
        } else if (propName.equals(DsmlImplConstants.DELETE_RDN_PROP)) {
            deleteRDN = ("true".equalsIgnoreCase((String)propVal));
        } else if (propName.equals(DsmlImplConstants.DEREF_ALIASES_PROP)) {
            setDerefAliases((String)propVal);
        } else if (propName.equals(DsmlImplConstants.AUTHZID_PROP)) {
            authzid = (String)propVal;
        } else if (propName.equals(DsmlImplConstants.BIND_CONTROLS_PROP)) {
            bindCtls = cloneControls((Control[])propVal);
        } else if (propName.equals(DsmlImplConstants.BATCHID_PROP)) {
            try {
                // A numeric value becomes the batch id. Any other string becomes the batch prefix
                // with id 1, e.g. "abc" gives prefix "abc", id 1.
                batchId = processIdProp((String)propVal, DsmlImplConstants.DEFAULT_BATCHID);
            } catch (NumberFormatException e) {
                batchPrefix = (String)propVal;
                batchId = 1;
            }
        } else if (propName.equals(DsmlImplConstants.REQID_PROP)) {
            try {
                // Same rule as batchid; currentReqId picks up the new start at the next
                // resetRequestId.
                startReqId = processIdProp((String)propVal, DsmlImplConstants.DEFAULT_REQID);
            } catch (NumberFormatException e) {
                reqIdPrefix = (String)propVal;
                startReqId = 1;
            }
        } else if (propName.equals(DsmlImplConstants.ADS_SESSION_PROP)) {
            // Unlike typesOnly and deleteRDN, this flag needs exactly "true", case-sensitive.
            useAdsSession = ("true".equals((String)propVal));
        } else if (propName.equals(Context.SECURITY_PROTOCOL)) {
            useSsl = ("ssl".equals((String)propVal));
        }


        // Copy-on-write: envprops may be the same table a child context holds.
        envprops = (envprops == null)
           ? new Hashtable<>(5, 0.75f)
           : (Hashtable)envprops.clone();
        return envprops.put(propName, propVal);
    }

    /**
     * Binds a name to an object.
     * All intermediate contexts and the target context must already
     * exist.
     */
    protected void c_bind(Name name, Object obj, Continuation cont)
        throws NamingException {

        c_bind(name, obj, null, cont);
    }

    /**
     * Binds a name to an object, along with associated attributes.
     * If obj is null, attrs must be non-null and are bound as they are.
     * Otherwise the attributes to bind are determined from obj and attrs
     * by JavaAttributes.determineBindAttrs() and sent to the server in
     * an add request.
     */
    protected void c_bind(Name name, Object obj, Attributes attrs,
                          Continuation cont) throws NamingException {

        // The error is recorded first, so any exception below is filled in with this context and
        // name.
        cont.setError(this, name);

        final Attributes original = attrs;

        try {
            if (obj == null) {
                if (attrs == null) {
                    throw new IllegalArgumentException(
                        "Cannot bind null object with no attributes");
                }
            } else {
                // Determine which attributes to bind
                attrs = JavaAttributes.determineBindAttrs(
                        addrEncodingSeparator, obj, attrs, false, name,
                            this, envprops);
            }

            String fqName = fullyQualifiedName(name);

            // The last argument tells whether attrs is already a copy distinct from the caller's
            // object.
            attrs = addRdnAttributes(fqName, attrs, original != attrs);

            resetRequestId();

            Document reqDoc = createDocument();
            // The auth element is encoded before the operation element, so it takes the first
            // request id. With startReqId 1, auth gets "1" and the add gets "2"; without authzid
            // the add gets "1".
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                    getRequestId()) : null;
            Element addReqEl = DsmlEncoder.encodeAddRequest(reqDoc, fqName,
                attrs, reqCtls, getRequestId());
            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                addReqEl, "addResponse", useSsl, useAdsSession);

            respCtls = res.getControls();

            if (!res.isSuccess()) {
                processReturnCode(res, name);
            }
        } catch (LdapReferralException e) {

            // With LDAP_REF_THROW the referral goes straight to the caller. Otherwise each
            // referral context is tried in turn with the caller's original attributes. A further
            // referral replaces e2 and the loop continues, and each referral context is closed
            // even on success. The loop ends only by returning or by a non-referral exception.
            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;


            // process the referrals sequentially
            while (true) {

                DirContext refCtx =
                    (DirContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    refCtx.bind(name, obj, original);
                    return;

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while
        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Creates and binds a new context.
     * Creates a new context with the given name and binds it in
     * the target context (that named by all but terminal atomic
     * component of the name).  All intermediate contexts and the
     * target context must already exist.
     */
    protected Context c_createSubcontext(Name name, Continuation cont)
        throws NamingException {

        return c_createSubcontext(name, null, cont);
    }

    /**
     * Creates and binds a new context, along with associated attributes.
     * This method creates a new subcontext with the given name, binds it in
     * the target context (that named by all but terminal atomic
     * component of the name), and associates the supplied attributes
     * with the newly created object.  All intermediate and target contexts
     * must already exist.
     */
    protected DirContext c_createSubcontext(Name name, Attributes attrs,
        Continuation cont) throws NamingException {

        cont.setError(this, name);

        final Attributes original = attrs;

        try {
            // With no attributes, the entry gets JAVA_ATTRIBUTES[0] holding JAVA_OBJECT_CLASSES[0]
            // and "top".
            if (attrs == null) {

                Attribute oc =
                new BasicAttribute(JavaAttributes.JAVA_ATTRIBUTES[0],
                                       JavaAttributes.JAVA_OBJECT_CLASSES[0]);
                oc.add("top");
                attrs = new BasicAttributes(true);
                attrs.put(oc);
            }
            String fqName = fullyQualifiedName(name);

            attrs = addRdnAttributes(fqName, attrs, original != attrs);

            resetRequestId();

            Document reqDoc = createDocument();
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                    getRequestId()) : null;
            Element addReqEl = DsmlEncoder.encodeAddRequest(reqDoc, fqName,
                attrs, reqCtls, getRequestId());

            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                addReqEl, "addResponse", useSsl, useAdsSession);
            respCtls = res.getControls();

            if (!res.isSuccess()) {
                processReturnCode(res, name);
                return null;
            }
            // The new context shares this context's client and settings and is positioned at
            // fqName.
            return new DsmlSoapCtx(this, fqName);

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                DirContext refCtx =
                    (DirContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    return refCtx.createSubcontext(name, original);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Destroys the named context by deleting its entry.
     */
    protected void c_destroySubcontext(Name name, Continuation cont)
        throws NamingException {
        cont.setError(this, name);


        try {
            resetRequestId();

            Document reqDoc = createDocument();
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                    getRequestId()) : null;

            String fqName = fullyQualifiedName(name);
            Element delReqEl = DsmlEncoder.encodeDelRequest(reqDoc, fqName,
                 reqCtls, getRequestId());

            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                delReqEl, "delResponse", useSsl, useAdsSession);
            respCtls = res.getControls();

            if (!res.isSuccess()) {
                // A missing entry whose parent exists counts as success, so destroying an absent
                // context does not throw.
                if (!ignoreDeleteStatus(fqName, res)) {
                    processReturnCode(res, name);
                }
            }
        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {
                Context refCtx = e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context
                    refCtx.destroySubcontext(name);
                    return;

                } catch (LdapReferralException re) {
                    e2 = re;

                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Retrieves the attributes of the named object.
     */
    protected Attributes c_getAttributes(Name name, String[] attrIds,
        Continuation cont) throws NamingException {
        cont.setError(this, name);

        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.OBJECT_SCOPE);
        cons.setReturningAttributes(attrIds);

        try {
            LdapResult res = doSearch(
                name, "(objectClass=*)", cons, true);

            if (!res.isSuccess()) {
                processReturnCode(res, name);
            }
            SearchResultEntry[] accum =
                ((SearchResponse)res).getSearchResults();

            // no single result: return empty attributes
            if (accum == null || accum.length != 1) {
                return new BasicAttributes(true);
            }
            SearchResultEntry sre = accum[0];

            // minimal support for controls coming back
            Control[] respCtls1 = sre.getControls();
            // Entry-level controls are appended to the response controls instead of replacing
            // them.
            respCtls = concatControls(respCtls, respCtls1);
            return sre.getAttributes();

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                DirContext refCtx =
                    (DirContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    return refCtx.getAttributes(name, attrIds);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Retrieves the parser associated with the named context.
     */
    protected NameParser c_getNameParser(Name name, Continuation cont)
        throws NamingException {

        cont.setSuccess();
        return LdapNameParser.parser;
    }

    /**
     * Schema retrieval is not supported.
     */
    protected DirContext c_getSchema(Name name, Continuation cont)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Schema class definitions are not supported.
     */
    protected DirContext c_getSchemaClassDefinition(Name name, Continuation cont)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Enumerates the names bound in the named context, along with the class
     * names of objects bound to them.
     */
    protected NamingEnumeration c_list(Name name,
                Continuation cont) throws NamingException {

        SearchControls cons = new SearchControls();

        // Listing asks only for the two Java attributes the enumeration needs.
        String[] attrs = new String[] {
            JavaAttributes.JAVA_ATTRIBUTES[0],
            JavaAttributes.JAVA_ATTRIBUTES[2]
        };
        cons.setReturningAttributes(attrs);
        cons.setReturningObjFlag(true);

        cont.setError(this, name);

        LdapResult res = null;
        try {
            res = doSearch(
                name, "(objectClass=*)", cons, true);

            if (!res.isSuccess()) {
                processReturnCode(res, name);
            }
            return new DsmlNamingEnumeration(this, (SearchResponse)res, name,
                                          cont);

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                Context refCtx = e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    return refCtx.list(name);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (LimitExceededException e) {
            // The exception is delivered through the enumeration instead of being thrown, so the
            // entries received so far remain readable.
            DsmlNamingEnumeration ne =  new DsmlNamingEnumeration(this,
                    (SearchResponse)res, name, cont);
            ne.setNamingException((LimitExceededException)
                                      cont.fillInException(e));
            return ne;

        } catch (PartialResultException e) {
            DsmlNamingEnumeration ne =  new DsmlNamingEnumeration(this,
                    (SearchResponse)res, name, cont);
            ne.setNamingException((PartialResultException)
                cont.fillInException(e));
            return ne;

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Enumerates the names bound in the named context, along with the objects
     * bound to them.
     */
    protected NamingEnumeration c_listBindings(Name name, Continuation cont)
        throws NamingException {

        SearchControls cons = new SearchControls();
        cons.setReturningAttributes(null);
        cons.setReturningObjFlag(true);

        cont.setError(this, name);

        LdapResult res = null;
        try {
            res = doSearch(
                name, "(objectClass=*)", cons, true);

            if (!res.isSuccess()) {
                processReturnCode(res, name);
            }

            return new DsmlBindingEnumeration(
                    this, (SearchResponse)res, name, cont);

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                Context refCtx = e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context
                    return refCtx.listBindings(name);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (LimitExceededException e) {
            DsmlNamingEnumeration ne = new DsmlBindingEnumeration(
                this, (SearchResponse)res, name, cont);
            ne.setNamingException((LimitExceededException)
                cont.fillInException(e));
            return ne;

        } catch (PartialResultException e) {
            DsmlNamingEnumeration ne = new DsmlBindingEnumeration(
                this, (SearchResponse)res, name, cont);
            ne.setNamingException((PartialResultException)
                cont.fillInException(e));
            return ne;

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Retrieves the named object.
     * See getObjectInstance for details on how the object is constructed.
     */
    protected Object c_lookup(Name name, Continuation cont)
        throws NamingException {

        cont.setError(this, name);

        Attributes attrs = null;
        Object obj = null;

        try {
            SearchControls cons = new SearchControls();
            cons.setSearchScope(SearchControls.OBJECT_SCOPE);
            cons.setReturningAttributes(null); // ask for all attrs
            cons.setReturningObjFlag(true);

            LdapResult res = doSearch(
                name, "(objectClass=*)", cons, true);

            if (!res.isSuccess()) {
                processReturnCode(res, name);
            }
            SearchResultEntry[] accum =
                ((SearchResponse)res).getSearchResults();
            // no single result: use empty attributes
            if (accum == null || accum.length != 1) {
                attrs = new BasicAttributes(true);
            } else {
                SearchResultEntry sre = accum[0];

                attrs = sre.getAttributes();

                // minimal support for controls coming back
                Control[] respCtls1 = sre.getControls();
                respCtls = concatControls(respCtls, respCtls1);

            }

            // An object is decoded only when JAVA_ATTRIBUTES[2] is present. Otherwise the entry is
            // returned as a context at its fully qualified name.
            if (attrs.get(JavaAttributes.JAVA_ATTRIBUTES[2]) != null) {

                obj = JavaAttributes.decodeObject(attrs);
            }

            if (obj == null)
                obj = new DsmlSoapCtx(this, fullyQualifiedName(name));

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                Context refCtx = e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context
                    return refCtx.lookup(name);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }

        try {
            // Object factories get the final say; a referral target's result is returned as-is and
            // skips this step.
            return DirectoryManager.getObjectInstance(
                    obj, name, this, envprops, attrs);
        } catch (NamingException e) {
            throw cont.fillInException(e);
        } catch (Exception e) {
            // Non-naming failures from a factory are wrapped, with the original as root cause.
            NamingException e2 =
                new NamingException(
                               "problem generating object using object factory");
            e2.setRootCause(e);
            throw cont.fillInException(e2);
        }
    }

    /**
     * Retrieves the named object; same as c_lookup.
     */
    protected Object c_lookupLink(Name name, Continuation cont)
        throws NamingException {
        return c_lookup(name, cont);
    }

    /**
     * Modifies the attributes in the named object according
     * to the specified mod_op and attrs.
     */
    protected void c_modifyAttributes(Name name, int mod_op,
            Attributes attrs, Continuation cont)

        throws NamingException {
        int attrslen;
        // A null or empty set sends no request. Each attribute becomes its own ModificationItem
        // with the same mod_op.
        if ((attrs == null) || (attrslen = attrs.size()) == 0) {
            return;
        }
        ModificationItem[] mods = new ModificationItem[attrslen];

        NamingEnumeration attrEnum = attrs.getAll();

        for (int i = 0; i < attrslen; i++) {
            mods[i] = new ModificationItem(mod_op, (Attribute)attrEnum.next());
        }
        c_modifyAttributes(name, mods, cont);

    }

    /**
     * Modifies the attributes in the named object according
     * to the specified modifications.
     */
    protected void c_modifyAttributes(
            Name name, ModificationItem[] mods, Continuation cont)
        throws NamingException {

        if (mods == null || mods.length == 0) {
            return;
        }
        cont.setError(this, name);

        try {
            String fqName = fullyQualifiedName(name);

            resetRequestId();

            Document reqDoc = createDocument();
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, reqCtls,
                    getRequestId()) : null;
            Element modReqEl = DsmlEncoder.encodeModifyRequest(reqDoc, fqName,
                mods, reqCtls, getRequestId());
            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                modReqEl, "modifyResponse", useSsl, useAdsSession);

            respCtls = res.getControls();

            if (!res.isSuccess()) {
                processReturnCode(res, name);
            }
        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                DirContext refCtx =
                    (DirContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    refCtx.modifyAttributes(name, mods);
                    return;

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Binds a name to an object, overwriting any existing binding.
     * All intermediate contexts and the target context must already
     * exist.
     */
    protected void c_rebind(Name name, Object obj, Continuation cont)
        throws NamingException {

        c_rebind(name, obj, null, cont);
    }

    /**
     * Binds a name to an object along with associated attributes,
     * overwriting any existing binding.
     * If the entry does not exist, this is the same as bind.
     * If attrs is null and obj is a DirContext, the attributes from obj
     * are used. If attrs is still null, the existing attributes are
     * reused without their Java object classes and Java attributes.
     * The entry is then deleted and re-added; if that fails, the old
     * entry is added back.
     */
    protected void c_rebind(Name name, Object obj, Attributes attrs,
                            Continuation cont) throws NamingException {
        cont.setError(this, name);

        final Attributes original = attrs;

        try {

            // check if entry exists or not
            Attributes oldattrs = null;
            // A missing entry shows up as NameNotFoundException. It is swallowed so that oldattrs
            // stays null and the call becomes a plain bind.
            try {
                oldattrs = c_getAttributes(name, null, cont);
            } catch (NameNotFoundException e) {
            }

            // entry does not exist; use bind to create entry
            if (oldattrs == null) {
                c_bind(name, obj, attrs, cont);
                return;
            }

            // if user did not supply any attributes & obj is a DirContext,
            // use obj's attrs

            if ((attrs == null) && (obj instanceof DirContext)) {
                attrs = ((DirContext)obj).getAttributes("");
            }

            // keep a copy of the old attributes for rollback
            Attributes clonedAttrs = (Attributes)oldattrs.clone();

            // With neither attrs nor a DirContext obj, the old entry's attributes are reused. The
            // Java object classes (both spellings) and every Java attribute after index 0 are
            // stripped first, so determineBindAttrs can add fresh ones for obj. The edit is made
            // on a clone of oldOc, which then replaces the original in oldattrs.
            if (attrs == null) {
                // get the oldattrs objectclass attr
                Attribute oldOc = oldattrs.get(JavaAttributes.JAVA_ATTRIBUTES[0]);

                if (oldOc != null) {
                    // remove Java objects
                    oldOc = (Attribute)oldOc.clone();

                    for (int i = 0; i < JavaAttributes.JAVA_OBJECT_CLASSES.length;
                         i++) {
                        oldOc.remove(JavaAttributes.JAVA_OBJECT_CLASSES_LOWER[i]);
                        oldOc.remove(JavaAttributes.JAVA_OBJECT_CLASSES[i]);
                    }
                    oldattrs.put(oldOc);
                }

                // remove the remaining java attributes from the old attributes
                for (int i = 1; i < JavaAttributes.JAVA_ATTRIBUTES.length; i++) {
                    oldattrs.remove(JavaAttributes.JAVA_ATTRIBUTES[i]);
                }
                attrs = oldattrs;
            }

            if (obj != null) {
                // obj not null, pass attrs (can be null) to determine
                // which to use
                attrs = JavaAttributes.determineBindAttrs(
                        addrEncodingSeparator, obj, attrs,
                            original != attrs, name, this, envprops);
            }

            String fqName = fullyQualifiedName(name);

            resetRequestId();

            Document reqDoc = createDocument();
            // The rollback below reuses this document and auth element, so they must stay valid
            // after the first call.
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                    getRequestId()) : null;
            Element delReqEl = DsmlEncoder.encodeDelRequest(reqDoc, fqName,
                 reqCtls, getRequestId());
            Element addReqEl = DsmlEncoder.encodeAddRequest(reqDoc, fqName,
                addRdnAttributes(fqName, attrs, original != attrs),
                reqCtls, getRequestId());

            // delete and add are sent in one batch request
            String[] respTagNames = { "authResponse", "delResponse",
                "addResponse" };
            LdapResult res = null;
            NamingException ne = null;
            try {
                // Auth (when authzid is set), delete and add go out as one batch, so the entry is
                // replaced in a single round trip. respTagNames lists the expected response tags in
                // the same order as the elements.
                res = clnt.makeSoapCall(reqDoc, (authReqEl != null)
                        ? new Element[] { authReqEl, delReqEl, addReqEl }
                        : new Element[] { delReqEl, addReqEl },
                            respTagNames, false, useSsl, useAdsSession);
                respCtls = res.getControls();
            } catch (NamingException e) {
                ne = e;
            }
            // If the batch failed with anything other than a referral, or the server reported
            // failure, the saved old attributes are re-added in a new add request to restore the
            // entry. Request ids restart from startReqId, and the same document and auth element
            // are reused. The rollback's own result is not checked; only its controls are appended
            // to respCtls.
            if (ne != null && !(ne instanceof LdapReferralException)
                    || ne == null && !res.isSuccess()) {
                // attempt to restore old context
                resetRequestId();
                Element rollbackReqEl = DsmlEncoder.encodeAddRequest(reqDoc,
                    fqName, clonedAttrs, reqCtls, getRequestId());
                DsmlMessage msg = clnt.makeSoapCall(reqDoc, authReqEl,
                    rollbackReqEl, "addResponse", useSsl, useAdsSession);
                respCtls = concatControls(respCtls, msg.getControls());
                // With no exception pending, processReturnCode always throws here. The caller
                // therefore sees the failure of the delete/add batch, not the outcome of the
                // rollback.
                if (ne == null) {
                    // processReturnCode only throws NamingExceptions
                    processReturnCode(res, name);
                }
            }
            if (ne != null) {
                throw ne;
            }

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                DirContext refCtx =
                    (DirContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    refCtx.rebind(name, obj, original);
                    return;

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Binds a new name to the object bound to an old name, and unbinds
     * the old name.  Both names are relative to this context.
     * Uses a DSMLv2 modDNRequest.
     */
    protected void c_rename(Name oldName, Name newName, Continuation cont)
        throws NamingException {

        String newSuperior = null;
        cont.setError(this, oldName);

        try {
            // Get old name without RDN
            Name oldnameNoRdn;
            if (oldName.isEmpty()) {
                oldnameNoRdn = LdapNameParser.parser.parse("");
            } else {
                // Only the first component of each name is parsed as a DN. The parent of an empty
                // old name is the empty DN.
                Name oldnameTmp = LdapNameParser.parser.parse(oldName.get(0));
                oldnameNoRdn = oldnameTmp.getPrefix(oldnameTmp.size() - 1);
            }
            // Parse new name
            Name newnameTmp = LdapNameParser.parser.parse(newName.get(0));

            // Get new name without RDN
            Name newnameNoRdn = newnameTmp.getPrefix(newnameTmp.size() - 1);


            // If old and new names are not the same, then use newSuperior
            // and set to fully qualified name
            if (!oldnameNoRdn.equals(newnameNoRdn)) {
                // With old "cn=a,ou=p" and new "cn=b,ou=q", the parents differ, so newSuperior
                // becomes "ou=q" qualified with currentDN and newRdn is "cn=b". With the same
                // parent, only the RDN changes and newSuperior stays null.
                newSuperior = fullyQualifiedName(newnameNoRdn.toString());
            }

            // RDN is the last component of newName
            String newRdn = newnameTmp.get(newnameTmp.size() - 1);
            resetRequestId();

            Document reqDoc = createDocument();
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid,
                    bindCtls, getRequestId()) : null;
            Element modDnEl = DsmlEncoder.encodeModifyDnRequest(reqDoc,
                fullyQualifiedName(oldName), newRdn, deleteRDN, newSuperior,
                    reqCtls, getRequestId());

            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                    modDnEl, "modDNResponse", useSsl, useAdsSession);
            respCtls = res.getControls();

            if (!res.isSuccess()) {
                processReturnCode(res, oldName);
            }
        } catch (LdapReferralException e) {

            // A move to a new superior cannot be repeated at a referral target. The referral is
            // wrapped as the root cause of a PartialResultException, whatever the referral mode.
            if (newSuperior != null) {
                NamingException e2 = new PartialResultException(
                        "Cannot continue referral processing when newSuperior is nonempty: " + newSuperior);
                e2.setRootCause(cont.fillInException(e));
                throw cont.fillInException(e2);
            }

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                Context refCtx = e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    refCtx.rename(oldName, newName);
                    return;

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /**
     * Searches in a single context for objects that match the
     * filter, and returns the result as
     * an enumeration of SearchResult instances.
     */
    protected NamingEnumeration c_search(Name name, String filter,
        SearchControls origControls, Continuation cont)
        throws NamingException {

        // The controls are copied because searchAux may replace the returning attributes on them,
        // and the caller's object must stay untouched. A null argument stays null.
        SearchControls cons = cloneSearchControls(origControls);

        return searchAux(name, filter, cons, true, cont);
    }

    /**
     * Searches in a single context for objects that contain a
     * specified set of attributes.
     * This method returns all the attributes of such objects.
     * It is equivalent to supplying null as
     * the atributesToReturn parameter to the method
     * search(Name, Attributes, String[]).
     */
    protected NamingEnumeration c_search(Name name, Attributes matchingAttributes,
            Continuation cont)
        throws NamingException {
        return c_search(name, matchingAttributes, null, cont);
    }

    /**
     * Searches in a single context for objects that contain a
     * specified set of attribute values.
     * Returns the result as an enumeration of SearchResult instances.
     */
    protected NamingEnumeration c_search(
            Name name, Attributes matchingAttributes, String[] attributesToReturn,
                Continuation cont)
        throws NamingException {

        SearchControls cons = new SearchControls();
        cons.setReturningAttributes(attributesToReturn);

        String filter;
        try {
            // Formatting failures are reported against this context and name before any request is
            // sent.
            filter = SearchFilter.format(matchingAttributes);
        } catch (NamingException e) {
            cont.setError(this, name);
            throw cont.fillInException(e);
        }

        return c_search(name, filter, cons, cont);
    }

    /**
     * Performs a search of a single naming context for objects that
     * match a filter expression with arguments, and returns them
     * as SearchResult objects.
     */
    protected NamingEnumeration c_search(Name name, String filter,
                                      Object[] filterArgs, SearchControls origCons,
                                      Continuation cont) throws NamingException {
        String strfilter;
        try {
            strfilter = SearchFilter.format(filter, filterArgs);
        } catch (NamingException e) {
            cont.setError(this, name);
            throw cont.fillInException(e);
        }

        return c_search(name, strfilter, origCons, cont);
    }

    /**
     * Removes the binding for name by deleting its entry.
     * A missing entry whose parent exists is not an error.
     */
    protected void c_unbind(Name name, Continuation cont) throws NamingException {

        cont.setError(this, name);

        try {
            String fqName = fullyQualifiedName(name);
            resetRequestId();

            Document reqDoc = createDocument();
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                    getRequestId()) : null;
            Element delReqEl = DsmlEncoder.encodeDelRequest(reqDoc, fqName,
                 reqCtls, getRequestId());

            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                delReqEl, "delResponse", useSsl, useAdsSession);
            respCtls = res.getControls();

            if (!res.isSuccess()) {
                if (!ignoreDeleteStatus(fqName, res)) {
                    processReturnCode(res, name);
                }
            }
        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                Context refCtx = e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    refCtx.unbind(name);
                    return;

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /*
     * Makes a shallow copy of a control array.
     */
    private static Control[] cloneControls(Control[] ctls) {
        // Shallow: the Control objects themselves are shared, and null stays null.
        if (ctls == null) return null;

        Control[] copy = new Control[ctls.length];
        System.arraycopy(ctls, 0, copy, 0, ctls.length);
        return copy;
    }

    private static SearchControls cloneSearchControls(SearchControls orig) {
        if (orig == null) return null;

        String[] attrsToReturn = orig.getReturningAttributes();
        if (attrsToReturn != null) {
            String[] copyAttrs = new String[attrsToReturn.length];
            System.arraycopy(attrsToReturn, 0, copyAttrs, 0, attrsToReturn.length);
            attrsToReturn = copyAttrs;
        }
        SearchControls cons = new SearchControls(orig.getSearchScope(),
                orig.getCountLimit(), orig.getTimeLimit(),
                attrsToReturn, orig.getReturningObjFlag(),
                orig.getDerefLinkFlag());

        return cons;
    }

    /**
     * Closes this context.
     */
    public void close() throws NamingException {

        // clnt is the same object in every context derived through the copy constructor.
        clnt.close();
    }

    /**
     * Composes the name of this context with a name relative to
     * this context.
     */
    public Name composeName(Name name, Name prefix)
        throws NamingException {
        // Two LdapNames join into one DN, returned as a single composite component.
        if (name instanceof LdapName && prefix instanceof LdapName) {
            Name result = (Name)(prefix.clone());
            result.addAll(name);
            return (new CompositeName().add(result.toString()));
        } else {
            if (!(name instanceof CompositeName)) {
                name = new CompositeName().add(name.toString());
            }

            if (!(prefix instanceof CompositeName)) {
                prefix = new CompositeName().add(prefix.toString());
            }

            int last = prefix.size() - 1;
            // When neither boundary component is empty, prefix "o=x" plus name "cn=a" gives
            // "o=x/cn=a". In a DSML child context the two are merged into the single component
            // "cn=a,o=x".
            if (!name.isEmpty() && !prefix.isEmpty() &&
                !name.get(0).equals("") &&
                !prefix.get(last).equals("")) {

                Name result = (Name)(prefix.clone());
                result.addAll(name);

                // merge the first component of name with the last
                // component of prefix into a single DN component
                if (parentIsDsmlCtx) {
                    String lastStr = concatNames(result.get(last + 1)
                        , result.get(last));
                    result.remove(last + 1);
                    result.remove(last);
                    result.add(last, lastStr);
                }
                return result;
            }
            // Empty boundary components are left to the default composite rules.
            return super.composeName(name, prefix);
        }
    }

    /*
     * Combine control arrays.
     */
    private static Control[] concatControls(Control[] prefix, Control[] suffix) {
        // When either side is null, the other array itself is returned, not a copy.
        if (prefix == null) return suffix;
        if (suffix == null) return prefix;

        Control[] answer = new Control[prefix.length + suffix.length];
        System.arraycopy(prefix, 0, answer, 0, prefix.length);
        System.arraycopy(suffix, 0, answer, prefix.length, suffix.length);
        return answer;
    }

    /*
     * Concatenates two components using a comma separator.
     * A null or empty component is left out.
     */
    private static String concatNames(String name1, String name2) {
        // ("cn=a", "o=x") gives "cn=a,o=x". ("cn=a", "") gives "cn=a"; ("", "o=x") gives "o=x".
        if ((name1 == null) || name1.equals("")) {
            return name2;
        }
        if ((name2 == null) || name2.equals("")) {
            return name1;
        }
        return (name1 + "," + name2);
    }

    /*
     * Converts controls using the registered control factories.
     */
    Control[] convertControls(Control[] ctls) throws NamingException {

        int count = ctls.length;
        // An empty array yields null, not an empty array.
        if (count == 0) {
            return null;
        }
        Control[] controls = new Control[count];

        for (int i = 0; i < count; i++) {
            controls[i] = ControlFactory.getControlInstance(ctls[i], this, envprops);
        }
        return controls;
    }

    Document createDocument() {
        return DsmlIoUtil.newDocument();
    }

    /*
     * Do a search and collect continuation references.
     * If fqFlag is true, the name is qualified with this context's DN;
     * otherwise its first component is used as given.
     */
    private LdapResult doSearch(final Name name, final String filter,
        final SearchControls cons, final boolean fqFlag)
        throws NamingException {

        // fqFlag true prefixes this context's DN: name "cn=a" under currentDN "o=x" gives
        // "cn=a,o=x". fqFlag false sends the first component exactly as given.
        String nm = fqFlag ? fullyQualifiedName(name) :
            (name.isEmpty() ? "" : name.get(0));

        resetRequestId();

        Document reqDoc = createDocument();
        Element authReqEl = (authzid != null) ?
            DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                getRequestId()) : null;
        // Objects are rebuilt from attribute values, so typesOnly is forced off whenever objects
        // are to be returned.
        Element searchRequestEl = DsmlEncoder.encodeSearchRequest(reqDoc,
            nm, filter, cons, derefAliases,  (cons.getReturningObjFlag()) ?
                false : typesOnly, reqCtls, getRequestId());
        LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
            searchRequestEl, "searchResponse", useSsl, useAdsSession);

        respCtls = res.getControls();

        // A failed result is returned unwrapped for the caller to turn into an exception. Only a
        // successful one is wrapped in SearchResponseExt, carrying any exception built from
        // continuation references (null when there are none).
        if (!res.isSuccess()) {
            return res;
        }
        // The resolved name recorded in referral exceptions is this context's DN as a single
        // composite component.
        Name parentDn = new CompositeName().add(currentDN);

        SearchResponseExt searchResp = new SearchResponseExt(
            (SearchResponse)res);

        searchResp.setNamingException
            (processContinuationRefs(searchResp.getSearchReferences(),
                    parentDn, this, name, nm));

        return searchResp;
    }

    /**
     * Performs an extended operation.
     */
    public ExtendedResponse extendedOperation(ExtendedRequest request)
        throws NamingException {

        try {
            resetRequestId();

            Document reqDoc = createDocument();
            Element authReqEl = (authzid != null) ?
                DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                    getRequestId()) : null;
            Element extReqEl = DsmlEncoder.encodeExtendedRequest(reqDoc,
                request.getID(), request.getEncodedValue(), reqCtls,
                    getRequestId());

            LdapResult res = clnt.makeSoapCall(reqDoc, authReqEl,
                extReqEl, "extendedResponse", useSsl, useAdsSession);
            respCtls = res.getControls();

            if (!res.isSuccess()) {
                processReturnCode(res, new CompositeName(""));
            }
            com.sun.jndi.dsmlv2.ExtendedResponse res1 =
                (com.sun.jndi.dsmlv2.ExtendedResponse)res;

            // A missing encoded value is passed on with length 0.
            int len = (res1.getEncodedValue() == null) ?
                0 : res1.getEncodedValue().length;
            return request.createExtendedResponse(res1.getOid(),
                res1.getEncodedValue(), 0, len);

        } catch (LdapReferralException e) {

            // Without a Continuation, the referral is thrown unchanged; there is no fill-in step
            // here.
            if (handleReferrals == LDAP_REF_THROW) {
                throw e;
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                LdapContext refCtx =
                    (LdapContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context
                    return refCtx.extendedOperation(request);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        }
    }

    /**
     * Splits a filter into attribute and value if it is one plain equality assertion. "(cn=John)"
     * gives {"cn", "John"}. "cn=J*" (wildcard), "(cn=John" (unbalanced) and "(a=b)(c=d)" (three
     * tokens on '=') all return false. avpair may be partly filled even when false is returned.
     */
    private static boolean filterToAssertion(String filter, String[] avpair) {
        StringTokenizer parser = new StringTokenizer(filter, "=");
        if (parser.countTokens() != 2)
            return false;

        avpair[0] = parser.nextToken();
        avpair[1] = parser.nextToken();

        // ensure no wildcard is in assertion value
        if (avpair[1].indexOf('*') != -1)
            return false;

        // check for parentheses
        boolean start;
        boolean end;
        int valLen = avpair[1].length();

        // The parentheses must be both present or both absent. The first char of the attribute and
        // the last char of the value are checked together.
        if (avpair[0].charAt(0) == '(' && avpair[1].charAt(valLen - 1) == ')') {
            start = end = true;
        } else if (avpair[0].charAt(0) == '(' || avpair[1].charAt(valLen - 1) == ')') {
            // unbalanced parentheses
            return false;
        } else
            start = end = false;

        // ensure no special chars in attr portion
        parser = new StringTokenizer(avpair[0], "()&|!=~><*", true);
        // With delimiters returned as tokens, "(cn" yields "(" and "cn", which is 2 tokens. Any
        // other special character raises the count and rejects the filter.
        if (parser.countTokens() != (start ? 2 : 1))
            return false;

        // make sure no other special characters except parentheses on either
        // end are in attr value
        parser = new StringTokenizer(avpair[1], "()&|!=~><*", true);
        if (parser.countTokens() != (end ? 2 : 1))
            return false;

        // get rid of parentheses if they exist
        if (start) {
            // The parentheses are stripped only after both halves passed the checks; valLen is the
            // value length measured before stripping.
            avpair[0] = avpair[0].substring(1);
            avpair[1] = avpair[1].substring(0, valLen - 1);
        }
        return true;
    }

    /**
     * Creates a fully qualified name by appending currentDN to
     * 'name', separated by a ','.
     */
    private String fullyQualifiedName(String name) {

        return concatNames(name, currentDN);
    }

    /**
     * Creates a fully qualified name from the first component of 'name';
     * an empty name yields currentDN.
     */
    private String fullyQualifiedName(Name name) {

        // Only the first component is used: "cn=a" under "o=x" gives "cn=a,o=x". An empty name
        // gives currentDN itself.
        return (name.isEmpty()) ?
            currentDN : fullyQualifiedName(name.get(0));
    }

    /**
     * Gets the connection controls associated with this context.
     * <p>
     * You use <tt>reconnect()</tt> to change a context's connection controls.
     */
    public Control[] getConnectControls() throws NamingException {

        // A copy, so callers cannot alter the controls this context sends.
        return cloneControls(bindCtls);
    }

    /**
     * Retrieves a copy of the environment of this context.
     */
    public Hashtable getEnvironment() throws NamingException {
        // Always a copy; a new empty table when no environment was given.
        return (envprops == null) ?
            new Hashtable<>(5, 0.75f)
            : (Hashtable)envprops.clone();
    }

    /**
     * Retrieves the full name of this context within its own namespace.
     */
    public String getNameInNamespace() {
        return currentDN;
    }

    /**
     * Gets all the request controls associated with this context.
     * These controls will be used for any operations using this context.
     */
    public Control[] getRequestControls() throws NamingException {

        return cloneControls(reqCtls);
    }

    /**
     * Ids count up from currentReqId, which resetRequestId sets before each operation. A value of
     * 0 or below (for example requestid "0") yields null, and no ids are sent. With prefix "r" and
     * start 5, the results are "r5", then "r6".
     */
    private String getRequestId() {
        if (currentReqId > 0) {
            int id = currentReqId++;
            if (reqIdPrefix == null) {
                return Integer.toString(id);
            } else {
                return reqIdPrefix + Integer.toString(id);
            }
        }
        return null;
    }

    /**
     * Gets the response controls generated by the previous method
     * called on the context, converted by the control factories.
     */
    public Control[] getResponseControls() throws NamingException {

        // Controls are converted through the factories on every call, not cached.
        return (respCtls != null) ? convertControls(respCtls) : null;
    }

    /*
     * A noSuchObject result is ignored when the matched DN is the
     * direct parent of the entry.
     */
    private boolean ignoreDeleteStatus(String fqName, LdapResult res) {

        // A noSuchObject result (code 32) on delete is ignored when the matched DN is exactly one
        // RDN shorter than the target, i.e. the parent exists. Deleting "cn=a,o=x" with matched
        // "o=x" (sizes 2 and 1) is ignored. A DN that fails to parse counts as not ignorable.
        if (res.getResultCode() == 32 &&
            res.getMatchedDn() != null) {
            try {
                Name dn = LdapNameParser.parser.parse(fqName);
                Name matchedDn =
                    LdapNameParser.parser.parse(res.getMatchedDn());
                if (dn.size() - matchedDn.size() == 1) {
                    return true;
                }
            } catch (NamingException e) {}
        }
        return false;
    }

    private void init(Hashtable props) throws NamingException {

        if (props != null) {
            authzid = (String)props.get(DsmlImplConstants.AUTHZID_PROP);
            String tmp = (String)props.get(DsmlImplConstants.BATCHID_PROP);
            try {
                batchId = processIdProp(tmp, DsmlImplConstants.DEFAULT_BATCHID);
            } catch (NumberFormatException e) {
                batchPrefix = tmp;
                batchId = 1;
            }
            tmp = (String)props.get(DsmlImplConstants.REQID_PROP);
            try {
                startReqId = processIdProp(tmp, DsmlImplConstants.DEFAULT_REQID);
            } catch (NumberFormatException e) {
                reqIdPrefix = tmp;
                startReqId = 1;
            }
            // Only "false" (any case) turns deleteRDN off; any other value keeps the default true.
            tmp = (String)props.get(DsmlImplConstants.DELETE_RDN_PROP);
            if (tmp != null) {
                if (tmp.equalsIgnoreCase("false")) {
                    deleteRDN = false;
                }
            }
            // An unrecognised value throws IllegalArgumentException while the context is being
            // created.
            setDerefAliases((String)props.get(DsmlImplConstants.DEREF_ALIASES_PROP));

            typesOnly = "true".equalsIgnoreCase((String)props.get(DsmlImplConstants.TYPES_ONLY_PROP));

            setRefSeparator((String)props.get(DsmlImplConstants.REF_SEPARATOR_PROP));

            bindCtls = cloneControls(
                    (Control[])envprops.get(DsmlImplConstants.BIND_CONTROLS_PROP));

            tmp = (String)props.get(DsmlImplConstants.SOAPACTION_PROP);
            if (tmp != null) {
                soapActionUri = tmp;
            }
            // Read from envprops, the copy made by the constructor.
            useAdsSession = "true".equals(
                envprops.get(DsmlImplConstants.ADS_SESSION_PROP));
            useSsl = "ssl".equals(
                  envprops.get(Context.SECURITY_PROTOCOL));
        }
    }

    /*
     * Maps an LDAP result code to a NamingException.
     */
    public static NamingException mapErrorCode(int errorCode, String msg) {

        // Returns null for 0. Codes not listed, and several listed ones, map to a plain
        // NamingException.
        NamingException result = null;

        if (errorCode != 0) {
            switch(errorCode) {
                case 1:
                    result = new NamingException(msg);
                    break;
                case 2:
                    result = new CommunicationException(msg);
                    break;
                case 3:
                    result = new TimeLimitExceededException(msg);
                    break;
                case 4:
                    result = new SizeLimitExceededException(msg);
                    break;
                case 5:
                case 6:
                case 35:
                    result = new NamingException(msg);
                    break;
                case 7:
                case 8:
                case 13:
                case 48:
                    result = new AuthenticationNotSupportedException(msg);
                    break;
                case 9:
                    result = new NamingException(msg);
                    break;
                case 10:
                    result = new NamingException(msg);
                    break;
                case 11:
                    result = new LimitExceededException(msg);
                    break;
                case 12:
                    result = new OperationNotSupportedException(msg);
                    break;
                case 14:
                case 49:
                    result = new AuthenticationException(msg);
                    break;
                case 16:
                    result = new NoSuchAttributeException(msg);
                    break;
                case 17:
                    result = new InvalidAttributeIdentifierException(msg);
                    break;
                case 18:
                    result = new InvalidSearchFilterException(msg);
                    break;
                case 19:
                case 21:
                    result = new InvalidAttributeValueException(msg);
                    break;
                case 20:
                    result = new AttributeInUseException(msg);
                    break;
                case 32:
                    result = new NameNotFoundException(msg);
                    break;
                case 33:
                    result = new NamingException(msg);
                    break;
                case 34:
                case 64:
                    result = new InvalidNameException(msg);
                    break;
                case 36:
                    result = new NamingException(msg);
                    break;
                case 50:
                    result = new NoPermissionException(msg);
                    break;
                case 51:
                case 52:
                    result = new ServiceUnavailableException(
                        msg);
                    break;
                case 53:
                    result = new OperationNotSupportedException(msg);
                    break;
                case 54:
                    result = new NamingException(msg);
                    break;
                case 65:
                case 67:
                case 69:
                    result = new SchemaViolationException(msg);
                    break;
                case 66:
                    result = new ContextNotEmptyException(msg);
                    break;
                case 68:
                    result = new NameAlreadyBoundException(msg);
                    break;
                case 80:
                    result = new NamingException(msg);
                    break;
                default:
                    result = new NamingException(msg);
            }
        }
        return result;
    }

    /**
     * Creates a new Context object referring to the same server as this
     * context and with the specified controls.
     */

    public LdapContext newInstance(Control[] ctls)
        throws NamingException {

        LdapContext answer;

        // The copy shares this context's client and DN, but gets its own request controls.
        answer = new DsmlSoapCtx(this, currentDN);

        answer.setRequestControls(cloneControls(ctls));
        return answer;
    }

    /*
     * Process search result continuation references.
     */
    private NamingException processContinuationRefs(
            SearchResultReference[] refs, Name resolvedName, 
            Object resolvedObj, Name remainingName, String dn) {

        // No references means no exception. In ignore mode any reference becomes a
        // PartialResultException instead of a referral.
        if (refs == null || refs.length == 0) {
            return null;
        }
        if (handleReferrals == LDAP_REF_IGNORE) {
            return new PartialResultException
                        ("Unprocessed Continuation Reference(s)");
        }
        LdapReferralException head = null;  // Head of the referral exception
                                            // chain
        DsmlReferralException ldapRefExc = null;
        DsmlReferralException ldapRefExc2 = null;
        String msg = "Continuation Reference";
        // One DsmlReferralException is built per reference and linked through nextReferralEx in
        // arrival order.
        for (int i = 0, l = refs.length; i < l; i++) {
            ldapRefExc = new DsmlReferralException(resolvedName,
                        resolvedObj, remainingName, msg, envprops, dn, handleReferrals, reqCtls, refs[i].getReferrals(), true);
            // The hop count is passed on only after at least one referral hop, since 1 is the
            // starting value.
            if (hopCount > 1) {
                ldapRefExc.setHopCount(hopCount);
            }
            if (head == null) {  // start here
                head = ldapRefExc;
                ldapRefExc2 = ldapRefExc;
            } else {
                ldapRefExc2.nextReferralEx = ldapRefExc;
                ldapRefExc2 = ldapRefExc;
            }
        }
        // Beyond referralHopLimit the referral is wrapped as the root cause of a
        // LimitExceededException.
        if (hopCount > referralHopLimit) {
            NamingException e = new LimitExceededException("Referral limit exceeded");
            e.setRootCause(head);
            return e;
        }
        return head;
    }

    /*
     * Process ID properties
     */
    private int processIdProp(String tmp, int value) throws NumberFormatException {
        // Throws NumberFormatException for non-numeric input; callers treat that as a prefix. Null
        // yields the supplied default.
        if (tmp != null)  {
            return Integer.parseInt(tmp);
        }
        return value;
    }

    /*
     * Process a DSMLv2 response.
     * The name argument is relative to this context.
     */
    private void processReturnCode(LdapResult result, Name name)
        throws NamingException {

        processReturnCode(
                result, new CompositeName().add(currentDN), this, name, envprops,
                    fullyQualifiedName(name));

    }

    /*
     * Process a DSMLv2 return response.
     */
    private void processReturnCode(LdapResult res, Name resolvedName,
        Object resolvedObj, Name remainingName, Hashtable env,
            String dn) throws NamingException {

        // Every non-zero result code ends in a thrown NamingException carrying the resolved name,
        // the resolved object and the remaining name.
        String msg = DsmlConstants.getErrorMessage(
            res.getResultCode(),
            res.getResultDescription(),
            res.getErrorMessage());

        NamingException e = null;

        // Map error code to exception

        switch (res.getResultCode()) {
            case 0: // success
                return;

            case 10: // referral

                // In ignore mode a referral result is reported as partial; otherwise it becomes a
                // DsmlReferralException that the callers' referral loops can follow.
                if (handleReferrals == LDAP_REF_IGNORE) {
                    e = new PartialResultException(msg);

                } else {
                    e =  new DsmlReferralException(resolvedName,
                        resolvedObj, remainingName, msg, env, dn,
                        handleReferrals, reqCtls, res.getReferrals(), false);
                    if (hopCount > referralHopLimit) {
                        NamingException e2 = new LimitExceededException("Referral limit exceeded");
                        e2.setRootCause(e);
                        e = e2;
                    }
                }
                break;

            case 34:
            case 64:
                // Invalid DN codes are prefixed with the offending remaining name, e.g. "cn=a:
                // <msg>".
                if (remainingName != null) {
                    e = new InvalidNameException(
                        remainingName.toString() + ": " + msg);
                } else {
                    e = new InvalidNameException(msg);
                }
                break;

            default:
                e = DsmlSoapCtx.mapErrorCode(res.getResultCode(), msg);
        }
        e.setResolvedName(resolvedName);
        e.setResolvedObj(resolvedObj);
        e.setRemainingName(remainingName);
        throw e;
    }

    /**
     * Replaces the connection controls of this context.
     */
    public void reconnect(Control[] connCtls) throws
        NamingException {

        // Copy-on-write, since envprops may be shared with derived contexts.
        envprops = (envprops == null)
            ? new Hashtable<>(5, 0.75f)
            : (Hashtable)envprops.clone();

        if (connCtls == null) {
            envprops.remove(DsmlImplConstants.BIND_CONTROLS_PROP);
        } else {
            // clone because caller shouldn't modify array contents
            envprops.put(DsmlImplConstants.BIND_CONTROLS_PROP,
                cloneControls(connCtls));
        }
        bindCtls = cloneControls(connCtls);
    }

    /**
     * Removes an environment property from the context.
     */
    public Object removeFromEnvironment(String propName)
        throws NamingException {

        // Removing an absent property returns null and leaves every field unchanged.
        if ((envprops == null) || (envprops.get(propName) == null)) {
            return null;
        }
        // Check whether useful property being changed
        if (propName.equals(DsmlImplConstants.REF_SEPARATOR_PROP)) {
            // Each reset restores the same default that the field initializers and init use.
            addrEncodingSeparator = DsmlImplConstants.DEFAULT_REF_SEPARATOR;
        } else if (propName.equals(DsmlImplConstants.TYPES_ONLY_PROP)) {
            typesOnly = DsmlImplConstants.DEFAULT_TYPES_ONLY;
        } else if (propName.equals(DsmlImplConstants.DELETE_RDN_PROP)) {
            deleteRDN = DsmlImplConstants.DEFAULT_DELETE_RDN;
        } else if (propName.equals(DsmlImplConstants.DEREF_ALIASES_PROP)) {
            derefAliases = DsmlImplConstants.DEFAULT_DEREF_ALIASES; // always
        } else if (propName.equals(DsmlImplConstants.AUTHZID_PROP)) {
            authzid = null;
        } else if (propName.equals(DsmlImplConstants.BATCHID_PROP)) {
            batchId = DsmlImplConstants.DEFAULT_BATCHID;
            batchPrefix = null;
        } else if (propName.equals(DsmlImplConstants.REQID_PROP)) {
            startReqId = DsmlImplConstants.DEFAULT_REQID;
            currentReqId = DsmlImplConstants.DEFAULT_REQID;
            reqIdPrefix = null;
        } else if (propName.equals(DsmlImplConstants.BIND_CONTROLS_PROP)) {
                bindCtls = null;
        } else if (propName.equals(DsmlImplConstants.ADS_SESSION_PROP)) {
            useAdsSession = false;
        } else if (propName.equals(Context.SECURITY_PROTOCOL)) {
            useSsl = false;
        }

        // Clone before removal so contexts sharing the old table keep the property.
        envprops = (Hashtable)envprops.clone();
        return envprops.remove(propName);
    }

    /**
     * Called at the start of every operation, so each batch numbers its requests from startReqId
     * again.
     */
    private void resetRequestId() {
        currentReqId = startReqId;
     }

    /*
     * Internal search method.
     */
    private NamingEnumeration searchAux(Name name, String filter,
        SearchControls origCons, boolean fullyQualify, Continuation cont) 
        throws NamingException {

        LdapResult res = null;

        // set search controls
        String[] avpair = new String[2];
        SearchControls cons = (origCons == null) ?
            new SearchControls() : origCons;

        String[] origAttrs = cons.getReturningAttributes();

        // add the Java attributes when objects are to be returned
        if (cons.getReturningObjFlag() &&
            (origAttrs) != null) {

            // check to see if requesting all attributes on search
            boolean reqAllAttrs = false;
            for (int i = origAttrs.length - 1; i >= 0; i--) {
                if (origAttrs[i].equals("*")) {
                    reqAllAttrs = true;
                    break;
                }
            }
            if (!reqAllAttrs) {
                String[] moreAttrs;
                moreAttrs = new String[origAttrs.length +
                    JavaAttributes.JAVA_ATTRIBUTES.length];
                System.arraycopy(origAttrs, 0, moreAttrs, 0, origAttrs.length);

                System.arraycopy(JavaAttributes.JAVA_ATTRIBUTES, 0,
                    moreAttrs, origAttrs.length, JavaAttributes.JAVA_ATTRIBUTES.length);

                cons.setReturningAttributes(moreAttrs);
            }
        }

        // args keeps origAttrs, the caller's list before the Java attributes were appended.
        SearchArgs args =  new SearchArgs(name, filter, cons, origAttrs);
        cont.setError(this, name);

        try {

            // A base-scope search with an empty attribute list and a single equality filter is
            // sent as a compareRequest instead, and the compare outcome is turned into a search
            // response.
            if (searchToCompare(filter, cons, avpair)) {

                // do compareRequest

                resetRequestId();

                Document reqDoc = createDocument();
                Element authReqEl = (authzid != null) ?
                    DsmlEncoder.encodeAuthRequest(reqDoc, authzid, bindCtls,
                        getRequestId()) : null;
                String fqName = fullyQualifiedName(name);
                Element compDoc = DsmlEncoder.encodeCompareRequest(reqDoc,
                    fqName, avpair[0], avpair[1], reqCtls, getRequestId());
                LdapResult res2 = clnt.makeSoapCall(reqDoc, authReqEl,
                    compDoc, "compareResponse", useSsl, useAdsSession);
                respCtls = res2.getControls();

                switch(res2.getResultCode()) {
                    case 6: // compareTrue
                    case 0: // success
                        // compareTrue or success becomes one entry named fqName with no
                        // attributes, under a success result with code 0.
                        res = new SearchResponse(
                            new SearchResultEntry[] {
                                new SearchResultEntry(fqName, null,
                                    res2.getRequestId(),
                                        res2.getControls())
                            }, null, 
                                new LdapResult("compareResponse",
                                    0,
                                        null, null, null, null,
                                            res2.getRequestId(), null),
                                                res2.getRequestId());
                        break;
                    case 5: // compareFalse
                        // compareFalse becomes a response with no entries that carries the compare
                        // result.
                        res = new SearchResponse(null, null, res2,
                            res2.getRequestId());
                        break;
                    default:
                        // Any other code throws. A referral code reaches the LdapReferralException
                        // handler below.
                        processReturnCode(res2, name);
                        break;
                }
            } else {

                // do search

                res = doSearch(name, filter, cons, fullyQualify);

                if (!res.isSuccess()) {
                    processReturnCode(res, name);
                }
            }
            return new DsmlSearchEnumeration(this, (SearchResponse)res,
                fullyQualifiedName(name), args, cont);

        } catch (LdapReferralException e) {

            if (handleReferrals == LDAP_REF_THROW) {
                throw cont.fillInException(e);
            }
            LdapReferralException e2 = e;

            // process the referrals sequentially
            while (true) {

                DirContext refCtx =
                    (DirContext)e2.getReferralContext(envprops, bindCtls);

                try {
                    // repeat the original operation at the new context

                    return refCtx.search(name, filter, cons);

                } catch (LdapReferralException re) {
                    e2 = re;
                } finally {
                    refCtx.close();
                }
            } //while

        } catch (LimitExceededException e) {
            // Limit and partial-result exceptions are handed back through the enumeration instead
            // of being thrown, so the entries already received stay readable. res holds whatever
            // response was assigned before the exception.
            DsmlNamingEnumeration ne = new DsmlSearchEnumeration(this,
                (SearchResponse)res, fullyQualifiedName(name), args, cont);
            ne.setNamingException(e);
            return ne;

        } catch (PartialResultException e) {
            DsmlNamingEnumeration ne = new DsmlSearchEnumeration(this,
                (SearchResponse)res, fullyQualifiedName(name), args, cont);
            ne.setNamingException(e);
            return ne;

        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /*
     * Determine whether the search request is a base-level
     * filter item. If so, it can be sent as a compare request.
     */
    private static boolean searchToCompare(String filter, SearchControls cons,
        String[] avpair) {

        // scope must be base-level with no attributes
        if (cons.getSearchScope() != SearchControls.OBJECT_SCOPE) {
            return false;
        }
        String[] attrs = cons.getReturningAttributes();

        // Only an explicitly empty list qualifies. A null list asks for all attributes, which a
        // compare cannot return.
        if (attrs == null || attrs.length != 0) {
            return false;
        }

        // avpair[0] = attr id (will not be escaped)
        // avpair[1] = attr value (will not be escaped)

        return filterToAssertion(filter, avpair);
    }

    private void setDerefAliases(String val) {

        if (val != null) {

            // Maps the property to 0 "never", 1 "searching", 2 "finding", 3 "always". Null means
            // 3; anything else throws IllegalArgumentException.
            if (val.equals("never")) {
                derefAliases = 0;
            } else if (val.equals("searching")) {
                derefAliases = 1;
            } else if (val.equals("finding")) {
                derefAliases = 2;
            } else if (val.equals("always")) {
                derefAliases = 3;
            } else {
                throw new IllegalArgumentException(
                "Illegal value for java.naming.ldap.derefAliases property.");
            }

        } else {

            // default: always
            derefAliases = DsmlImplConstants.DEFAULT_DEREF_ALIASES;
        }
    }

    private void setRefSeparator(String val) throws NamingException {

        // Only the first character is used, e.g. "::" gives ':'. Null or empty restores '#'.
        if (val != null && val.length() > 0) {
            addrEncodingSeparator = val.charAt(0);
        } else {
            // use default, don't throw exception
            addrEncodingSeparator = DsmlImplConstants.DEFAULT_REF_SEPARATOR;
        }
    }

    /**
     * Sets the request controls for all operations performed using
     * this context. The array is copied; null clears the controls.
     *
     * @param ctls A possibly null array of controls.
     * @exception NamingException If an error occurred while setting
     *             or updating the controls.
     */
    public void setRequestControls(Control[] ctls)
        throws NamingException {
        // The array is copied so later changes to the caller's array do not alter this context's
        // controls.
        reqCtls = cloneControls(ctls);
    }


}
