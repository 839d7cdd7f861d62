/*
 * Builds one JNDI search result for each entry that a DSML search response returns. Each entry's
 * DN is made relative to the search base when it lies under that base; otherwise the full DN is
 * kept and the result is marked non-relative. When the search constraints ask for objects,
 * createItem decodes or builds an object and passes it through DirectoryManager. It then removes
 * the Java object attributes that the caller did not list. If the entry carried controls, the
 * result is a SearchResultWithControls.
 */
package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.request.DsmlRequestCtx.SearchArgs;
import com.sun.jndi.dsmlv2.util.JavaAttributes;
import com.sun.jndi.ldap.LdapName;
import com.sun.jndi.toolkit.ctx.Continuation;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.spi.DirectoryManager;

final class DsmlSearchEnumeration extends DsmlNamingEnumeration
{
  /**
   * Parsed search base DN; entry DNs under it are named relative to it in the returned results.
   */
  private Name startName;
  /**
   * Search arguments; createItem reads their returning-object flag and requested attribute list.
   */
  private SearchArgs searchArgs = null;

  DsmlSearchEnumeration(DsmlSoapCtx ctx, SearchResponse response, String startDn, SearchArgs args, Continuation cont) throws NamingException {
    super(ctx, response, args.name, cont);
    this.startName = new LdapName(startDn);
    this.searchArgs = args;
  }

  /**
   * Called for each entry of the response with its DN, attributes and optional controls; the
   * attribute set passed in is changed in place when attributes are dropped.
   */
  protected NameClassPair createItem(String dn, Attributes attrs, Control[] controls)
    throws NamingException
  {
    boolean relative = true;
    String relStart = null;
    String relHome = null;
    Object obj = null;
    try
    {
      LdapName ldapName = new LdapName(dn);
      // LdapName compares from the rightmost RDN, so with base "ou=people,dc=example,dc=com" the
      // DN "cn=joe,ou=people,dc=example,dc=com" matches and getSuffix(2) yields "cn=joe".
      if ((this.startName != null) && (ldapName.startsWith(this.startName))) {
        relStart = ldapName.getSuffix(this.startName.size()).toString();
        // The same entry is also named relative to the home context's DN, for the object factory
        // lookup below.
        relHome = ldapName.getSuffix(this.homeCtx.currentParsedDN.size()).toString();
      }
      else {
        relative = false;
        relStart = dn;
        relHome = dn;
      }

    }
    catch (NamingException e)
    {
      relative = false;
      relStart = dn;
      relHome = dn;
    }
    CompositeName startRelName = new CompositeName();
    // When the entry is the base itself the suffix is empty, so the composite name stays empty
    // rather than holding one empty component.
    if (!relStart.equals("")) {
      startRelName.add(relStart);
    }
    CompositeName homeRelName = new CompositeName();
    if (!relHome.equals("")) {
      homeRelName.add(relHome);
    }

    if (this.searchArgs.cons.getReturningObjFlag())
    {
      // An object is decoded from the attributes only when the third JAVA_ATTRIBUTES entry is
      // present; otherwise a new context on the entry's DN stands in as the object.
      if (attrs.get(JavaAttributes.JAVA_ATTRIBUTES[2]) != null) {
        obj = JavaAttributes.decodeObject(attrs);
      }
      if (obj == null) {
        obj = new DsmlSoapCtx(this.homeCtx, dn);
      }
      try {
        // A null name context is passed for non-relative entries, because the name is then not
        // resolvable against homeCtx.
        obj = DirectoryManager.getObjectInstance(obj, homeRelName, relative ? this.homeCtx : null, this.homeCtx.envprops, attrs);
      }
      catch (NamingException ne) {
        throw ne;
      } catch (Exception ex) {
        // Checked exceptions other than NamingException from a factory are wrapped so that callers
        // only see NamingException.
        NamingException wrapped = new NamingException("problem generating object using object factory");

        wrapped.setRootCause(ex);
        throw wrapped;
      }
      String[] reqAttrs;
      if ((reqAttrs = this.searchArgs.reqAttrs) != null) {
        // Drop the Java object attributes that were not explicitly requested
        BasicAttributes requested = new BasicAttributes(true);
        for (int i = 0; i < reqAttrs.length; i++) {
          requested.put(reqAttrs[i], null);
        }
        for (int i = 0; i < JavaAttributes.JAVA_ATTRIBUTES.length; i++) {
          if (requested.get(JavaAttributes.JAVA_ATTRIBUTES[i]) == null)
          {
            attrs.remove(JavaAttributes.JAVA_ATTRIBUTES[i]);
          }
        }
      }
    }
    if (controls != null) {
      return new SearchResultWithControls(relative ? startRelName.toString() : relStart, obj, attrs, relative, this.homeCtx.convertControls(controls));
    }

    return new SearchResult(relative ? startRelName.toString() : relStart, obj, attrs, relative);
  }
}
