/*
 * Walks a character copy of tag text from a moving offset, reading attribute names and values one
 * at a time. A caller alternates hasMoreTokens, nextName and nextValue, and each call first skips
 * whitespace. All of them share the offset field, which getPosition exposes to say where the tag's
 * attributes stop. The skipPast helpers return an index without moving the offset, and a <% %>
 * scriptlet inside a value is stepped over as a unit.
 */
package se.dradedex.tags;

import java.util.NoSuchElementException;

public class AttributeTokenizer {

    private char[] buf;

    /**
     * Index of the next character to read. It can be set to -1 when whitespace skipping reaches
     * the end of the text, and callers read that as no more input.
     */
    int offset = 0;

    public AttributeTokenizer(String buf, int offset) {
        this.buf = buf.toCharArray();
        this.offset = offset;
    }

    public AttributeTokenizer(String buf) {
        this.buf = buf.toCharArray();
    }

    public int getPosition() {
        return offset;
    }

    private String getUnescapedString(char[] buf, int off, int len) {
        int i;
        StringBuffer b = new StringBuffer();
        for (i = off; i < off + len; i++) {
            if (buf[i] == '\\')
                i++;
            b.append(buf[i]);
        }
        return b.toString();
    }

    public boolean hasMoreTokens() {
        offset = skipWhiteSpace();
        // Stops at '/' or '>', so the offset is left on the character that closes the tag.
        if (offset == -1 || buf[offset] == '/' || buf[offset] == '>')
            return false;
        return true;
    }

    private boolean isWhiteSpace(char ch) {
        if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t' || ch == '\f')
            return true;
        return false;
    }

    public String nextName() throws NoSuchElementException {
        offset = skipWhiteSpace();
        if (offset == -1)
            throw new NoSuchElementException();
        int off = skipPastName();
        String s = new String(buf, offset, off - offset);
        offset = off;
        return s;
    }

    public String nextValue() throws NoSuchElementException, ElementException {
        int off = skipWhiteSpace();
        if (off == -1)
            return null;
        offset = off;
        // No '=' after the name means the attribute has no value, so null is returned and the
        // offset rests on the next token.
        if (buf[offset] == '/' || buf[offset] == '>')
            return null;
        if (offset == buf.length || buf[offset] != '=')
            return null;
        offset++;
        offset = skipWhiteSpace();
        if (offset == -1)
            throw new ElementException("No value for attribute");
        String s;
        if (buf[offset] == '"') { // Value is quoted
            offset++;
            off = skipPastQuotation();
            if (off == -1)
                throw new ElementException("No matching closing quote for attribute value");
            // off is one past the closing quote, so the length drops it. A backslash before an
            // escaped quote stays in the result.
            s = new String(buf, offset, off - offset - 1);
        } else { // Value is not quoted
            off = skipPastValue();
            s = new String(buf, offset, off - offset);
        }
        offset = off;
        return s;
    }

    public int skipPastName() {
        int i;
        for (i = offset; i < buf.length; i++) {
            if (isWhiteSpace(buf[i]) || buf[i] == '=' || buf[i] == '/' || buf[i] == '>')
                return i; // Don't increment past the last letter.
        }
        return i;
    }

    public int skipPastQuotation() {
        int i;
        for (i = offset; i < buf.length; i++) {
            // A quote preceded by a backslash does not close the value.
            if (buf[i] == '"' && buf[i - 1] != '\\')
                return i + 1;
            if (buf[i] == '<' && (i < buf.length - 1 && buf[i + 1] == '%'))
                i = skipPastScriptlet(i + 2) - 1;
        }
        return -1; // Quotation is not closed
    }

    /**
     * pos is the first character after "<%"; returns the index just past "%>", or the end of the
     * text when no end is found, so an unclosed scriptlet runs to the end.
     */
    public int skipPastScriptlet(int pos) {
        for (int i = pos; i < buf.length - 1; i++)
            if (buf[i] == '%' && buf[i + 1] == '>')
                return i + 2;
        return buf.length;
    }

    public int skipPastValue() {
        int i;
        for (i = offset; i < buf.length; i++) {
            // An unquoted value ends only at whitespace or '>', so unlike a name it runs through
            // '=' and '/'.
            if (isWhiteSpace(buf[i]) || buf[i] == '>')
                return i; // Don't increment past the first
            // whitespace/end tag.
            if (buf[i] == '<' && (i < buf.length - 1 && buf[i + 1] == '%'))
                i = skipPastScriptlet(i + 2) - 1;
        }
        return i;
    }

    public int skipWhiteSpace() {
        int i;
        for (i = offset; i < buf.length; i++) {
            if (!isWhiteSpace(buf[i]))
                return i; // Don't increment past the first
            // non-whitespace character.
        }
        return -1; // No non-whitespace character found.
    }

}
