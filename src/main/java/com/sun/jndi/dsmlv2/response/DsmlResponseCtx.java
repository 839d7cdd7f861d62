package com.sun.jndi.dsmlv2.response;

import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;
import com.sun.jndi.dsmlv2.util.LdapNameParser;
import com.sun.jndi.ldap.LdapName;
import com.sun.jndi.toolkit.dir.HierMemDirCtx;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DSMLv2 Response Context
 * <p>
 * This context provides access to the DSML directory information
 * tree built from a DSMLv2 response. Binds and rebinds are not supported;
 * entries are created with createSubcontext().
 * <p>
 * Naming convention for this DIT is derived from LDAP.
 *
 * @see DsmlResponseCtxFactory
 */
public class DsmlResponseCtx extends HierMemDirCtx {

    // ---------------------------- fields ------------------------------------

    /** The name of this context in the DIT, used by getNameInNamespace() */
    private String myName;
    /** The parent of this context, used by getNameInNamespace() */
    private DsmlResponseCtx parent;

    // ------------------------- constructors ---------------------------------

    /**
     * Package-private. Only called from DsmlResponseCtxFactory.
     * @param environment Hashtable containing the environment for this context.
     */
    DsmlResponseCtx(Hashtable environment) {
        super(environment, true, true);
        super.myParser = LdapNameParser.parser;
    }


    // ---------------------------- methods -----------------------------------

    /**
     * Binds are not supported.
     * Use createSubcontext() to create an entry.
     */
    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException(
            "Use createSubcontext() to create a new entry");
    }

    /**
     * Binds are not supported.
     * Use createSubcontext() to create an entry.
     */
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException(
            "Use createSubcontext() to create a new entry");
    }

    /**
     * Converts a name to a LdapName object.
     *
     * @param name Name to canonize
     * @return LdapName corresponding to the given name.
     * @throws NamingException if any naming exception is thrown
     * @throws InvalidNameException if the name is a composite name of size > 1.
     */
    protected Name canonizeName(Name name) throws NamingException {
        Name answer = name;

        if (name instanceof CompositeName) {
            if (name.size() > 1) {
               throw new InvalidNameException("Federation Not Supported");
            } else {
                answer = new LdapName(name.get(0));
            }
        } else if(! (name instanceof LdapName)) {
            answer = new LdapName("");
            int n = name.size();
            for (int i = 0; i<n; i++) {
                answer.add(i, name.get(i));
            }
        }
        return answer;
    }

    /**
     * Closing this context has no effect.
     */
    public void close() throws NamingException {
        // no-op
    }

    /**
     * Creates a new HierMemDirCtx.
     */
    protected HierMemDirCtx createNewCtx() throws NamingException {
        return new DsmlResponseCtx(super.myEnv);
    }

    /**
     * Creates a subcontext in the DIT yielded by this Context, given a
     * non-composite name and a collection of attributes.  Any override here
     * acts exactly as the superclass except it sets the context name used to
     * maintain the DIT crosslinks.
     */
    public DirContext createSubcontext(Name name, Attributes attrs)
        throws NamingException {

        Name startName = getInternalName(name);
        Name newName = getLeafName(name);

        DsmlResponseCtx parentCtx = (DsmlResponseCtx)
                doLookup(startName, false);
        DsmlResponseCtx newCtx = (DsmlResponseCtx)
                parentCtx.doCreateSubcontext(newName, attrs);

        newCtx.setName(parentCtx.canonizeName(newName).toString(), parentCtx);
        return newCtx;
    }

    /**
     * Gets the name of this context, relative to the root of this namespace.
     */
    public String getNameInNamespace() throws NamingException {

        LdapName name = new LdapName("");
        DsmlResponseCtx ptr = this;
        while (ptr != null) {
            if (ptr.myName != null) {
                name.add(0, ptr.myName);
            }
            ptr = ptr.parent;
        }
        return name.toString();
    }

    /**
     * Gets the name parser.
     * @see javax.naming.Context#getNameParser(String)
     */
    public NameParser getNameParser(Name name) throws NamingException {
        return LdapNameParser.parser;
    }

    /**
     * rebinds are not supported
     * Use createSubcontext to create an entry.
     */
    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException(
            "Use createSubcontext() to create a new entry");
    }

    /**
     * rebinds are not supported
     * Use createSubcontext to create an entry.
     */
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException(
            "Use createSubcontext() to create a new entry");
    }

    /**
     * Sets the name of this context as it appears in the parent context.  This
     * name is only used to properly implement the getNameInNamespace() method
     * and is not needed for any other purpose.
     * @param name Name of this context
     * @param ctx The parent context
     */
    void setName(String name, DsmlResponseCtx ctx) {
        myName = name;
        parent = ctx;
    }

    /**
     * Returns a String representation of this context, together with
     * any child contexts, delegating to the static toString(DirContext) method.
     * Falls back to the default representation if the search fails.
     * @see DsmlResponseCtx#toString(DirContext)
     */
    public String toString() {
        try {
            return toString(this);
        } catch (NamingException e) {
            return super.toString();
        }
    }

    /**
     * Static method which returns a String representation of the context which
     * is passed in. Useful for debugging purposes.
     * DirContext could actually be a lot more than a DSMLv2 Response Context.
     * @param ctx Context whose entire DIT to format as string.
     * @return A String containing an XML formatted representation of
     *         this context and all sub-contexts in its DIT.
     */
    public static String toString(DirContext ctx) throws NamingException {
        StringBuffer buff = new StringBuffer();
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration results = ctx.search("", "(objectclass=*)", cons);
        Document doc = DsmlIoUtil.newDocument();
        Element response = DsmlEncoder.encodeSearchResponse(doc, results, ctx.getNameInNamespace());
        Node batchResp = DsmlEncoder.encodeBatchResponse(doc, null, false);
        batchResp.appendChild(response);
        return DsmlIoUtil.stringifyDom(batchResp);
    }

    /**
     * Sets a property in the environment of this context.
     * @param propName  Name of property to set
     * @param propVal   Value of property to set.
     */
    void updateEnvironment(String propName, Object propVal) {
        super.myEnv.put(propName, propVal);
    }
}
