/*
 * Exercises the DSML v2 SOAP JNDI provider end to end, through the same calls an application would
 * make. Each test gets a fresh DsmlServer holding only an o=example entry on a free loopback port,
 * plus an InitialLdapContext aimed at its URL, and both are closed afterwards so no entries carry
 * over between tests. The tests create, bind, look up, modify, search, rename, rebind, unbind, run
 * extended operations, send controls and store Java objects, then read the results back through
 * the provider. A test therefore passes only if the provider's requests and its decoding of the
 * server's answers agree. The static helpers env, person and names are shared with
 * DsmlSoapSecurityTest.
 */
package com.sun.jndi.dsmlv2.soap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsmlserver.DsmlServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SOAP provider against the stand-in DSML server of stubs/, started on a free loopback port.
 */
class DsmlSoapCtxTest {

    private DsmlServer server;
    private InitialLdapContext ctx;

    /**
     * Builds an environment that selects the SOAP provider's factory. With a null url no
     * PROVIDER_URL is put at all, which failuresMapToNamingExceptions relies on to get a
     * ConfigurationException.
     */
    static Hashtable<String, Object> env(String url) {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dsmlv2.soap.DsmlSoapCtxFactory");
        if (url != null) {
            env.put(Context.PROVIDER_URL, url);
        }
        return env;
    }

    /**
     * The true argument makes attribute IDs case-insensitive, and each attribute holds a single
     * value.
     */
    static Attributes person(String cn, String sn) {
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("objectClass", "person");
        attrs.put("cn", cn);
        attrs.put("sn", sn);
        return attrs;
    }

    /**
     * Drains the enumeration and sorts the names, so assertions do not depend on the server's
     * order. The cast works for list, listBindings and search, since SearchResult and Binding both
     * extend NameClassPair.
     */
    static List<String> names(NamingEnumeration<?> e) throws NamingException {
        List<String> names = new ArrayList<>();
        while (e.hasMore()) {
            names.add(((NameClassPair) e.next()).getName());
        }
        Collections.sort(names);
        return names;
    }

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a free port. The null arguments mean no LDIF file and plain
        // HTTP.
        server = new DsmlServer(0, "o=example", null, null, null);
        ctx = new InitialLdapContext(env(server.getUrl()), null);
    }

    @AfterEach
    void stop() throws Exception {
        ctx.close();
        server.stop();
    }

    @Test
    void entriesAreCreatedReadModifiedAndSearched() throws Exception {
        // The parent is created first because an LDAP add under a missing parent fails.
        ctx.createSubcontext("ou=people,o=example");
        ctx.createSubcontext("cn=Fred,ou=people,o=example", person("Fred", "Smith"));
        // With a null object only the given attributes are stored, so Ann becomes a plain person
        // entry like Fred.
        ctx.bind("cn=Ann,ou=people,o=example", null, person("Ann", "Smith"));

        assertTrue(ctx.lookup("cn=Fred,ou=people,o=example") instanceof DirContext);
        // ou=people was created without attributes, yet its first objectClass value reads
        // javaContainer.
        assertEquals("javaContainer",
            ctx.getAttributes("ou=people,o=example").get("objectClass").get(0));
        // Asking for sn alone must return exactly one attribute, although Fred holds three.
        Attributes some = ctx.getAttributes("cn=Fred,ou=people,o=example", new String[] {"sn"});
        assertEquals(1, some.size());
        assertEquals("Smith", some.get("sn").get());

        // Both modifications travel in one call: mail is added and sn is replaced by Jones.
        ctx.modifyAttributes("cn=Fred,ou=people,o=example", new ModificationItem[] {
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("mail", "f@x")),
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Jones"))});
        Attributes fred = ctx.getAttributes("cn=Fred,ou=people,o=example");
        assertEquals("f@x", fred.get("mail").get());
        assertEquals("Jones", fred.get("sn").get());
        // REMOVE_ATTRIBUTE with no values deletes the whole attribute, so mail then reads as null.
        ctx.modifyAttributes("cn=Fred,ou=people,o=example", new ModificationItem[] {
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("mail"))});
        assertNull(ctx.getAttributes("cn=Fred,ou=people,o=example").get("mail"));

        SearchControls subtree = new SearchControls();
        subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // After the modify, Fred's sn is Jones, so only Ann matches Smith. Names are relative to
        // the search base o=example, hence cn=Ann,ou=people.
        assertEquals(List.of("cn=Ann,ou=people"),
            names(ctx.search("o=example", "(&(objectClass=person)(sn=Smith))", subtree)));
        // {0} is filled from the argument array, so the filter sent is (sn=Jones) and only Fred
        // matches.
        assertEquals(List.of("cn=Fred,ou=people"),
            names(ctx.search("o=example", "(sn={0})", new Object[] {"Jones"}, subtree)));
        // A search by matching attributes looks one level below the name, so both people are found
        // and named relative to ou=people.
        assertEquals(List.of("cn=Ann", "cn=Fred"),
            names(ctx.search("ou=people,o=example", new BasicAttributes("objectClass", "person"))));
        SearchControls base = new SearchControls();
        base.setSearchScope(SearchControls.OBJECT_SCOPE);
        // An object-scope search names the base entry itself, whose name relative to the base is
        // the empty string.
        assertEquals(List.of(""),
            names(ctx.search("cn=Ann,ou=people,o=example", "(cn=A*)", base)));

        assertEquals(List.of("cn=Ann", "cn=Fred"), names(ctx.list("ou=people,o=example")));
        List<Object> objects = new ArrayList<>();
        // Each binding's object is read back; the entries hold no stored Java object, so the first
        // comes back as a DirContext.
        for (NamingEnumeration<Binding> e = ctx.listBindings("ou=people,o=example"); e.hasMore();) {
            objects.add(e.next().getObject());
        }
        assertEquals(2, objects.size());
        assertTrue(objects.get(0) instanceof DirContext);
    }

    @Test
    void aBaseEqualitySearchForNoAttributesIsACompare() throws Exception {
        ctx.createSubcontext("cn=Fred,o=example", person("Fred", "Smith"));
        SearchControls compare = new SearchControls();
        compare.setSearchScope(SearchControls.OBJECT_SCOPE);
        compare.setReturningAttributes(new String[0]);
        assertEquals(List.of(""), names(ctx.search("cn=Fred,o=example", "(sn=Smith)", compare)));
        assertEquals(List.of(), names(ctx.search("cn=Fred,o=example", "(sn=Jones)", compare)));
    }

    @Test
    void entriesAreRenamedReboundAndRemoved() throws Exception {
        ctx.createSubcontext("ou=people,o=example");
        ctx.createSubcontext("cn=Fred,o=example", person("Fred", "Smith"));
        // The first rename changes only the RDN. The second moves the entry under ou=people, which
        // is why that parent is created beforehand.
        ctx.rename("cn=Fred,o=example", "cn=Frederick,o=example");
        ctx.rename("cn=Frederick,o=example", "cn=Frederick,ou=people,o=example");
        assertEquals("Smith",
            ctx.getAttributes("cn=Frederick,ou=people,o=example").get("sn").get());
        // The old name must be gone after the renames.
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("cn=Fred,o=example"));

        // Rebinding an existing entry replaces its attributes, so sn reads Jones afterwards.
        ctx.rebind("cn=Frederick,ou=people,o=example", null, person("Frederick", "Jones"));
        assertEquals("Jones",
            ctx.getAttributes("cn=Frederick,ou=people,o=example").get("sn").get());
        // Rebind also works where nothing is bound yet, creating cn=Ann.
        ctx.rebind("cn=Ann,o=example", null, person("Ann", "Smith"));
        assertEquals("Ann", ctx.getAttributes("cn=Ann,o=example").get("cn").get());

        // An entry with children cannot be deleted, so the batch fails and the entry stays.
        assertThrows(NameAlreadyBoundException.class,
            () -> ctx.rebind("ou=people,o=example", null, person("people", "x")));
        // The failed rebind left ou=people as it was, so it still has no sn.
        assertNull(ctx.getAttributes("ou=people,o=example").get("sn"));

        // Unbinding a name that is already gone raises nothing, so the repeated call passes;
        // destroySubcontext is checked the same way below.
        ctx.unbind("cn=Ann,o=example");
        ctx.unbind("cn=Ann,o=example");
        ctx.destroySubcontext("cn=Frederick,ou=people,o=example");
        ctx.destroySubcontext("cn=Frederick,ou=people,o=example");
        assertEquals(List.of(), names(ctx.list("ou=people,o=example")));
        // A missing parent, unlike a missing leaf, is an error: the unbind under ou=nowhere fails
        // with NameNotFoundException.
        assertThrows(NameNotFoundException.class, () -> ctx.unbind("cn=x,ou=nowhere,o=example"));
    }

    @Test
    void extendedOperationsControlsAndDerivedContexts() throws Exception {
        ExtendedResponse whoAmI = ctx.extendedOperation(new ExtendedRequest() {
            public String getID() {
                return "1.3.6.1.4.1.4203.1.11.3";
            }

            public byte[] getEncodedValue() {
                return null;
            }

            public ExtendedResponse createExtendedResponse(String id, byte[] value, int offset,
                    int length) {
                return new ExtendedResponse() {
                    public String getID() {
                        return id;
                    }

                    public byte[] getEncodedValue() {
                        return value;
                    }
                };
            }
        });
        // With no principal in the environment the call runs anonymously, and the reply is dn:
        // followed by an empty DN.
        assertArrayEquals("dn:".getBytes(), whoAmI.getEncodedValue());

        ctx.createSubcontext("cn=Fred,o=example", person("Fred", "Smith"));
        // The post-read control (RFC 4527) asks for sn; the directory answers with a control.
        LdapContext post = ctx.newInstance(new Control[] {new BasicControl("1.3.6.1.1.13.2",
            false, new byte[] {0x30, 4, 4, 2, 's', 'n'})});
        post.modifyAttributes("cn=Fred,o=example", DirContext.REPLACE_ATTRIBUTE,
            new BasicAttributes("sn", "Jones"));
        // The response control is read from post, the derived context that sent the request
        // control.
        Control[] response = post.getResponseControls();
        assertEquals("1.3.6.1.1.13.2", response[0].getID());
        assertTrue(new String(response[0].getEncodedValue()).contains("Jones"));
        // newInstance gave only post the request controls; ctx still has none.
        assertNull(ctx.getRequestControls());

        // A looked-up context keeps its place in the tree: its full name is o=example, and names
        // passed to it resolve below it, so cn=Fred reaches Fred.
        DirContext org = (DirContext) ctx.lookup("o=example");
        assertEquals("o=example", org.getNameInNamespace());
        assertEquals("Jones", org.getAttributes("cn=Fred").get("sn").get());
        // composeName puts the prefix to the right of the name, as LDAP names are read right to
        // left.
        assertEquals("cn=Fred,o=example", org.composeName("cn=Fred", "o=example"));
    }

    @Test
    void javaObjectsAreStoredAndReadBack() throws Exception {
        // A Reference with one string address and a factory class name, but no factory location.
        Reference ref = new Reference("java.lang.String",
            new StringRefAddr("url", "http://example/"), "example.Factory", null);
        ctx.bind("cn=date,o=example", new Date(0));
        ctx.bind("cn=ref,o=example", ref);

        // Both objects must come back equal to what was bound, so a stored Java object survives
        // the round trip by value.
        assertEquals(new Date(0), ctx.lookup("cn=date,o=example"));
        assertEquals(ref, ctx.lookup("cn=ref,o=example"));

        List<Object> bound = new ArrayList<>();
        for (NamingEnumeration<Binding> e = ctx.listBindings("o=example"); e.hasMore();) {
            bound.add(e.next().getObject());
        }
        assertTrue(bound.contains(new Date(0)));
        assertTrue(bound.contains(ref));

        // With the object flag set and only cn asked for, the result carries the Java object and
        // exactly one attribute.
        SearchControls objects = new SearchControls();
        objects.setReturningObjFlag(true);
        objects.setReturningAttributes(new String[] {"cn"});
        NamingEnumeration<SearchResult> e = ctx.search("o=example", "(cn=date)", objects);
        SearchResult date = e.next();
        assertEquals(new Date(0), date.getObject());
        assertEquals(1, date.getAttributes().size());
        // Only cn=date matches the filter; the Reference sits under cn=ref.
        assertFalse(e.hasMore());
    }

    @Test
    void failuresMapToNamingExceptions() throws Exception {
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("cn=nobody,o=example"));
        ctx.createSubcontext("cn=Fred,o=example", person("Fred", "Smith"));
        assertThrows(NameAlreadyBoundException.class,
            () -> ctx.createSubcontext("cn=Fred,o=example", person("Fred", "Smith")));
        // Without PROVIDER_URL the context cannot be built, and the ConfigurationException comes
        // at construction.
        assertThrows(ConfigurationException.class, () -> new InitialDirContext(env(null)));

        int port;
        // Binding a loopback socket yields a free port; closing it at once leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Building the context sends nothing, so it succeeds; the first lookup then fails to
        // connect and surfaces as CommunicationException.
        DirContext absent = new InitialDirContext(env("http://127.0.0.1:" + port + "/dsml"));
        assertThrows(CommunicationException.class, () -> absent.lookup("o=example"));
    }
}
