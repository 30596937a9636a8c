/*
 * Holds process-wide settings in a single instance: the program directory with the skins and
 * plugins directories derived from it, the interface language, the look-and-feel class name and
 * the web-host list address. The constructor picks the program directory by trying the working
 * directory, then the class path's parent, then the location of the class resources. Every change
 * of program directory goes through newProgDir, which recomputes the derived directories and
 * points SmartResourceBundle at the new directory.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.UIManager;

import se.dradedex.util.SmartResourceBundle;

public class Config {
    private static Config theConfig = null;

    /**
     * The working directory is kept only when both a skins and a plugins folder exist in it;
     * otherwise the other locations are tried.
     */
    private Config() {
        progDir = new File("").getAbsoluteFile();
        newProgDir();
        if(!(skinsDir.exists() && pluginsDir.exists())) {
            // The whole class path is treated as one file, so it only exists when it names a
            // single existing path, such as one jar, whose folder then becomes the program
            // directory.
            File classPath = new File(System.getProperty("java.class.path"));
            if(classPath.exists())
                progDir = classPath.getParentFile().getAbsoluteFile();
            else {
                // Fall back to the location of the class resources
                URL url = JAlbum.class.getResource("../../../");
                if(url!=null) {
                    progDir = new File(url.getFile()).getParentFile();
                }
                else {
                    progDir = new File("");
                }
            }
            newProgDir();
        }
        // Only records the look-and-feel class name: the swing.defaultlaf property if set,
        // otherwise the platform's system look and feel.
        setNewLookAndFeel(System.getProperty("swing.defaultlaf")==null?UIManager.getSystemLookAndFeelClassName():System.getProperty("swing.defaultlaf"));
    }

    public static Config getConfig() {
        if(theConfig==null)
            theConfig = new Config();
        return theConfig;
    }

    private String lookAndFeel;

    // The current language
    public String language = "default";
    public File pluginsDir;
    public File progDir;
    public File skinsDir;

    private String webHostListUrl = "http://webhosts.example/web-hosts.xml";


    /**
     * "default" stands for the JVM's user.language property; any other value is returned as
     * stored.
     */
    public String getInterpretedLanguage() {
        return language.equals("default") ? System.getProperty("user.language") : language;
    }

    public String getLanguage() {
        return language;
    }

    public String getLookAndFeel() {
        return lookAndFeel;
    }

    public String getNewLookAndFeel() {
        return lookAndFeel;
    }

    public String getWebHostListUrl() {
        return webHostListUrl;
    }

    private void newProgDir() {
        SmartResourceBundle.setDefaultDir(progDir);
        skinsDir = new File(progDir, "skins");
        pluginsDir = new File(progDir, "plugins");
    }

    /**
     * Also changes the JVM-wide default Locale, keeping the user's country, and reloads the
     * message bundle so later text lookups use the new language.
     */
    public void setLanguage(String language) {
        this.language = language;

        if(!language.equals("default")) {
            Locale.setDefault(new Locale(language, System.getProperty("user.country", "")));
        } else {
            Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
        }
        se.dradedex.jalbum.Msg.reloadBundle();
    }

    public void setNewLookAndFeel(String lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public void setProgramDirectory(String progDir) {
        setProgramDirectory(new File(progDir));
    }

    /**
     * Resets skinsDir from the new program directory, so a custom skins directory must be set
     * again after this call.
     */
    public void setProgramDirectory(File progDir) {
        this.progDir = progDir;
        newProgDir();
    }

    public void setSkinsDirectory(String skinsDir) {
        setSkinsDirectory(new File(skinsDir));
    }

    public void setSkinsDirectory(File skinsDir) {
        this.skinsDir = skinsDir;
    }

    public void setWebHostListUrl(String webHostListUrl) {
        this.webHostListUrl = webHostListUrl;
    }

}
