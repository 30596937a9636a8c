/*
 * Splits a template string once into a list that alternates literal strings and Key objects, where
 * a key is the name that follows the prefix character. toString(Map) then joins the literals with
 * the mapped values. A key that is not in the map is written back with its prefix, so the template
 * text is kept.
 */
package se.dradedex.util;

import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Template {

    CharBuffer buffer;

    private LinkedList data = new LinkedList();

    final char keyPrefix;

    final int sizeHint;

    public Template(String ts, char keyPrefix) {
        this.keyPrefix = keyPrefix;
        sizeHint = ts.length();
        int index = 0;
        int lastIndex = 0;
        // Each prefix adds the literal before it and then a Key, so the list always starts and
        // ends with a String, which may be empty. For example, "a $b c" gives ["a ", Key b, " c"].
        while((index = ts.indexOf(keyPrefix,index)) >= 0) {
            data.add(ts.substring(lastIndex,index));
            index++;
            // A prefix followed by a character that is not part of an identifier gives an empty
            // key name. For example, "$ " yields Key "" and prints "$" unless the map has "".
            int keyLength = getKeyLength(ts,index);
            data.add(new Key(ts.substring(index,index+keyLength)));
            index += keyLength;
            lastIndex = index;
        }
        data.add(ts.substring(lastIndex));
    }

    public Template(String ts) {
        this(ts,'$');
    }

    private int getKeyLength(String s, int index) {
        int i;
        for(i=index; i<s.length(); i++) {
            char c = s.charAt(i);
            // A dot stays in the name only when the next character is an identifier part. For
            // example, "$text.somekey." gives the key "text.somekey" and leaves the final dot as
            // literal text.
            if(!Character.isJavaIdentifierPart(c) && !
               (c == '.' && 
                i+1 < s.length() && 
                Character.isJavaIdentifierPart(s.charAt(i+1))))
            {
                break;
            }
        }
        return i - index;
    }

    public static void main(String[] args) {
        String ts = "This is a simple text with a $style and a $styleFile variable. We also have $text.somekey $text.blaj. Here comes a $style variable again.$styleFil";
        Template testTemplate = new Template(ts,'$');
        HashMap mapping = new HashMap();
        mapping.put("style","[This is an expanded style variable]");
        mapping.put("styleFile","[This is an expanded styleFile variable]");
        mapping.put("text.somekey","[This is an expanded text]");
        System.out.println(testTemplate.toString(mapping));
        Template plainTemplate = new Template("This is a string without any mappings",
                                              '$');
        System.out.println(plainTemplate.toString(mapping));
    }

    public String toString(Map mapping) {
        // A template with no keys is a single String, which is returned without building a buffer.
        if(data.size() == 1 && data.getFirst() instanceof String) {
            return (String) data.getFirst();
        }
        StringBuffer buf = new StringBuffer(sizeHint);
        for(Iterator it = data.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if(o instanceof String) {
                buf.append(o);
            } else {
                Key key = (Key)o;
                // containsKey is used rather than a null check, so a key mapped to null is still
                // replaced, and the buffer appends the text "null".
                if(mapping.containsKey(key.name)) {
                    buf.append(mapping.get(key.name));
                } else {
                    buf.append(keyPrefix);
                    buf.append(key.name);
                }
            }
        }
        return buf.toString();
    }

    static class Key {
        String name;

        public Key(String name) {
            this.name = name;
        }
    }
}
