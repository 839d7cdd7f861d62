/*
 * Declares one method through which an implementor receives an environment Hashtable.
 */
package com.sun.jndi.dsmlv2;

import java.util.Hashtable;

public interface EnvContainer {
    public void setEnvironment(Hashtable env);
}
