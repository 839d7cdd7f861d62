package com.sun.jndi.dsmlv2.util;

/**
 * DSML v2 names of the search scopes, dereferencing modes and result codes.
 */
public final class DsmlConstants {

    private DsmlConstants() {}

    /**
     * Indexed by the SearchControls scope: object, one level, subtree.
     */
    public static final String[] SEARCH_SCOPE = {
        "baseObject", "singleLevel", "wholeSubtree"
    };

    /**
     * Indexed by the LDAP derefAliases value 0 to 3.
     */
    public static final String[] SEARCH_DEREF = {
        "neverDerefAliases", "derefInSearching", "derefFindingBaseObj", "derefAlways"
    };

    private static final String[][] RESULT_CODES = {
        {"0", "success"}, {"1", "operationsError"}, {"2", "protocolError"},
        {"3", "timeLimitExceeded"}, {"4", "sizeLimitExceeded"}, {"5", "compareFalse"},
        {"6", "compareTrue"}, {"7", "authMethodNotSupported"}, {"8", "strongAuthRequired"},
        {"10", "referral"}, {"11", "adminLimitExceeded"},
        {"12", "unavailableCriticalExtension"}, {"13", "confidentialityRequired"},
        {"14", "saslBindInProgress"}, {"16", "noSuchAttribute"},
        {"17", "undefinedAttributeType"}, {"18", "inappropriateMatching"},
        {"19", "constraintViolation"}, {"20", "attributeOrValueExists"},
        {"21", "invalidAttributeSyntax"}, {"32", "noSuchObject"}, {"33", "aliasProblem"},
        {"34", "invalidDNSyntax"}, {"36", "aliasDereferencingProblem"},
        {"48", "inappropriateAuthentication"}, {"49", "invalidCredentials"},
        {"50", "insufficientAccessRights"}, {"51", "busy"}, {"52", "unavailable"},
        {"53", "unwillingToPerform"}, {"54", "loopDetect"}, {"64", "namingViolation"},
        {"65", "objectClassViolation"}, {"66", "notAllowedOnNonLeaf"},
        {"67", "notAllowedOnRDN"}, {"68", "entryAlreadyExists"},
        {"69", "objectClassModsProhibited"}, {"71", "affectsMultipleDSAs"}, {"80", "other"}
    };

    /**
     * Returns the DSML description of a result code, or null for an unknown code.
     */
    private static String getResultDescription(int resultCode) {
        String code = Integer.toString(resultCode);
        for (int i = 0; i < RESULT_CODES.length; i++) {
            if (RESULT_CODES[i][0].equals(code)) {
                return RESULT_CODES[i][1];
            }
        }
        return null;
    }

    /**
     * The message of an exception for a failed result: the code, its description (the server's,
     * else the DSML name) and the server's error message.
     */
    public static String getErrorMessage(int resultCode, String descr, String errorMessage) {
        StringBuffer msg = new StringBuffer("[DSML: result code ");
        msg.append(resultCode);
        if (descr == null) {
            descr = getResultDescription(resultCode);
        }
        if (descr != null) {
            msg.append(" - ").append(descr);
        }
        msg.append("]");
        if (errorMessage != null && errorMessage.length() > 0) {
            msg.append(" ").append(errorMessage);
        }
        return msg.toString();
    }
}
