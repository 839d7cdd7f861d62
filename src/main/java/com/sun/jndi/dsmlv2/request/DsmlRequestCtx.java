package com.sun.jndi.dsmlv2.request;

import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlImplConstants;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;
import com.sun.jndi.dsmlv2.util.JavaAttributes;
import com.sun.jndi.dsmlv2.util.LdapNameParser;
import com.sun.jndi.ldap.LdapName;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An LdapContext that does not contact a server: each operation is
 * recorded as a DSMLv2 request appended to a single batchRequest
 * Element. When a provider URL is configured, the batch is written
 * to it on close().
 */
public class DsmlRequestCtx implements LdapContext {
    private Element    batchRequest;   // <batchRequest> Element

    /**
     * This is true unless "parallel" was given. responseOrder is true unless "unordered" was
     * given.
     */
    private boolean    processing = true;
    private boolean    responseOrder = true;
    private boolean    onError = true;  // false when "resume" was requested

    private String     url = null;
    private Document   document = null;
    private Hashtable  envprops = null;
    private String     currentDN;
    private Name       currentParsedDN;
    private Control[]  reqCtls = null; // controls attached to each request

    private boolean    parentIsDsmlCtx = false;
    private String     authzid = null;     // authzID for DSML Auth elem

    // optional Attributes for identifying DSML Elements
    private int        batchId = DsmlImplConstants.DEFAULT_BATCHID;
    private String     batchPrefix = null;
    private int        startReqId = DsmlImplConstants.DEFAULT_REQID;
    /**
     * This stays 0 until init runs. getRequestId gives no ID while it is 0 or less.
     */
    private int        currentReqId = 0;
    private String     reqIdPrefix = null;

    private Control[]  bindCtls = null; // controls sent with the authRequest
    private boolean    deleteRDN = DsmlImplConstants.DEFAULT_DELETE_RDN;
    // true to have the (real) server remove, false to let
    // it retain the old RDN as an attribute of the entry
    private boolean    typesOnly = DsmlImplConstants.DEFAULT_TYPES_ONLY;   // for DSMLv2 Search request
    /**
     * 3 is what setDerefAliases maps "always" to. 0 to 2 stand for "never", "searching" and
     * "finding".
     */
    private int        derefAliases = DsmlImplConstants.DEFAULT_DEREF_ALIASES;    // for DSMLv2 Search request
    private char       addrEncodingSeparator = DsmlImplConstants.DEFAULT_REF_SEPARATOR; // for "java" attrs

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(new CompositeName(name));
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public DirContext createSubcontext(String name, Attributes attrs)
        throws NamingException {

        return createSubcontext(new CompositeName(name), attrs);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name, null);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public DirContext createSubcontext(Name name, Attributes attrs)
        throws NamingException {

        Attributes protoEntry;
        if (attrs == null) {
            // The minimal entry uses the first Java attribute as its object class attribute, with
            // the first Java object class and "top" as values. The set ignores case in attribute
            // IDs.
            final String OBJCLASS_ATTR = JavaAttributes.JAVA_ATTRIBUTES[0];
            final Attribute org = new BasicAttribute(OBJCLASS_ATTR,
                                   JavaAttributes.JAVA_OBJECT_CLASSES[0]);
            org.add("top");

            // Select a _minimal_ but _legal_ prototype child
            protoEntry = new BasicAttributes(true);
            protoEntry.put(org);

        } else
            protoEntry = attrs;

        String fqn = fullyQualifiedName(name);
        // The last argument tells whether the entry was built here rather than supplied by the
        // caller.
        Attributes modifiedAttrs = addRdnAttributes(fqn, protoEntry, protoEntry != attrs);
        Element addRequest = DsmlEncoder.encodeAddRequest(document, fqn, modifiedAttrs, reqCtls, getRequestId());
        batchRequest.appendChild(addRequest);
        // No response is read, so there is no subcontext object to return.
        return null;
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(new CompositeName(name));
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public void destroySubcontext(Name name) throws NamingException {
        String fqn = fullyQualifiedName(name);
        Element delRequest = DsmlEncoder.encodeDelRequest(document, fqn, reqCtls, getRequestId());
        batchRequest.appendChild(delRequest);
    }

    /**
     * Used by bind and createSubcontext; currently returns the entry unchanged.
     */
    private static Attributes addRdnAttributes(String fqn, Attributes entry, boolean isEntryCopied)
        throws NamingException {
        return entry;
    }

    private static SearchControls cloneSearchControls(SearchControls sc) {
        if (sc == null) {
            return null;
        }

        String[] retAttrs = sc.getReturningAttributes();
        if (retAttrs != null) {
            String[] retAttrsCopy = new String[retAttrs.length];
            System.arraycopy(retAttrs, 0, retAttrsCopy, 0,
                             retAttrs.length);
            retAttrs = retAttrsCopy;
        }
        return new SearchControls(sc.getSearchScope(),
                                  sc.getCountLimit(),
                                  sc.getTimeLimit(),
                                  retAttrs,
                                  sc.getReturningObjFlag(),
                                  sc.getDerefLinkFlag());
    }

    /**
     * Clones supplied controls, if any.
     */
    private static Control[] cloneControls(Control[] reqCtls) {
        if (reqCtls == null) {
            return null;
        }
        Control[] reqCtlsCopy = new Control[reqCtls.length];
        System.arraycopy(reqCtls, 0, reqCtlsCopy,
                         0, reqCtls.length);
        return reqCtlsCopy;
    }

    /**
     * Writes the batchRequest to the provider URL, if one was given.
     *
     * @throws NamingException if the stream cannot be opened or written
     */
    public void close() throws NamingException {
        // Without a provider URL the batch stays in memory, reachable through getEnvironment or
        // toString. Each call writes the whole batch again, since it is not cleared.
        if (url != null) {
            // get stream from URL; it is closed even when writing fails
            try (OutputStream os = getStreamFromUrl(url)) {
                DsmlIoUtil.writeTree(getBatchRequest(), os);
                os.flush();
            } catch (IOException e) {
                NamingException ne = new NamingException(
                         "Error writing to : " + url);
                ne.setRootCause(e);
                throw ne;
            }
        }
    }

    private static OutputStream getStreamFromUrl(String urlString) throws NamingException {
        try {
            URL url = new URL(urlString);
            try {
                // Protocols that cannot accept output throw UnknownServiceException from
                // getOutputStream. The inner handler catches it before the outer IOException
                // handler can.
                // An HTTP body is streamed, so closing the stream sends it.
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).setChunkedStreamingMode(0);
                }
                return conn.getOutputStream();
            } catch (UnknownServiceException e) {
                // Protocol cannot be written to: fall back to the URL's file part
                return new FileOutputStream(url.getFile());
            }
        } catch (IOException e) {
            // This covers a malformed URL and a file that cannot be opened, both reported as a
            // configuration problem.
            NamingException ne = new ConfigurationException(
                     "Error opening a writable stream to : " + urlString);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private DsmlRequestCtx(DsmlRequestCtx context, String dsmlNodeName) throws NamingException {
        this.currentDN = dsmlNodeName;

        // Reuse the parent's parsed name when the DN is the same
        if (context.currentDN == currentDN) {
            this.currentParsedDN = context.currentParsedDN;
        } else
            this.currentParsedDN = new LdapName(currentDN);

        // && binds tighter than ||. The flag is set when a non-null DN differs from the parent's,
        // and it is kept once any ancestor had it.
        this.parentIsDsmlCtx = dsmlNodeName != null &&
            !dsmlNodeName.equals(context.currentDN) ||
            context.parentIsDsmlCtx;

        // Copy all relevant fields
        this.batchId = context.batchId;
        this.batchPrefix = context.batchPrefix;
        // A derived context restarts at the parent's starting request ID, not at the ID the parent
        // has reached.
        this.currentReqId = this.startReqId = context.startReqId;
        this.reqIdPrefix = context.reqIdPrefix;
        this.bindCtls = cloneControls(context.bindCtls);
        this.deleteRDN = context.deleteRDN;
        this.derefAliases = context.derefAliases;
        this.typesOnly = context.typesOnly;
        this.addrEncodingSeparator = context.addrEncodingSeparator;
        // The environment table is shared with the parent, which is why addToEnvironment and
        // removeFromEnvironment clone it before changing it.
        this.envprops = context.envprops;

        // Fields processed in createBatchRequest method call
        this.processing = context.processing;
        this.responseOrder = context.responseOrder;
        this.onError = context.onError;
        this.authzid = context.authzid;
        this.document = context.document;
        this.url = context.url;

        // A new batch is built for this context and takes the next batch ID from the copied
        // counter. With batchid "5", the root batch is "5" and a child made by newInstance gets
        // "6". With an authzid, the child's batch also opens with its own authRequest.
        batchRequest = createBatchRequest();
    }

    /*
     * Applies an environment property to the context and stores it,
     * returning the previous value; a null value removes the property.
     */
    public Object addToEnvironment(String name, Object val)
        throws NamingException {

        // Hashtable does not accept null values, so a null value becomes a removal instead of a
        // put.
        if (val == null) {
            return removeFromEnvironment(name);
        }
        if (name.equals(DsmlImplConstants.REF_SEPARATOR_PROP)) {
            setRefSeparator((String)val);
        } else if (name.equals(DsmlImplConstants.TYPES_ONLY_PROP)) {
            typesOnly = "true".equalsIgnoreCase((String)val);
        } else if (name.equals(DsmlImplConstants.DELETE_RDN_PROP)) {
            deleteRDN = "true".equalsIgnoreCase((String)val);
        } else if (name.equals(DsmlImplConstants.DEREF_ALIASES_PROP)) {
            setDerefAliases((String)val);
        } else if (name.equals(DsmlImplConstants.AUTHZID_PROP)) {
            authzid = (String)val;
        } else if (name.equals(DsmlImplConstants.BIND_CONTROLS_PROP)) {
            bindCtls = cloneControls((Control[])val);
        } else if (name.equals(DsmlImplConstants.BATCHID_PROP)) {
            // This change reaches only batches created afterwards, such as those of contexts from
            // newInstance. This context's batch already has its ID.
            try {
                batchId = processIdProp((String)val, DsmlImplConstants.DEFAULT_BATCHID);

            } catch (NumberFormatException e) {
                batchId = 1;
                batchPrefix = (String)val;
            }

        } else if (name.equals(DsmlImplConstants.REQID_PROP)) {
            try {
                startReqId = processIdProp((String)val, DsmlImplConstants.DEFAULT_REQID);

            } catch (NumberFormatException e) {
                startReqId = 1;
                reqIdPrefix = (String)val;
            }
            // Numbering restarts at the new start value for the next request.
            currentReqId = startReqId;
        }

        // The table may be shared with derived contexts, which must not see this change.
        envprops = (envprops == null) ?
            new Hashtable<Object,Object>(5, 0.75f) :
            (Hashtable) envprops.clone();
        return envprops.put(name, val);
    }

    /**
     * Creates an <addRequest> element and adds it to the batchRequest Element.
     */
    public void bind(String name, Object val) throws NamingException {
        bind(new CompositeName(name), val);
    }

    public void bind(String name, Object val, Attributes attrs)
        throws NamingException {
        bind(new CompositeName(name), val, attrs);
    }

    public void bind(Name name, Object val) throws NamingException {
        bind(name, val, null);
    }

    // Attributes are cloned with additional JAVA_ATTRs (if needed)
    public void bind(Name name, Object val, Attributes attrs)
        throws NamingException {
        Attributes oldAttrs = attrs;

        // Valid JNDI API ctx.bind(name, Object)?
        if (val == null) {
            if (attrs == null) {
                throw new IllegalArgumentException(
                    "Cannot bind null object with no attributes");
            }

        } else
            attrs = JavaAttributes.determineBindAttrs(
                        addrEncodingSeparator, val, attrs, false, name, this, envprops);

        // Forge the <addRequest>
        String fqn = fullyQualifiedName(name);
        // oldAttrs != attrs tells addRdnAttributes whether determineBindAttrs produced a new set.
        attrs = addRdnAttributes(fqn, attrs, oldAttrs != attrs);
        Element addRequest = DsmlEncoder.encodeAddRequest(document, fqn, attrs, reqCtls, getRequestId());
        batchRequest.appendChild(addRequest);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public Object lookup(String name) throws NamingException {
        return lookup(new CompositeName(name));
    }

    /**
     * Adds a base-object search for the named entry; always returns null.
     */
    public Object lookup(Name name) throws NamingException {
        Object retVal = null;
        SearchControls mySearchCtls = new SearchControls();
        mySearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
        // No attributes specified: default is to return all attributes
        mySearchCtls.setReturningAttributes(null);
        mySearchCtls.setReturningObjFlag(true);
        // No response is read, so the object is never produced and null is returned.
        batchRequest.appendChild(doSearch(name, "(objectClass=*)", mySearchCtls, true));
        return retVal;
    }

    /**
     * Same as lookup(String).
     */
    public Object lookupLink(String name) throws NamingException {
        return lookup(new CompositeName(name));
    }

    /**
     * Same as lookup(Name).
     */
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public void modifyAttributes(String name, int modOp,
        Attributes attrs) throws NamingException {
        modifyAttributes(new CompositeName(name), modOp, attrs);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public void modifyAttributes(String name, ModificationItem[] mods)
        throws NamingException {
        modifyAttributes(new CompositeName(name), mods);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public void modifyAttributes(Name name, int modOp, Attributes attrs)
        throws NamingException {
        int size;

        // A null or empty set appends nothing and uses no request ID.
        if (attrs == null || (size=attrs.size()) == 0) {
            return;
        }
        ModificationItem[] mods = new ModificationItem[size];
        NamingEnumeration ae = attrs.getAll();

        // This relies on getAll yielding exactly size attributes.
        for (int i = 0; i < size; i++) {
            mods[i] = new ModificationItem(modOp, (Attribute)ae.next());
        }
        modifyAttributes(name, mods);
    }

    /**
     * Adds a <modifyRequest> for the named entry; does nothing if there
     * are no modifications.
     */
    public void modifyAttributes(Name name, ModificationItem[] mods)
        throws NamingException {

        // Nothing is appended here, so no request ID is used.
        if (mods == null || mods.length == 0) {
            return;
        }
        String fqn = fullyQualifiedName(name);
        Element modRequest = DsmlEncoder.encodeModifyRequest(document, fqn, mods, reqCtls, getRequestId());
        batchRequest.appendChild(modRequest);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public void rename(String oldName, String newName)
        throws NamingException {
        rename(new CompositeName(oldName), new CompositeName(newName));
    }

    /**
     * Adds a <modDNRequest>. The new RDN is the leftmost component of
     * newName; a newSuperior is only given when the parent changes.
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        String newParent = null; // null when the parent is unchanged
        final NameParser PARSER = LdapNameParser.parser;
        Name oldParentName, newParentName;

        // An empty old name has the empty name as its parent.
        if (oldName.isEmpty()) {
            oldParentName = PARSER.parse("");

        } else {
            final Name oldRdn = PARSER.parse(oldName.get(0));
            oldParentName = oldRdn.getPrefix(oldRdn.size() - 1);
        }
        // newName must have at least one component. Only its first one is parsed, as with oldName.
        Name newRdn = PARSER.parse(newName.get(0));
        newParentName = newRdn.getPrefix(newRdn.size() - 1);
        // Renaming "cn=a" to "cn=b" leaves both parents empty, so no newSuperior is sent. A new
        // superior is qualified against this context's DN.
        if (!oldParentName.equals(newParentName)) {
            // Get the newSuperior's DN relative
            // to the current root
            newParent = fullyQualifiedName(newParentName.toString());
        }

        final String fqn = fullyQualifiedName(oldName);
        Element modDnRequest = DsmlEncoder.encodeModifyDnRequest(
                             document, fqn, newRdn.get(newRdn.size() - 1),
                             deleteRDN, newParent, reqCtls, getRequestId());
        batchRequest.appendChild(modDnRequest);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(String name, String filter,
        SearchControls cons) throws NamingException {
        return search(new CompositeName(name), filter, cons);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(String name, String filter,
        Object[] filterArgs, SearchControls cons)
        throws NamingException {

        return search(new CompositeName(name), filter, filterArgs, cons);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(String name, Attributes attrs)
        throws NamingException {
        return search(new CompositeName(name), attrs);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(String name, Attributes matchingAttrs,
        String[] attrsToReturn) throws NamingException {
        return search(new CompositeName(name), matchingAttrs, attrsToReturn);
    }

    /**
     * Adds a <searchRequest>, or a <compareRequest> when the search is a
     * base-object search for no attributes with a simple equality filter.
     * Always returns an empty enumeration.
     */
    public NamingEnumeration search(Name name, String filter,
        SearchControls mySearchControls) throws NamingException {
        // searchToCompare fills this with the attribute and the value when the search becomes a
        // compare.
        String[] searchTerms = new String[2];

        if (mySearchControls == null) {
            mySearchControls = new SearchControls();
        }

        // When objects are returned, also request the Java attributes
        // unless all attributes ("*") are already requested
        String[] origAttrsToReturn = mySearchControls.getReturningAttributes();
        // The augmented list goes on a copy, not on the caller's SearchControls. If "*" is already
        // requested, all attributes come back anyway, so nothing is added. A null list is left
        // alone, since it already means all attributes.
        if (mySearchControls.getReturningObjFlag() &&
            origAttrsToReturn != null) {
            boolean hasWildcard = false;
            for (int i = origAttrsToReturn.length-1; i >= 0; i--) {
                if (origAttrsToReturn[i].equals("*")) {
                    hasWildcard = true;
                    break;
                }
            }
            if (!hasWildcard) {
                String[] augAttrsToReturn = new String[origAttrsToReturn.length +
                                     JavaAttributes.JAVA_ATTRIBUTES.length];
                System.arraycopy(origAttrsToReturn, 0, augAttrsToReturn, 0,
                                 origAttrsToReturn.length);
                System.arraycopy(JavaAttributes.JAVA_ATTRIBUTES, 0,
                                 augAttrsToReturn, origAttrsToReturn.length,
                                 JavaAttributes.JAVA_ATTRIBUTES.length);
                mySearchControls = cloneSearchControls(mySearchControls);
                mySearchControls.setReturningAttributes(augAttrsToReturn);
            }
        }
        new SearchArgs(name, filter, mySearchControls, origAttrsToReturn);

        // This must run after the augmentation above. With the object flag set, an empty attribute
        // array has already been filled with the Java attributes, so such a search is never turned
        // into a compare.
        if (!searchToCompare(filter, mySearchControls, searchTerms)) {

			// Compound search operation into internal batchRequest
			Element searchRequest = doSearch(name, filter, mySearchControls, true);
			batchRequest.appendChild(searchRequest);

        } else {
			// Compound compare operation into internal batchRequest
			Element compareRequest = DsmlEncoder.encodeCompareRequest(
				                 document, fullyQualifiedName(name),
				                 searchTerms[0], searchTerms[1],
				                 reqCtls, getRequestId());
			batchRequest.appendChild(compareRequest);
		}
        // No response is read, so results never come back here.
        return EMPTY_ENUMERATION;
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(Name name, String filterExpr,
        Object[] filterArgs, SearchControls mySearchControls)
        throws NamingException {
        String filter = SearchFilter.format(filterExpr, filterArgs);
        return search(name, filter, mySearchControls);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(Name name, Attributes matchingAttrs)
        throws NamingException {
        return search(name, matchingAttrs, null);
    }

    /**
     * See javax.naming.directory.InitialDirContext.
     */
    public NamingEnumeration search(Name name, Attributes matchingAttrs,
        String[] attrsToReturn) throws NamingException {
        SearchControls mySearchAttrs = new SearchControls();
        mySearchAttrs.setReturningAttributes(attrsToReturn);

        String filter = SearchFilter.format(matchingAttrs);
        return search(name, filter, mySearchAttrs);
    }

    /**
     * Attempts to map the search to an LDAP Compare: criteria:
     *
     *       o   scope is "object_scope_only"
     *       o   returning attributes is empty, not null!
     *       o   the filter is an assertion
     */
    private static boolean searchToCompare(String filter, SearchControls cons,
        String[] output) {
        // An example that converts: object scope, returning attributes new String[0] and filter
        // "(cn=John)" give a compare of cn with "John".
        if (cons.getSearchScope() != SearchControls.OBJECT_SCOPE) {
            return false;
        }

        String[] attrsToReturn = cons.getReturningAttributes();

        // Null means all attributes and stays a real search. Only an empty array asks for no
        // attributes.
        if (attrsToReturn == null || attrsToReturn.length != 0) {
            return false;

        } else if (!filterToAssertion(filter, output)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true iff the filter is a single attr=value assertion
     * without wildcards, optionally enclosed in parentheses; the
     * attribute and value are then stored in assertion[0] and assertion[1].
     */
    private static boolean filterToAssertion(String filter, String[] assertion) {
        final String LDAPTOKENS = "()&|!=~><*";
        boolean grouped = false;
        String finalToken;

        // The filter is split on "=" alone, so "(cn=John)" gives "(cn" and "John)". Filters such
        // as "a=b=c" or "cn=" do not give exactly two tokens and are refused. StringTokenizer
        // never returns empty tokens, so the charAt calls below always find a character.
        StringTokenizer st = new StringTokenizer(filter, "=");

        // Only a single expression will do
        if (st.countTokens() != 2) {
            return false;
        }
        // These are written before validation, so on a false return the array may hold partial
        // values. Callers read it only after true.
        assertion[0] = st.nextToken();
        assertion[1] = st.nextToken();

        // No wildcards allowed in compare
        if (assertion[1].indexOf('*') != -1) {
            return false;
        }
        // Check for legal enclosing parenthesis else...
        final int len = assertion[1].length();
        if (assertion[0].charAt(0) == '(' &&
            assertion[1].charAt(len-1) == ')') {
            grouped = true;

        } else if (assertion[0].charAt(0) == '(' ||
                   assertion[1].charAt(len-1) == ')') {
            return false;
        }

        // Check for illegal characters in attr= part and =val part
        st = new StringTokenizer(assertion[0], LDAPTOKENS, true);
        finalToken = grouped ? "2" : "1";
        if (st.countTokens() != Integer.parseInt(finalToken)) {
            return false;
        }
        st = new StringTokenizer(assertion[1], LDAPTOKENS, true);
        if (st.countTokens() != Integer.parseInt(finalToken)) {
            return false;
        }

        // OK. Strip parentheses (if any) and return true
        if (grouped) {
            assertion[0] = assertion[0].substring(1);
            assertion[1] = assertion[1].substring(0, len-1);
        }
        return true;
    }

    private String fullyQualifiedName(Name lName) {
        // Only the first component of a composite name is used. An empty name means this context's
        // own DN.
        return lName.isEmpty() ? currentDN : fullyQualifiedName(lName.get(0));
    }

    private String fullyQualifiedName(String rdnOrDn) {
        return concatNames(rdnOrDn, currentDN);
    }

    private Element doSearch(Name name, String filter,
        SearchControls controls, boolean fullyQualify) throws NamingException {
        // Without qualification, the first name component is used as the DN as given, and an empty
        // name gives "".
        String dn = fullyQualify ?  fullyQualifiedName(name) :
                             name.isEmpty() ? "" : name.get(0);
        return DsmlEncoder.encodeSearchRequest(document,
                dn,
                filter,
                controls,
                derefAliases,
                controls.getReturningObjFlag() ? false : typesOnly,
                reqCtls,
                getRequestId());
    }

    /**
     * Always throws OperationNotSupportedException.
     */
    public void reconnect(Control[] connCtls) throws NamingException {
        throw new OperationNotSupportedException(
            "DSML v2.0 does not an operation corresponding to an LDAP bind");
    }

    /**
     * Removes a property from the environment and resets the matching
     * setting to its default; returns the removed value, or null if unset.
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        // An unset property returns null without resetting any setting.
        if (envprops == null || envprops.get(propName) == null) {
            return null;
        }
        if (propName.equals(DsmlImplConstants.REF_SEPARATOR_PROP)) {
            addrEncodingSeparator = DsmlImplConstants.DEFAULT_REF_SEPARATOR;
        } else if (propName.equals(DsmlImplConstants.TYPES_ONLY_PROP)) {
                typesOnly = DsmlImplConstants.DEFAULT_TYPES_ONLY;
        } else if (propName.equals(DsmlImplConstants.DELETE_RDN_PROP)) {
                deleteRDN = DsmlImplConstants.DEFAULT_DELETE_RDN;
        } else if (propName.equals(DsmlImplConstants.DEREF_ALIASES_PROP)) {
                derefAliases = DsmlImplConstants.DEFAULT_DEREF_ALIASES;
        } else if (propName.equals(DsmlImplConstants.AUTHZID_PROP)) {
            authzid = null;
        } else if (propName.equals(DsmlImplConstants.PROCESSING_PROP)) {
            processing = true;
        } else if (propName.equals(DsmlImplConstants.ORDERING_PROP)) {
            responseOrder = true;
        } else if (propName.equals(DsmlImplConstants.ON_ERROR_PROP)) {
            onError = true;
        } else if (propName.equals(DsmlImplConstants.BATCHID_PROP)) {
            batchId = DsmlImplConstants.DEFAULT_BATCHID;
            batchPrefix = null;

        } else if (propName.equals(DsmlImplConstants.REQID_PROP)) {
            // Numbering restarts at 1 for the next request.
            currentReqId = startReqId = DsmlImplConstants.DEFAULT_REQID;
            reqIdPrefix = null;

        } else if (propName.equals(DsmlImplConstants.BIND_CONTROLS_PROP)) {
            bindCtls = null;
        }
        // Cloned before removal for the same sharing reason as in addToEnvironment.
        envprops = (Hashtable) envprops.clone();
        return envprops.remove(propName);
    }

    /**
     * Holds the arguments of a search.
     */
    public static final class SearchArgs {
        public Name name;
        public String filter;
        public SearchControls cons;
        public String[] reqAttrs;

        public SearchArgs(Name name, String filter,
            SearchControls cons, String[] reqAttrs) {

            this.name = name;
            this.filter = filter;
            this.cons = cons;
            this.reqAttrs = reqAttrs;
        }
    }

    /**
     * The enumeration is stateless, so a single instance is shared by all searches and lists.
     */
    private static final NamingEnumeration EMPTY_ENUMERATION =
        new NamingEnumeration() {
            public void close() throws NamingException { }

            public boolean hasMore() throws NamingException {
                return hasMoreElements();
            }

            public boolean hasMoreElements() {
                return false;
            }

            public Object next() throws NamingException {
                return nextElement();
            }

            public Object nextElement() {
                throw new NoSuchElementException();
            }
        };


    // Creates a root context from the given environment
    DsmlRequestCtx(Hashtable envprop) throws NamingException {

        if (envprop != null) {
            this.envprops = (Hashtable) envprop.clone();
        }
        init(envprop);
        // A request ID of 0 turns IDs off, because getRequestId then returns null. When processing
        // is parallel and responses are unordered, IDs are switched back on, starting at 1.
        if (!processing && !responseOrder && startReqId == 0) {
            currentReqId = startReqId = 1;
        }
        if (document == null) {
            document = createDocument();
        }
        // This must follow init and the document set-up. The batch element is built in document
        // and reads the batch ID, authzid and connect controls.
        batchRequest = createBatchRequest();
        currentDN = "";
        currentParsedDN = new LdapName(currentDN);
    }

    /**
     * Reads the DSMLv2 and LDAP environment properties and sets the
     * context's fields.
     */
    protected void init(Hashtable envprop) throws NamingException {
        if (envprop == null) {
            return;
        }
        // A document supplied in the environment is used as-is. The constructor creates one only
        // when this yields null.
        document = (Document)envprop.get(DsmlImplConstants.DOCUMENT_PROP);

        // Construct batchId from whatever
        String batchIdProp = (String)envprop.get(DsmlImplConstants.BATCHID_PROP);
        // A numeric value sets the starting batch counter. Anything else, including a number too
        // large for an int, becomes a prefix with the counter at 1, so "b" gives batch ID "b1". An
        // absent value means 0, which gives no batch ID, and 0 or a negative number does the same.
        try {
            batchId = processIdProp(batchIdProp, DsmlImplConstants.DEFAULT_BATCHID);

        } catch (NumberFormatException e) {
            batchId = 1;
            batchPrefix = batchIdProp;
        }

        // Ditto for requestId...
        String reqIdProp = (String)envprop.get(DsmlImplConstants.REQID_PROP);
        // The same rule applies to requests, except that an absent value means start at 1, so
        // request IDs are on by default. "req" gives "req1", "req2" and so on.
        try {
            startReqId = processIdProp(reqIdProp, DsmlImplConstants.DEFAULT_REQID);

        } catch (NumberFormatException e) {
            startReqId = 1;
            reqIdPrefix = reqIdProp;
        }
        currentReqId = startReqId;

        // Ditto for <authzID>...
        authzid = (String)envprop.get(DsmlImplConstants.AUTHZID_PROP);

        // LDAP JNDI properties
        String deleteRdnProp = (String)envprop.get(
            DsmlImplConstants.DELETE_RDN_PROP);
        // Only "false", in any case, turns deleteRDN off here, whereas addToEnvironment turns it
        // on only for "true".
        if (deleteRdnProp != null && deleteRdnProp.equalsIgnoreCase("false")) {
            deleteRDN = false;
        }
        setDerefAliases((String)envprop.get(DsmlImplConstants.DEREF_ALIASES_PROP));
        typesOnly = "true".equalsIgnoreCase(
            (String)envprop.get(DsmlImplConstants.TYPES_ONLY_PROP));
        setRefSeparator((String)envprop.get(
            DsmlImplConstants.REF_SEPARATOR_PROP));

        // envprops is the clone taken in the constructor just before init, so it holds the same
        // entries as envprop.
        bindCtls =
            cloneControls((Control[])envprops.get(DsmlImplConstants.BIND_CONTROLS_PROP));
        // Each of these three settings is true unless its one named value is given. Any other
        // value keeps the default.
        processing = !"parallel".equals(
                envprop.get(DsmlImplConstants.PROCESSING_PROP));
        responseOrder = !"unordered".equals(
                envprop.get(DsmlImplConstants.ORDERING_PROP));
        onError = !"resume".equals(
                envprop.get(DsmlImplConstants.ON_ERROR_PROP));
        // close() writes the batch anywhere only when a provider URL is set.
        url = (String)envprop.get(Context.PROVIDER_URL);
    }

    /**
     * Creates a <batchRequest> element with attributes corresponding
     * to various values within environment properties.
     */
    private Element createBatchRequest() throws NamingException {
        Element batchRequest = DsmlEncoder.encodeBatchRequest(
            document, getBatchId(), processing, responseOrder, onError, true);
        // Install <authRequest> if variable != null
        if (authzid != null) {
            // The authRequest takes the first request ID. With requestid "1" it gets "1" and the
            // first operation gets "2".
            batchRequest.appendChild(
                DsmlEncoder.encodeAuthRequest(document, authzid, bindCtls, getRequestId()));
        }
        return batchRequest;
    }

    private static Document createDocument() {
        return DsmlIoUtil.newDocument();
    }

    // No responses are read, so there are no response controls
    public Control[] getResponseControls() throws NamingException {
        throw new OperationNotSupportedException();
    }

    // Returns a copy of the request controls array,
    // or null if there are none
    public Control[] getRequestControls() throws NamingException {
        return cloneControls(reqCtls);
    }

    // Defensively clones array
    public void setRequestControls(Control[] requestControls)
        throws NamingException {

        reqCtls = cloneControls(requestControls);
    }

    // Defensively clones array
    public Control[] getConnectControls() throws NamingException {
        return cloneControls(bindCtls);
    }

    public ExtendedResponse extendedOperation(ExtendedRequest request)
        throws NamingException {

        // Will append the DSMLv2 operation requested
        Element extendedRequest = DsmlEncoder.encodeExtendedRequest(document,
                                request.getID(), request.getEncodedValue(),
                                reqCtls, getRequestId());
        batchRequest.appendChild(extendedRequest);
        return null;
    }

    /**
     * Maps the derefAliases property value to its DSML number.
     */
    private void setDerefAliases(String val) {
        // Values are case-sensitive, so "Never" is refused. Null restores 3 ("always"). The
        // IllegalArgumentException is unchecked and escapes both the constructor and
        // addToEnvironment.
        if (val != null) {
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
                    "Illegal value for java.naming.ldap.derefAliases " +
                    "property.");
            }

        } else
            derefAliases = DsmlImplConstants.DEFAULT_DEREF_ALIASES;
    }

    /**
     * Sets the separator used when encoding references; defaults to '#'.
     */
    private void setRefSeparator(String val) throws NamingException {
        // Only the first character is used, so "::" gives ':'. Null or "" restores '#'.
        if (val != null && val.length() > 0) {
            addrEncodingSeparator = val.charAt(0);

        } else
            addrEncodingSeparator = DsmlImplConstants.DEFAULT_REF_SEPARATOR;
    }

    /**
     * Processes ID-Property value, interpreting it as the initial
     * ID value to use when generating a DSMLv2-block-operation-
     * element-ID for each operation element initiated by the context.
     *
     * @param   intVal      value of property
     * @param   defaultId   default batch or request ID, depending on the caller
     *
     * @throws  NumberFormatException       if the String does not contain
     *          a parsable integer (i.e., it is used as a prefix).
     */
    private int processIdProp(String intVal, int defaultId)
        throws NumberFormatException {

        // parseInt throws for non-numeric text and for values outside the int range. Callers then
        // use the text as a prefix.
        return (intVal != null) ? Integer.parseInt(intVal) : defaultId;
    }

    /**
     * Returns the next request identifier, or null if IDs
     * aren't used.
     */
    private String getRequestId() {
        String reqId = null;

        // One ID is used for each element encoded. With prefix "req" and start 1 the results are
        // "req1", "req2". A counter at 0 or below gives null, meaning no ID.
        if (currentReqId > 0) {
            final int range = currentReqId++; // unsync but OK
            if (reqIdPrefix == null) {
                reqId = Integer.toString(range);
            } else {
                reqId = reqIdPrefix + Integer.toString(range);
            }
        }
        return reqId;
    }

    /**
     * Returns the next batch identifier, or null if IDs
     * aren't used.
     */
    private String getBatchId() {
        String id;
        int range;

        // Each batch created takes one ID and advances the counter.
        if (batchId > 0) {
            range = batchId++;

        } else
            return null;

        if (batchPrefix != null) {
            id = batchPrefix + Integer.toString(range);
        } else
            id = Integer.toString(range);

        return id;
    }

    /**
     * Returns a copy of the environment with the batchRequest Element
     * added under "com.sun.jndi.dsmlv2.batchRequest".
     */
    public Hashtable getEnvironment() throws NamingException {
        // The copy keeps callers from changing this context's table. The batch element put in it
        // is the live one, so it also shows requests added later.
        Hashtable envprops2 = (envprops == null) ?
                              new Hashtable<Object,Object>(5, 0.75f) :
                              (Hashtable) envprops.clone();

        // Insert dsml:batchRequest Element
        envprops2.put(DsmlImplConstants.BATCHREQ_PROP, getBatchRequest());
        return envprops2;
    }

    public String getNameInNamespace() {
        return currentDN;
    }

    /**
     * Always returns the LDAP name parser.
     */
    public NameParser getNameParser(Name prefix) throws NamingException {
        return LdapNameParser.parser;
    }
    public NameParser getNameParser(String prefix) throws NamingException {
        return getNameParser(new CompositeName(prefix));
    }

    public String composeName(String name, String prefix)
        throws NamingException {
        return composeName(new CompositeName(name),
                           new CompositeName(prefix)).toString();
    }

    /**
     * Appends newName to oldName. When this context was derived from a
     * different DN, the last component of oldName and the first of
     * newName are merged into a single DN component.
     */
    public Name composeName(Name newName, Name oldName)
        throws NamingException {
        Name pName;

		// Two LDAP names are joined into one DN and returned as a single-component composite name.
		if (newName instanceof LdapName && oldName instanceof LdapName) {
            pName = (Name)oldName.clone();
            pName.addAll(newName);
            return new CompositeName().add(pName.toString());
        }
        if (!(newName instanceof CompositeName)) {
            newName = new CompositeName().add(newName.toString());
        }
        if (!(oldName instanceof CompositeName)) {
            oldName = new CompositeName().add(oldName.toString());
        }
        // This is computed before the empty checks. When oldName is empty it would be -1, but the
        // method returns first.
        int lastIdx = oldName.size() - 1;

        // Special cases...
        if (newName.isEmpty()) {
            return (Name)oldName.clone();
        }
        if (oldName.isEmpty()) {
            return (Name)newName.clone();
        }
        pName = (Name)oldName.clone();
        pName.addAll(newName);

        // For example, oldName ["ou=x"] and newName ["cn=a"] give ["ou=x", "cn=a"], which is
        // merged into ["cn=a,ou=x"].
        if (parentIsDsmlCtx) {
            String dsmlNode = pName.get(lastIdx+1);
            String requestNode = pName.get(lastIdx);

            pName.remove(lastIdx+1);
            pName.remove(lastIdx);

            // Merge both components into one DN
            String newDN = concatNames(dsmlNode, requestNode);
            pName.add(lastIdx, newDN);
        }
        return pName;
    }

    private static String concatNames(String leftPortion, String rightPortion) {
        String string;

        // If either part is null or empty, the other is returned unchanged. Otherwise "cn=a" with
        // "ou=x" gives "cn=a,ou=x".
        if (leftPortion == null || leftPortion.equals("")) {
            string = rightPortion;

        } else if (rightPortion == null || rightPortion.equals("")) {
            string = leftPortion;

        } else
            string = leftPortion + "," + rightPortion;
        return string;
    }

    public Attributes getAttributes(String name) throws NamingException {
        return getAttributes(new CompositeName(name));
    }

    public Attributes getAttributes(String name, String[] attrIds)
        throws NamingException {

        return getAttributes(new CompositeName(name), attrIds);
    }

    public Attributes getAttributes(Name name) throws NamingException {
        return getAttributes(name, null);
    }

    // Adds a base-object search for the requested attributes; always returns null
    public Attributes getAttributes(Name name, String[] attrIds)
        throws NamingException {

        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.OBJECT_SCOPE);
        cons.setReturningAttributes(attrIds);
        // A null attrIds asks for all attributes. No response is read, so null is returned.
        Element searchRequest = doSearch(name, "(objectClass=*)", cons, true);
        batchRequest.appendChild(searchRequest);
        return null;
    }

    public DirContext getSchema(String name) throws NamingException {
        return getSchema(new CompositeName(name));
    }
    public DirContext getSchema(Name name) throws NamingException {
        return null;
    }

    public NamingEnumeration listBindings(String name)
        throws NamingException {
        return listBindings(new CompositeName(name));
    }

    /**
     * Adds a search returning all attributes and objects; always returns
     * an empty enumeration.
     */
    public NamingEnumeration listBindings(Name name)
        throws NamingException {
        SearchControls cons = new SearchControls();
        cons.setReturningAttributes(null);
        cons.setReturningObjFlag(true);
        Element searchRequest = doSearch(name, "(objectClass=*)", cons, true);
        batchRequest.appendChild(searchRequest);
        return EMPTY_ENUMERATION;
    }

    public DirContext getSchemaClassDefinition(String name)
        throws NamingException {
        return getSchemaClassDefinition(new CompositeName(name));
    }

    /**
     * Always returns null.
     */
    public DirContext getSchemaClassDefinition(Name name)
        throws NamingException {
        DirContext ctx = null;
        return ctx;
    }

    public NamingEnumeration list(String name)
        throws NamingException {
        return list(new CompositeName(name));
    }

    /**
     * Adds a <searchRequest> returning the first and third Java
     * attributes; always returns an empty enumeration.
     */
    public NamingEnumeration list(Name name) throws NamingException {
        SearchControls mySearchCtls = new SearchControls();
        String[] listAttrs = new String[2];
        listAttrs[0] = JavaAttributes.JAVA_ATTRIBUTES[0];
        listAttrs[1] = JavaAttributes.JAVA_ATTRIBUTES[2];
        mySearchCtls.setReturningAttributes(listAttrs);
        mySearchCtls.setReturningObjFlag(true);
        Element listRequest = doSearch(name, "(objectClass=*)", mySearchCtls, true);

        batchRequest.appendChild(listRequest);
        return EMPTY_ENUMERATION;
    }

    /**
     * Creates a new context for the same DN with the given request controls.
     */
    public LdapContext newInstance(Control[] reqCtls)
        throws NamingException {
        // The child gets the same DN, a fresh batch, and only the controls given here. The
        // parent's request controls are not carried over.
        DsmlRequestCtx temp = new DsmlRequestCtx(this, currentDN);
        temp.setRequestControls(cloneControls(reqCtls));
        return temp;
    }

    /**
     * Adds a <delRequest> for the named entry.
     * @param name the name of the object to unbind
     * @throws NamingException if an error occurs.
     */
    public void unbind(String  name) throws NamingException {
        unbind(new CompositeName(name));
    }

    /**
     * Same as {@code unbind(String name)} except as applies
     * to {@code Name}s.
     * @param name the name of the object to unbind
     * @throws NamingException if an error occurs.
     */
    public void unbind(Name name) throws NamingException {
        String fqn = fullyQualifiedName(name);
        Element delRequest = DsmlEncoder.encodeDelRequest(document, fqn, reqCtls, getRequestId());
        batchRequest.appendChild(delRequest);
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebind(new CompositeName(name), obj);
    }
    public void rebind(String name, Object obj, Attributes attrs)
        throws NamingException {
        rebind(new CompositeName(name), obj, attrs);
    }
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name, obj, null);
    }

    public void rebind(Name name, Object obj, Attributes attrs)
        throws NamingException {
        throw new OperationNotSupportedException(
            "Exact semantics cannot be supported without interaction " +
            "with server");
    }

    /**
     * Returns the batchRequest Element built so far.
     */
    protected Element getBatchRequest() {
        return batchRequest;
    }

    public String toString() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DsmlIoUtil.writeTree(getBatchRequest(), os);
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback is not expected
            // to run.
            return os.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return super.toString();
        }
    }
}
