package com.sun.jndi.dsmlv2.util;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidSearchFilterException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts between LDAP string search filters and DSML v2 filter elements, in both directions.
 * Encoding works on a char array using half-open ranges [start, end). Decoding rebuilds a filter
 * string from the element tree.
 */
final class DsmlFilter {

    // DSML filter operator strings
    private static final String DSML_FILTER_AND = "and";
    private static final String DSML_FILTER_OR = "or";
    private static final String DSML_FILTER_NOT = "not";
    private static final String DSML_FILTER_EQUALITY = "equalityMatch";
    private static final String DSML_FILTER_SUBSTRINGS = "substrings";
    private static final String DSML_FILTER_GE = "greaterOrEqual";
    private static final String DSML_FILTER_LE = "lessOrEqual";
    private static final String DSML_FILTER_PRESENT = "present";
    private static final String DSML_FILTER_APPROX = "approxMatch";
    private static final String DSML_FILTER_EXT = "extensibleMatch";

    private static final String DSML_FILTER_EXT_RULE = "matchingRule";
    private static final String DSML_FILTER_EXT_TYPE = "name";
    private static final String DSML_FILTER_EXT_VAL = "value";
    private static final String DSML_FILTER_EXT_DN = "dnAttributes";

    private static final String DSML_SUBSTRING_INITIAL = "initial";
    private static final String DSML_SUBSTRING_ANY = "any";
    private static final String DSML_SUBSTRING_FINAL = "final";

    private static final String FILTER_TAG = "filter";

    private static final boolean dbg = false;

    static Element encodeSearchFilter(Document doc, String search)
        throws NamingException {

        // Both null and "" are rejected here, so encodeFilter never receives a zero-length
        // top-level range.
        if ((search == null) || search.equals("")) {
            throw new InvalidSearchFilterException("Empty filter");
        }

        int len = search.length();

        // Every element built here uses the DSML v2 core namespace with the "dsml" prefix.
        // decodeFilter matches tag names by suffix, so it reads them with or without that prefix.
        Element filterElement = doc.createElementNS("urn:oasis:names:tc:DSML:2:0:core",
                                                    FILTER_TAG);
        filterElement.setPrefix("dsml");

        filterElement.appendChild(
            encodeFilter(doc, search.toCharArray(), 0, len));

        return filterElement;
    }

    /*
    Returns one filter expression. Assumes search char array is well-formed.
    */
    private static Element encodeFilter(Document doc, char[] search,
        int start, int end) throws NamingException {

        Element element = null;
        char ch;

        // Check boundary case
        if (end - start <= 0) {
            throw new InvalidSearchFilterException("Empty filter");
        }

        // Cursor indicating the current position of the search filter
        // One-element array is used so that it can be passed around.
        int[] cur = new int[] {start};

        boolean parens = false;
        while (cur[0] < end) {
            ch = search[cur[0]];

            switch (ch) {
            case '(':
                parens = true;
                ++cur[0];

                switch (search[cur[0]]) {
                case '&':
                    element = encodeComplexFilter(doc, search,
                        DSML_FILTER_AND, cur, end);
                    parens = false;
                    break;

                case '|':
                    element = encodeComplexFilter(doc, search,
                        DSML_FILTER_OR, cur, end);
                    parens = false;
                    break;

                case '!':
                    element = encodeComplexFilter(doc, search,
                        DSML_FILTER_NOT, cur, end);
                    parens = false;
                    break;

                default:
                    // Substring filters must be looked for only within the
                    // "current" search filter - i.e. don't search after the
                    // closing parenthesis of the current filter
                    // The goal of this loop is to look for the appropriate
                    // closing parenthesis
                    boolean checkUnescapeParen = false;
                    // Starts at 1 because the opening '(' has already been consumed. The loop
                    // stops with i on the matching ')', so the simple filter gets only the text
                    // between the parens.
                    int balance = 1;
                    int i = cur[0];

                    // Find balancing right paren taking escaped '\\' and '\('.
                    while (i < end && balance > 0) {
                        if (!checkUnescapeParen) {
                            if (search[i] == '(') {
                                balance++;
                            } else if (search[i] == ')') {
                                balance--;
                            }
                        }
                        // A backslash that is not itself escaped hides the next char from the
                        // count. "\(" and "\)" are therefore not counted, while after "\\" the
                        // following paren is counted.
                        if (search[i] == '\\' && !checkUnescapeParen) {
                            checkUnescapeParen = true;
                        } else {
                            checkUnescapeParen = false;
                        }
                        if (balance > 0) {
                            i++;
                        }
                    }
                    if (balance != 0) {
                        throw new InvalidSearchFilterException(
                            "Unbalanced parenthesis");
                    }

                    element =
                        encodeSimpleFilter(doc, search, cur[0], i);
                    // cur[0] now sits on the closing ')'. The increment at the bottom of the loop
                    // steps past it.
                    cur[0] = i;
                    parens = false;
                    break;
                }
                break;

            case ')':
                ++cur[0];  // Skip this closing right paren
                parens = false;
                break;

            case ' ':
                break;  // The increment below skips the space

            // A filter without surrounding parens, such as "cn=Fred", is taken whole as one simple
            // filter up to end.
            default:
                element = encodeSimpleFilter(doc, search, cur[0], end);
                cur[0] = end;  // Increment to end
                break;
            }
            // After a complex filter, findRightParen has already moved cur past its ')', so this
            // steps once more. For "(&(a=b)(c=d))", cur goes to 13 and then 14, which equals end.
            ++cur[0]; // Move to next char
        }

        if (parens == true) {
            throw new InvalidSearchFilterException("Unbalanced parenthesis");
        }

        return element;
    }

    /**
      * Finds the terminal expression <=, >=, :=, and ~= and substitutes it with
      * the operator.
      * cur should point to the first character of the filter string (e.g.
      * att=abc), it should not be advanced beyond the outer parenthesis.
      * no '\\' can preceed a filter operator symbol.
      */
     private static Element encodeSimpleFilter(Document doc, char[] filter,
         int pstart, int pend) throws NamingException {

         int eq; // position of equal-sign operator
         Element ava;  // Attribute-Value Assertion element
         int vstart;
         int vend;
         int ndstart;
         int ndend;
         String filterOp;

         // Find the equal sign
         if ((eq = indexOf(filter, '=', pstart, pend)) == -1) {
             throw new InvalidSearchFilterException("Missing 'equals'");
         } else {
             vstart = eq + 1;
             vend = pend;
             ndstart = pstart;
             ndend = eq;
         }

         // For a one-char operator, ndend moves back so the name excludes it. For "age>=30", eq is
         // 4 and the name is indexes 0 to 3, "age".
         switch (filter[eq - 1]) {
         case ':':
             // filter is extensible, i.e. filter[eq -1] is ':'
             filterOp = DSML_FILTER_EXT;
             ndend = ndend - 1;
             break;

         case '<':
             filterOp = DSML_FILTER_LE;
             ndend = ndend - 1;
             break;

         case '>':
             filterOp = DSML_FILTER_GE;
             ndend = ndend - 1;
             break;

         case '~':
             filterOp = DSML_FILTER_APPROX;
             ndend = ndend - 1;
             break;

         default:
             /*
             Look for substring filter before defaulting to equality.
             Equality: (att=abc\*def) => [abc*def]
             Substring: (att=*abc\*def*) => [*abc*def*]
             */
             if (findUnescaped(filter, '*', vstart, vend) != -1) {

                 // Presence applies only when the whole value is a single '*'. "cn=**" goes to the
                 // substring encoder and yields no components.
                 if (filter[vstart] == '*' && vstart == vend - 1) {
                     // filter is (att=*)
                     filterOp = DSML_FILTER_PRESENT;
                     break;
                 }
                 // substring filter
                 return encodeSubstringFilter(doc,
                     filter, ndstart, ndend, vstart, vend);
             } else {
                 filterOp = DSML_FILTER_EQUALITY;
             }
         } // end switch

         // Comparing by reference works because filterOp is only ever assigned one of this class's
         // own constants.
         if (filterOp == DSML_FILTER_PRESENT) {
             ava = doc.createElementNS("urn:oasis:names:tc:DSML:2:0:core", filterOp);
             ava.setPrefix("dsml");
             ava.setAttribute(DSML_FILTER_EXT_TYPE,
                 new String(filter, ndstart, (ndend - ndstart)));
         } else if (filterOp == DSML_FILTER_EXT) {
             ava = encodeExtensibleMatch(doc,
                 filter, ndstart, ndend, vstart, vend);
         } else {
             // Equality, approx, greaterOrEqual and lessOrEqual share this path. The value may be
             // a String or a byte array; see unescapeFilterValue.
             ava = DsmlEncoder.encodeAva(doc, filterOp,
                 new String(filter, ndstart, (ndend - ndstart)),
                 unescapeFilterValue(filter, vstart, vend));
         }
         return ava;
     }

     private static Element encodeSubstringFilter(Document doc, char[] filter,
         int pstart, int pend, int vstart, int vend) throws NamingException {

         Element substringFilter =
             doc.createElementNS("urn:oasis:names:tc:DSML:2:0:core",
                 DSML_FILTER_SUBSTRINGS);
         substringFilter.setPrefix("dsml");
         substringFilter.setAttribute(DSML_FILTER_EXT_TYPE,
             new String(filter, pstart, (pend - pstart)));

         int substringStart;
         int nextStar;
         int substringEnd;

         // Each substring component is delimited by '*'s in the filter
         // Locate each substring between '*'s and encodes is in AVA element.
         // Escaped '*'s are ignored.
         substringStart = vstart;

         // Example "sn=*ab*c*d": the empty piece before the first star is dropped, "ab" and "c"
         // become any elements, and "d" becomes the final element. Empty pieces between adjacent
         // stars are skipped.
         while ((nextStar = findUnescaped(filter, '*', substringStart,
                 vend)) != -1) {

             substringEnd = nextStar;

             // Only the piece before the first star can be the initial component. A leading star
             // leaves it empty, so no initial element is written.
             if (substringStart == vstart) {
                 if (substringStart < substringEnd) {
                     Element ava = encodeSubstrComponent(doc,
                         DSML_SUBSTRING_INITIAL,
                         unescapeFilterValue(filter, substringStart,
                             substringEnd));
                      substringFilter.appendChild(ava);
                 }
             } else {
                 if (substringStart < substringEnd) {
                     Element ava = encodeSubstrComponent(doc,
                         DSML_SUBSTRING_ANY,
                         unescapeFilterValue(filter, substringStart,
                             substringEnd));
                      substringFilter.appendChild(ava);
                 }
             }
             substringStart = nextStar + 1;
         }

         // Prepare final substring, if any
         if (substringStart < vend) {
             Element ava = encodeSubstrComponent(doc,
                 DSML_SUBSTRING_FINAL,
                 unescapeFilterValue(filter, substringStart, vend));
              substringFilter.appendChild(ava);
         }
         return substringFilter;
     }

     private static Element encodeSubstrComponent(Document doc, String op,
                                                 Object val) {
         return DsmlEncoder.encodeAttributeValue(doc, op, val);
     }

     /*
      * Initially called with: str = "(|(sn=*)(sn=T*t))"
      *
      * cur[0] should point to the operator of the complex filter.
      * Returns the DSML element for the complex filter.
      */

     private static Element encodeComplexFilter(Document doc, char[] filter,
         String filterOp, int[] cur, int len) throws NamingException {

         Element complex = null;

         // On entry cur points at the operator char. After this it points at the first operand.
         ++cur[0];  // skip operator, move to the next '('

         // operand positions are already checked in findRightParen

         complex = doc.createElementNS("urn:oasis:names:tc:DSML:2:0:core", filterOp);
         complex.setPrefix("dsml");
         // The range returned holds only the operand list. It stops on the complex filter's own
         // closing paren, because the balance starts at 1 for the '(' before the operator.
         int[] position = findRightParen(filter, cur, len);

         // Operands are encoded the same way for and, or and not. A "!" with several operands gets
         // several children.
         encodeFilterList(doc, complex, filter, position[0], position[1]);

         return complex;
     }


     /**
      * Attempts to find balanced parens starting from pos[0].
      *
      * Update pos[0] to point to end of parsed substring expression
      * Return array containing start and end positions (exclusive) in
      *   filter string for substring.
      */
     private static int[] findRightParen(char[] filter, int[] pos, int filterlen)
         throws NamingException {
         // The caller has already passed the opening '(', hence the initial balance of 1.
         int balance = 1;
         int i;

         // Find balancing right paren taking escaped '\\' and '\('.
         boolean checkUnescapeParen = false;
         for (i = pos[0]; i < filterlen && balance > 0;) {
             if (!checkUnescapeParen) {
                 if (filter[i] == '(') {
                     balance++;
                 } else if (filter[i] == ')') {
                     balance--;
                 }
             }
             if (filter[i] == '\\' && !checkUnescapeParen) {
                 checkUnescapeParen = true;
             } else {
                 checkUnescapeParen = false;
             }
             if (balance > 0)
                 i++;
         }
         // Reaching filterlen with a paren still open throws instead of returning a partial range.
         if (balance != 0) {
             throw (new InvalidSearchFilterException("Unbalanced parenthesis"));
         }
         int[] beginend = new int[2];
         beginend[0] = pos[0];
         beginend[1] = i;
         // pos is left one past the closing paren, while beginend[1] points at the paren itself.
         pos[0] = i + 1;
         return beginend;
     }
     //search filter list

     /**
      * Parse a parenthesized filter list.
      */

     private static void encodeFilterList(Document doc, Element parentElement,
         char[] filter, int pstart, int pend) throws NamingException {

         // hack to avoid dealing with parentheses
         // surrounding each filter with an extra set of parentheses
         int[] fcur = new int[1];
         // Each operand's own '(' is skipped by the loop below, so findRightParen starts inside it
         // with a balance of 1.
         fcur[0] = pstart;

         while (fcur[0] < pend) {
             if (Character.isSpaceChar(filter[fcur[0]])
                 || filter[fcur[0]] == '(') {
                 fcur[0]++;
             } else {
                 // The returned range excludes both parens of the operand, so they are put back
                 // below. For example, "|(a=1)(b=2)" becomes "(|(a=1)(b=2))" and encodeFilter
                 // recurses into it.
                 int[] position = findRightParen(filter, fcur, pend);
                 int len = position[1] - position[0];
                 char[] next = new char[len + 2];
                 System.arraycopy(filter, position[0], next, 1, len);
                 next[0] = '(';
                 next[len + 1] = ')';
                 // findRightParen has already left fcur past the ')'. The increment that follows
                 // skips one more char, which in well-formed input is the next '(', whitespace, or
                 // a position past pend.
                 parentElement.appendChild(
                    encodeFilter(doc, next, 0, next.length));
                 // Must incr over next closing paren
                 fcur[0]++;
             }
        }
    }

     /**
      * Parses and encodes an extensible match filter type.
      */
    private static Element encodeExtensibleMatch(Document doc, char[] filter,
        int pstart, int pend, int vstart, int vend)
        throws NamingException {

        Element ava =
            doc.createElementNS("urn:oasis:names:tc:DSML:2:0:core", DSML_FILTER_EXT);
        ava.setPrefix("dsml");
        // pstart..pend covers the text before ":=", such as "cn:dn:caseExactMatch". The text
        // before the first colon, "cn", is the type.
        int nextColon = indexOf(filter, ':', pstart, pend);
        int dnColon = -1;
        int ruleColon = -1;

        // Locate first colon
        if (nextColon < 0) {
            // no colon, type must be specified
            ava.setAttribute(DSML_FILTER_EXT_TYPE,
                             new String(filter, pstart, (pend - pstart)) );
        } else {
            // ":dn" is recognized only at the first colon, because the string indexOf compares the
            // rest of the token only at the first ':' it finds. With ":dn" and no second colon, no
            // rule is set.
            dnColon = indexOf(filter, ":dn", nextColon, pend);

            if (dnColon >= 0) { // dnAttributes flag present
                ava.setAttribute(DSML_FILTER_EXT_DN, "true");
            }

            // Locate 2nd colon.
            ruleColon = indexOf(filter, ':', nextColon + 1, pend);

            // either a 2nd colon exists or there is no dn flag
            if (ruleColon >= 0 || dnColon == -1) {
                if (dnColon == nextColon) {
                    // dn flag comes first, matching rule follows the 2nd colon
                    ava.setAttribute(DSML_FILTER_EXT_RULE,
                                      new String(filter,
                                                 ruleColon + 1,
                                                 (pend - (ruleColon + 1))));
                } else if (dnColon == ruleColon && dnColon >= 0) {
                    // matching rule lies between the 1st colon and ":dn"
                    ava.setAttribute(DSML_FILTER_EXT_RULE,
                                      new String(filter,
                                                 nextColon + 1,
                                                 (ruleColon - (nextColon + 1))));
                } else {
                    // matching rule follows the 1st colon
                    ava.setAttribute(DSML_FILTER_EXT_RULE,
                                     new String(filter,
                                               nextColon + 1,
                                               (pend - (nextColon + 1))));

                }
            }

            // A leading colon, as in ":caseExactMatch:=x", leaves the type unset.
            if (nextColon > pstart) {
                // type specified
                ava.setAttribute(DSML_FILTER_EXT_TYPE,
                                 new String(filter, pstart, (nextColon - pstart)));
            }
        }

        ava.appendChild(
            DsmlEncoder.encodeAttributeValue(doc, DSML_FILTER_EXT_VAL,
                                             unescapeFilterValue(filter, vstart, vend)));

        return ava;
    }



    /**
     * DEBUG method
     */
    private static int dbgIndent = 0;
    private static void dprint(String msg, char[] val) {
        dprint(msg, val, 0, val.length);
    }
    private static void dprint(String msg, char[] val, int from, int to) {
        String indent = "  ";
        for (int i = dbgIndent; i-- >0; indent+="  ");
        String out = indent + msg;
        System.err.print(out);
        for (int i = from; i<to; i++) {
            System.err.print(val[i]);
        }
        System.err.println();
    }


    /**
     * Returns -1 for any non-hex char. unescapeFilterValue uses this to tell a string escape from
     * a hex pair.
     */
    private static int hexchar2int( char c ) {
        if ( c >= '0' && c <= '9' ) {
            return ( c - '0' );
        }
        if ( c >= 'A' && c <= 'F' ) {
            return ( c - 'A' + 10 );
        }
        if ( c >= 'a' && c <= 'f' ) {
            return ( c - 'a' + 10 );
        }
        return -1;
    }

    /**
     * Unescape the filter assertion value in [start, end).
     *
     * Returns the raw bytes if the value consists only of escapes whose
     * stored values all lie outside the range '(' to '~'; otherwise
     * returns the unescaped value as a String.
     */
    private static Object unescapeFilterValue(char[] filter,
                      int start, int end) throws InvalidSearchFilterException {
        boolean asciiOnly = true;
        boolean escON = false;
        boolean firstTime = false;
        int cval;
        // The output can only shrink, since each escape of two or three chars yields one char, so
        // sizing val to the input is always enough.
        char[] val = new char[end- start];
        int i = 0;
        for(int ival = start; ival < end; ival++) {
            char ch = filter[ival];
            if (escON) {
                char stored;
                cval = hexchar2int(ch);
                if (cval < 0) {
                    // A backslash followed by a non-hex char yields that char literally; for
                    // example, "\*" gives '*'. A non-hex char in the second position throws.
                    if (firstTime) {
                        // for string escapes
                        escON = false;
                        val[i++] = ch;
                        stored = ch;
                    } else {
                        throw new InvalidSearchFilterException(
                            "invalid escape sequence: " + filter);
                    }
                } else if (firstTime) {
                    // The first hex digit fills the high nibble and the second is ORed in, so
                    // "\2a" gives 0x2a. i advances only after the second digit.
                    stored = val[i] = (char)(cval<<4);
                    firstTime = false;
                } else {
                    stored = val[i] |= (char)cval;
                    i++;
                    escON = false;
                }
                // This test runs after each digit, so the partial high-nibble value counts too.
                // "\41" is checked as 0x40 and then as 0x41.
                if (stored >= '(' && stored <= '~') {
                    asciiOnly = false;
                }
            } else {
                if (ch != '\\') {
                    val[i++] = ch;
                    escON = false;
                    // Any unescaped char forces a String result.
                    asciiOnly = false;
                } else {
                    escON = true;
                    firstTime = true;
                }
            }
        }
        // Example: "\01\ff" gives the bytes 0x01 and 0xff. An empty range also returns a
        // zero-length byte array, not "".
        if (asciiOnly) {
            byte[] bval = new byte[i];
            for (int j = 0; j<i; j++) {
                bval[j] = (byte)val[j];
            }
            return bval;
         } else {
            return new String(val, 0, i);
        }
    }

    /**
     * Gives a decoded assertion value in filter form: a String as it is, and the bytes of a
     * base64 value as "\xx" escapes, which unescapeFilterValue reads back.
     */
    static String toFilterValue(Object value) {
        if (!(value instanceof byte[])) {
            return (String) value;
        }
        byte[] bytes = (byte[]) value;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buffer.append('\\').append(Character.forDigit((bytes[i] >> 4) & 0xf, 16))
                .append(Character.forDigit(bytes[i] & 0xf, 16));
        }
        return buffer.toString();
    }

    /**
     * Simple char array helper methods
     */

    /**
     * Find char token within interval [start, end)
     * Return index of first char if found -1 otherwise.
     */
    private static int indexOf(char[] source, char token, int start, int end) {
        for (int i = start; i < end; i++) {
            if (source[i] == token) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find String token within interval [start, end)
     * Return index of first char if found -1 otherwise.
     */
    private static int indexOf(char[] source, String token, int start,
        int end) {
        // Only the first occurrence of the token's first char in the range is checked. A mismatch
        // there returns -1 without searching further.
        int firstCharIndex = indexOf(source, token.charAt(0), start, end);
        if (firstCharIndex < 0) {
           return firstCharIndex;
        } else {
            for (int i = 1 ; i < token.length(); i++) {
                if (source[firstCharIndex + i] != token.charAt(i)) {
                    return -1;
                }
            }
            // A match is found at firstCharIndex
            return firstCharIndex;
        }
    }

    /**
     * Find unescaped char within interval [start, end)
     * Return index of the char if found -1 otherwise.
     */
    private static int findUnescaped(char[] source, char ch, int start,
        int end) {

        int current = start;
        int pos;

        while (current < end) {
            pos = indexOf(source, ch, current, end);
            // A char counts as escaped when an odd run of backslashes stands just before it, so
            // "\\*" is an escaped backslash and a wildcard. A match at current is never escaped.
            int slashes = 0;
            while (pos - slashes > current && source[pos - slashes - 1] == '\\') {
                slashes++;
            }
            if (pos == -1 || slashes % 2 == 0) {
                return pos;
            }
            // Check again
            current = pos + 1;
        }
        return -1;
    }

    /**
     * Helper methods to retrieve first child Element from a Node.
     */
    private static Element getFirstElement(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

    /**
     * Utilities for semi-decoding DSML SearchFilter
     * into a equivalent LDAP query string.
     */
    static String decodeSearchFilter(Element filterElement)
        throws NamingException {
        // String values are appended as DsmlDecoder returns them, with no re-escaping, and base64
        // values as "\xx" escapes. Each operator is followed by a space, as in "(& (cn=a)(sn=b))".
        StringBuffer buffer = new StringBuffer();
        Element child = getFirstElement(filterElement);
        DsmlFilter.decodeFilter(child, buffer);
        return buffer.toString();
    }

    /**
     * decode a DsmlFilter Element
     */
    private static void decodeFilter(Element filter, StringBuffer buffer)
        throws NamingException {

        buffer.append("(");
        String name = filter.getTagName();
        // Suffix matching accepts the tag with any prefix. None of the constants is a suffix of
        // another, so the order of these tests does not change the result.
        if (name.endsWith(DSML_FILTER_AND)) {
            // decode set
            buffer.append("& ");
            NodeList filterList = filter.getChildNodes();
            decodeFilterList(filterList, buffer);
        } else if (name.endsWith(DSML_FILTER_OR)) {
            // decode set
            buffer.append("| ");
            NodeList filterList = filter.getChildNodes();
            decodeFilterList(filterList, buffer);
        } else if (name.endsWith(DSML_FILTER_NOT)) {
            // decode single
            buffer.append("! ");
            // A not element contributes only its first child element.
            Element filter2 = DsmlFilter.getFirstElement(filter);
            DsmlFilter.decodeFilter(filter2, buffer);
        } else if (name.endsWith(DSML_FILTER_EQUALITY)) {
            // decode AVA
            Attribute att = DsmlDecoder.decodeAttribute(null, filter);
            buffer.append(att.getID());
            buffer.append("=");
            buffer.append(toFilterValue(att.get()));
        } else if (name.endsWith(DSML_FILTER_APPROX)) {
            // decode AVA
            Attribute att = DsmlDecoder.decodeAttribute(null, filter);
            buffer.append(att.getID());
            buffer.append("~=");
            buffer.append(toFilterValue(att.get()));
        } else if (name.endsWith(DSML_FILTER_GE)) {
            // decode AVA
            Attribute att = DsmlDecoder.decodeAttribute(null, filter);
            buffer.append(att.getID());
            buffer.append(">=");
            buffer.append(toFilterValue(att.get()));
        } else if (name.endsWith(DSML_FILTER_LE)) {
            // decode AVA
            Attribute att = DsmlDecoder.decodeAttribute(null, filter);
            buffer.append(att.getID());
            buffer.append("<=");
            buffer.append(toFilterValue(att.get()));
        } else if (name.endsWith(DSML_FILTER_PRESENT)) {
            // decode type/name of attribute
            buffer.append(filter.getAttribute("name"));
            buffer.append("=*");
        } else if (name.endsWith(DSML_FILTER_SUBSTRINGS)) {
            // decode substrings
            String initial =
                DsmlDecoder.decodeAttributeValue(filter,
                                                 DSML_SUBSTRING_INITIAL);
            String[] anySubs =
                DsmlDecoder.decodeAttributeValues(filter, DSML_SUBSTRING_ANY);
            String ending =
                DsmlDecoder.decodeAttributeValue(filter,
                                                 DSML_SUBSTRING_FINAL);

            buffer.append(filter.getAttribute("name"));
            buffer.append("=");

            if (initial != null) {
                buffer.append(initial);
            }
            // This '*' is always written, so a substrings element with no components reads back as
            // "name=*", the presence form.
            buffer.append("*");
            if (anySubs != null) {
                for (int i = 0; i < anySubs.length; i++) {
                    buffer.append(anySubs[i]);
                    buffer.append("*");
                }
            }
            if (ending != null) {
                buffer.append(ending);
            }
        } else if (name.endsWith(DSML_FILTER_EXT)) {
            // Only the exact string "true" sets the flag.
            boolean dnAttributes = "true".equals(
                filter.getAttribute(DSML_FILTER_EXT_DN));

            String rule = filter.getAttribute(DSML_FILTER_EXT_RULE);
            // DOM getAttribute returns "" for a missing attribute, so an empty value is treated as
            // absent.
            if (rule != null && rule.length() == 0) {
                rule = null;
            }

            String type = filter.getAttribute(DSML_FILTER_EXT_TYPE);
            if ((type != null) && (type.length() == 0))
                type = null;

            String value = DsmlDecoder.decodeAttributeValue(filter,
                                                            DSML_FILTER_EXT_VAL);

            if (type != null) {
                buffer.append(type);
            }

            if (dnAttributes) {
                buffer.append(":dn");
            }

            if (rule != null) {
                buffer.append(":").append(rule);
            }

            // Produces, for example, "cn:dn:caseExactMatch:=Fred". With no type, the result starts
            // with ":".
            buffer.append(":=");
            buffer.append(value);
        } else {
            throw (new CommunicationException("Illegal tag in filter: " + name));
        }
        buffer.append(")");
    }

    /**
     * decodes Set of DsmlFilters
     */
    private static void decodeFilterList(NodeList nlist, StringBuffer buffer)
        throws NamingException {

        int len = nlist.getLength();
        for (int i = 0; i < len; i++) {
            Node node = nlist.item(i);
            // Text and whitespace nodes between child filters are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                decodeFilter((Element) node, buffer);
            }
        }
    }

} // DsmlFilter
