package com.sun.jndi.dsmlv2.response;

import com.sun.jndi.dsmlv2.util.JavaAttributes;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;

/**
 * Java object factory based on dsmlv2 Java attributes.
 */
public class JavaObjectFactory implements DirObjectFactory {

    /**
     * Called by the DirectoryManager to create an object using a parameter list,
     * and a name/attributes pair.  This method decodes the java attributes
     * returned in the dsmlv2 response.
     *
     * @param reference This object is ignored by this implementation.
     * @param name This object is ignored by this implementation.
     * @param nameCtx This object is ignored by this implementation.
     * @param env This object is ignored by this implementation.
     * @param attrs The search result to process into an object
     * @exception Exception If any exception is encountered during processing
     *            an exception is raised.
     */
    public Object getObjectInstance(Object reference,
                                    Name name,
                                    Context nameCtx,
                                    Hashtable env,
                                    Attributes attrs)
        throws Exception {

        Object obj = JavaAttributes.decodeObject(attrs);
        return obj;
    }

    /**
     * Ignored by this implementation.
     */
    public Object getObjectInstance(Object obj,
                                    Name name,
                                    Context nameCtx,
                                    Hashtable env)
        throws Exception {
        return null;
    }
}
