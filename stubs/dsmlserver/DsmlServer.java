/*
 * Stand-in for a DSML v2 SOAP gateway in front of an LDAP directory, so that the SOAP provider
 * can be used and tested where no DSML server can be had. It takes the SOAP 1.1 POSTs that
 * DsmlSoapClnt sends, decodes each batchRequest with this library's BatchRequest, carries out
 * every request for real on the in-memory directory server of the UnboundID LDAP SDK, and answers
 * with a SOAP envelope around the batchResponse built with BatchResponse.toDom.
 *
 * Each call runs as its HTTP Basic user (bound in the directory), an authRequest makes the rest of
 * its batch run as that identity through the proxied authorization control, Active Directory
 * session headers keep one directory connection across calls, and with a PKCS12 keystore it
 * serves HTTPS.
 *
 * Start it with: java FLAGS -cp target/classes:$(cat target/classpath.txt) dsmlserver.DsmlServer
 * PORT BASE_DN [LDIF [KEYSTORE PASSWORD]]
 */
package dsmlserver;

import com.sun.jndi.dsmlv2.AbandonRequest;
import com.sun.jndi.dsmlv2.AddRequest;
import com.sun.jndi.dsmlv2.AuthRequest;
import com.sun.jndi.dsmlv2.BatchRequest;
import com.sun.jndi.dsmlv2.BatchResponse;
import com.sun.jndi.dsmlv2.CompareRequest;
import com.sun.jndi.dsmlv2.DelRequest;
import com.sun.jndi.dsmlv2.DsmlMessage;
import com.sun.jndi.dsmlv2.ErrorResponse;
import com.sun.jndi.dsmlv2.ExtendedRequest;
import com.sun.jndi.dsmlv2.ExtendedResponse;
import com.sun.jndi.dsmlv2.LdapResult;
import com.sun.jndi.dsmlv2.ModDnRequest;
import com.sun.jndi.dsmlv2.ModifyRequest;
import com.sun.jndi.dsmlv2.SearchRequest;
import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.SearchResultEntry;
import com.sun.jndi.dsmlv2.SearchResultReference;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;
import com.sun.jndi.ldap.BasicControl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.UpdatableLDAPRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DsmlServer {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String DSML_NS = "urn:oasis:names:tc:DSML:2:0:core";
    private static final String AD_NS = "urn:schema-microsoft-com:activedirectory:dsmlv2";

    private final InMemoryDirectoryServer directory;
    private final HttpServer http;
    private final Map<String, LDAPConnection> sessions = new ConcurrentHashMap<>();

    /**
     * Starts the directory, with BASE_DN and the optional LDIF file loaded, and the SOAP
     * endpoint on the loopback port (0 picks a free one), over HTTPS when a PKCS12 keystore is
     * given.
     */
    public DsmlServer(int port, String baseDn, String ldifFile, String keystore,
            String password) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        // With no schema, the in-memory directory checks no object classes or attribute types, so
        // entries of any class and attribute, such as javaContainer, are accepted. A directory
        // that enforces a schema lacking them would reject such adds.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        Entry base = new Entry(baseDn);
        base.addAttribute("objectClass", "top", "extensibleObject");
        RDN rdn = new DN(baseDn).getRDN();
        for (int i = 0; i < rdn.getAttributeNames().length; i++) {
            base.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
        }
        directory.add(base);
        if (ldifFile != null) {
            directory.importFromLDIF(false, ldifFile);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            http = HttpServer.create(address, 0);
        } else {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            http = https;
        }
        http.createContext("/dsml", this::handle);
        http.start();
    }

    /**
     * The URL to give the SOAP provider as its PROVIDER_URL.
     */
    public String getUrl() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
            + http.getAddress().getPort() + "/dsml";
    }

    public void stop() {
        http.stop(0);
        directory.shutDown(true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DsmlServer PORT BASE_DN [LDIF [KEYSTORE PASSWORD]]");
            System.exit(2);
        }
        DsmlServer server = new DsmlServer(Integer.parseInt(args[0]), args[1],
            args.length > 2 ? args[2] : null, args.length > 4 ? args[3] : null,
            args.length > 4 ? args[4] : null);
        System.out.println("DSML server at " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Document request;
        try {
            request = (Document) DsmlIoUtil.readTree(exchange.getRequestBody());
        } catch (IllegalArgumentException e) {
            request = null;
        }
        Element batchEl = null;
        if (request != null && "Envelope".equals(request.getDocumentElement().getLocalName())
                && SOAP_NS.equals(request.getDocumentElement().getNamespaceURI())) {
            NodeList batches = request.getElementsByTagNameNS(DSML_NS, "batchRequest");
            batchEl = batches.getLength() > 0 ? (Element) batches.item(0) : null;
        }
        if (batchEl == null) {
            reply(exchange, 500, fault("se:Client", "No SOAP envelope with a batchRequest"));
            return;
        }
        String id = batchEl.getAttribute("requestID");
        BatchResponse response = new BatchResponse(id.length() == 0 ? null : id);
        String sessionId = null;
        LDAPConnection conn = null;
        Element header = header(request, "Session");
        if (header != null) {
            sessionId = header.getAttributeNS(AD_NS, "SessionID");
            conn = sessions.get(sessionId);
            if (conn == null) {
                reply(exchange, 500, fault("se:Client", "Unknown session " + sessionId));
                return;
            }
        } else if ((header = header(request, "EndSession")) != null) {
            LDAPConnection ended = sessions.remove(header.getAttributeNS(AD_NS, "SessionID"));
            if (ended != null) {
                ended.close();
            }
        }
        try {
            if (conn == null) {
                conn = connect(exchange.getRequestHeaders().getFirst("Authorization"));
                if (header(request, "BeginSession") != null) {
                    sessionId = UUID.randomUUID().toString();
                    sessions.put(sessionId, conn);
                }
            }
            BatchRequest batch = BatchRequest.fromDomSoapEnvelope(request.getDocumentElement());
            process(conn, batch, response, !"resume".equals(batchEl.getAttribute("onError")));
        } catch (NamingException e) {
            response.add(new ErrorResponse(null, "malformedRequest", e.getMessage(), null));
        } catch (LDAPException e) {
            response.add(new ErrorResponse(null, "authenticationFailed", e.getMessage(), null));
        } finally {
            if (conn != null && sessionId == null) {
                conn.close();
            }
        }
        Document doc = DsmlIoUtil.newDocument();
        Element body = envelope(doc);
        if (sessionId != null) {
            Element session = doc.createElementNS(AD_NS, "ad:Session");
            session.setAttributeNS(AD_NS, "ad:SessionID", sessionId);
            Element soapHeader = doc.createElementNS(SOAP_NS, "se:Header");
            soapHeader.appendChild(session);
            doc.getDocumentElement().insertBefore(soapHeader, body);
        }
        body.appendChild(response.toDom(doc, true));
        reply(exchange, 200, doc);
    }

    private static Element header(Document request, String name) {
        NodeList headers = request.getElementsByTagNameNS(AD_NS, name);
        return headers.getLength() > 0 ? (Element) headers.item(0) : null;
    }

    /**
     * A directory connection bound as the call's HTTP Basic user, or anonymous without one.
     */
    private LDAPConnection connect(String authorization) throws LDAPException {
        LDAPConnection conn = directory.getConnection();
        if (authorization != null && authorization.startsWith("Basic ")) {
            String user = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8);
            int colon = user.indexOf(':');
            try {
                conn.bind(user.substring(0, colon), user.substring(colon + 1));
            } catch (LDAPException e) {
                conn.close();
                throw e;
            }
        }
        return conn;
    }

    private static Element envelope(Document doc) {
        Element envelope = doc.createElementNS(SOAP_NS, "se:Envelope");
        doc.appendChild(envelope);
        Element body = doc.createElementNS(SOAP_NS, "se:Body");
        envelope.appendChild(body);
        return body;
    }

    private static Document fault(String code, String text) {
        Document doc = DsmlIoUtil.newDocument();
        Element fault = doc.createElementNS(SOAP_NS, "se:Fault");
        envelope(doc).appendChild(fault);
        Element faultCode = doc.createElement("faultcode");
        faultCode.setTextContent(code);
        fault.appendChild(faultCode);
        Element faultString = doc.createElement("faultstring");
        faultString.setTextContent(text);
        fault.appendChild(faultString);
        return doc;
    }

    private static void reply(HttpExchange exchange, int status, Document doc)
            throws IOException {
        byte[] bytes = DsmlIoUtil.stringifyDom(doc).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Carries out the batch in order; with onError exit it stops after the first failure.
     */
    private void process(LDAPConnection conn, BatchRequest batch, BatchResponse response,
            boolean exitOnError) throws NamingException {
        Control proxy = null;
        for (Object item : batch) {
            DsmlMessage req = (DsmlMessage) item;
            if (req instanceof AbandonRequest) {
                continue;
            }
            LdapResult result;
            if (req instanceof AuthRequest) {
                // The authResponse here is always success, and the identity is not checked. An
                // unknown authzid fails only when a later request carries this critical control
                // and the directory refuses it.
                proxy = new Control("2.16.840.1.113730.3.4.18", true,
                    new ASN1OctetString(((AuthRequest) req).getPrincipal()));
                result = toResult("authResponse", req, new LDAPResult(-1,
                    com.unboundid.ldap.sdk.ResultCode.SUCCESS));
            } else {
                result = execute(conn, req, proxy);
            }
            response.add(result);
            int code = result.getResultCode();
            if (exitOnError && code != 0 && code != 5 && code != 6) {
                break;
            }
        }
    }

    private LdapResult execute(LDAPConnection conn, DsmlMessage req, Control proxy)
            throws NamingException {
        try {
            if (req instanceof AddRequest) {
                AddRequest add = (AddRequest) req;
                List<Attribute> attrs = new ArrayList<>();
                for (NamingEnumeration e = add.getAttributes().getAll(); e.hasMore();) {
                    attrs.add(toAttribute((javax.naming.directory.Attribute) e.next()));
                }
                com.unboundid.ldap.sdk.AddRequest op =
                    new com.unboundid.ldap.sdk.AddRequest(add.getDn(), attrs);
                return toResult("addResponse", req, conn.add(controls(op, req, proxy)));
            } else if (req instanceof DelRequest) {
                com.unboundid.ldap.sdk.DeleteRequest op =
                    new com.unboundid.ldap.sdk.DeleteRequest(((DelRequest) req).getDn());
                return toResult("delResponse", req, conn.delete(controls(op, req, proxy)));
            } else if (req instanceof ModifyRequest) {
                ModifyRequest mod = (ModifyRequest) req;
                List<Modification> mods = new ArrayList<>();
                for (ModificationItem item : mod.getModifications()) {
                    Attribute attr = toAttribute(item.getAttribute());
                    ModificationType type =
                        item.getModificationOp() == DirContext.ADD_ATTRIBUTE
                            ? ModificationType.ADD
                            : item.getModificationOp() == DirContext.REPLACE_ATTRIBUTE
                                ? ModificationType.REPLACE : ModificationType.DELETE;
                    mods.add(new Modification(type, attr.getName(), attr.getValueByteArrays()));
                }
                com.unboundid.ldap.sdk.ModifyRequest op =
                    new com.unboundid.ldap.sdk.ModifyRequest(mod.getDn(), mods);
                return toResult("modifyResponse", req, conn.modify(controls(op, req, proxy)));
            } else if (req instanceof ModDnRequest) {
                ModDnRequest modDn = (ModDnRequest) req;
                com.unboundid.ldap.sdk.ModifyDNRequest op =
                    new com.unboundid.ldap.sdk.ModifyDNRequest(modDn.getDn(),
                        modDn.getNewRdn(), modDn.isDeleteOldRdn(), modDn.getNewSuperior());
                return toResult("modDNResponse", req, conn.modifyDN(controls(op, req, proxy)));
            } else if (req instanceof CompareRequest) {
                CompareRequest cmp = (CompareRequest) req;
                Attribute assertion = toAttribute(cmp.getAssertion());
                com.unboundid.ldap.sdk.CompareRequest op =
                    new com.unboundid.ldap.sdk.CompareRequest(cmp.getDn(),
                        assertion.getName(), assertion.getValueByteArray());
                return toResult("compareResponse", req, conn.compare(controls(op, req, proxy)));
            } else if (req instanceof ExtendedRequest) {
                ExtendedRequest ext = (ExtendedRequest) req;
                com.unboundid.ldap.sdk.ExtendedRequest op =
                    new com.unboundid.ldap.sdk.ExtendedRequest(ext.getOid(),
                        ext.getEncodedValue() == null
                            ? null : new ASN1OctetString(ext.getEncodedValue()),
                        controls(req, proxy));
                ExtendedResult res = conn.processExtendedOperation(op);
                return new ExtendedResponse(res.getOID(),
                    res.getValue() == null ? null : res.getValue().getValue(),
                    res.getResultCode().intValue(), null, res.getDiagnosticMessage(),
                    req.getRequestId(), res.getMatchedDN(), referrals(res),
                    controls(res.getResponseControls()));
            } else {
                return search(conn, (SearchRequest) req, proxy);
            }
        } catch (LDAPSearchException e) {
            return searchResponse(req, e.getSearchResult());
        } catch (LDAPException e) {
            return toResult(responseName(req), req, e.toLDAPResult());
        }
    }

    private static String responseName(DsmlMessage req) {
        String name = req.getClass().getSimpleName();
        return name.equals("SearchRequest") ? "searchResultDone"
            : name.equals("ModDnRequest") ? "modDNResponse"
            : Character.toLowerCase(name.charAt(0))
                + name.substring(1, name.length() - "Request".length()) + "Response";
    }

    private LdapResult search(LDAPConnection conn, SearchRequest req, Control proxy)
            throws LDAPException {
        SearchControls cons = req.getSearchControls();
        SearchScope[] scopes = {SearchScope.BASE, SearchScope.ONE, SearchScope.SUB};
        DereferencePolicy[] derefs = {DereferencePolicy.NEVER, DereferencePolicy.SEARCHING,
            DereferencePolicy.FINDING, DereferencePolicy.ALWAYS};
        // The filter strings that DsmlDecoder gives have a space after &, | and !.
        String filter = req.getSearchFilter().replaceAll("\\(([&|!])\\s+", "($1");
        String[] attrs = cons.getReturningAttributes();
        com.unboundid.ldap.sdk.SearchRequest op = new com.unboundid.ldap.sdk.SearchRequest(
            req.getDn(), scopes[cons.getSearchScope()], derefs[req.getDereferencingMode()],
            (int) cons.getCountLimit(), cons.getTimeLimit() / 1000, req.isTypesOnly(), filter,
            attrs == null ? new String[0] : attrs);
        return searchResponse(req, conn.search(controls(op, req, proxy)));
    }

    private static SearchResponse searchResponse(DsmlMessage req, SearchResult res) {
        List<SearchResultEntry> entries = new ArrayList<>();
        if (res.getSearchEntries() != null) {
            for (com.unboundid.ldap.sdk.SearchResultEntry e : res.getSearchEntries()) {
                Attributes attrs = new BasicAttributes(true);
                for (Attribute a : e.getAttributes()) {
                    BasicAttribute attr = new BasicAttribute(a.getName());
                    for (byte[] value : a.getValueByteArrays()) {
                        attr.add(toValue(value));
                    }
                    attrs.put(attr);
                }
                entries.add(new SearchResultEntry(e.getDN(), attrs, req.getRequestId(),
                    controls(e.getControls())));
            }
        }
        List<SearchResultReference> refs = new ArrayList<>();
        if (res.getSearchReferences() != null) {
            for (com.unboundid.ldap.sdk.SearchResultReference r : res.getSearchReferences()) {
                refs.add(new SearchResultReference(r.getReferralURLs(), req.getRequestId(),
                    controls(r.getControls())));
            }
        }
        return new SearchResponse(
            entries.isEmpty() ? null : entries.toArray(new SearchResultEntry[0]),
            refs.isEmpty() ? null : refs.toArray(new SearchResultReference[0]),
            toResult("searchResultDone", req, res), req.getRequestId());
    }

    /**
     * A value that is not UTF-8 text goes back as byte[], so it is sent as base64.
     */
    private static Object toValue(byte[] value) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value))
                .toString();
        } catch (CharacterCodingException e) {
            return value;
        }
    }

    private static Attribute toAttribute(javax.naming.directory.Attribute attr)
            throws NamingException {
        List<byte[]> values = new ArrayList<>();
        for (NamingEnumeration e = attr.getAll(); e.hasMore();) {
            Object value = e.next();
            values.add(value instanceof byte[] ? (byte[]) value
                : value.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Attribute(attr.getID(), values.toArray(new byte[0][]));
    }

    private static Control[] controls(DsmlMessage req, Control proxy) {
        List<Control> controls = new ArrayList<>();
        if (req.getControls() != null) {
            for (javax.naming.ldap.Control c : req.getControls()) {
                controls.add(new Control(c.getID(), c.isCritical(),
                    c.getEncodedValue() == null ? null : new ASN1OctetString(c.getEncodedValue())));
            }
        }
        if (proxy != null) {
            controls.add(proxy);
        }
        return controls.toArray(new Control[0]);
    }

    private static <T extends UpdatableLDAPRequest> T controls(T op, DsmlMessage req,
            Control proxy) {
        op.setControls(controls(req, proxy));
        return op;
    }

    private static javax.naming.ldap.Control[] controls(Control[] controls) {
        if (controls == null || controls.length == 0) {
            return null;
        }
        javax.naming.ldap.Control[] result = new javax.naming.ldap.Control[controls.length];
        for (int i = 0; i < controls.length; i++) {
            result[i] = new BasicControl(controls[i].getOID(), controls[i].isCritical(),
                controls[i].getValue() == null ? null : controls[i].getValue().getValue());
        }
        return result;
    }

    private static String[] referrals(LDAPResult res) {
        String[] urls = res.getReferralURLs();
        return urls == null || urls.length == 0 ? null : urls;
    }

    private static LdapResult toResult(String type, DsmlMessage req, LDAPResult res) {
        return new LdapResult(type, res.getResultCode().intValue(), null,
            res.getDiagnosticMessage(), res.getMatchedDN(), referrals(res),
            req.getRequestId(), controls(res.getResponseControls()));
    }
}
