package com.sun.jndi.dsmlv2.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;

public final class UserInfo {

    private UserInfo() {
    }

    /**
     * Rewrites the URL so that it carries the given principal and
     * credentials as its userinfo. If neither is given, the URL is
     * returned unchanged; giving only one of them is an error.
     */
    public static String rewriteUrl(String urlstr, String principal, Object credentials) throws NamingException {
        if (principal == null && credentials == null) {
            return urlstr;
        }
        // After the check above, exactly one of the two is null here.
        if (principal == null || credentials == null) {
            throw new ConfigurationException(
                    "Must specify both or none of "
                    + Context.SECURITY_PRINCIPAL + " "
                    + Context.SECURITY_CREDENTIALS);
        }
        try {
            URI uri = new URI(urlstr);
            // Only scheme, host, port, path, query and fragment are carried over, so any userinfo
            // already in the URL is replaced. This constructor quotes characters that are not
            // allowed in each component.
            return new URI(uri.getScheme(),
                           makeUserInfo(principal, credentials),
                           uri.getHost(), uri.getPort(),
                           uri.getPath(),
                           uri.getQuery(),
                           uri.getFragment()).toString();
        } catch (URISyntaxException e) {
            ConfigurationException ce = new ConfigurationException(
                "Invalid value in " + Context.PROVIDER_URL + ": " + urlstr);
            // Keeps the syntax error as the root cause for callers.
            ce.setRootCause(e);
            throw ce;
        }
    }

    /**
     * Returns a String representing the URI userinfo corresponding to the
     * specified principal and credentials.
     *
     * @param principal The non-null authenticating principal.
     * @param credentials The non-null authenticating credentials.
     */
    private static String makeUserInfo(String principal, Object credentials) {
        String creds;
        // Strings, char arrays and byte arrays are read as text. Any other object is turned into
        // text with toString().
        if (credentials instanceof String) {
            creds = (String) credentials;
        } else if (credentials instanceof char[]) {
            creds = new String((char[]) credentials);
        } else if (credentials instanceof byte[]) {
            try {
                // UTF-8 is tried first. The platform default charset is used only if UTF-8 is
                // rejected.
                creds = new String((byte[]) credentials, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                creds = new String((byte[]) credentials);
            }
        } else {
            creds = credentials.toString();
        }
        // For example, principal "cn=admin" and credentials "secret" give "cn=admin:secret".
        return principal + ":" + creds;
    }
}
