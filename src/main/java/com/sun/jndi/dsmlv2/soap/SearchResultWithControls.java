/*
 * A SearchResult that also carries response controls; createItem returns it when an entry came
 * with controls, already converted by the home context.
 */
package com.sun.jndi.dsmlv2.soap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;

class SearchResultWithControls extends SearchResult
  implements HasControls
{
  private Control[] controls;

  public SearchResultWithControls(String name, Object obj, Attributes attrs, boolean isRelative, Control[] controls)
  {
    super(name, obj, attrs, isRelative);
    this.controls = controls;
  }

  public Control[] getControls() throws NamingException {
    return this.controls;
  }
}
