package com.sun.jndi.dsmlv2.request;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Factory for creating DSMLv2 request context.
 *
 * @see DsmlRequestCtx
 */
public final class DsmlRequestCtxFactory implements InitialContextFactory {

    /**
     * Creates a request context.
     *
     * @param environment       a hashtable of environment properties used
     *                          to create the request context.
     */
    public Context getInitialContext(Hashtable environment)
        throws NamingException {
        return new DsmlRequestCtx(environment);
    }
}
