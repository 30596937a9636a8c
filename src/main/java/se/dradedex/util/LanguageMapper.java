package se.dradedex.util;

import java.util.Locale;

/**
 * Maps the language code of a texts_&lt;code&gt;.properties file to a name to show.
 */
public class LanguageMapper {

    private LanguageMapper() {
    }

    /**
     * Returns the display name of a language code such as "sv" or "pt_BR" in
     * the default locale, for example "Swedish". An unknown code is returned
     * as it is; the result is never null.
     */
    public static String getFullName(String code) {
        // The "__" padding and limit -1 always give at least three parts: "sv" gives "sv", "", ""
        // and "pt_BR" gives "pt", "BR", "".
        String[] parts = (code + "__").split("_", -1);
        String name = new Locale(parts[0], parts[1], parts[2]).getDisplayName();
        // An empty display name falls back to the code.
        return name.length() > 0 ? name : code;
    }
}
