/*
 * Tests the provider's sign-in paths against a DsmlServer loaded from an LDIF of two users: admin
 * with a password, and clerk without one. Each test starts its server through start, which writes
 * the LDIF into the JUnit temporary directory and keeps the instance in server, so stop shuts down
 * the last one started, including a restarted one. Which identity a call ran as is read back from
 * creatorsName, fetched right after an add.
 */
package com.sun.jndi.dsmlv2.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dsmlserver.DsmlServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-in, authzid, Active Directory sessions and SSL against the stand-in DSML server.
 */
class DsmlSoapSecurityTest {

    /**
     * The blank line separates the two LDIF records. Only admin has userPassword, so clerk can act
     * only as an authzid, never sign in.
     */
    private static final String USERS = "dn: cn=admin,o=example\nobjectClass: person\ncn: admin\n"
        + "sn: admin\nuserPassword: secret\n\ndn: cn=clerk,o=example\nobjectClass: person\n"
        + "cn: clerk\nsn: clerk\n";

    @TempDir
    Path dir;
    private DsmlServer server;

    /**
     * Port 0 picks a free port. When a keystore is given, the password changeit is passed too and
     * must match the one the keystore was made with.
     */
    private DsmlServer start(int port, String keystore) throws Exception {
        Path ldif = dir.resolve("users.ldif");
        Files.write(ldif, USERS.getBytes("UTF-8"));
        server = new DsmlServer(port, "o=example", ldif.toString(), keystore,
            keystore == null ? null : "changeit");
        return server;
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Signs in as admin with the given password on top of the shared base environment.
     */
    private static Hashtable<String, Object> signedIn(String url, String password) {
        Hashtable<String, Object> env = DsmlSoapCtxTest.env(url);
        env.put(Context.SECURITY_PRINCIPAL, "cn=admin,o=example");
        env.put(Context.SECURITY_CREDENTIALS, password);
        return env;
    }

    /**
     * Adds an entry and returns its creatorsName, which names the identity the add ran as.
     */
    private static String creator(DirContext ctx, String dn) throws NamingException {
        ctx.createSubcontext(dn, new BasicAttributes("objectClass", "person"));
        return (String) ctx.getAttributes(dn).get("creatorsName").get();
    }

    @Test
    void callsRunAsTheSignedInUserOrTheAuthzid() throws Exception {
        String url = start(0, null).getUrl();
        Hashtable<String, Object> env = signedIn(url, "secret");
        assertEquals("cn=admin,o=example", creator(new InitialDirContext(env), "cn=a,o=example"));

        // The authzid makes the batch run as clerk, while the HTTP sign-in stays admin.
        env.put("com.sun.jndi.dsmlv2.authzid", "dn:cn=clerk,o=example");
        assertEquals("cn=clerk,o=example", creator(new InitialDirContext(env), "cn=b,o=example"));

        env.put("com.sun.jndi.dsmlv2.authzid", "dn:cn=nobody,o=example");
        DirContext nobody = new InitialDirContext(env);
        // An authzid naming no entry is not refused at construction; the add fails instead.
        assertThrows(NamingException.class, () -> creator(nobody, "cn=c,o=example"));

        DirContext wrong = new InitialDirContext(signedIn(url, "wrong"));
        // A wrong password fails at the first call, not when the context is built, and surfaces as
        // CommunicationException.
        assertThrows(CommunicationException.class, () -> wrong.lookup("o=example"));

        Hashtable<String, Object> half = DsmlSoapCtxTest.env(url);
        half.put(Context.SECURITY_PRINCIPAL, "cn=admin,o=example");
        // A principal without credentials is rejected as soon as the context is built.
        assertThrows(ConfigurationException.class, () -> new InitialDirContext(half));
    }

    @Test
    void anActiveDirectorySessionSpansSeveralCalls() throws Exception {
        String url = start(0, null).getUrl();
        Hashtable<String, Object> env = signedIn(url, "secret");
        env.put("com.sun.jndi.dsmlv2.ads.session", "true");
        DirContext ctx = new InitialDirContext(env);
        assertEquals("cn=admin,o=example", creator(ctx, "cn=a,o=example"));
        ctx.lookup("cn=a,o=example");
        // After the key is removed, the context still works and sees the entry added during the
        // session.
        ctx.removeFromEnvironment("com.sun.jndi.dsmlv2.ads.session");
        assertEquals("a", ctx.getAttributes("cn=a,o=example").get("cn").get());

        // A restarted server holds no session, so the session's next call gets a SOAP fault.
        DirContext session = new InitialDirContext(env);
        session.lookup("o=example");
        // The restart reuses the port so the session's URL still reaches a server, but the new
        // server knows no sessions.
        int port = URI.create(url).getPort();
        server.stop();
        start(port, null);
        assertThrows(CommunicationException.class, () -> session.lookup("o=example"));
    }

    @Test
    void sslSendsTheCallsToHttpsOnTheSameEndpoint() throws Exception {
        File keystore = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dsml",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
            "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The client trusts the keystore itself, since the certificate is self-signed.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // The URL is turned back to http, so only the ssl protocol setting can make the provider
        // use https on the same host, port and path.
        String url = start(0, keystore.getPath()).getUrl().replace("https:", "http:");
        Hashtable<String, Object> env = signedIn(url, "secret");
        env.put(Context.SECURITY_PROTOCOL, "ssl");
        DirContext ctx = new InitialDirContext(env);
        assertEquals("cn=admin,o=example", creator(ctx, "cn=a,o=example"));
        ctx.modifyAttributes("cn=a,o=example", DirContext.ADD_ATTRIBUTE,
            new BasicAttributes("sn", "Smith"));
        assertEquals("Smith", ctx.getAttributes("cn=a,o=example").get("sn").get());
    }
}
