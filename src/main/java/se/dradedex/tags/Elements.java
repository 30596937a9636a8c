/*
 * Scans template text for the next JSP-like construct: a tag whose name is one of a given list, a
 * ${...} expression, or a <% %> scriptlet. Each find comes back as an Element holding the text
 * before it, its name, attributes and body, the text after it, and postIndex. postIndex is the
 * index just past the construct in the scanned string, and callers use it to resume. Tag
 * attributes are read with AttributeTokenizer, and a body that contains a tag of the same name is
 * scanned by a recursive call so that the matching end tag is found. Two helpers drop HTML and JSP
 * comments before parsing.
 */
package se.dradedex.tags;

public class Elements {

    public static Element getElementByName(String name, String s, boolean allowDash) throws ElementException {
        String[] names = { name };
        return getNextElement(names, s, allowDash);
    }

    /**
     * Takes the first "${" and the first '}' after it, so braces do not nest. Example: for
     * "a${x}b" the expression starts at 1, content is "x", postElement is "b" and postIndex is 5.
     */
    public static Element getExpressionLanguage(String s) throws ElementException {
        Element e;
        int i = 0, j;
        while (true) { // Find the beginning of the expression
            i = s.indexOf('$', i);
            if (i == -1) {
                return null;
            }
            if (s.charAt(i + 1) == '{') {
                break;
            }
            i++;
        }
        e = new Element();
        e.name = "$";
        e.preElement = s.substring(0, i);
        i += 2; // Skip beginning "${"
        j = i;
        j = s.indexOf('}', j);
        if (j == -1) {
            throw new ElementException("Expression has no ending brace");
        }
        e.content = s.substring(i, j); // Get the content substring
        e.postElement = s.substring(j + 1);
        e.postIndex = j + 1;
        return e;
    }

    public static Element getNextElement(String[] names, String s, int start, boolean allowDash)
            throws ElementException {
        Element e;
        int i = start;
        int j;
        // Every '<' or '$' from i is tried in text order. A '$' not followed by '{' and a '<'
        // matching no name are each passed over by one character.
        while ((i = indexOfIntroducer(s, i)) != -1) {
            if (s.charAt(i) == '$') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '{') {
                    // The expression is parsed from i, so one before start is not taken.
                    e = getExpressionLanguage(s.substring(i));
                    e.preElement = s.substring(0, i);
                    e.postIndex += i;
                    return e;
                }
                i++;
                continue;
            }
            for (j = 0; j < names.length; j++) {
                if (s.startsWith(names[j], i + 1)) {
                    // With allowDash false, a match followed by a Java identifier character is
                    // rejected and the next name is tried, as with name "ja" against "<jam".
                    if (!allowDash) {
                        char ch = s.charAt(i + 1 + names[j].length());
                        if (ch != '=' && Character.isJavaIdentifierPart(ch)) {
                            continue;
                        }
                    }
                    break;
                }
            }
            if (j == names.length) {
                ++i;
            } else { // Found the element.
                if (names[j].equals("%")) {
                    e = getScriptlet(s.substring(i));
                    e.preElement = s.substring(0, i);
                    // The scriptlet was parsed from a substring, so its postIndex is shifted into
                    // s. Example: s = "ab<%x%>" gives i = 2 and a sub-result postIndex of 5, which
                    // becomes 7.
                    e.postIndex += i;
                    return e;
                }
                e = new Element();
                e.preElement = s.substring(0, i);
                // Tokenizing starts after '<'. Its first token is the tag name, followed by
                // name/value pairs up to '/', '>' or the end of the text, and a valueless
                // attribute is stored as null.
                AttributeTokenizer et = new AttributeTokenizer(s, ++i);
                e.name = et.nextName();
                while (et.hasMoreTokens()) {
                    e.attributes.put(et.nextName(), et.nextValue());
                }
                i = et.getPosition();
                // The tokenizer stopped on '/', which is taken as the start of "/>". The element
                // therefore has an empty body, and the rest begins two characters on.
                if (i != -1 && s.charAt(i) == '/') {
                    e.content = "";
                    e.postElement = s.substring(i + 2);
                    e.postIndex = i + 2;
                    return e;
                }
                if (i == -1 || s.charAt(i) != '>') {
                    throw new ElementException("Begin tag not closed");
                }
                j = i + 1; // Content starts after the closing tag
                while ((i = s.indexOf('<', i)) != -1) {
                    // A nested tag with the same name is parsed recursively and skipped, so the
                    // body ends at the matching end tag and not at the first one. With allowDash
                    // false, a longer name sharing the prefix is neither a nested tag nor the end tag.
                    if (s.startsWith(e.name, i + 1) && (allowDash || !Character.isJavaIdentifierPart(s.charAt(i + 1 + e.name.length())))) { // If I find a nested
                        // content tag, I must
                        // skip past that tag's
                        // ending tag.
                        Element sub = Elements.getNextElement(new String[] { e.name }, s, i, allowDash);
                        // The loop's increment then moves i to the nested element's postIndex,
                        // past its end tag.
                        i = sub.getPostIndex() - 1;
                    } else if (s.startsWith("/" + e.name, i + 1) && (allowDash || !Character.isJavaIdentifierPart(s.charAt(i + 2 + e.name.length())))) {
                        // The body is everything between the '>' of the start tag and the '<' of
                        // the end tag, nested elements included.
                        e.content = s.substring(j, i);
                        i = s.indexOf('>', i); // Find the end of the end tag
                        if (i == -1) {
                            throw new ElementException("Element " + e.name + " has malformad ending tag");
                        }
                        e.postElement = s.substring(i + 1);
                        e.postIndex = i + 1;
                        return e;
                    }
                    i++;
                }
                throw new ElementException("Element " + e.name + " has no matching ending tag");
            }
        }
        // Reached when no listed name, expression or scriptlet occurs from start on.
        return null;
    }

    public static Element getNextElement(String[] names, String s, boolean allowDash) throws ElementException {
        return Elements.getNextElement(names, s, 0, allowDash);
    }

    /**
     * Example: for "<%=x%>" the '=' marks an eval scriptlet, content is "x" and postIndex is 6. A
     * '!' marks a definition scriptlet instead, and any other character is kept as the start of
     * the content.
     */
    public static Element getScriptlet(String s) throws ElementException {
        Element e;
        int i = 0, j;
        while (true) { // Find the beginning of the scriptlet
            i = s.indexOf('<', i);
            if (i == -1) {
                return null;
            }
            if (s.charAt(i + 1) == '%') {
                break;
            }
            i++;
        }
        e = new Element();
        e.name = "%";
        e.preElement = s.substring(0, i);
        j = i + 2; // Skip beginning "<%"
        switch (s.charAt(j)) {
        case '!':
            e.definitionScriptlet = true;
            j++; // Skip also "!"
            break;
        case '=':
            e.evalScriptlet = true;
            j++; // Skip also "="
        }
        i = j;
        while ((i = s.indexOf('%', i)) != -1) {
            if (s.charAt(i + 1) == '>') {
                e.content = s.substring(j, i); // Get the content substring
                e.postElement = s.substring(i + 2);
                e.postIndex = i + 2;
                return e;
            }
            ++i;
        }
        throw new ElementException("Scriptlet has no ending");
    }

    /**
     * Returns whichever of '<' and '$' comes first from i. MAX_VALUE takes the place of the one
     * that is absent, so the comparison picks the other.
     */
    static final int indexOfIntroducer(String s, int i) {
        int tagIndex = s.indexOf('<', i);
        int expressionIndex = s.indexOf('$', i);
        if (tagIndex == -1 && expressionIndex == -1) {
            return -1;
        }
        if (tagIndex == -1) {
            tagIndex = Integer.MAX_VALUE;
        }
        if (expressionIndex == -1) {
            expressionIndex = Integer.MAX_VALUE;
        }
        return tagIndex < expressionIndex ? tagIndex : expressionIndex;
    }

    /**
     * Removes every <!-- --> comment, and a comment with no end removes all text from its start
     * on. Example: "a<!--b-->c" becomes "ac".
     */
    public static String stripComments(String s) {
        int i = s.indexOf("<!--");
        if (i == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        do {
            b.append(s.substring(0, i));
            s = s.substring(i);
            int j = s.indexOf("-->");
            if (j == -1) {
                return b.toString();
            }
            s = s.substring(j + 3);
            i = s.indexOf("<!--");
        } while (i != -1);
        b.append(s);
        return b.toString();
    }

    /**
     * Works like stripComments but for <%-- --%>, skipping the four characters of the closing
     * marker.
     */
    public static String stripJSPComments(String s) {
        int i = s.indexOf("<%--");
        if (i == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        do {
            b.append(s.substring(0, i));
            s = s.substring(i);
            int j = s.indexOf("--%>");
            if (j == -1) {
                return b.toString();
            }
            s = s.substring(j + 4);
            i = s.indexOf("<%--");
        } while (i != -1);
        b.append(s);
        return b.toString();
    }

}
