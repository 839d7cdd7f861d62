package com.sun.jndi.dsmlv2.util;

import com.sun.jndi.ldap.LdapName;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * A Name parser for LDAP distinguished names as used in JNDI.
 * @see NameParser
 */
public final class LdapNameParser implements NameParser {

    /**
     * The parser keeps no state, so this single shared instance can serve every caller.
     */
    public static final NameParser parser = new LdapNameParser();

    public Name parse(String name) throws NamingException {
        return new LdapName(name);
    }
}
