package com.sun.jndi.dsmlv2.soap;

import javax.naming.Binding;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;

/**
 * This class keeps track of a binding along with a set of controls
 */
class BindingWithControls extends Binding  implements HasControls {

    private Control[] controls;

    /**
     * @param  name    String - name of object
     * @param  obj     Object - Java object
     * @param  controls  Control[] - set of controls.
     */
    public BindingWithControls(String name, Object obj, Control[] controls) {
        super(name, obj);
        this.controls = controls;
    }

    /**
     * Return all the controls.
     *
     * @return  Control[] array of <code>Control</code>s; null if none
     */
    public Control[] getControls() throws NamingException {
        return controls;
    }
}
