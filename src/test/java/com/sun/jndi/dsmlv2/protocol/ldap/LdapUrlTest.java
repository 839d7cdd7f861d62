/*
 * Starts an in-memory LDAP server on the loopback interface, loads three entries into it, and
 * reads ldap: URLs against it. The server and its URL are static, set up once in startServer
 * before any test and shut down after all of them. The tests check that the bytes read back parse
 * as a DSML batchResponse, that concurrent reads return identical bytes, that the response context
 * factory accepts an ldap: provider URL, and that a malformed URL or a port with no listener
 * fails.
 */
package com.sun.jndi.dsmlv2.protocol.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.jndi.dsmlv2.BatchResponse;
import com.sun.jndi.dsmlv2.SearchResponse;
import com.sun.jndi.dsmlv2.util.DsmlIoUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The ldap: handler is registered by -Djava.protocol.handler.pkgs in the build's argLine, as a
 * user registers it.
 */
class LdapUrlTest {

    private static InMemoryDirectoryServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example");
        // Port 0 lets the system choose a free port; getListenPort reports it when the URL is
        // built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        server.add("dn: o=example", "objectClass: organization", "o: example");
        server.add("dn: ou=people,o=example", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: cn=Fred,ou=people,o=example", "objectClass: person", "cn: Fred",
            "sn: Smith");
        // Points at the base entry o=example on the port actually bound.
        url = "ldap://127.0.0.1:" + server.getListenPort() + "/o=example";
    }

    @AfterAll
    static void stopServer() {
        server.shutDown(true);
    }

    @Test
    void anLdapUrlReadsAsABatchResponse() throws Exception {
        Document doc;
        try (InputStream in = new URL(url).openStream()) {
            doc = (Document) DsmlIoUtil.readTree(in);
        }
        SearchResponse search = (SearchResponse) BatchResponse.fromDom(doc.getDocumentElement())
            .get(0);
        // Of the three entries only ou=people comes back in the search results for this URL.
        assertEquals(1, search.getSearchResults().length);
        assertEquals("ou=people,o=example", search.getSearchResults()[0].getDn());
        assertEquals("people",
            search.getSearchResults()[0].getAttributes().get("ou").get());
    }

    @Test
    void urlsReadAtOnceFromSeveralThreadsGiveTheSameBatch() throws Exception {
        // A single read taken as the reference that every concurrent read must match byte for
        // byte.
        byte[] one;
        try (InputStream in = new URL(url).openStream()) {
            one = in.readAllBytes();
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<byte[]>> reads = new ArrayList<>();
            // A thousand reads spread over eight threads. They pass only if the handler can be
            // used concurrently and its output for the same directory is always identical.
            for (int i = 0; i < 1000; i++) {
                reads.add(pool.submit(() -> {
                    try (InputStream in = new URL(url).openStream()) {
                        return in.readAllBytes();
                    }
                }));
            }
            for (Future<byte[]> read : reads) {
                assertArrayEquals(one, read.get());
            }
        } finally {
            // Shutting down in finally frees the pool threads even when an assertion or a failed
            // read ends the test early.
            pool.shutdown();
        }
    }

    @Test
    void anLdapUrlServesTheResponseProvider() throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.dsmlv2.response.DsmlResponseCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        DirContext ctx = new InitialDirContext(env);
        assertEquals("organizationalUnit",
            ctx.getAttributes("ou=people,o=example").get("objectClass").get());
    }

    @Test
    void badUrlsAndAbsentServersFail() throws Exception {
        // The %zz is not a valid percent escape, so openConnection fails with
        // MalformedURLException before any connection is attempted.
        URL bad = new URL("ldap://127.0.0.1:" + server.getListenPort() + "/o=x%zz");
        assertThrows(MalformedURLException.class, bad::openConnection);

        int port;
        // Binds a free port and closes it at once, so opening the URL on that port is expected to
        // find no listener and raise an IOException.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        URL absent = new URL("ldap://127.0.0.1:" + port + "/o=example");
        assertThrows(IOException.class, absent::openStream);
    }
}
