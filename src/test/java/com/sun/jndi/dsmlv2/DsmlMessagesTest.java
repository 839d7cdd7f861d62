/*
 * Checks that DSML v2 request and response messages survive a trip from XML to objects and back to
 * XML. Each round-trip test parses a literal batch, writes it out, parses that output again, and
 * requires the second write to equal the first. It then checks the decoded fields, and re-reads
 * each child element through its own class's fromDom to compare string forms with the batch's
 * copy. Other tests cover batches wrapped in SOAP envelopes, a batch taken from a
 * request-recording context, filters holding binary values, and input that must be refused.
 */
package com.sun.jndi.dsmlv2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jndi.dsmlv2.util.DsmlIoUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DsmlMessagesTest {

    /**
     * Declares the DSML core namespace as the default, plus the xsd and xsi prefixes, so that the
     * xsi:type='xsd:base64Binary' attributes in CONTROL and in the values resolve; it is placed on
     * each test document's root element.
     */
    private static final String NS = "xmlns='urn:oasis:names:tc:DSML:2:0:core'"
        + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
    /**
     * One critical control of type 1.2.3 with a base64 value. It is appended to every request
     * except the second modDNRequest, and to the addResponse; assertControl expects it to decode
     * to the bytes 1, 2, 3.
     */
    private static final String CONTROL = "<control type='1.2.3' criticality='true'>"
        + "<controlValue xsi:type='xsd:base64Binary'>AQID</controlValue></control>";
    private static final String FILTER = "(& (| (cn=a)(! (sn=b)))(cn=ab*cd*ef)(age>=3)"
        + "(age<=9)(cn~=fred)(mail=*)(cn:dn:2.5.13.2:=Fred))";

    /**
     * Encodes the text as UTF-8, reads it with DsmlIoUtil.readTree, and returns the root element;
     * the cast requires readTree to return a DOM Document for these inputs.
     */
    private static Element parse(String xml) {
        return ((org.w3c.dom.Document) DsmlIoUtil.readTree(new ByteArrayInputStream(
            xml.getBytes(StandardCharsets.UTF_8)))).getDocumentElement();
    }

    /**
     * Requires exactly one control, equal to the one written by CONTROL.
     */
    private static void assertControl(Control[] controls) {
        assertEquals(1, controls.length);
        assertEquals("1.2.3", controls[0].getID());
        assertTrue(controls[0].isCritical());
        assertArrayEquals(new byte[] {1, 2, 3}, controls[0].getEncodedValue());
    }

    @Test
    void everyRequestTypeSurvivesXmlObjectXmlObject() throws Exception {
        // Holds one of each request type, with two modDNRequests. The second one has no control,
        // no newSuperior and no deleteoldrdn, so it shows the defaults.
        String xml = "<batchRequest " + NS + " requestID='b1' processing='parallel'"
            + " responseOrder='unordered' onError='resume'>"
            + "<authRequest principal='dn:cn=admin' requestID='1'>" + CONTROL + "</authRequest>"
            + "<addRequest dn='cn=a,o=x' requestID='2'>" + CONTROL
            + "<attr name='cn'><value>a</value></attr>"
            + "<attr name='photo'><value xsi:type='xsd:base64Binary'>AAEC</value></attr>"
            + "</addRequest>"
            + "<delRequest dn='cn=a,o=x' requestID='3'>" + CONTROL + "</delRequest>"
            + "<modifyRequest dn='cn=a,o=x'>" + CONTROL
            + "<modification name='mail' operation='add'><value>m</value></modification>"
            + "<modification name='sn' operation='replace'><value>s</value></modification>"
            + "<modification name='title' operation='delete'/></modifyRequest>"
            + "<modDNRequest dn='cn=a,o=x' newrdn='cn=b' deleteoldrdn='false'"
            + " newSuperior='ou=y,o=x'>" + CONTROL + "</modDNRequest>"
            + "<modDNRequest dn='cn=b,o=x' newrdn='cn=c'/>"
            + "<compareRequest dn='cn=a,o=x'>" + CONTROL
            + "<assertion name='cn'><value>a</value></assertion></compareRequest>"
            + "<searchRequest dn='o=x' scope='singleLevel' derefAliases='derefInSearching'"
            + " sizeLimit='5' typesOnly='true'>" + CONTROL + "<filter><and><or>"
            + "<equalityMatch name='cn'><value>a</value></equalityMatch>"
            + "<not><equalityMatch name='sn'><value>b</value></equalityMatch></not></or>"
            + "<substrings name='cn'><initial>ab</initial><any>cd</any><final>ef</final>"
            + "</substrings><greaterOrEqual name='age'><value>3</value></greaterOrEqual>"
            + "<lessOrEqual name='age'><value>9</value></lessOrEqual>"
            + "<approxMatch name='cn'><value>fred</value></approxMatch><present name='mail'/>"
            + "<extensibleMatch name='cn' dnAttributes='true' matchingRule='2.5.13.2'>"
            + "<value>Fred</value></extensibleMatch></and></filter>"
            + "<attributes><attribute name='cn'/><attribute name='sn'/></attributes>"
            + "</searchRequest>"
            + "<extendedRequest>" + CONTROL + "<requestName>1.3.6.1.4.1.4203.1.11.3</requestName>"
            + "<requestValue xsi:type='xsd:base64Binary'>AAEC</requestValue></extendedRequest>"
            + "<abandonRequest abandonID='2'>" + CONTROL + "</abandonRequest>"
            + "</batchRequest>";

        // The second parse is compared with its own write rather than with the input text, because
        // the writer changes quoting (the checks below find double quotes where the input used
        // single ones).
        BatchRequest first = BatchRequest.fromDom(parse(xml));
        String written = first.toString();
        BatchRequest batch = BatchRequest.fromDom(parse(written));
        assertEquals(written, batch.toString());
        assertEquals("b1", batch.getRequestId());
        assertTrue(written.contains("processing=\"parallel\""));
        assertTrue(written.contains("responseOrder=\"unordered\""));
        assertTrue(written.contains("onError=\"resume\""));
        // The ten children are: auth, add, del, modify, two modDN, compare, search, extended and
        // abandon.
        assertEquals(10, batch.size());

        assertEquals("dn:cn=admin", ((AuthRequest) batch.get(0)).getPrincipal());
        AddRequest add = (AddRequest) batch.get(1);
        assertEquals("a", add.getAttributes().get("cn").get());
        // A value typed xsd:base64Binary comes back as a byte[] and not as a String.
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) add.getAttributes().get("photo").get());
        assertEquals("3", ((DelRequest) batch.get(2)).getRequestId());
        ModificationItem[] mods = ((ModifyRequest) batch.get(3)).getModifications();
        // The operation names add, replace and delete map to ADD_ATTRIBUTE, REPLACE_ATTRIBUTE and
        // REMOVE_ATTRIBUTE; the delete carries no values.
        assertEquals(DirContext.ADD_ATTRIBUTE, mods[0].getModificationOp());
        assertEquals(DirContext.REPLACE_ATTRIBUTE, mods[1].getModificationOp());
        assertEquals("s", mods[1].getAttribute().get());
        assertEquals(DirContext.REMOVE_ATTRIBUTE, mods[2].getModificationOp());
        ModDnRequest modDn = (ModDnRequest) batch.get(4);
        assertEquals("cn=b", modDn.getNewRdn());
        assertEquals("ou=y,o=x", modDn.getNewSuperior());
        assertFalse(modDn.isDeleteOldRdn());
        // A missing newSuperior reads as null, and a missing deleteoldrdn reads as true.
        assertNull(((ModDnRequest) batch.get(5)).getNewSuperior());
        assertTrue(((ModDnRequest) batch.get(5)).isDeleteOldRdn());
        assertEquals("a", ((CompareRequest) batch.get(6)).getAssertion().get());
        SearchRequest search = (SearchRequest) batch.get(7);
        assertEquals(FILTER, search.getSearchFilter());
        // Here singleLevel maps to ONELEVEL_SCOPE, derefInSearching to DEREF_ALIAS_SEARCH, and
        // sizeLimit to the count limit.
        assertEquals(SearchControls.ONELEVEL_SCOPE, search.getSearchControls().getSearchScope());
        assertEquals(SearchRequest.DEREF_ALIAS_SEARCH, search.getDereferencingMode());
        assertEquals(5, search.getSearchControls().getCountLimit());
        assertTrue(search.isTypesOnly());
        assertArrayEquals(new String[] {"cn", "sn"},
            search.getSearchControls().getReturningAttributes());
        ExtendedRequest ext = (ExtendedRequest) batch.get(8);
        assertEquals("1.3.6.1.4.1.4203.1.11.3", ext.getOid());
        assertArrayEquals(new byte[] {0, 1, 2}, ext.getEncodedValue());
        assertEquals("2", ((AbandonRequest) batch.get(9)).getAbandonId());
        for (int i = 0; i < batch.size(); i++) {
            // Index 5 is skipped because that modDNRequest was written without a control.
            if (i != 5) {
                assertControl(((DsmlMessage) batch.get(i)).getControls());
            }
        }

        // One by one, through each class's own fromDom and toString.
        Element root = parse(written);
        // Counts every child node. It must end equal to batch.size(), and the cast to Element must
        // succeed for each one, so the written root must hold only element children.
        int i = 0;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling(), i++) {
            Element el = (Element) n;
            Object alone;
            // Dispatches on the local name; the default branch handles abandonRequest, the only
            // type that no case names.
            switch (el.getLocalName()) {
            case "authRequest": alone = AuthRequest.fromDom(el); break;
            case "addRequest": alone = AddRequest.fromDom(el); break;
            case "delRequest": alone = DelRequest.fromDom(el); break;
            case "modifyRequest": alone = ModifyRequest.fromDom(el); break;
            case "modDNRequest": alone = ModDnRequest.fromDom(el); break;
            case "compareRequest": alone = CompareRequest.fromDom(el); break;
            case "searchRequest": alone = SearchRequest.fromDom(el); break;
            case "extendedRequest": alone = ExtendedRequest.fromDom(el); break;
            default: alone = AbandonRequest.fromDom(el); break;
            }
            assertEquals(batch.get(i).toString(), alone.toString());
        }
        assertEquals(batch.size(), i);

        // Each scope and each deref value.
        for (int scope = 0; scope < 3; scope++) {
            // Covers all twelve pairs of JNDI scopes 0 to 2 (object, one level, subtree) and deref
            // modes 0 to 3. Each request is built in code, written, parsed and compared field by
            // field.
            for (int deref = 0; deref < 4; deref++) {
                SearchControls cons = new SearchControls();
                cons.setSearchScope(scope);
                SearchRequest req = SearchRequest.fromDom(parse(new SearchRequest("o=x",
                    "(cn=a)", cons, deref, false, "1", null).toString()));
                assertEquals(scope, req.getSearchControls().getSearchScope());
                assertEquals(deref, req.getDereferencingMode());
            }
        }
    }

    @Test
    void filtersKeepTheirValuesThroughXml() throws Exception {
        // A leading space, and binary values, which the encoder writes as base64.
        String[][] cases = {{" (cn=Fred)", "(cn=Fred)"},
            {"(photo=\\01\\ff*)", "(photo=\\01\\ff*)"}, {"(photo=\\01\\ff)", "(photo=\\01\\ff)"}};
        // Each case pairs an input filter with the filter expected after a write and read. The
        // first case shows the leading space is dropped, while the backslash-escaped bytes come
        // back unchanged in both the substring and equality forms.
        for (String[] c : cases) {
            SearchRequest req = SearchRequest.fromDom(parse(new SearchRequest("o=x", c[0],
                new SearchControls(), 0, false, "1", null).toString()));
            assertEquals(c[1], req.getSearchFilter());
        }
    }

    @Test
    void everyResponseTypeSurvivesXmlObjectXmlObject() throws Exception {
        // Holds four responses: an addResponse carrying a control, a referral result and an error
        // message; a searchResponse with one entry, one reference and its done result; an
        // extendedResponse; and an errorResponse with two details.
        String xml = "<batchResponse " + NS + " requestID='r1'>"
            + "<addResponse requestID='2' matchedDN='o=x'>" + CONTROL
            + "<resultCode code='10' descr='referral'/><errorMessage>go away</errorMessage>"
            + "<referral>ldap://a/o=x</referral><referral>ldap://b/o=x</referral></addResponse>"
            + "<searchResponse requestID='7'><searchResultEntry dn='cn=a,o=x'>"
            + "<attr name='cn'><value>a</value></attr>"
            + "<attr name='photo'><value xsi:type='xsd:base64Binary'>AAEC</value></attr>"
            + "</searchResultEntry><searchResultReference><ref>ldap://c/o=x</ref>"
            + "</searchResultReference><searchResultDone><resultCode code='0'/>"
            + "</searchResultDone></searchResponse>"
            + "<extendedResponse requestID='9'><resultCode code='0'/>"
            + "<responseName>1.3.6.1.4.1.4203.1.11.3</responseName>"
            + "<response xsi:type='xsd:base64Binary'>AAEC</response></extendedResponse>"
            + "<errorResponse requestID='10' type='malformedRequest'><message>bad</message>"
            + "<detail>d1</detail><detail>d2</detail></errorResponse>"
            + "</batchResponse>";

        String written = DsmlIoUtil.stringifyDom(BatchResponse.fromDom(parse(xml))
            .toDom(DsmlIoUtil.newDocument(), false));
        BatchResponse batch = BatchResponse.fromDom(parse(written));
        assertEquals(written, batch.toString());
        assertEquals("r1", batch.getRequestId());
        assertEquals(4, batch.size());

        // An addResponse decodes as a generic LdapResult that keeps its element name as the
        // response type.
        LdapResult add = (LdapResult) batch.get(0);
        assertEquals("addResponse", add.getResponseType());
        assertEquals(10, add.getResultCode());
        assertEquals("referral", add.getResultDescription());
        assertEquals("go away", add.getErrorMessage());
        assertEquals("o=x", add.getMatchedDn());
        assertArrayEquals(new String[] {"ldap://a/o=x", "ldap://b/o=x"}, add.getReferrals());
        assertControl(add.getControls());

        SearchResponse search = (SearchResponse) batch.get(1);
        assertEquals("7", search.getSearchResponseRequestId());
        // This is true here because the searchResultDone carries result code 0.
        assertTrue(search.isSuccess());
        SearchResultEntry entry = search.getSearchResults()[0];
        assertEquals("cn=a,o=x", entry.getDn());
        assertEquals("a", entry.getAttributes().get("cn").get());
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) entry.getAttributes().get("photo").get());
        assertArrayEquals(new String[] {"ldap://c/o=x"},
            search.getSearchReferences()[0].getReferrals());

        ExtendedResponse ext = (ExtendedResponse) batch.get(2);
        assertEquals("1.3.6.1.4.1.4203.1.11.3", ext.getOid());
        assertArrayEquals(new byte[] {0, 1, 2}, ext.getEncodedValue());

        ErrorResponse error = (ErrorResponse) batch.get(3);
        assertEquals("malformedRequest", error.getType());
        assertEquals("bad", error.getMessage());
        assertArrayEquals(new String[] {"d1", "d2"}, error.getDetail());

        Element root = parse(written);
        // Sized to the four responses; a fifth child would overflow the array.
        Element[] els = new Element[4];
        int i = 0;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            els[i++] = (Element) n;
        }
        // Only elements 0, 1 and 3 are re-read on their own; element 2, the extendedResponse, gets
        // no separate comparison.
        assertEquals(add.toString(), LdapResult.fromDom(els[0]).toString());
        assertEquals(search.toString(), SearchResponse.fromDom(els[1]).toString());
        assertEquals(error.toString(), ErrorResponse.fromDom(els[3]).toString());
    }

    @Test
    void batchesAreReadOutOfSoapEnvelopes() throws Exception {
        // A SOAP 1.1 envelope template; %s is replaced by the body content.
        String env = "<se:Envelope xmlns:se='http://schemas.xmlsoap.org/soap/envelope/'>"
            + "<se:Body>%s</se:Body></se:Envelope>";
        Element request = parse(String.format(env,
            "<batchRequest " + NS + "><delRequest dn='cn=a'/></batchRequest>"));
        assertEquals("cn=a",
            ((DelRequest) BatchRequest.fromDomSoapEnvelope(request).get(0)).getDn());
        Element response = parse(String.format(env, "<batchResponse " + NS + ">"
            + "<delResponse><resultCode code='32'/></delResponse></batchResponse>"));
        assertEquals(32,
            ((LdapResult) BatchResponse.fromDomSoapEnvelope(response).get(0)).getResultCode());

        // An envelope with an empty Body makes both readers return null rather than throw.
        Element empty = parse(String.format(env, ""));
        assertNull(BatchRequest.fromDomSoapEnvelope(empty));
        assertNull(BatchResponse.fromDomSoapEnvelope(empty));
    }

    @Test
    void aRequestContextsBatchIsWrappedForSending() throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.dsmlv2.request.DsmlRequestCtxFactory");
        DirContext ctx = new InitialDirContext(env);
        // A context from the request factory records this unbind as a delRequest and does not run
        // it.
        ctx.unbind("cn=a,o=x");

        // Gives the context's recorded batch as a bare batchRequest element.
        Element bare = BatchRequest.toDomFromContext(ctx);
        assertEquals("batchRequest", bare.getLocalName());
        assertEquals("cn=a,o=x", ((DelRequest) BatchRequest.fromDom(bare).get(0)).getDn());

        Element envelope = BatchRequest.toDomSoapEnvelopeFromContext(ctx);
        // The envelope wraps the very same element object, as Envelope, then Body, then
        // batchRequest; it is not a copy.
        assertSame(bare, envelope.getFirstChild().getFirstChild());
        BatchRequest read = BatchRequest.fromDomSoapEnvelope(
            parse(DsmlIoUtil.stringifyDom(envelope)));
        assertEquals("cn=a,o=x", ((DelRequest) read.get(0)).getDn());

        // A context built without the request factory is refused by both methods.
        DirContext other = new InitialDirContext(new Hashtable<>());
        assertThrows(IllegalArgumentException.class, () -> BatchRequest.toDomFromContext(other));
        assertThrows(IllegalArgumentException.class,
            () -> BatchRequest.toDomSoapEnvelopeFromContext(other));
    }

    @Test
    void malformedInputIsRefused() {
        // Each request breaks one rule: an addRequest with no attr, a searchRequest with two
        // filters, a searchRequest with no scope, an unknown modification operation, and a control
        // without a type.
        String[] requests = {
            "<addRequest " + NS + " dn='cn=a'/>",
            "<searchRequest " + NS + " dn='o=x' scope='baseObject' derefAliases='derefAlways'>"
                + "<filter><present name='cn'/></filter><filter><present name='sn'/></filter>"
                + "</searchRequest>",
            "<searchRequest " + NS + " dn='o=x' derefAliases='derefAlways'>"
                + "<filter><present name='cn'/></filter></searchRequest>",
            "<modifyRequest " + NS + " dn='cn=a'><modification name='cn' operation='merge'>"
                + "<value>a</value></modification></modifyRequest>",
            "<delRequest " + NS + " dn='cn=a'><control criticality='true'/></delRequest>",
        };
        // Each input is decoded twice. First it goes inside a batchRequest, with its own NS
        // removed so it takes the namespace from the batch root; then it is decoded alone by
        // DsmlDecoder under its local name. The xml argument names the failing case in the report.
        for (String xml : requests) {
            Element el = parse(xml);
            assertThrows(CommunicationException.class,
                () -> BatchRequest.fromDom(parse("<batchRequest " + NS + ">" + xml
                    .replace(NS, "") + "</batchRequest>")), xml);
            assertThrows(CommunicationException.class,
                () -> com.sun.jndi.dsmlv2.util.DsmlDecoder.decodeDsmlRequest(el,
                    el.getLocalName()), xml);
        }
        // A searchResponse whose entries are not followed by a searchResultDone is refused, as is
        // a result code that is not a number.
        assertThrows(CommunicationException.class, () -> SearchResponse.fromDom(parse(
            "<searchResponse " + NS + "><searchResultEntry dn='cn=a'/></searchResponse>")));
        assertThrows(CommunicationException.class, () -> LdapResult.fromDom(parse(
            "<delResponse " + NS + "><resultCode code='x'/></delResponse>")));

        // The constructor accepts an empty filter, but writing it throws IllegalArgumentException
        // rather than CommunicationException.
        SearchRequest emptyFilter = new SearchRequest("o=x", "", null, 0, false, "1", null);
        assertThrows(IllegalArgumentException.class,
            () -> emptyFilter.toDom(DsmlIoUtil.newDocument()));
    }
}
