package se.dradedex.tags;

import java.util.HashMap;
import java.util.Map;

/**
 * One parsed tag, scriptlet or ${...} expression, holding the text before it, its body and the
 * text after it.
 */
public class Element {

    Map attributes;

    String postElement;

    String preElement;

    String name;

    String content;

    /**
     * Lets a caller resume scanning the original string after a nested element of the same name.
     */
    int postIndex; // Index in the original document of the first

    // character after the end tag.
    boolean definitionScriptlet = false; // True if this is a JSP <%! %>

    // (definition) scriptlet.
    boolean evalScriptlet = false; // True if this is a JSP <%= %> (expression

    // evaluation) scriptlet.

    public Element() {
        attributes = new HashMap();
    }

    /**
     * def is returned only for a missing attribute or a bare attribute stored with a null value.
     */
    public String getAttribute(String name, String def) {
        String s = getAttribute(name);
        if (s != null) {
            return s;
        }

        return def;
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public Map getAttributes() {
        return attributes;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getPostElement() {
        return postElement;
    }

    public int getPostIndex() {
        return postIndex;
    }

    public String getPreElement() {
        return preElement;
    }

    public boolean isDefinitionScriptlet() {
        return definitionScriptlet;
    }

    public boolean isEvalScriptlet() {
        return evalScriptlet;
    }

}
