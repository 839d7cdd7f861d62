package com.sun.jndi.dsmlv2.protocol.ldap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * DSML protocol handler for LDAP scheme URLs.
 */
public class Handler extends URLStreamHandler {

    /**
     * Each call makes a new, unconnected connection; no LDAP work happens until connect.
     */
    protected URLConnection openConnection(URL u) throws IOException {
        return new LdapURLConnection(u);
    }
}
