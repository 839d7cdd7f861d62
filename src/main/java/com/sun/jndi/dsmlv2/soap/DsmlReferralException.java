package com.sun.jndi.dsmlv2.soap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapReferralException;

/**
 * DSMLv2 Referral Exception.
 *
 * This class is an extension of <tt>javax.naming.ldap.LdapReferralException</tt>
 * that keeps track of the referrals received in a DSMLv2 response.
 */
public final class DsmlReferralException extends LdapReferralException {
    private int handleReferrals;  // controls whether/how to handle referrals

    // environment of the context that generated the referral
    private Hashtable envprops;
    private String nextName;

    private Control[] reqCtls;       // controls from user context

    private String[] referrals =  null;    // all referrals
    private int referralIndex = 0;         // moves to point to next referral
    private int referralCount = 0;         // number of referrals in referrals field
    private boolean foundEntry = false;    // found entry

    private boolean skipThisReferral = false; // skip current referral

    // number of referral hops
    private int hopCount = 1;

    private NamingException errorEx = null; // encountered error when following referrals

    private String newRdn = null; // Rdn of parent when passing name operations
    private boolean debug = false;

    // Next in chain of referral exceptions
    DsmlReferralException nextReferralEx = null;


      /**
     * Creates a new instance of a DsmlReferralException using explanation.
     *
     * @param  resolvedName The part of the name resolved thus far
     * @param resolvedObj The object to which resolution was successful.
     * @param remainingName The part of the name not yet been resolved
     * @param  explanation  The non-null detail of this referral exception
     * @param  envprops  The environment of the context
     * @param  nextName  The next name
     * @param  handleReferrals  How should referrals get handled; request
     *      controls are kept only when this is 1.
     * @param  reqCtls  The possibly null controls of this exception context
     * @param  referrals  The (initially) possibly null referrals of this
     *      exception context.
     * @param  skipThisReferral Ignored by this implementation.
     */
    DsmlReferralException(Name resolvedName, Object resolvedObj,
            Name remainingName, String explanation, Hashtable envprops,
            String nextName, int handleReferrals,
            Control[] reqCtls, String[] referrals, boolean skipThisReferral) {

        super(explanation);

        if (debug) {
            System.out.println("DsmlReferralException constructor");
        }
        setResolvedName(resolvedName);
        setResolvedObj(resolvedObj);
        setRemainingName(remainingName);

        this.envprops = envprops;
        this.nextName = nextName;
        this.handleReferrals = handleReferrals;

        if (handleReferrals == 1) {
            this.reqCtls = reqCtls;
        } else {
            this.reqCtls = null;
        }

        this.referrals = referrals;
        if (referrals != null) {
            this.referralCount = referrals.length;
        }
    }

    /**
     * Appends the unprocessed part of the given referral exception chain to
     * the end of this chain, pruning exceptions that have no more referrals.
     *
     * @param newRefEx  Referral Exception generated from the following referral
     * @return the head of the resulting chain
     */
    DsmlReferralException appendUnprocessedReferrals(DsmlReferralException newRefEx) {

        if (debug) {
            System.out.println("LdapReferralException.appendUnprocessedReferrals");
            dump();
            if (newRefEx != null) {
                newRefEx.dump();
            }
        }

        DsmlReferralException originalEx = this;
        // Skip this exception if its referrals are exhausted, passing on the error.
        if (!originalEx.hasMoreReferrals()) {
            originalEx = originalEx.nextReferralEx;
            if (errorEx != null && originalEx != null) {
                originalEx.setNamingException(errorEx);
            }
        }

        // Appending this chain to itself: return the pruned head only.
        if (this == newRefEx) {
            return originalEx;
        }

        DsmlReferralException refEx = newRefEx;
        if (refEx != null) {
            if (!refEx.hasMoreReferrals()) {
                // Skip the new head if its referrals are exhausted.
                refEx = refEx.nextReferralEx;
            }
        }

        if( refEx == null ) {

            // nothing left to append
            return originalEx;

        } else if (originalEx == null) {

            // nothing left of this chain: the new chain is the whole result
            return refEx;

        } else {
            // Find the end of the original chain and hook up the new chain.
            DsmlReferralException originalExIter = originalEx;
            while (originalExIter.nextReferralEx != null) {
                originalExIter = originalExIter.nextReferralEx;
            }
            originalExIter.nextReferralEx = refEx;
        }

        return originalEx;
    }

    /*
     * Does nothing; state dumping is done by dumpState().
     */
    void dump() {
    }

    /*
     * Dumps the state of this DsmlReferralException.
     */
    private void dumpState() {
        System.out.println("DsmlReferralException.dumpState");

        System.out.println("  hashCode=" + hashCode());

        // dump own state
        System.out.println("  foundEntry=" + foundEntry);
        System.out.println("  skipThisReferral=" + skipThisReferral);
        System.out.println("  referralIndex=" + referralIndex);

        if (referrals != null) {
            System.out.println("  referrals:");
            for (int i = 0; i < referralCount; i++) {
                System.out.println("    [" + i + "] " + referrals[i]);
            }
        } else {
            System.out.println("  referrals=null");
        }

        // errorEx
        System.out.println("  errorEx=" + errorEx);

        // nextReferralEx
        if (nextReferralEx == null) {
            System.out.println("  nextRefEx=null");
        } else {
            System.out.println("  nextRefEx=" + nextReferralEx.hashCode());
        }
        System.out.println();
    }

    public boolean skipReferral() {
        if (debug) {
            System.out.println("DsmlReferralException.skipReferral");
        }
        skipThisReferral = true;
        // advance past the current referral
        try {
            getNextReferral();
        } catch(ReferralException e) {
            // do nothing, not interested
        }
        return (hasMoreReferrals() || hasMoreReferralExceptions());
    }

    /**
     * Retrieves the current referral.
     *
     * <p> This method does not advance through the referrals; repeated calls to
     * it returns the same information.
     *
     * @return  the current referral, or null if there is no more referral
     */
    public Object getReferralInfo() {
        if (debug) {
            System.out.println("DsmlReferralException.getReferralInfo");
            System.out.println("  referralIndex=" + referralIndex);
        }

        if (hasMoreReferrals()) {
            return referrals[referralIndex];
        } else {
            return null;
        }
    }

    /**
     * Retrieves the next referral, if any.
     *
     * <p> This method advances internally through the referrals each time it
     * is invoked. When the referrals of this exception are exhausted, the next
     * referral exception in the chain is thrown.
     *
     * @return  A String representing the next referral, or null if no more referrals
     * @throws  ReferralException the next referral exception in the chain
     */
    String getNextReferral() throws ReferralException {

        if (debug) {
            System.out.println("DsmlReferralException.getNextReferral");
        }

        if (hasMoreReferrals()) {
            return referrals[referralIndex++];
        }
        if (hasMoreReferralExceptions()) {
        throw nextReferralEx;
        }
        return null;
    }

    // ----------------------- Create following referral context --------------------

    /**
     * Not implemented; always throws an Error.
     */
    public Context getReferralContext() throws NamingException {
        return getReferralContext(envprops, null);
    }

    /**
     * Not implemented; always throws an Error.
     *
     * @param  env  The possibly null environment to use in the creation of the
     *          referral context.
     */
    public Context getReferralContext(Hashtable env) throws NamingException {
        return getReferralContext(env, null);
    }

    /**
     * Not implemented; always throws an Error.
     *
     * @param  env  The possibly null environment to use in the creation of the
     * referral context.
     * @param ctls The possibly null controls to use in the creation of the referral
     * context.
     */
    public Context getReferralContext(Hashtable env, Control[] ctls)
            throws NamingException {
        if (debug) {
            System.out.println("DsmlReferralException.getReferralContext");
        }
        throw new Error("Not yet implemented");
    }

    // ------------------------------------------------------------------------------------

    /**
     * Retrieves exception detailing error when following referral(s).
     */
    NamingException getNamingException() {
        if (debug) {
            System.out.println("DsmlReferralException.getNamingException");
        }
        return this.errorEx;
    }

    String getNewRdn() {
        if (debug) {
            System.out.println("DsmlReferralException.getNewRdn");
        }
        return this.newRdn;
    }

    /**
     * Has more referral exceptions to follow?
     *
     * @return  true if a next referral exception exists in the chain
     */
    boolean hasMoreReferralExceptions() {
        if (debug) {
            System.out.println("DsmlReferralException.hasMoreReferralExceptions");
        }
        return (nextReferralEx != null);
    }

    /**
     * Has more referrals to be retried?
     *
     * @return  true if more referrals still exist to be retried; otherwise false
     */
    boolean hasMoreReferrals() {
        if (debug) {
            System.out.println("DsmlReferralException.hasMoreReferrals");
        }
        return !foundEntry && (referralIndex < referralCount);
    }

    /**
     * Continue using the current referral during retry.
     */
    public void retryReferral() {

        if (debug) {
            System.out.println("DsmlReferralException.retryReferral");
        }
            if (referralIndex > 0) {
            referralIndex--;
        }
    }

    /*
     * Sets the current number of referral hops.
     */
    void setHopCount(int hopCount) {
        if (debug) {
            System.out.println("DsmlReferralException.setHopCount");
        }
        this.hopCount = hopCount;
    }

    /*
     * Set whether entry has been resolved.
     */
    void setNameResolved(boolean nameResolved) {
        if (debug) {
            System.out.println("DsmlReferralException.setNameResolved");
        }
        this.foundEntry = nameResolved;
    }

    /*
     * Set root naming exception of following errors and referrals
     */
    void setNamingException(NamingException e) {
        if (debug) {
            System.out.println("DsmlReferralException.setNamingException");
        }
        if (errorEx == null) {
            e.setRootCause(this);
            errorEx = e;
        }
    }

    /*
     * Sets Rdn of parent when passing name operations
     */
    void setNewRdn(String rdn) {
        if (debug) {
            System.out.println("DsmlReferralException.setNewRdn");
        }
        this.newRdn = rdn;
    }

    /**
     * Sets referral info for this exception.
     *
     * @param referrals  The possibly null referral information
     * @param reset  Ignored by this implementation
     */
    void setReferralInfo(String[] referrals, boolean reset) {
        if (debug) {
            System.out.println("DsmlReferralException.setReferralInfo");
        }
        this.referrals = referrals;
        if (referrals != null) {
            referralCount = referrals.length;
        }
        if (debug) {
            for (int i = 0; i < referralCount; i++) {
                System.out.println("  [" + i + "] " + referrals[i]);
            }
        }
    }
}
