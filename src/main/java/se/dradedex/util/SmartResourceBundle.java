package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

/**
 * <code>SmartResourceBundle</code> works like
 * {@link java.util.ResourceBundle}, but reads properties files from a
 * given directory. It searches for versions of resources with language
 * codes appended to the name; values in the more specific resources
 * override the values of the basic resource or of the 'lower level'
 * resource bundle, just like <code>ResourceBundle</code>. For example
 * my<code>.properties</code> file may have values A and B, and
 * my_sv<code>.properties</code> may have B and C, where B in
 * my_sv<code>.properties</code> overrides B in <code>my.properties</code>.
 */
public class SmartResourceBundle {

    /**
     * Initial capacity of the list of bundle names to search for.
     *
     * @see #getBundle(File,String,Locale)
     */
    private static final int MAX_BUNDLES_SEARCHED = 3;

    /**
     * The default directory to read resources from.
     */
    private static File defaultDir = new File("");

    /**
     * The locale of this resource bundle.
     */
    private Locale locale;

    /**
     * The parent resource bundle, null if no more parents.
     */
    protected SmartResourceBundle parent;

    /**
     * The local resources (not including the resources in the parents).
     */
    @SuppressWarnings("rawtypes")
	protected Map resources = new HashMap();

    /**
     * Creates a <code>SmartResourceBundle</code>.
     */
    protected SmartResourceBundle() {
        parent = null;
        locale = null;
    }

    /**
     * Builds the candidates from least to most specific, for example "my", "my_sv", "my_sv_SE". An
     * empty locale gives the base name alone.
     */
    private static Vector<String> calculateBundleNames(String baseName, Locale locale) {
        Vector<String> result = new Vector<>(MAX_BUNDLES_SEARCHED);
        final String language = locale.getLanguage();
        final int languageLength = language.length();
        final String country = locale.getCountry();
        final int countryLength = country.length();
        final String variant = locale.getVariant();
        final int variantLength = variant.length();
        // With no locale parts only the base name is searched.
        if(languageLength + countryLength + variantLength == 0) {
            result.addElement(baseName);
            return result;
        }
        StringBuffer temp = new StringBuffer(baseName);
        result.addElement(temp.toString());
        temp.append('_');
        temp.append(language);
        if(languageLength > 0) {
            result.addElement(temp.toString());
        }
        // An empty language still contributes a separator. Country "SE" alone gives "my__SE".
        if(countryLength + variantLength == 0) {
            return result;
        }
        temp.append('_');
        temp.append(country);
        if(countryLength > 0) {
            result.addElement(temp.toString());
        }
        if(variantLength == 0) {
            return result;
        }
        temp.append('_');
        temp.append(variant);
        result.addElement(temp.toString());
        return result;
    }

    /**
     * Return the resource bundle of the given locale. Which
     * resource file to use is determined by first looking for a file
     * baseName_lang_country_var.properties. Then the file
     * baseName_lang_country.properties, then baseName_lang.properties,
     * and finally baseName.properties is searched for (taking precedence
     * in that order). The file used will then be continously extended with
     * other files already found (in the same order), by overriding its values.
     *
     * @param dir the directory to contain the files
     * @param baseName the name of the resource file
     * @param locale the locale used to determine which resource file to use
     * @return the resource bundle
     * @exception MissingResourceException thrown if no resource could be found
     */
    public static final SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {
        Vector<String> names = calculateBundleNames(baseName, locale);
        SmartResourceBundle bundle = null;
        SmartResourceBundle last = null;
        try {
            // Each bundle that exists takes the previous one as its parent, so the last one found
            // is the most specific and is looked up first.
            for(int i=0; i<names.size(); i++) {
                File bundleFile = new File(dir,names.get(i)+".properties");
                if(bundleFile.exists()) {
                    bundle = new SmartResourceBundle();
                    bundle.resources = IO.readMapFile(bundleFile);
                    // The base file, at index 0, keeps a null locale.
                    if (i > 0) {
                        bundle.locale = locale;
                    }
                    bundle.setParent(last);
                    last = bundle;
                }
            }
            if(bundle == null) {
                throw new MissingResourceException("Resource file: "+
                                        (new File(dir,names.get(0)+".properties")).getAbsolutePath(),
                                                   null,null);
            } else {
                return bundle;
            }
        } catch(IOException ex) {
            throw new MissingResourceException("Cannot read bundle file: "+ex,
                                               baseName,null);
        }
    }

    /**
     * Return the resource bundle of the given locale. Which
     * resource file to use is determined by first looking for a file
     * baseName_lang_country_var.properties. Then the file
     * baseName_lang_country.properties, then baseName_lang.properties,
     * and finally baseName.properties is searched for (taking precedence
     * in that order). The file used will then be continously extended with
     * other files already found (in the same order), by overriding its values.
     * The files are looked for in the current directory, or the directory
     * set with {@link #setDefaultDir(File)}.
     *
     * @param baseName the name of the resource file
     * @return the resource bundle
     * @exception MissingResourceException thrown if no resource could be found
     */
    public static final SmartResourceBundle getBundle(String baseName) {
        return getBundle(defaultDir,baseName,Locale.getDefault());
    }

    /**
     * Return the resource bundle of the given locale. Which
     * resource file to use is determined by first looking for a file
     * baseName_lang_country_var.properties. Then the file
     * baseName_lang_country.properties, then baseName_lang.properties,
     * and finally baseName.properties is searched for (taking precedence
     * in that order). 
     * The files are looked for in <code>dir</code>.
     *
     * @param dir the directory to find the properties file in
     * @param baseName the name of the resource file
     * @return the resource bundle
     * @exception MissingResourceException thrown if no resource could be found
     */
    public static final SmartResourceBundle getBundle(File dir, String baseName) {
        return getBundle(dir,baseName,Locale.getDefault());
    }

    /**
     * Return the set of all keys (from all levels).
     *
     * @return the set of all keys (from all levels)
     */
    public Set getKeys() {
        // The parent's keys are copied, so adding this level's keys never changes the parent's
        // map.
        if(parent != null) {
            Set allKeys = new HashSet(parent.getKeys());
            allKeys.addAll(resources.keySet());
            return allKeys;
        } else {
            return resources.keySet();
        }
    }

    /**
     * Return the locale of this resource bundle.
     *
     * @return the locale of this resource bundle
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the object of a given key, looking first in this
     * resource bundle, and then in the lower level resource bundles.
     *
     * @param key the name of the object to return
     * @return the object
     * @exception MissingResourceException thrown if the resource cannot be found
     * in this or lower levels
     */
    public final Object getObject(String key) {
        Object obj = resources.get(key);
        // A key mapped to null is treated as missing.
        if(obj == null) {
            if(parent != null) {
                obj = parent.getObject(key);
            }
            if(obj == null) {
                throw new MissingResourceException
                    ("Can't find resource for bundle "+getClass().getName()+
                     ", key "+key, getClass().getName(),key);
            }
        }
        return obj;
    }

    /**
     * Returns the string object of a given key, looking first in this
     * resource bundle, and then in the lower level resource bundles.
     *
     * @param key the name of the string to return
     * @return the string object
     * @exception MissingResourceException thrown if the string cannot be found
     * in this or lower levels
     */
    public final String getString(String key) {
        return (String) getObject(key);
    }

    /**
     * Returns the string array object of a given key, looking first in this
     * resource bundle, and then in the lower level resource bundles.
     *
     * @param key the name of the string array object to return
     * @return the string array object
     * @exception MissingResourceException thrown if the string array cannot be found
     * in this or lower levels
     */
    public final String[] getStringArray(String key) {
        // A stored value that is not a String[] throws ClassCastException.
        return (String[]) getObject(key);
    }

    /**
     * Console; used to test this class.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        SmartResourceBundle b = getBundle("texts");
        System.out.println("image="+b.getString("image"));
        System.out.println("button="+b.getString("button"));
    }

    /**
     * Set the default directory to read resources from.
     *
     * @param defaultDir the default directory to read resources from
     */
    public static void setDefaultDir(File defaultDir) {
        SmartResourceBundle.defaultDir = defaultDir;
    }

    /**
     * Set the parent of this resource bundle.
     *
     * @param parent the parent of this resource bundle
     */
    protected void setParent(SmartResourceBundle parent) {
        this.parent = parent;
    }
}
