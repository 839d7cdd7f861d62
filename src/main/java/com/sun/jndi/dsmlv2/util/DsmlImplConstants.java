/*
 * Shared constants for the DSML provider: default values for request settings and identifiers,
 * plus the JNDI environment keys those settings are stored under.
 */
package com.sun.jndi.dsmlv2.util;

/**
 * This class defines some constants
 */

public final class DsmlImplConstants {

    // Default values for standard DSML properties
    public static final boolean DEFAULT_DELETE_RDN = true;
    public static final boolean DEFAULT_TYPES_ONLY = false;
    public static final int DEFAULT_DEREF_ALIASES = 3;
    /**
     * Default paired with REF_SEPARATOR_PROP, as DEFAULT_TYPES_ONLY pairs with TYPES_ONLY_PROP and
     * DEFAULT_DELETE_RDN with DELETE_RDN_PROP.
     */
    public static final char DEFAULT_REF_SEPARATOR = '#';

    // default values for some DSML constants
    public static final int DEFAULT_BATCHID = 0;
    /**
     * Request IDs default to 1, while the batch ID above defaults to 0.
     */
    public static final int DEFAULT_REQID = 1;
    /**
     * Default paired with SOAPACTION_PROP.
     */
    public static final String DEFAULT_SOAP_ACTION_URI =
        "#batchRequest";

    // Value for STARTTLS oid in extended response
    public static final String STARTTLS_REQ_OID = "1.3.6.1.4.1.1466.20037";

    // DSML-specific properties for JNDI env
    public static final String BATCHID_PROP
	= "com.sun.jndi.dsmlv2.batchid";
    /**
     * Paired with DEFAULT_REQID, as BATCHID_PROP above pairs with DEFAULT_BATCHID.
     */
    public static final String REQID_PROP
	= "com.sun.jndi.dsmlv2.requestid";
    public static final String AUTHZID_PROP
	= "com.sun.jndi.dsmlv2.authzid";
    public static final String PROCESSING_PROP
	= "com.sun.jndi.dsmlv2.processing";
    public static final String ORDERING_PROP
	= "com.sun.jndi.dsmlv2.responseOrder";
    public static final String ON_ERROR_PROP
	= "com.sun.jndi.dsmlv2.onError";

    /**
     * The keys from here to REF_SEPARATOR_PROP use the java.naming.ldap prefix rather than the
     * provider's own com.sun.jndi.dsmlv2 prefix.
     */
    public static final String DELETE_RDN_PROP
	= "java.naming.ldap.deleteRDN";
    public static final String DEREF_ALIASES_PROP
	= "java.naming.ldap.derefAliases";
    public static final String BIND_CONTROLS_PROP
	= "java.naming.ldap.control.connect";
    public static final String TYPES_ONLY_PROP
	= "java.naming.ldap.typesOnly";
    public static final String REF_SEPARATOR_PROP
	= "java.naming.ldap.ref.separator";

    /**
     * The remaining keys return to the com.sun.jndi.dsmlv2 prefix.
     */
    public static final String DOCUMENT_PROP
	    = "com.sun.jndi.dsmlv2.document";
    public static final String BATCHREQ_PROP
	    = "com.sun.jndi.dsmlv2.batchRequest";
    public static final String BATCHRESP_PROP
	    = "com.sun.jndi.dsmlv2.batchResponse";
    public static final String SOAPACTION_PROP
	    = "com.sun.jndi.dsmlv2.soapActionUri";
    public static final String ADS_SESSION_PROP
	    = "com.sun.jndi.dsmlv2.ads.session";
}
