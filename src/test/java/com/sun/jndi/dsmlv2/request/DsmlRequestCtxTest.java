/*
 * Tests the request-recording context from DsmlRequestCtxFactory. Directory operations on it are
 * not executed; they are collected as DSML requests numbered in call order. On close the collected
 * batchRequest goes to the provider URL, either written to a file URL or sent in the body of an
 * HTTP request. A derefAliases value the factory does not know makes context creation fail.
 */
package com.sun.jndi.dsmlv2.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.jndi.dsmlv2.AddRequest;
import com.sun.jndi.dsmlv2.AuthRequest;
import com.sun.jndi.dsmlv2.BatchRequest;
import com.sun.jndi.dsmlv2.CompareRequest;
import com.sun.jndi.dsmlv2.DelRequest;
import com.sun.jndi.dsmlv2.DsmlMessage;
import com.sun.jndi.dsmlv2.ExtendedRequest;
import com.sun.jndi.dsmlv2.ModDnRequest;
import com.sun.jndi.dsmlv2.ModifyRequest;
import com.sun.jndi.dsmlv2.SearchRequest;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class DsmlRequestCtxTest {

    /**
     * Holds the minimal environment that selects the request factory; each test adds its own
     * provider URL or settings.
     */
    private static Hashtable<String, Object> env() {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.dsmlv2.request.DsmlRequestCtxFactory");
        return env;
    }

    @Test
    void recordsEachOperationAndWritesTheBatchOnClose(@TempDir Path dir) throws Exception {
        File out = dir.resolve("batch.xml").toFile();
        Hashtable<String, Object> env = env();
        env.put(Context.PROVIDER_URL, out.toURI().toString());
        // With an authzid set, the batch starts with an authRequest for this principal. That is
        // why the seven operations below yield eight requests.
        env.put("com.sun.jndi.dsmlv2.authzid", "dn:cn=admin,o=example");
        InitialLdapContext ctx = new InitialLdapContext(env, null);

        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("objectClass", "person");
        attrs.put("cn", "Fred");
        // A byte[] value, checked later to come back as binary.
        attrs.put("photo", new byte[] {1, 2, 3});
        ctx.createSubcontext("cn=Fred,o=example", attrs);
        // Recorded as a delRequest even though no such entry exists, since nothing is sent to a
        // directory.
        ctx.destroySubcontext("cn=Old,o=example");
        ctx.modifyAttributes("cn=Fred,o=example", new ModificationItem[] {
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("mail", "f@x")),
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Doe")),
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("title"))});
        // The rename is recorded as one modDNRequest whose new RDN is cn=Fred and whose new
        // superior is ou=people,o=example.
        ctx.rename("cn=Fred,o=example", "cn=Fred,ou=people,o=example");
        SearchControls subtree = new SearchControls();
        subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctx.search("o=example", "(&(cn=F*)(sn=Doe))", subtree);
        SearchControls compare = new SearchControls();
        compare.setSearchScope(SearchControls.OBJECT_SCOPE);
        compare.setReturningAttributes(new String[0]);
        // An object-scope search that returns no attributes and has an equality filter is recorded
        // as a compareRequest (cn=Fred), not as a searchRequest.
        ctx.search("cn=Fred,ou=people,o=example", "(cn=Fred)", compare);
        ctx.extendedOperation(new StartTlsRequest());
        // The batch is read only after close, the point at which it is written to the file.
        ctx.close();

        Document doc;
        try (InputStream in = new FileInputStream(out)) {
            doc = (Document) DsmlIoUtil.readTree(in);
        }
        BatchRequest batch = BatchRequest.fromDom(doc.getDocumentElement());
        assertEquals(8, batch.size());
        for (int i = 0; i < batch.size(); i++) {
            // Request IDs run from 1 to 8 in the order the requests were recorded, with the
            // authRequest first.
            assertEquals(Integer.toString(i + 1), ((DsmlMessage) batch.get(i)).getRequestId());
        }
        assertEquals("dn:cn=admin,o=example", ((AuthRequest) batch.get(0)).getPrincipal());

        AddRequest add = (AddRequest) batch.get(1);
        assertEquals("cn=Fred,o=example", add.getDn());
        assertEquals("Fred", add.getAttributes().get("cn").get());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) add.getAttributes().get("photo").get());

        assertEquals("cn=Old,o=example", ((DelRequest) batch.get(2)).getDn());

        ModificationItem[] mods = ((ModifyRequest) batch.get(3)).getModifications();
        assertEquals(DirContext.ADD_ATTRIBUTE, mods[0].getModificationOp());
        assertEquals("f@x", mods[0].getAttribute().get());
        assertEquals(DirContext.REPLACE_ATTRIBUTE, mods[1].getModificationOp());
        assertEquals(DirContext.REMOVE_ATTRIBUTE, mods[2].getModificationOp());
        assertEquals("title", mods[2].getAttribute().getID());

        ModDnRequest modDn = (ModDnRequest) batch.get(4);
        assertEquals("cn=Fred,o=example", modDn.getDn());
        assertEquals("cn=Fred", modDn.getNewRdn());
        assertEquals("ou=people,o=example", modDn.getNewSuperior());

        SearchRequest search = (SearchRequest) batch.get(5);
        assertEquals("o=example", search.getDn());
        assertEquals(SearchControls.SUBTREE_SCOPE, search.getSearchControls().getSearchScope());
        // Comes back in the encoder's form, with a space after the & operator.
        assertEquals("(& (cn=F*)(sn=Doe))", search.getSearchFilter());

        CompareRequest cmp = (CompareRequest) batch.get(6);
        assertEquals("cn=Fred,ou=people,o=example", cmp.getDn());
        assertEquals("cn", cmp.getAssertion().getID());
        assertEquals("Fred", cmp.getAssertion().get());

        assertEquals(StartTlsRequest.OID, ((ExtendedRequest) batch.get(7)).getOid());
    }

    @Test
    void anHttpProviderUrlIsSentTheBatchOnClose() throws Exception {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Completed with the body of the first request the server receives.
        CompletableFuture<byte[]> body = new CompletableFuture<>();
        server.createContext("/", exchange -> {
            body.complete(exchange.getRequestBody().readAllBytes());
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Hashtable<String, Object> env = env();
            env.put(Context.PROVIDER_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/batch");
            DirContext ctx = new InitialDirContext(env);
            ctx.unbind("cn=Old,o=example");
            ctx.close();
            Document doc = (Document) DsmlIoUtil.readTree(
                new ByteArrayInputStream(body.get(10, TimeUnit.SECONDS)));
            BatchRequest batch = BatchRequest.fromDom(doc.getDocumentElement());
            assertEquals("cn=Old,o=example", ((DelRequest) batch.get(0)).getDn());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusesAnIllegalDerefAliasesValue() {
        Hashtable<String, Object> env = env();
        // "sometimes" is not a derefAliases value the factory accepts, so building the context
        // throws IllegalArgumentException.
        env.put("java.naming.ldap.derefAliases", "sometimes");
        assertThrows(IllegalArgumentException.class, () -> new InitialDirContext(env));
    }
}
