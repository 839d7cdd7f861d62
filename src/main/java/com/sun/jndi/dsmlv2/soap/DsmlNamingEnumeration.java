package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.SearchResultEntry;
import com.sun.jndi.dsmlv2.util.JavaAttributes;
import com.sun.jndi.ldap.LdapName;
import com.sun.jndi.toolkit.ctx.Continuation;

import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapReferralException;

/**
 * Implements NamingEnumeration interface for DsmlSoapCtx.
 */
class DsmlNamingEnumeration implements NamingEnumeration {

    /*
     * Field populated by constructor.
     */
    protected DsmlSoapCtx homeCtx;
    protected Name listArg;
    private Control[] doneResponseControls;
    private Continuation cont;

    /*
     * The search results to be iterated through.
     * A SearchResultEntry array holding the search results.
     */
    private SearchResultEntry[] entries = null;

    /*
     * The size of entries.
     */
    private int limit = 0;

    /*
     * Pointer/index of the next search result to be consumed.
     */
    private int posn = 0;

    /*
     * If not null, this contains referral results.
     */
    private DsmlReferralException refEx = null;

    /*
     * If not null, this contains error results.
     */
    private NamingException errEx = null;

    /*
     * Default class name to use when one is not returned in search results.
     */
    private static final String defaultClassName =
            ((DsmlNamingEnumeration.dirContextClass != null) ? DsmlNamingEnumeration.dirContextClass :
                    (DsmlNamingEnumeration.dirContextClass = loadClass(
                    "javax.naming.directory.DirContext"))).getName();

    /*
     * Set to true until we can be sure, one way or the other, based on
     * reading applicable results and referral exceptions, whether
     * another result exists.
     */
    private boolean more = true; // assume more values until we know otherwise

    /*
     * True if hasMore() already been called and return value.
     */
    private boolean hasMoreCalled = false;

    private static Class dirContextClass; // cached by the defaultClassName initializer

    /**
     * Creates a DsmlNamingEnumeration using homeCtx and  SearchResponse.
     *
     * @param homeCtx  Home context
     * @param searchResp  search response from server
     * @param listArg  prefix of the DN
     * @param cont  continuation used to fill in exceptions
     *
     */
    DsmlNamingEnumeration(DsmlSoapCtx homeCtx, SearchResponse searchResp,
            Name listArg, Continuation cont) throws NamingException {
        this.homeCtx = homeCtx;
        this.entries = searchResp.getSearchResults();
        this.limit = entries == null ? 0 : entries.length;
        this.doneResponseControls = searchResp.getControls();

        this.listArg = listArg;
        this.cont = cont;

        if( searchResp instanceof SearchResponseExt ) {

            NamingException searchEx = ((SearchResponseExt) searchResp).getNamingException();
            if( searchEx != null ) {

               if( searchEx instanceof DsmlReferralException)
                   this.refEx = (DsmlReferralException) searchEx;
               else
                   this.errEx = searchEx;
            }
        }
    }

    // Retrieve the Class object for classname
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Closes this enumeration.
     */
    public void close() {
    }

    /*
     * Creates a NameClassPair for the search result.
     */
    protected NameClassPair createItem(String dn, Attributes attrs, Control[]controls)
      throws NamingException {

        Object obj = null;
        Attribute objCls = null;
        String className;

        if ((objCls = attrs.get(JavaAttributes.JAVA_ATTRIBUTES[2])) != null) {
            className = (String) objCls.get();
        } else {
            className = defaultClassName;
        }

        CompositeName name = new CompositeName();
        name.add(getAtom(dn));

        // Create NameClassPairWithControls if there are controls
        if (controls != null) {
            return new NameClassPairWithControls(
                name.toString(), className, homeCtx.convertControls(controls));
        } else {
            return new NameClassPair(name.toString(), className);
        }
     }

    /*
     * Gets atom of DN
     *
     * @param dn    String - LDAP Distinguished name
     * @return      the last component of the DN, or the whole dn if it cannot be parsed
     */
    protected String getAtom(String dn) {
        try {
            Name name = new LdapName(dn);
            return name.get(name.size() - 1);
        } catch (NamingException e) {
            // ignore error, just get atom as entire dn
            return dn;
        }
    }

    /**
     * Retrieves a boolean indicating whether more items exist.
     *
     * @exception PartialResultException cannot be determined, because of error
     * @exception NamingException cannot be determined
     */
    public boolean hasMore() throws NamingException {

        // If hasMore was already called, return the cached answer.
        if (hasMoreCalled) {
            return more;
        }
        hasMoreCalled = true;
        if (more == false) {
            return false;
        }
        more = hasMoreImpl();
        return more;
    }

    /**
     * Returns a boolean indicating whether more items exist. (just like hasMore)
     */
    public boolean hasMoreElements() {
        try {
            return hasMore();
        } catch(NamingException e) {
            return false;
        }
    }

    /**
     * Retrieves a boolean indicating whether more items were received as
     * part of the results.
     */
    private boolean hasMoreImpl() throws NamingException {
        if (posn < limit) {
            return true;
        } else {
            try {
                return hasMoreReferrals();
            } catch (LdapReferralException e) {
                throw e;
            } catch (LimitExceededException e) {
                throw e;
            } catch (PartialResultException e) {
                throw e;
            } catch (NamingException e) {
                PartialResultException pre = new PartialResultException();
                pre.setRootCause(e);
                throw pre;
            }
        }
    }

    /*
     * Returns false, unless an error was received and no referrals remain
     * to be followed, in which case that error is thrown.
     */
    protected boolean hasMoreReferrals() throws NamingException{
        if ((refEx != null &&
             (refEx.hasMoreReferrals() || refEx.hasMoreReferralExceptions()))
            || errEx == null) {
            return false;
        } else {
            // errEx guaranteed to be non-null here
            throw errEx;
        }
    }

    /**
     * Retreives the next result in the enumeration.
     */
    public Object next() throws NamingException {

        // does hasMore in case it hasn't been called
        if (!hasMoreCalled) {
            hasMore();
        }
        hasMoreCalled = false;
        return nextImpl();
    }

    /**
     * Returns the next element in the enumeration.  We do this by simply
     * returning next().
     */
    public Object nextElement() {
        try {
            return next();
        }
        catch (NamingException e) {
            return null;
        }
    }

    /**
     * Retrieves the next result in the enumeration.
     * @return the item created from the SearchResultEntry at index posn.
     */
     private Object nextImpl() throws NamingException {
        try {
            if (posn < limit) {
                    SearchResultEntry entry = entries[posn++];
                    return createItem(entry.getDn(), entry.getAttributes(),
                            entry.getControls());
            } else {
                throw new NoSuchElementException("invalid enumeration handle");
            }
        } catch (NamingException e) {
            throw cont.fillInException(e);
        }
    }

    /*
     * Set the DsmlNamingEnumeration.errEx to the specified NamingException
     *
     * @param errEx the NamingException to set
     *
     */
    void setNamingException(NamingException errEx){
        this.errEx = errEx;
    }
}
