/*
 * Sends DSMLv2 requests over SOAP and decodes the replies. The SOAP request is built on a
 * caller-supplied DOM Document by fillInSoapPart, which wraps the requests in an
 * se:Envelope/se:Body/batchRequest tree. addSoapHeaders then adds session headers, and the message
 * goes through the SOAPConnection to the endpoint. The first batchResponse in the reply body is
 * handed to DsmlDecoder. One SOAPMessage and SOAPPart are reused for every call on an instance,
 * and the instance also keeps the batch ID counter and the open session ID, so calls are not
 * independent.
 */
package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.LdapResult;
import com.sun.jndi.dsmlv2.util.DsmlDecoder;
import com.sun.jndi.dsmlv2.util.DsmlEncoder;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DsmlSoapClnt
{
  private static final boolean debug = false;
  private static final boolean handcraft = false;
  /**
   * Static, so shared by every instance; tempSoapCall posts this element.
   */
  private static Element savedSoapRequestEnv = null;

  /**
   * Static; tempSoapCall stores the first envelope it reads here.
   */
  private static Element savedSoapResponseEnv = null;

  private static final String ENV_TAG = "Envelope";
  private static final String BODY_TAG = "Body";
  private static final String SOAP_NS_URI = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String SOAP_NS_PREFIX = "se";
  private MessageFactory msgFactory;
  private SOAPMessage soapRequest;
  private SOAPConnection conn;
  private SOAPPart soapPart;
  private Object endpoint;
  /**
   * Next batch request ID; a value of zero or below turns IDs off.
   */
  private int batchId;
  private String batchPrefix;
  /**
   * Session ID taken from a response's Session header; it is set while a session is open and
   * cleared when EndSession is sent.
   */
  private String adsSessionId = null;

  public static final String MS_DSML_URI = "urn:schema-microsoft-com:activedirectory:dsmlv2";

  DsmlSoapClnt(SOAPConnection conn, Object endpoint, MessageFactory msgFactory, int batchId, String batchPrefix, String soapAction)
    throws NamingException
  {
    this.conn = conn;
    this.endpoint = endpoint;
    this.msgFactory = msgFactory;
    this.batchId = batchId;
    this.batchPrefix = batchPrefix;
    try {
      this.soapRequest = this.msgFactory.createMessage();
      // The SOAPAction header value is wrapped in double quotes and is fixed for the life of the
      // message.
      this.soapRequest.getMimeHeaders().setHeader("SOAPAction", "\"" + soapAction + "\"");

      this.soapPart = this.soapRequest.getSOAPPart();
    } catch (SOAPException e) {
      NamingException ne = new CommunicationException("Cannot create SOAP message");

      ne.setRootCause(e);
      throw ne;
    }
  }

  /**
   * Must run after fillInSoapPart, because setContent replaces the envelope, so headers added
   * earlier would not be in the message sent.
   */
  private void addSoapHeaders(SOAPMessage message, boolean keepSession)
    throws SOAPException
  {
    SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
    javax.xml.soap.Node oldHeader = envelope.getHeader();
    if (oldHeader != null) {
      // Removing any earlier header keeps session headers from an earlier call on the shared
      // message from being sent again.
      oldHeader.detachNode();
    }
    SOAPHeader header;
    Name sessionName;
    Name idName;
    SOAPHeaderElement element;
    if (!keepSession) {
      // End the Active Directory session, if one is open
      if (this.adsSessionId != null) {
        header = envelope.addHeader();
        sessionName = envelope.createName("EndSession", "ad", MS_DSML_URI);

        idName = envelope.createName("SessionID", "ad", MS_DSML_URI);

        element = header.addHeaderElement(sessionName);
        element.setMustUnderstand(true);
        element.addAttribute(idName, this.adsSessionId);
        this.adsSessionId = null;
      }
    }
    else {
      // Begin a new session or continue the current one
      header = envelope.addHeader();
      // Without a session ID yet, BeginSession asks the server to open one; updateFromSoapHeaders
      // then records the ID from the reply, and later calls send Session with that ID.
      if (this.adsSessionId == null) {
        element = header.addHeaderElement(envelope.createName("BeginSession", "ad", MS_DSML_URI));

        element.setMustUnderstand(true);
      } else {
        sessionName = envelope.createName("Session", "ad", MS_DSML_URI);

        idName = envelope.createName("SessionID", "ad", MS_DSML_URI);

        element = header.addHeaderElement(sessionName);
        element.setMustUnderstand(true);
        element.addAttribute(idName, this.adsSessionId);
      }
    }
  }

  void close()
  {
    try {
      // A SOAPException on close is ignored, so close never throws it.
      this.conn.close();
    }
    catch (SOAPException e) {
    }
  }

  private SOAPMessage fillInSoapPart(Document doc, Element[] requests, boolean batchFlag)
    throws SOAPException
  {
    org.w3c.dom.Node envelope = doc.createElementNS(SOAP_NS_URI, ENV_TAG);

    envelope.setPrefix(SOAP_NS_PREFIX);
    // A document reused for a second call (the rollback of rebind) drops its earlier envelope.
    if (doc.getDocumentElement() != null) doc.removeChild(doc.getDocumentElement());
    doc.appendChild(envelope);

    org.w3c.dom.Node body = doc.createElementNS(SOAP_NS_URI, BODY_TAG);

    body.setPrefix(SOAP_NS_PREFIX);
    envelope.appendChild(body);

    org.w3c.dom.Node batch = DsmlEncoder.encodeBatchRequest(doc, getBatchId(), true, true, batchFlag, true);

    // Requests are appended in array order; makeSoapCall passes responseNames in the same order
    // for decoding.
    for (int i = 0; i < requests.length; i++) {
      batch.appendChild(requests[i]);
    }
    body.appendChild(batch);

    this.soapPart.setContent(new DOMSource(envelope));

    return this.soapRequest;
  }

  /**
   * Returns the current ID and then increments it: with batchId 5 and prefix "b" this gives "b5"
   * and then "b6". With no prefix it gives "5". A counter of zero or below gives null.
   */
  private String getBatchId() {
    if (this.batchId > 0) {
      int i = this.batchId++;
      if (this.batchPrefix == null)
        return Integer.toString(i);
      return this.batchPrefix + i;
    }
    return null;
  }

  private static Element getBatchResponseFromSoapPart(SOAPMessage response) throws CommunicationException
  {
    SOAPPart soapPart = null;
    try {
      soapPart = response.getSOAPPart();
      SOAPBody body = soapPart.getEnvelope().getBody();
      // mapSoapFaultToException always throws, so a fault surfaces as a CommunicationException
      // carrying the fault text.
      if (body.hasFault())
      {
        mapSoapFaultToException(body.getFault());

        return null;
      }

      Source content = soapPart.getContent();

      DOMResult result = new DOMResult();
      // The SOAP content is copied into a DOM tree so it can be searched by namespace.
      DsmlIoUtil.getTransformer().transform(content, result);

      Document document = (Document)result.getNode();

      Element element = document.getDocumentElement();
      NodeList bodies = element.getElementsByTagNameNS(SOAP_NS_URI, BODY_TAG);
      if ((bodies != null) && (bodies.getLength() > 0)) {
        element = (Element)bodies.item(0);

        // getElementsByTagNameNS searches all descendants of the first Body, so the batchResponse
        // need not be its direct child.
        NodeList responses = element.getElementsByTagNameNS("urn:oasis:names:tc:DSML:2:0:core", "batchResponse");

        if ((responses != null) && (responses.getLength() > 0)) {
          return (Element)responses.item(0);
        }
      }
      throw new CommunicationException("SOAP message contains neither fault nor batchResponse");
    }
    catch (SOAPException e)
    {
      CommunicationException ce = new CommunicationException("Cannot decode SOAP response");

      ce.setRootCause(e);
      throw ce;
    } catch (TransformerException e) {
      CommunicationException ce = new CommunicationException("Cannot transform SOAP envelope to DOM tree");

      ce.setRootCause(e);
      throw ce;
    }
  }

  LdapResult makeSoapCall(Document doc, Element authRequest, Element request, String responseName, boolean secure, boolean keepSession)
    throws NamingException
  {
    if (authRequest != null) {
      // An authRequest goes first and is paired with "authResponse", so both are decoded from the
      // same batch.
      return makeSoapCall(doc, new Element[] { authRequest, request }, new String[] { "authResponse", responseName }, true, secure, keepSession);
    }

    return makeSoapCall(doc, new Element[] { request }, new String[] { responseName }, true, secure, keepSession);
  }

  LdapResult makeSoapCall(Document doc, Element[] requests, String[] responseNames, boolean batchFlag, boolean secure, boolean keepSession)
    throws NamingException
  {
    try
    {
      SOAPMessage requestMsg = fillInSoapPart(doc, requests, batchFlag);

      addSoapHeaders(requestMsg, keepSession);

      Object target = this.endpoint;

      // Switch a plain http endpoint to https when a secure call is asked for
      if (secure && this.endpoint instanceof String && ((String)this.endpoint).startsWith("http:"))
      {
        target = "https:" + ((String)this.endpoint).substring(5);
      }
      SOAPMessage responseMsg = this.conn.call(requestMsg, target);

      // The session ID is read from the reply only when the session is kept, and before the body
      // is decoded, so a fault still leaves the ID recorded.
      if (keepSession) {
        updateFromSoapHeaders(responseMsg);
      }
      Element batchResponse = getBatchResponseFromSoapPart(responseMsg);

      return DsmlDecoder.decodeDsmlResponse(batchResponse, responseNames);
    }
    catch (SOAPException e) {
      NamingException ne = new CommunicationException("SOAP call encountered error");

      ne.setRootCause(e);
      throw ne;
    }
  }

  private static void mapSoapFaultToException(SOAPFault fault) throws CommunicationException
  {
    String actor = fault.getFaultActor();
    String code = fault.getFaultCode();
    String text = fault.getFaultString();
    Detail detail = fault.getDetail();
    // The message has the form "[SOAP: fault code C - text]". It is followed by " (actor = A) "
    // when there is an actor, and then by each non-null detail entry value, each after a space.
    StringBuffer buffer = new StringBuffer("[SOAP: fault code ");
    buffer.append(code);
    buffer.append(" - ");
    buffer.append(text);
    buffer.append("]");
    if (actor != null) {
      buffer.append(" (actor = ");
      buffer.append(actor);
      buffer.append(") ");
    }
    if (detail != null) {
      Iterator entries = detail.getDetailEntries();
      while (entries.hasNext()) {
        String value = ((javax.xml.soap.Node)entries.next()).getValue();
        if (value != null) {
          buffer.append(' ');
          buffer.append(value);
        }
      }
    }

    throw new CommunicationException(buffer.toString());
  }

  /**
   * Posts savedSoapRequestEnv as text/xml to the target URL, reads the reply and saves its first
   * SOAP envelope. An IOException is printed rather than thrown, and the method returns null in
   * every case.
   */
  private SOAPMessage tempSoapCall(SOAPMessage message, Object target)
  {
    try
    {
      URL url = new URL((String)target);

      HttpURLConnection connection = (HttpURLConnection)url.openConnection();

      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setUseCaches(false);
      // setFollowRedirects is static, so it changes redirect handling for every HttpURLConnection
      // in the JVM.
      HttpURLConnection.setFollowRedirects(true);
      connection.setRequestMethod("POST");

      connection.setRequestProperty("Accept", "text/xml");

      connection.setRequestProperty("Connection", "keep-alive");

      connection.setRequestProperty("Content-Type", "text/xml");

      connection.setRequestProperty("SOAPAction", "\"#batchRequest\"");

      OutputStream out = connection.getOutputStream();

      DsmlIoUtil.writeTree(savedSoapRequestEnv, out);
      out.flush();

      InputStream in = connection.getInputStream();

      Document document = (Document)DsmlIoUtil.readTree(in);

      NodeList envelopes = document.getElementsByTagNameNS(SOAP_NS_URI, ENV_TAG);

      if ((envelopes != null) && (envelopes.getLength() > 0)) {
        savedSoapResponseEnv = (Element)envelopes.item(0);
      } else {
        for (int i = 0; (envelopes != null) && (i < envelopes.getLength()); i++) {
          System.out.println("node: " + i);
          DsmlIoUtil.writeTree(envelopes.item(i), System.out);
        }
        // A reply without a SOAP envelope ends with an Error rather than a NamingException.
        throw new Error("no SOAP Envelope");
      }

      out.close();
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Builds an auth request for authName when given and fills in the SOAP part without sending it;
   * it returns null.
   */
  private LdapResult testMakeSoapCall(Document doc, String authName, Element request, String responseName)
    throws NamingException
  {
    try
    {
      Element authRequest = null;
      if (authName != null) {
        authRequest = DsmlEncoder.encodeAuthRequest(doc, authName, null, null);
      }

      fillInSoapPart(doc, new Element[] { authRequest, request }, true);

      return null;
    }
    catch (SOAPException e) {
      NamingException ne = new CommunicationException("SOAP call encountered error");

      ne.setRootCause(e);
      throw ne;
    }
  }

  private void updateFromSoapHeaders(SOAPMessage message)
    throws SOAPException
  {
    // An ID already recorded is kept, so only the first Session header after BeginSession sets it.
    if (this.adsSessionId != null) return;

    SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
    SOAPHeader header = envelope.getHeader();
    if (header != null) {
      Name sessionName = envelope.createName("Session", "ad", MS_DSML_URI);

      Name idName = envelope.createName("SessionID", "ad", MS_DSML_URI);

      Iterator sessions = header.getChildElements(sessionName);

      if (sessions.hasNext()) {
        SOAPElement session = (SOAPElement)sessions.next();
        String sessionId = session.getAttributeValue(idName);

        // A Session header without a SessionID attribute raises IllegalArgumentException, not a
        // NamingException.
        if (sessionId == null) throw new IllegalArgumentException("Missing sessionId attribute");

        this.adsSessionId = sessionId;
      }
    }
  }
}
