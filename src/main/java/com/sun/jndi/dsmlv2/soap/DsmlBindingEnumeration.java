package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.util.JavaAttributes;
import com.sun.jndi.toolkit.ctx.Continuation;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;
import javax.naming.spi.DirectoryManager;

/**
 * Enumeration of Bindings over the entries of a search response.
 */
final class DsmlBindingEnumeration extends DsmlNamingEnumeration {

    DsmlBindingEnumeration(DsmlSoapCtx homeCtx, SearchResponse searchResp,
            Name listArg, Continuation cont) throws NamingException {
        super(homeCtx, searchResp, listArg, cont);
    }

    /**
     * Creates a Binding using the search result.
     */
    protected NameClassPair createItem(String dn, Attributes attrs,
            Control[] controls) throws NamingException {

        Object obj = null;
        String atom = getAtom(dn);

        // Try decoding it using Java attributes
        if (attrs.get(JavaAttributes.JAVA_ATTRIBUTES[2]) != null) {
            obj = JavaAttributes.decodeObject(attrs);
        }

        if (obj == null) {
           // Fabricate a new context using dn to be passed to the factory.
           obj = new DsmlSoapCtx(homeCtx, dn);
        }

        // use an object factory to extrapolate the proper object.
        CompositeName name = new CompositeName();
        name.add(atom);
        Object answer = null;
        try {
            answer = DirectoryManager.getObjectInstance(
                    obj, name, homeCtx, homeCtx.envprops, attrs);
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            NamingException ex = new NamingException("problem generating object using object factory");
            ex.setRootCause(e);
            throw ex;
        }

        // return a Binding, replacing the fake object with the result
        if (controls != null) {
            return new BindingWithControls(name.toString(),
                    answer, homeCtx.convertControls(controls));
        } else {
            return new Binding(name.toString(), answer);
        }
    }
}
