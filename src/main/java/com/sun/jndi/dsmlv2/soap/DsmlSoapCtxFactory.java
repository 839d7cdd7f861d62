/*
 * Creates the initial DSML-over-SOAP context from a JNDI environment. The provider URL is
 * required, and it is first rewritten with the security principal and credentials through
 * UserInfo.rewriteUrl. A SAAJ connection and message factory are then created for DsmlSoapCtx.
 */
package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.util.UserInfo;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;

public final class DsmlSoapCtxFactory
  implements InitialContextFactory
{
  public Context getInitialContext(Hashtable env)
    throws NamingException
  {
    String url = null;
    if (env != null) {
      url = (String)env.get(Context.PROVIDER_URL);

      if (url != null) {
        url = UserInfo.rewriteUrl(url, (String)env.get(Context.SECURITY_PRINCIPAL), env.get(Context.SECURITY_CREDENTIALS));
      }
    }

    // A null environment or a missing provider URL both end here with a ConfigurationException.
    if (url == null) throw new ConfigurationException("Cannot configure without a java.naming.provider.url property");
    try
    {
      SOAPConnectionFactory connFactory = SOAPConnectionFactory.newInstance();

      MessageFactory messageFactory = MessageFactory.newInstance();

      return new DsmlSoapCtx(connFactory.createConnection(), messageFactory, url, env);
    }
    catch (SOAPException e) {
      // SAAJ setup failures are reported as configuration errors, with the SOAPException kept as
      // root cause.
      NamingException ne = new ConfigurationException("Cannot create SOAP connection");

      ne.setRootCause(e);
      throw ne;
    }
  }
}
