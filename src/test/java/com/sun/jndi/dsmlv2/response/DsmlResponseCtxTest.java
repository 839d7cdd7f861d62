/*
 * Tests the response context from DsmlResponseCtxFactory, which presents a DSML batchResponse as a
 * read-only directory tree. The document comes either from a file provider URL or from a DOM
 * element placed in the environment, and both sources must behave the same way. The tests run
 * lookup, getAttributes, search and list over the tree and round-trip its text. They also check
 * that JavaObjectFactory turns serialized entries back into objects, and that writes, or an
 * environment with no document, are refused.
 */
package com.sun.jndi.dsmlv2.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DsmlResponseCtxTest {

    /**
     * Three searchResponses. The first holds o=example and Fred with code 0; the second holds no
     * entries and code 32; the third holds a javaSerializedObject entry. No entry for ou=people is
     * present, although Fred lies below it.
     */
    static final String RESPONSE = "<batchResponse xmlns='urn:oasis:names:tc:DSML:2:0:core'"
        + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
        + "<searchResponse><searchResultEntry dn='o=example'>"
        + "<attr name='objectClass'><value>organization</value></attr>"
        + "<attr name='o'><value>example</value></attr></searchResultEntry>"
        + "<searchResultEntry dn='cn=Fred,ou=people,o=example'>"
        + "<attr name='objectClass'><value>person</value></attr>"
        + "<attr name='cn'><value>Fred</value></attr><attr name='sn'><value>Smith</value></attr>"
        + "</searchResultEntry><searchResultDone><resultCode code='0'/></searchResultDone>"
        + "</searchResponse>"
        + "<searchResponse><searchResultDone><resultCode code='32'/></searchResultDone>"
        + "</searchResponse>"
        + "<searchResponse><searchResultEntry dn='cn=date,o=example'>"
        + "<attr name='objectClass'><value>javaContainer</value><value>javaObject</value>"
        + "<value>javaSerializedObject</value></attr>"
        + "<attr name='javaClassName'><value>java.util.Date</value></attr>"
        + "<attr name='javaSerializedData'><value xsi:type='xsd:base64Binary'>"
        + "rO0ABXNyAA5qYXZhLnV0aWwuRGF0ZWhqgQFLWXQZAwAAeHB3CAAAAAAAAAAAeA==</value></attr>"
        + "</searchResultEntry><searchResultDone><resultCode code='0'/></searchResultDone>"
        + "</searchResponse></batchResponse>";

    private static Hashtable<String, Object> env() {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.dsmlv2.response.DsmlResponseCtxFactory");
        return env;
    }

    static Element parse(String xml) {
        return ((Document) DsmlIoUtil.readTree(new ByteArrayInputStream(
            xml.getBytes(StandardCharsets.UTF_8)))).getDocumentElement();
    }

    /**
     * Passes the parsed root element straight through the batchResponse environment property,
     * without using a provider URL.
     */
    static DirContext fromDom(String xml) throws NamingException {
        Hashtable<String, Object> env = env();
        env.put("com.sun.jndi.dsmlv2.batchResponse", parse(xml));
        return new InitialDirContext(env);
    }

    /**
     * Sorts the names so the assertions do not depend on the order of the enumeration.
     */
    static List<String> names(NamingEnumeration<?> e) throws NamingException {
        List<String> names = new ArrayList<>();
        while (e.hasMore()) {
            names.add(((NameClassPair) e.next()).getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    void aResponseFileOrDomIsBrowsedAsADirectory(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("response.xml");
        Files.write(file, RESPONSE.getBytes(StandardCharsets.UTF_8));
        Hashtable<String, Object> env = env();
        env.put(Context.PROVIDER_URL, file.toUri().toString());

        for (DirContext ctx : new DirContext[] {new InitialDirContext(env), fromDom(RESPONSE)}) {
            DirContext fred = (DirContext) ctx.lookup("cn=Fred,ou=people,o=example");
            assertEquals("cn=Fred,ou=people,o=example", fred.getNameInNamespace());
            assertEquals("Smith", ctx.getAttributes("cn=Fred,ou=people,o=example")
                .get("sn").get());
            // ou=people has no entry of its own but exists as an intermediate node with no
            // attributes.
            assertEquals(0, ctx.getAttributes("ou=people,o=example").size());

            SearchControls subtree = new SearchControls();
            subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Search results are named relative to the search base, so Fred appears as
            // cn=Fred,ou=people.
            assertEquals(List.of("cn=Fred,ou=people"),
                names(ctx.search("o=example", "(sn=Smith)", subtree)));
            // Lists only direct children of o=example, including the implied ou=people node; Fred
            // is one level deeper and so does not appear.
            assertEquals(List.of("cn=date", "ou=people"), names(ctx.list("o=example")));

            // The root context's string form is XML that fromDom accepts again, and the second
            // context must print the same text.
            String written = ctx.lookup("").toString();
            DirContext again = fromDom(written);
            assertEquals(written, again.lookup("").toString());
            assertEquals("Fred", again.getAttributes("cn=Fred,ou=people,o=example")
                .get("cn").get());
        }
    }

    @Test
    void javaObjectFactoryGivesBackSerializedObjects() throws Exception {
        Hashtable<String, Object> env = env();
        env.put("com.sun.jndi.dsmlv2.batchResponse", parse(RESPONSE));
        env.put(Context.OBJECT_FACTORIES, "com.sun.jndi.dsmlv2.response.JavaObjectFactory");
        DirContext ctx = new InitialDirContext(env);
        // The serialized entry comes back as the Date the test expects, new Date(0). Fred has no
        // Java class attributes and so is still returned as a DirContext.
        assertEquals(new Date(0), ctx.lookup("cn=date,o=example"));
        assertTrue(ctx.lookup("cn=Fred,ou=people,o=example") instanceof DirContext);
    }

    @Test
    void writesAndMissingDocumentsAreRefused() throws Exception {
        DirContext ctx = fromDom(RESPONSE);
        // The tree is read-only, so bind and rebind throw OperationNotSupportedException.
        assertThrows(OperationNotSupportedException.class,
            () -> ctx.bind("cn=x,o=example", null, new BasicAttributes("cn", "x")));
        assertThrows(OperationNotSupportedException.class,
            () -> ctx.rebind("cn=Fred,ou=people,o=example", new Date()));
        // An environment with neither a provider URL nor a DOM element is refused with
        // ConfigurationException.
        assertThrows(ConfigurationException.class, () -> new InitialDirContext(env()));
    }
}
