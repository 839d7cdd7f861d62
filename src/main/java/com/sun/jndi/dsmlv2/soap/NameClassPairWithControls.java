/*
 * A NameClassPair that also carries the response controls given at construction, returned as-is by
 * getControls.
 */
package com.sun.jndi.dsmlv2.soap;

import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;

class NameClassPairWithControls extends NameClassPair
  implements HasControls
{
  private Control[] controls;

  public NameClassPairWithControls(String name, String className, Control[] controls)
  {
    super(name, className);
    this.controls = controls;
  }

  public Control[] getControls() throws NamingException {
    return this.controls;
  }
}
